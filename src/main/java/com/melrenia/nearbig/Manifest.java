/*
 * Holds the names of the app's own cloud-message and map-receive permissions as string constants.
 */
package com.melrenia.nearbig;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.melrenia.nearbig.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.melrenia.nearbig.permission.MAPS_RECEIVE";
    }
}

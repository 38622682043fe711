/*
 * Declares an empty class with no fields or methods.
 */
package com.melrenia.nearbig.data;

public class AlrimItem {

	
	
}

/*
 * Holds intent action strings and pick-type codes; EzGalleryPicker compares its intent action
 * against ACTION_PICK and ACTION_MULTIPLE_PICK.
 */
package com.melrenia.nearbig.gallery;

public class Action {

	public static final String ACTION_MULTIPLE_PICK = "ez.ACTION_MULTIPLE_PICK";
	public static final String ACTION_PICK = "ez.ACTION_PICK";
	public static final String ACTION_EDIT = "ez.ACTION_EDIT";
	
	public static final int PICKTYPE_IMAGE 	= 0;
	public static final int PICKTYPE_VIDEO 	= 1;
	
	
}

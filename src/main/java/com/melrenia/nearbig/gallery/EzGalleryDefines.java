/*
 * Shared constants: the grid ordering modes and the intent extra keys that configure the picker
 * and carry its result back. EzGalleryPicker implements this interface so it can use them
 * unqualified.
 */
package com.melrenia.nearbig.gallery;

public interface EzGalleryDefines {
	/**
	 * The picker groups sections by formatted modification date under OT_DATE and by directory
	 * name under OT_FOLDER.
	 */
	public static final int OT_DATE			= 0;
	public static final int OT_FOLDER		= 1;
	public static final int OT_LIST				= 2;
	
	
	/////////////////////////////////////////////////
	//////////	Intent Extra Parameter //////////////
	/////////////////////////////////////////////////
	public static final String RETURN_DATA_PARAM_ITEMS 		= "ezgallery.return.items";
	public static final String RETURN_DATA_PARAM_PATHS 		= "ezgallery.return.paths";
	public static final String RETURN_DATA_USETHUMB 		= "ezgallery.return.usethumb";
	public static final String RETURN_DATA_SHARETYPE 		= "ezgallery.return.sharetype";
	
	/**
	 * A string array of paths handed to the adapter; if it is present, the result's "updated" flag
	 * is true.
	 */
	public static final String PRE_SELECTED_FILES 			= "ezgallery.presel.data";
	
	/**
	 * The picker reads this with a default of -1 when the extra is absent.
	 */
	public static final String SET_MAXITEMS 				= "ezgallery.set.maxitems";
	/**
	 * The picker treats 1 as video and any other value as image, with 0 as the default.
	 */
	public static final String SET_TARGETTYPE 				= "ezgallery.set.target";
	public static final String SET_SHOW_ATTACHMENU 			= "ezgallery.set.showattach";
	

}

/*
 * Serializable holder pairing an int type tag with any payload object.
 */
package com.melrenia.nearbig.data;

import java.io.Serializable;

public class ListDataObject implements Serializable
{
	public int itemType;
	public Object itemObj;

}

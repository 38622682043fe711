/*
 * Pairs an int type with a title and an info string, all set in the constructor and read only
 * through getters.
 */
package com.melrenia.nearbig.data;

public class AlrimSoundItem {

	protected int _type = 0;
	protected String _title = null;
	protected String _info = null;
	
	public AlrimSoundItem(int type, String title, String info) {
		_type = type;
		_title = title;
		_info = info;
	}
	
	public int getType() { return _type; }
	public String getTitle() { return _title; }
	public String getInfo() { return _info; }
}

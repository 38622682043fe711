/*
 * Holds one notice entry as a node, with an id, title, registration time and node type fixed at
 * construction, plus a "new" flag that setNew can change later.
 */
package com.melrenia.nearbig.moim;

public class MoimNotiItemNodeTV {

	/**
	 * Values meant for the type argument and getType; the constructor stores any int without
	 * checking it.
	 */
	public static final int NODE_LIST = 0;
	public static final int NODE_CONTENT = 1;

	/**
	 * The constructor never sets this, so it stays false until a caller assigns it.
	 */
	public boolean isQueryChild = false;
	
	private long _id;
	private String _title = null;
	private long regDate = 0;
	private boolean isNew = false;
	
	public int _nodeType;

	public MoimNotiItemNodeTV(long id, String title, long regDate, int type, boolean isNew) {
		_nodeType = type;
		_title = title;
		_id = id;		
		this.regDate = regDate;
		this.isNew = isNew;
	}

	public long getId() {
		return _id;
	}

	public String getTitle() {
		return _title;
	}

	public long getRegDate() {
		return regDate;
	}

	public int getType() {
		return _nodeType;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean bset) {
		isNew = bset;
	}
}

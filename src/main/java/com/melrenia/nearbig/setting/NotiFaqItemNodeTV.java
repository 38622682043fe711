/*
 * Holds one node of a list or its content: an id, a title, a registration time, flags marking the
 * last and new entries, and a node type.
 */
package com.melrenia.nearbig.setting;

public class NotiFaqItemNodeTV {

	/**
	 * Values for _nodeType, passed in as in_nodeType.
	 */
	public static final int NODE_LIST			= 0x00;
	public static final int NODE_CONTENT	= 0x01;
	
    public int _nodeType;
    private String _title = null;
    private int _id;
    private long regDate=0;
    private boolean isLast=false;
    private boolean isNew=false;
    /**
     * _nodeType and isQueryChild are public and written directly by callers; isNew alone has a
     * setter.
     */
    public boolean isQueryChild = false;
    
    public NotiFaqItemNodeTV(int id, String title, long tm, boolean bLast, int in_nodeType, boolean bNew) {
    	_nodeType = in_nodeType;
    	_title = title;
        _id = id;
        regDate = tm;  //날짜.
        isLast = bLast;
        isNew = bNew;
    }

    public int getId() {
    	return _id;
    }
    
    public String getTitle() {
        return _title;
    }

    public long getRegDate() {
        return regDate;
    }
    
    public boolean isLast() {
    	return isLast;
    }

    public int getType() {
    	return _nodeType;
    }
    public boolean isNew() {
    	return isNew;
    }
    
    public void setNew(boolean bset) {
    	isNew=bset;
    }
    
}

/*
 * Wraps one node of a moim tree view, holding a node type from the NODE_ constants, an id, and
 * exactly one payload: a title, a MoimInfo or a MoimMember. Each constructor fills only its own
 * payload, so the getters for the other payloads return null.
 */
package com.melrenia.nearbig.data;

public class MoimNodeTV {
	
	public final static int NODE_LABEL 		= 0;
	public final static int NODE_MOIM 		= 1;
	public final static int NODE_MEMBER 	= 2;
	public final static int NODE_MOIM_P 	= 3;
	public final static int NODE_OEM_GROUP 	= 4;
	public final static int NODE_MOIM_CHANNEL_LABEL 	= 5;
	
	public boolean isQueryChild = false;
	private String 		_title = null;
	private MoimInfo    _moim = null;
	private MoimMember  _member = null;
	
	public int 			_nodeType;
	
	private long 		_id;
	
	public MoimNodeTV(long id, String title, int type) {
		this._nodeType = type;
		this._title = title;
		this._id = id;
	}
	
	/**
	 * The id is copied from the moim, so a null moim throws here; the member constructor below
	 * works the same way.
	 */
	public MoimNodeTV(MoimInfo moim, int type) {
		this._nodeType = type;
		this._moim = moim;
		this._id = moim.getId();
	}
	
	public MoimNodeTV(MoimMember mm, int type) {
		this._nodeType = type;
		this._member = mm;
		this._id = mm.getId();
	}
	
	public MoimInfo getMoim() {
		return _moim;
	}
	
	public MoimMember getMember() {
		return _member;
	}
	
	public long getId() {
		return _id;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public int getType() {
		return _nodeType;
	}
}

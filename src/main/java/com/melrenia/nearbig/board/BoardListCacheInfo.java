/*
 * Maps each board post number to the cached version of that post; get answers -1 for a post with
 * no entry.
 */
package com.melrenia.nearbig.board;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 게시물 리스트에 있는 글들에 대한 캐시 정보 관리용 클래스.
 */
public class BoardListCacheInfo {
	// <bno, version>
	private Hashtable<Long, Integer> _listInfo = null;
	
	public BoardListCacheInfo() {
		_listInfo = new Hashtable<Long, Integer>();
	}
	
	public void clear() {
		_listInfo.clear();
	}
	
	public void remove(long bno) {
		if(_listInfo.containsKey(bno)) {
			_listInfo.remove(bno);
		}
	}
	
	public boolean containsKey(long bno) {
		return _listInfo.containsKey(bno);
	}
	
	public void put(long bno, int version) {
		_listInfo.put(bno, version);
	}
	
	public int get(long bno) {
		return _listInfo.containsKey(bno) ? _listInfo.get(bno) : -1;
	}
	
	@Override
	public String toString() {
		Enumeration<Long> keys = _listInfo.keys();
		
		StringBuilder sb = new StringBuilder();
		while(keys.hasMoreElements()) {
			long bno = keys.nextElement();
			int ver = _listInfo.get(bno);
			// Each entry is written as bno;version%, so post 12 at version 3 gives 12;3%, in the
			// hashtable's own key order.
			sb.append(bno).append(";").append(ver).append("%");
		}
		
		return sb.toString();
	}
}

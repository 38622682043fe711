/*
 * Keeps board items sorted by the given comparator while also indexing each by its bno in a
 * hashtable, so membership by number is a lookup rather than a scan; add and clear update both.
 */
package com.melrenia.nearbig.board;

import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.util.SortedList;

import java.util.Comparator;
import java.util.Hashtable;

/**
 * BoardItem의 리스트에 대해 Sortedlist type으로 꾸미고
 * 필요한 기능들을 추가함.
 */
public class BoardItemSortedList extends SortedList<BoardItem> {

	Hashtable<Long, BoardItem> _keyList = null;
	
	public BoardItemSortedList(Comparator<BoardItem> comp) {
		super(comp);
		
		_keyList = new Hashtable<Long, BoardItem>();
	}
	
	public boolean containsKey(long bno) {
		return _keyList.containsKey(bno);
	}
	
	@Override
	public boolean add(BoardItem object) {
		boolean passed = super.add(object);		
		
		this.sortAscending();		
		// The index entry is written whatever the base add returned, and a later item with the
		// same bno replaces the earlier one in the index.
		_keyList.put(object.bno, object);
		
		return passed;
	}

	@Override
	public void clear() {
		super.clear();
		
		_keyList.clear();
	}
	
}

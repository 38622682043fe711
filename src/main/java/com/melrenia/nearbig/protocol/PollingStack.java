package com.melrenia.nearbig.protocol;

import java.util.LinkedList;

/**
 * The flags a category got from the last polls, newest on top. pop(true) takes the newest and
 * forgets the older ones; an empty stack gives null.
 */
public class PollingStack {

	private final LinkedList<Object> _items = new LinkedList<Object>();

	public synchronized void push(Object item) {
		_items.addFirst(item);
	}

	public synchronized Object pop(boolean bClear) {
		Object item = _items.isEmpty() ? null : _items.removeFirst();
		if (bClear)
			_items.clear();
		return item;
	}
}

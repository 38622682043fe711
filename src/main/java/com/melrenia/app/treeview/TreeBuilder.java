package com.melrenia.app.treeview;

/**
 * Builds a tree from nodes given in display order with their levels: each node goes under the
 * last node added one level up (level 0 nodes are top nodes).
 */
public class TreeBuilder<T> {
	private final TreeStateManager<T> manager;
	private T lastAddedId;
	private int lastLevel = -1;

	public TreeBuilder(TreeStateManager<T> manager) {
		this.manager = manager;
	}

	public synchronized void sequentiallyAddNextNode(T id, int level) {
		if (level > lastLevel + 1) throw new IllegalArgumentException("Level " + level + " after level " + lastLevel);
		T parent = null;
		if (level > 0) {
			parent = lastAddedId;
			for (int l = lastLevel; l >= level; l--) parent = manager.getParent(parent);
		}
		manager.addAfterChild(parent, id, null);
		lastAddedId = id;
		lastLevel = level;
	}
}

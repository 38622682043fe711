package com.melrenia.app.treeview;

import android.database.DataSetObserver;

import java.util.List;

/**
 * The nodes of a tree, each with its children in order, and which of them are expanded. The list
 * shows the visible nodes: the top nodes and the children of every expanded visible node.
 * Observers hear of each change.
 */
public interface TreeStateManager<T> {
	/** The node's state as it is now. */
	TreeNodeInfo<T> getNodeInfo(T id);

	List<T> getChildren(T id);

	/** null for a top node. */
	T getParent(T id);

	/**
	 * Adds newChild to parent (a top node when parent is null) right after afterChild, or at the
	 * end when afterChild is null.
	 */
	void addAfterChild(T parent, T newChild, T afterChild);

	/** Shows the node's children; their own children keep their state. */
	void expandDirectChildren(T id);

	/** Hides the node's children and collapses every node below it. */
	void collapseChildren(T id);

	void clear();

	List<T> getVisibleList();

	int getVisibleCount();

	void registerDataSetObserver(DataSetObserver observer);

	void unregisterDataSetObserver(DataSetObserver observer);
}

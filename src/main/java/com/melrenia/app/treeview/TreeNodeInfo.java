package com.melrenia.app.treeview;

/**
 * What the tree knew of one node when it was asked: its id, level, whether it has children and
 * whether they are shown. A later change to the tree does not change an info already handed out.
 */
public class TreeNodeInfo<T> {
	private final T id;
	private final int level;
	private final boolean withChildren;
	private final boolean visible;
	private final boolean expanded;

	public TreeNodeInfo(T id, int level, boolean withChildren, boolean visible, boolean expanded) {
		this.id = id;
		this.level = level;
		this.withChildren = withChildren;
		this.visible = visible;
		this.expanded = expanded;
	}

	public T getId() {
		return id;
	}

	/** 0 for a top node, one more for each parent above it. */
	public int getLevel() {
		return level;
	}

	public boolean isWithChildren() {
		return withChildren;
	}

	public boolean isVisible() {
		return visible;
	}

	/** true only for a node that has children and shows them. */
	public boolean isExpanded() {
		return expanded;
	}
}

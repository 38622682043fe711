/*
 * Holds the tree as linked Node objects under a hidden root, with a map from id to node for
 * lookup. Each change runs under the object's lock, drops the cached visible list, and then tells
 * observers outside the lock. getVisibleList rebuilds the cache on demand by a depth-first walk
 * that enters only expanded nodes, so the list comes out in display order.
 */
package com.melrenia.app.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the tree in memory. A new node counts as expanded, so children added to a node that had
 * none show at once until the node is collapsed.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {
	/**
	 * level is the parent's plus one, so children of the root (level -1) get 0.
	 */
	private static class Node<T> {
		final T id;
		final Node<T> parent;
		final int level;
		final List<Node<T>> children = new ArrayList<Node<T>>();
		boolean expanded = true;

		Node(T id, Node<T> parent, int level) {
			this.id = id;
			this.parent = parent;
			this.level = level;
		}
	}

	/**
	 * The root stands for the null id; it is never in the map and never listed.
	 */
	private final Node<T> root = new Node<T>(null, null, -1);
	private final Map<T, Node<T>> nodes = new HashMap<T, Node<T>>();
	private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
	/** The visible nodes, made again after each change. */
	private List<T> visibleList;

	/**
	 * A null id means the root; an unknown id throws, so public methods reject nodes never added.
	 */
	private Node<T> getNode(T id) {
		if (id == null) return root;
		Node<T> node = nodes.get(id);
		if (node == null) throw new IllegalArgumentException("Node not in tree: " + id);
		return node;
	}

	private boolean isVisible(Node<T> node) {
		// A node is visible when each ancestor below the root is expanded; the root's own flag is
		// not checked.
		for (Node<T> p = node.parent; p != root; p = p.parent) {
			if (!p.expanded) return false;
		}
		return true;
	}

	public synchronized TreeNodeInfo<T> getNodeInfo(T id) {
		Node<T> node = getNode(id);
		boolean withChildren = !node.children.isEmpty();
		return new TreeNodeInfo<T>(id, node.level, withChildren, isVisible(node), withChildren && node.expanded);
	}

	public synchronized List<T> getChildren(T id) {
		List<T> list = new ArrayList<T>();
		for (Node<T> child : getNode(id).children) list.add(child.id);
		return list;
	}

	public synchronized T getParent(T id) {
		return getNode(id).parent.id;
	}

	public void addAfterChild(T parent, T newChild, T afterChild) {
		synchronized (this) {
			// Duplicate ids are rejected before anything changes.
			if (nodes.containsKey(newChild)) throw new IllegalArgumentException("Node already in tree: " + newChild);
			Node<T> p = getNode(parent);
			Node<T> node = new Node<T>(newChild, p, p.level + 1);
			// indexOf gives -1 when afterChild is not a child of parent, so the new child then
			// goes first.
			int index = afterChild == null ? p.children.size() : p.children.indexOf(getNode(afterChild)) + 1;
			p.children.add(index, node);
			nodes.put(newChild, node);
			visibleList = null;
		}
		notifyChanged();
	}

	public void expandDirectChildren(T id) {
		synchronized (this) {
			getNode(id).expanded = true;
			visibleList = null;
		}
		notifyChanged();
	}

	public void collapseChildren(T id) {
		synchronized (this) {
			collapse(getNode(id));
			visibleList = null;
		}
		notifyChanged();
	}

	/**
	 * Clears the flag on every descendant, so a later expandDirectChildren opens only one level.
	 */
	private void collapse(Node<T> node) {
		node.expanded = false;
		for (Node<T> child : node.children) collapse(child);
	}

	public void clear() {
		synchronized (this) {
			root.children.clear();
			nodes.clear();
			visibleList = null;
		}
		notifyChanged();
	}

	public synchronized List<T> getVisibleList() {
		if (visibleList == null) {
			List<T> list = new ArrayList<T>();
			addVisible(root, list);
			// Unmodifiable, so callers cannot alter the cached list.
			visibleList = Collections.unmodifiableList(list);
		}
		return visibleList;
	}

	private void addVisible(Node<T> node, List<T> list) {
		for (Node<T> child : node.children) {
			list.add(child.id);
			if (child.expanded) addVisible(child, list);
		}
	}

	public int getVisibleCount() {
		return getVisibleList().size();
	}

	public synchronized void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	public synchronized void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	/**
	 * Observers are copied under the lock and called outside it, so an observer that reads back or
	 * unregisters does not disturb this loop.
	 */
	private void notifyChanged() {
		List<DataSetObserver> list;
		synchronized (this) {
			list = new ArrayList<DataSetObserver>(observers);
		}
		for (DataSetObserver observer : list) observer.onChanged();
	}
}

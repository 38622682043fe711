/*
 * An ArrayList that re-sorts itself in full after each add, addAll or set, using the given
 * comparator, or natural ordering when the comparator is null. Each sort copies the elements out,
 * sorts the copy and refills the list through clear(List). sortDescending and reverse change the
 * order only until the next add or set, which sorts ascending again.
 */
package com.melrenia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An ordered list which automatically rearranges itself after every add/set
 * 
 * @param <T>
 *            the element's type
 */
public class SortedList<T> extends ArrayList<T> {

	private static final long serialVersionUID = -6558751495198829074L;

	private final Comparator<T> comparator;

	public SortedList(Comparator<T> comp) {
		comparator = comp;
	}

	/**
	 * The comparator is assigned before addAll because addAll sorts right away.
	 */
	public SortedList(Comparator<T> comp, Collection<? extends T> collection) {
		comparator = comp;
		addAll(collection);
	}

	public SortedList() {
		comparator = null;
	}

	public SortedList(Collection<? extends T> collection) {
		comparator = null;
		addAll(collection);
	}

	@Override
	public void add(int location, T object) {
		// Inserting at an index would break the sorted order, so it is refused.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean add(T object) {
		boolean passed = super.add(object);
		sortAscending();
		return passed;
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		boolean passed = super.addAll(collection);
		sortAscending();
		return passed;
	}

	public boolean addAll(T[] array) {
		boolean passed = super.addAll(Arrays.asList(array));
		sortAscending();
		return passed;
	}

	@Override
	public boolean addAll(int location, Collection<? extends T> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public T set(int location, T object) {
		// Replaces the element and then re-sorts, so the new value may end up at another index;
		// returns the replaced element.
		T temp = super.set(location, object);
		sortAscending();
		return temp;
	}

	/**
	 * Refills through super.addAll because this class's addAll sorts, which calls back here and
	 * would recurse without end.
	 */
	protected void clear(List<T> list) {
		clear();
		super.addAll(list);
	}

	/**
	 * Returns the first element
	 * 
	 * @return the element
	 */
	public T getFirst() {
		// Throws IndexOutOfBoundsException on an empty list, as getLast does.
		return get(0);
	}

	/**
	 * Returns the last element
	 * 
	 * @return the element
	 */
	public T getLast() {
		return get(size() - 1);
	}

	/**
	 * Sorts the list in ascending order
	 */
	public void sortAscending() {
		// An empty list still goes through the sort, which has no effect on zero elements.
		if (size() == 1)
			return;
		
		if (comparator != null) {
			ArrayList<T> array = new ArrayList<T>(this);
			Collections.sort(array, comparator);
			clear(array);
		} else {
			@SuppressWarnings("unchecked")
	    T[] array = (T[])toArray();
			Arrays.sort(array);
			clear(Arrays.asList(array));
		}
	}

	/**
	 * Sorts the list in descending order
	 */
	public void sortDescending() {
		if (size() == 1)
			return;
		
		if (comparator != null) {
			ArrayList<T> array = new ArrayList<T>(this);
			Collections.sort(array, Collections.reverseOrder(comparator));
			clear(array);
		} else {
			@SuppressWarnings("unchecked")
	    T[] array = (T[])toArray();
			Arrays.sort(array, Collections.reverseOrder());
			clear(Arrays.asList(array));
		}
	}

	public void reverse() {
		if (size() == 1)
			return;

		ArrayList<T> array = new ArrayList<T>(this);
		Collections.reverse(array);
		clear(array);
	}
}

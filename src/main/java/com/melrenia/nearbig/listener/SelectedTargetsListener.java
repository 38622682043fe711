/*
 * Supplies the current selection of targets as one string.
 */
package com.melrenia.nearbig.listener;

public interface SelectedTargetsListener {
	public String getSelectedTargets();

}

package net.londatiga.android;

/**
 * Action item click listener interface
 *
 */
public interface OnActionItemClickListener {
	/**
	 * Called with the QuickActionBase that raised the click, the item's pos and actionId.
	 */
	public void onItemClick(QuickActionBase source, int pos, long actionId);

}

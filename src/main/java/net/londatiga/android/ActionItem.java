package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * One entry of a quick action menu (or of a mention list): an id, a title and either an icon or
 * the id of a stored photo.
 */
public class ActionItem {
	private final long actionId;
	private final String title;
	private final Drawable icon;
	private final long photoId;

	/** An item with an icon (or none); it has no photo, so getPhotoId gives -1. */
	public ActionItem(long actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
		this.photoId = -1;
	}

	/** An item shown with the stored photo photoId. */
	public ActionItem(long actionId, String title, long photoId) {
		this.actionId = actionId;
		this.title = title;
		this.icon = null;
		this.photoId = photoId;
	}

	public long getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public long getPhotoId() {
		return photoId;
	}
}

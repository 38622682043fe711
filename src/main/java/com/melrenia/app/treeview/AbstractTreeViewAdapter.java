package com.melrenia.app.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.melrenia.nearbig.R;

/**
 * List adapter over the visible nodes of a TreeStateManager. Each row is a wrapper with an
 * indicator at its left and the subclass's child view in its frame; the adapter follows every
 * change of the manager. A click on an indicator (or on the whole row when the TreeViewList
 * handles row clicks) expands or collapses that row's node.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {
	protected final Activity activity;
	protected final LayoutInflater layoutInflater;
	private final TreeStateManager<T> treeStateManager;
	private final int numberOfLevels;
	private int indentWidth;

	protected Drawable collapsedDrawable;
	protected Drawable expandedDrawable;
	protected Drawable indicatorBackgroundDrawable;
	protected Drawable rowBackgroundDrawable;
	protected int indicatorGravity = Gravity.CENTER;

	/** On a view tagged with its node: expands or collapses the node. */
	protected final View.OnClickListener indicatorClickListener = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		public void onClick(View v) {
			expandCollapse((T) v.getTag());
		}
	};

	/** As indicatorClickListener, for views that show the state themselves. */
	protected final View.OnClickListener expandClickListener = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		public void onClick(View v) {
			expandCollapse(v, (T) v.getTag());
		}
	};

	private final DataSetObserver managerObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			refresh();
		}
	};

	public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> treeStateManager, int numberOfLevels) {
		this.activity = activity;
		this.treeStateManager = treeStateManager;
		this.numberOfLevels = numberOfLevels;
		this.layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.indentWidth = (int) (30 * activity.getResources().getDisplayMetrics().density);
		this.collapsedDrawable = activity.getResources().getDrawable(R.drawable.slide_expand);
		this.expandedDrawable = activity.getResources().getDrawable(R.drawable.slide_collapse);
		treeStateManager.registerDataSetObserver(managerObserver);
	}

	public Activity getActivity() {
		return activity;
	}

	public TreeStateManager<T> getManager() {
		return treeStateManager;
	}

	protected int getIndentWidth() {
		return indentWidth;
	}

	/** The row view of a node that has none yet. */
	public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

	/** Binds a row view made by getNewChildView to another (or the same) node. */
	public abstract LinearLayout updateView(View view, TreeNodeInfo<T> treeNodeInfo);

	/** Sets the wrapper's background, indicator and tags, and puts a new childView into its frame. */
	public abstract LinearLayout populateTreeItem(LinearLayout layout, View childView, TreeNodeInfo<T> nodeInfo, boolean newChildView);

	protected abstract Drawable getDrawable(TreeNodeInfo<T> nodeInfo);

	public abstract Drawable getBackgroundDrawable(TreeNodeInfo<T> treeNodeInfo);

	protected abstract int calculateIndentation(TreeNodeInfo<T> nodeInfo);

	protected abstract int calculateTextIndentation(TreeNodeInfo<T> nodeInfo);

	/** The given drawable, or a transparent one when it is null. */
	protected Drawable getDrawableOrDefaultBackground(Drawable d) {
		return d != null ? d : new ColorDrawable(0x00000000);
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public int getCount() {
		return treeStateManager.getVisibleCount();
	}

	public Object getItem(int position) {
		return getTreeId(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public T getTreeId(int position) {
		return treeStateManager.getVisibleList().get(position);
	}

	public TreeNodeInfo<T> getTreeNodeInfo(int position) {
		return treeStateManager.getNodeInfo(getTreeId(position));
	}

	@Override
	public int getViewTypeCount() {
		return numberOfLevels;
	}

	@Override
	public int getItemViewType(int position) {
		return Math.min(getTreeNodeInfo(position).getLevel(), numberOfLevels - 1);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TreeNodeInfo<T> nodeInfo = getTreeNodeInfo(position);
		if (convertView == null) {
			LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.treeview_list_item_wrapper, null);
			return populateTreeItem(layout, getNewChildView(nodeInfo), nodeInfo, true);
		}
		LinearLayout layout = (LinearLayout) convertView;
		View childView = ((FrameLayout) layout.findViewById(R.id.treeview_list_item_frame)).getChildAt(0);
		updateView(childView, nodeInfo);
		return populateTreeItem(layout, childView, nodeInfo, false);
	}

	/** A row click: nodes with children expand or collapse. */
	public void handleItemClick(View view, Object id) {
		@SuppressWarnings("unchecked")
		T node = (T) id;
		if (treeStateManager.getNodeInfo(node).isWithChildren()) expandCollapse(node);
	}

	protected void expandCollapse(T id) {
		TreeNodeInfo<T> info = treeStateManager.getNodeInfo(id);
		if (!info.isWithChildren()) return;
		if (info.isExpanded()) treeStateManager.collapseChildren(id);
		else treeStateManager.expandDirectChildren(id);
	}

	/** expandCollapse for a click on view v, which subclasses may update. */
	protected void expandCollapse(View v, T id) {
		expandCollapse(id);
	}
}

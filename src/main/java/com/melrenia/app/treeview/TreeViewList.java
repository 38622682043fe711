package com.melrenia.app.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The list that shows a tree through an AbstractTreeViewAdapter. Until a screen sets its own
 * item click listener, a row click expands or collapses the row's node.
 */
public class TreeViewList extends ListView {

	public TreeViewList(Context context) {
		super(context);
	}

	public TreeViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TreeViewList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof AbstractTreeViewAdapter) {
			final AbstractTreeViewAdapter<?> treeAdapter = (AbstractTreeViewAdapter<?>) adapter;
			setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Object node = view.getTag();
					if (node != null) treeAdapter.handleItemClick(view, node);
				}
			});
		}
	}
}

/*
 * Renders the notice tree built by MoimNotiActivity; each row is a wrapper holding an indicator
 * image and a frame with one dropdown item view. Type 0 nodes are notice headers showing the
 * title, an optional new badge and a month-day date. Type 1 nodes show the HTML body with
 * clickable links. getView either inflates a new wrapper and child view or reuses both, and
 * populateTreeItem sets the background, the indicator and the node tags that the activity's click
 * listener reads back.
 */
package com.melrenia.nearbig.moim;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrenia.app.treeview.AbstractTreeViewAdapter;
import com.melrenia.app.treeview.TreeNodeInfo;
import com.melrenia.app.treeview.TreeStateManager;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.protocol.ProtocolTools;

import java.util.Set;

public class MoimNotiAdapter extends AbstractTreeViewAdapter<MoimNotiItemNodeTV> {
	private final Set<MoimNotiItemNodeTV> selected;

	public MoimNotiAdapter(Activity treeViewActivity,
			Set<MoimNotiItemNodeTV> selected,
			TreeStateManager<MoimNotiItemNodeTV> treeStateManager, int numberOfLevels) {
		super(treeViewActivity, treeStateManager, numberOfLevels);
		this.selected = selected;
	}

	protected Drawable getDrawable(TreeNodeInfo<MoimNotiItemNodeTV> nodeInfo) {
		Drawable drawable;
		// Headers show the expanded or collapsed icon according to their state; body rows get only
		// the indicator background.
		if (nodeInfo.getId().getType() == 0) {
			drawable = nodeInfo.isExpanded() ? this.expandedDrawable : this.collapsedDrawable;
		} else {
			drawable = getDrawableOrDefaultBackground(indicatorBackgroundDrawable);
		}
		return drawable;
	}

	public Drawable getBackgroundDrawable(TreeNodeInfo<MoimNotiItemNodeTV> treeNodeInfo) {
		Drawable drawable;
		// Level 0 headers get a solid blue fill and level 1 bodies white; any other level returns
		// null, so populateTreeItem falls back to the row background.
		switch(treeNodeInfo.getLevel()) {
			case 0:		// group level
				drawable = new ColorDrawable(0xff50C2FF);
				break;
			case 1:		// content level
				drawable = new ColorDrawable(0xffffffff);	// WHITE
				break;
			default:
				drawable = null;
				break;
		}
		
		return drawable;
	}

	protected int calculateIndentation(TreeNodeInfo<MoimNotiItemNodeTV> nodeInfo) {
		// Body rows get a zero-width indicator so they span the full row; headers get the standard
		// indent width.
		return (nodeInfo.getId().getType() == 1) ? 0 : getIndentWidth() ;
	}

	protected int calculateTextIndentation(TreeNodeInfo<MoimNotiItemNodeTV> nodeInfo) {
		return 0;
	}

	@Override
	public View getNewChildView(TreeNodeInfo<MoimNotiItemNodeTV> treeNodeInfo) {
		// Inflated without a parent; populateTreeItem adds it to the frame with fill-parent
		// params.
		LinearLayout viewLayout	= (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dropdown_item, null);
		return updateView(viewLayout, treeNodeInfo);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout viewLayout;
		TreeNodeInfo<MoimNotiItemNodeTV> nodeInfo = getTreeNodeInfo(position);

		// New row: a wrapper plus a fresh child, which is added to the frame. Recycled row: the
		// frame's first child is rebound in place and not added again, so each frame holds one
		// child.
		if (convertView == null) {
			viewLayout = (LinearLayout) layoutInflater.inflate(R.layout.dropdown_item_wrapper, null);
			viewLayout = populateTreeItem(viewLayout, getNewChildView(nodeInfo), nodeInfo, true);
		} else {
			viewLayout = (LinearLayout) convertView;
			FrameLayout frameLayout = (FrameLayout) viewLayout.findViewById(R.id.treeview_list_item_frame);
			updateView (frameLayout.getChildAt(0), nodeInfo);
			viewLayout = populateTreeItem(viewLayout, frameLayout.getChildAt(0), nodeInfo, false);
		}

		return viewLayout;
	}

	public LinearLayout populateTreeItem(LinearLayout viewLayout, View childView, TreeNodeInfo<MoimNotiItemNodeTV> nodeInfo, boolean newChildView) {
		Drawable individualRowDrawable = getBackgroundDrawable(nodeInfo);
		if (individualRowDrawable == null) {
			individualRowDrawable = getDrawableOrDefaultBackground(rowBackgroundDrawable);
		} 
		viewLayout.setBackgroundDrawable(individualRowDrawable);
		
		// ImageView
		LinearLayout.LayoutParams indicatorLayoutParams = new LinearLayout.LayoutParams(calculateIndentation(nodeInfo),
				LinearLayout.LayoutParams.FILL_PARENT);

		// indicator
		LinearLayout indicatorLayout = (LinearLayout) viewLayout.findViewById(R.id.treeview_list_item_image_layout);
		
		indicatorLayout.setGravity(indicatorGravity);
		indicatorLayout.setLayoutParams(indicatorLayoutParams);
		ImageView image = (ImageView) viewLayout.findViewById(R.id.treeview_list_item_image);
		image.setImageDrawable(getDrawable(nodeInfo));
		image.setBackgroundDrawable(getDrawableOrDefaultBackground(indicatorBackgroundDrawable));
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Indicator, row and frame are all tagged with the node; the indicator click listener and
		// the activity's item click listener read these tags.
		image.setTag(nodeInfo.getId());
		image.setOnClickListener(indicatorClickListener);
		
		viewLayout.setTag(nodeInfo.getId());
		FrameLayout frameLayout = (FrameLayout) viewLayout.findViewById(R.id.treeview_list_item_frame);
		FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);

		if (newChildView) {
			frameLayout.addView(childView, childParams);
		}
		
		frameLayout.setTag(nodeInfo.getId());

		return viewLayout;
	}

	public LinearLayout updateView(View view, TreeNodeInfo<MoimNotiItemNodeTV> treeNodeInfo) {
		LinearLayout viewLayout = (LinearLayout) view;

		LinearLayout layout_list = (LinearLayout) viewLayout.findViewById(R.id.ddlayout_list);
		LinearLayout layout_content = (LinearLayout) viewLayout.findViewById(R.id.ddlayout_content);
		
		// The node type decides which of the two sub-layouts shows; the other is set to GONE, so a
		// recycled view never shows both.
		if (treeNodeInfo.getId().getType() == 0) {
			layout_list.setVisibility(View.VISIBLE);
			layout_content.setVisibility(View.GONE);
			
			LinearLayout.LayoutParams indicatorLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.FILL_PARENT);
			
			indicatorLayoutParams.setMargins(calculateTextIndentation(treeNodeInfo), 0, 0, 0);
			TextView childView = (TextView) viewLayout.findViewById(R.id.dditem_title);

			String	title = treeNodeInfo.getId().getTitle();
			
			if (treeNodeInfo.getId().isNew()) {
				// Two trailing spaces make room for the badge: for title "Hi" the text is "Hi  ",
				// and the image span replaces the character at index 2.
				SpannableString message = new SpannableString(title + "  ");

				Drawable drawable= getActivity().getResources().getDrawable(R.drawable.new16);
				// ImageSpan needs bounds; the intrinsic size draws the badge at its native size.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());

				ImageSpan newimgspan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
				int start = title.length();

				message.setSpan(newimgspan, start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				childView.setText(message);
			} else {
				childView.setText(title);
			}
			
			childView = (TextView) viewLayout.findViewById(R.id.dditem_regdate);
			// regDate is in milliseconds, as set by the activity.
			childView.setText(ProtocolTools.getMonthDate(treeNodeInfo.getId().getRegDate(), getActivity().getString(R.string.lb_common_timeview_md)));
		} else {
			layout_list.setVisibility(View.GONE);
			layout_content.setVisibility(View.VISIBLE);
			
			LinearLayout.LayoutParams indicatorLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.FILL_PARENT);
			
			indicatorLayoutParams.setMargins(calculateTextIndentation(treeNodeInfo), 0, 0, 0);
			TextView childView = (TextView) viewLayout.findViewById(R.id.dditem_content);
			// The body text is parsed as HTML, and LinkMovementMethod makes its links tappable.
			childView.setText(Html.fromHtml(treeNodeInfo.getId().getTitle()));
			childView.setMovementMethod(LinkMovementMethod.getInstance());
			childView.setLinksClickable(true);
		}
	
		return viewLayout;
	}

	/* (non-Javadoc)
	 * @see com.melrenia.app.treeview.AbstractTreeViewAdapter#handleItemClick(android.view.View, java.lang.Object)
	 */
	@Override
	public void handleItemClick(View view, Object id) {
		MoimNotiItemNodeTV node = (MoimNotiItemNodeTV)id;
		TreeNodeInfo<MoimNotiItemNodeTV> info = this.getManager().getNodeInfo(node);
		
		// Rows with children use the base handling; leaf rows do nothing.
		if (info.isWithChildren())	{
			super.handleItemClick(view, id);
		} else {
			ViewGroup vg = (ViewGroup)view;
		}
	}

	public Object getItem(int position) {
		// Returns the node itself, so callers get the tree object rather than a position.
		return getTreeId(position);
	}

	public long getItemId(int position) {
		// The row id is the notice id from the server.
		return getTreeId(position).getId();
	}

	@Override
	protected void expandCollapse(MoimNotiItemNodeTV id) {
		TreeNodeInfo<MoimNotiItemNodeTV> info = getManager().getNodeInfo(id);
		// Toggles only nodes that have children: collapse if open, otherwise expand the direct
		// children only.
		if (info.isWithChildren()) {
			if (info.isExpanded()) {
				getManager().collapseChildren(id);
			} else {
				getManager().expandDirectChildren(id);
			}
		}

	}
}

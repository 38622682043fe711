/*
 * Adapter that draws the notice/FAQ tree: title rows at level 0 and content rows beneath them.
 * getView builds or reuses a wrapper row made of an indicator image and a frame holding one child
 * view. updateView then fills that child according to the node type: title, New image and date for
 * list nodes, or HTML with clickable links for content nodes. The overrides choose each row's
 * indentation, indicator image and background, and expanding or collapsing goes through the
 * TreeStateManager that the activity shares.
 */
package com.melrenia.nearbig.setting;

import android.app.Activity;
import android.graphics.Color;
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

public class SettingNotiFaqAdapter extends AbstractTreeViewAdapter<NotiFaqItemNodeTV> {

	private final Set<NotiFaqItemNodeTV> selected;

	public SettingNotiFaqAdapter(Activity activity, Set<NotiFaqItemNodeTV> selected,
			TreeStateManager<NotiFaqItemNodeTV> treeStateManager, int numberOfLevels) {
		super(activity, treeStateManager, numberOfLevels);
		this.selected = selected;
	}

	@Override
	protected Drawable getDrawable(TreeNodeInfo<NotiFaqItemNodeTV> nodeInfo){
        // 제목 노드(type 0)만 펼침/접힘 표시
        if(nodeInfo.getId().getType() == NotiFaqItemNodeTV.NODE_LIST){
        	// Title rows show the expanded or collapsed icon for their current state; content rows
        	// get only the indicator background.
        	return nodeInfo.isExpanded() ? expandedDrawable : collapsedDrawable;
        }else{
        	return getDrawableOrDefaultBackground(indicatorBackgroundDrawable);
        }
    }
	
	@Override
    public Drawable getBackgroundDrawable(TreeNodeInfo<NotiFaqItemNodeTV> treeNodeInfo) {
        final Drawable background;
        // Level 0 rows get a fixed blue colour and level 1 rows white. Deeper levels return null,
        // which populateTreeItem replaces with the default row background.
        switch (treeNodeInfo.getLevel()) {
            case 0:
                background = new ColorDrawable(0xFF50C2FF);
                break;
            case 1:
                background = new ColorDrawable(Color.WHITE);
                break;
            default:
                background = null;
                break;
        }
        return background;
    }
	
	@Override
    protected int calculateIndentation(TreeNodeInfo<NotiFaqItemNodeTV> nodeInfo) {
    	// 내용 노드(type 1)는 들여쓰지 않음
    	if(nodeInfo.getId().getType() == NotiFaqItemNodeTV.NODE_CONTENT){
    		// This width also sets the indicator column in populateTreeItem, so content rows have
    		// a zero-width indicator column and fill the row.
    		return 0;
    	}
    	return getIndentWidth();
    }
	
	/**
	 * 각 노드에 텍스트를 들여쓰기 위함.
	 */
	protected int calculateTextIndentation(TreeNodeInfo<NotiFaqItemNodeTV> nodeInfo) {
		// Left text margin used in updateView; zero means text starts flush.
		return 0;
	}

	@Override
    public View getNewChildView(TreeNodeInfo<NotiFaqItemNodeTV> treeNodeInfo) {
		// Inflated without a parent; populateTreeItem adds it to the row's frame.
		LinearLayout viewLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.dropdown_item, null);
        return updateView(viewLayout, treeNodeInfo);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeNodeInfo<NotiFaqItemNodeTV> nodeInfo = getTreeNodeInfo(position);
		LinearLayout viewLayout;
		// A new row inflates the wrapper and adds a fresh child. A reused row refills the child
		// already at frame index 0, and passing false keeps populateTreeItem from adding a second
		// child.
		if(convertView == null){
			viewLayout = (LinearLayout)layoutInflater.inflate(R.layout.dropdown_item_wrapper, null);
			View childView = getNewChildView(nodeInfo);
			viewLayout = populateTreeItem(viewLayout, childView, nodeInfo, true);
		}else{
	        viewLayout = (LinearLayout) convertView;
	        FrameLayout frameLayout = (FrameLayout)viewLayout.findViewById(R.id.treeview_list_item_frame);
	        View childView = frameLayout.getChildAt(0);
	        updateView(childView, nodeInfo);
	        viewLayout = populateTreeItem(viewLayout, childView, nodeInfo, false);
		}
		
		return viewLayout;
	}

	@Override
	public LinearLayout populateTreeItem(LinearLayout layout_wrapper, View childView, TreeNodeInfo<NotiFaqItemNodeTV> nodeInfo, 
			boolean isNewChildView){
        Drawable individualRowDrawable = getBackgroundDrawable(nodeInfo);
        if (individualRowDrawable == null) {
            individualRowDrawable = getDrawableOrDefaultBackground(rowBackgroundDrawable);
        }
        layout_wrapper.setBackgroundDrawable(individualRowDrawable);

        // The column width equals calculateIndentation, so it is zero wide for content rows.
        LinearLayout.LayoutParams indicatorLayoutParams = 
        	new LinearLayout.LayoutParams(calculateIndentation(nodeInfo), LinearLayout.LayoutParams.FILL_PARENT);
        LinearLayout vg = (LinearLayout) layout_wrapper.findViewById(R.id.treeview_list_item_image_layout);
        vg.setGravity(indicatorGravity);
        vg.setLayoutParams(indicatorLayoutParams);

        ImageView indicator = (ImageView) layout_wrapper.findViewById(R.id.treeview_list_item_image);
        indicator.setImageDrawable(getDrawable(nodeInfo));
        indicator.setBackgroundDrawable(getDrawableOrDefaultBackground(indicatorBackgroundDrawable));
        indicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The indicator, the wrapper and the frame all carry the node as their tag; the activity's
        // item click reads it from the row.
        indicator.setTag(nodeInfo.getId());
        indicator.setOnClickListener(indicatorClickListener);
        layout_wrapper.setTag(nodeInfo.getId());
        
        FrameLayout frameLayout = (FrameLayout)layout_wrapper.findViewById(R.id.treeview_list_item_frame);
        FrameLayout.LayoutParams childParams = 
        	new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        // Only a freshly built child is added; a reused one is already in the frame.
        if(isNewChildView)
        	frameLayout.addView(childView, childParams);
        frameLayout.setTag(nodeInfo.getId());
        
		return layout_wrapper;
	}
	
    @Override
    public LinearLayout updateView(View view, TreeNodeInfo<NotiFaqItemNodeTV> treeNodeInfo) {
    	// 노드 타입에 따라 보여주는 부분을 달리 처리
    	LinearLayout viewLayout = (LinearLayout)view;
		LinearLayout layout_list = (LinearLayout)viewLayout.findViewById(R.id.ddlayout_list);
		LinearLayout layout_content = (LinearLayout)viewLayout.findViewById(R.id.ddlayout_content);

		if(treeNodeInfo.getId().getType() == NotiFaqItemNodeTV.NODE_LIST){
			layout_list.setVisibility(View.VISIBLE);
			layout_content.setVisibility(View.GONE);
			
	        LinearLayout.LayoutParams indicatorLayoutParams = 	new LinearLayout.LayoutParams(
	        		LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	        indicatorLayoutParams.setMargins(calculateTextIndentation(treeNodeInfo), 0, 0, 0);

	        TextView title = (TextView)viewLayout.findViewById(R.id.dditem_title);
	        String strTitle = treeNodeInfo.getId().getTitle();
	        if(treeNodeInfo.getId().isNew()){
	        	// New 이미지를 붙여서 표시 (제목 뒤 공백 한 글자에 표시한다.)
	        	SpannableString message = new SpannableString(strTitle + "  ");
        		// New Image 표시
	        	Drawable newdrawable = getActivity().getResources().getDrawable(R.drawable.new16);
	        	// ImageSpan needs explicit bounds to have a size; the image's own width and height
	        	// are used.
	        	newdrawable.setBounds(0, 0, newdrawable.getIntrinsicWidth(), newdrawable.getIntrinsicHeight());
	        	ImageSpan newimgspan = new ImageSpan(newdrawable, ImageSpan.ALIGN_BOTTOM);
	        	int idx = strTitle.length();
	        	message.setSpan(newimgspan, idx, idx+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	title.setText(message);
	        }else{
	        	title.setText(strTitle);
	        }
	        TextView regDate = (TextView)viewLayout.findViewById(R.id.dditem_regdate);
	        // The registration time in milliseconds is formatted as month and day using the
	        // pattern string resource.
	        regDate.setText(
	        		ProtocolTools.getMonthDate(treeNodeInfo.getId().getRegDate(), getActivity().getString(R.string.lb_common_timeview_md)));
		}else{
			layout_list.setVisibility(View.GONE);
			layout_content.setVisibility(View.VISIBLE);
			
	        LinearLayout.LayoutParams indicatorLayoutParams = 	new LinearLayout.LayoutParams(
	        		LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	        indicatorLayoutParams.setMargins(calculateTextIndentation(treeNodeInfo), 0, 0, 0);

	        TextView content = (TextView)viewLayout.findViewById(R.id.dditem_content);
	        // For content nodes the title field holds HTML. Html.fromHtml turns it into styled
	        // text, and LinkMovementMethod lets its links be tapped.
	        content.setText(Html.fromHtml(treeNodeInfo.getId().getTitle()));
	        // 링크 처리
	        content.setMovementMethod(LinkMovementMethod.getInstance());
	        content.setLinksClickable(true);
		}
		
        return viewLayout;
    }

	@Override
    public void handleItemClick(View view, Object id) {
		// Tree ids in this adapter are the node objects themselves.
		NotiFaqItemNodeTV longId = (NotiFaqItemNodeTV) id;
        TreeNodeInfo<NotiFaqItemNodeTV> info = getManager().getNodeInfo(longId);
        // Only rows with children get the base class's click handling.
        if (info.isWithChildren()) {
            super.handleItemClick(view, id);
        } else {
            final ViewGroup vg = (ViewGroup) view;
        }
    }

    @Override
    public long getItemId(int position) {
        // The list row id is the item's id from the server.
        return getTreeId(position).getId();
    }
    
	@Override
	public Object getItem(int position){
		return getTreeId(position);
	}

	
	@Override
    protected void expandCollapse(NotiFaqItemNodeTV id) {
		// Nodes without children do nothing. An expanded node collapses all of its children, and a
		// collapsed one expands only its direct children.
		TreeNodeInfo<NotiFaqItemNodeTV> info = getManager().getNodeInfo(id);
        if (info.isWithChildren()) {
            // the user clicked on the expand/collapse action bar button, expand/collapse tree view
            // nodes
            if (info.isExpanded()) {
                getManager().collapseChildren(id);
            } else {
                getManager().expandDirectChildren(id);
            }
        }
    }
}

/*
 * Drives a tree list of labels, groups, channel rows and members, and keeps a caller-owned set of
 * checked nodes in step with the check images on each row. Rows are built in two passes:
 * updateView fills the inner child view by node type, and populateTreeItem sets the outer row's
 * background, indicator or expand area and click tags. A group's members are loaded from the local
 * database the first time the group is expanded or checked. Groups opened by the user are recorded
 * in hashview so listExpand can re-open them when a label row is expanded. For one group status, a
 * pending-member list is also fetched over the network; processResponse rewrites the stored
 * members and updateUI refreshes the list or deletes the group.
 */
package com.melrenia.nearbig;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrenia.app.CheckImageView;
import com.melrenia.app.badge.BadgeTextView;
import com.melrenia.app.treeview.AbstractTreeViewAdapter;
import com.melrenia.app.treeview.TreeNodeInfo;
import com.melrenia.app.treeview.TreeStateManager;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimMember;
import com.melrenia.nearbig.data.MoimNodeTV;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ContactUtils;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.StringUtil;
import com.melrenia.util.ToolTip;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own network callback. reloadListener wraps these same methods so each request first
 * points selectedNode at the group it was made for.
 */
class MoimListAdapter extends AbstractTreeViewAdapter<MoimNodeTV> implements AsyncTaskerUIListener {
	Drawable _defThumb = null;
	/**
	 * Holds the local user as a member built from configuration. It differs from _itsme4Join only
	 * in the fifth constructor argument (2 here, 1 there). queryMoimMembers picks one of the two
	 * by comparing the group owner's UOPK.
	 */
	MoimMember _itsme4Owner=null;
	MoimMember _itsme4Join=null;
	/**
	 * Attached to the button on member rows that fall into the not-joined case in updateView. The
	 * button's tag carries the member node.
	 */
	View.OnClickListener _notJoinerListener =null;
	/**
	 * Optional extra listener, run after the checked set has been updated.
	 */
	View.OnClickListener _checkListener=null;

	private NMConfiguration _conf = null;
	/**
	 * Keys are a group id written as a decimal string; the value is true while that group is open.
	 * listExpand reads it to restore open groups.
	 */
	private Hashtable<String, Boolean> hashview = new Hashtable<String, Boolean>();

	/**
	 * Shared by every row thumbnail. The clicked view must be a CheckBox or a CheckImageView, and
	 * its tag must be the row's MoimNodeTV, as set in updateView.
	 */
	private final View.OnClickListener onCheckedClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)	{
			boolean isChecked;

			if (v instanceof CheckBox) isChecked = ((CheckBox) v).isChecked();
			else							  isChecked = ((CheckImageView) v).isChecked();

			MoimNodeTV id = (MoimNodeTV) v.getTag();
			// The set is updated before the outer listener runs, so that listener already sees the
			// new count from getCheckedNodeCount.
			changeSelected(isChecked, id);
			if (_checkListener !=null)
				_checkListener.onClick(v);
		}
	};

	/**
	 * Group whose pending-member reply is being handled. updateUI deletes this group's stored
	 * record on some result codes.
	 */
	private MoimNodeTV selectedNode = null;
	/**
	 * The caller's set object itself, not a copy. Checks made here are visible to the caller, and
	 * the same set drives each row's check state.
	 */
	private final Set<MoimNodeTV> _checked;
	/* Constructor */
	public MoimListAdapter(Activity activity, Set<MoimNodeTV> selected, TreeStateManager<MoimNodeTV> treeStateManager, int numberOfLevels, View.OnClickListener notJoinerListener, View.OnClickListener checkListener) {
		super(activity, treeStateManager, numberOfLevels);

		_checked = selected;
		NMConfiguration conf = NMConfiguration.getInstance(activity);
		// The birthday is not a constructor argument, so it is set on both members just below.
		_itsme4Owner = new MoimMember(-1, conf.getPhoneNum(), conf.getUserName(), conf.getSmallTalk(), 2, 1, conf.getUOPK(), conf.getProfilePhoto());
		_itsme4Join = new MoimMember(-1, conf.getPhoneNum(), conf.getUserName(), conf.getSmallTalk(), 1, 1, conf.getUOPK(), conf.getProfilePhoto());

		_itsme4Owner.setBirthday(NMConfiguration.getInstance(activity).getBirthday());
		_itsme4Join.setBirthday(NMConfiguration.getInstance(activity).getBirthday());

		_notJoinerListener =notJoinerListener;
		_checkListener=checkListener;

		_conf = NMConfiguration.getInstance(activity);
	}

	/**
	 * Checking a group (type 1 or 4) also checks all of its children, loading them first if
	 * needed. Unchecking a group unchecks all of its children. Unchecking a member (type 2) also
	 * unchecks its parent, so a group is never shown checked while one of its members is not.
	 * Checking a single member leaves its parent unchanged.
	 */
	private void changeSelected(boolean isChecked, MoimNodeTV id) {
		if (isChecked) {
			_checked.add(id);
			if(id.getType()==1 || id.getType()==4) {
				if (!id.isQueryChild) {
					// The children must exist before getChildren below, or a group checked before
					// its first expand would check no members.
					queryMoimMembers(id);
					// The group is collapsed right after its members were added, so checking it
					// does not also open it.
					getManager().collapseChildren(id);
				} 
				List<MoimNodeTV> listMembers = getManager().getChildren(id);
				for(int i=0; i<listMembers.size(); i++)
					_checked.add(listMembers.get(i));

				// Redraws the rows so the check images match the changed set.
				refresh();
			}
		} else {
			_checked.remove(id);
			
			if(id.getType()==1 || id.getType()==4) {
				List<MoimNodeTV> listMembers = getManager().getChildren(id);
				for(int i=0; i<listMembers.size(); i++) {
					_checked.remove(listMembers.get(i));
				}
				refresh();
			} else if(id.getType()==2) {
				MoimNodeTV parent = getManager().getParent(id);
				_checked.remove(parent);
				refresh();
			}
		}
	}

	/**
	 * Returns a snapshot array in the set's own iteration order. Later changes to the set do not
	 * affect it.
	 */
	public MoimNodeTV[] getCheckedNode(){
		return _checked.toArray(new MoimNodeTV[_checked.size()]);
	}

	public int getCheckedNodeCount(){
		return _checked.size();
	}

	public void clearCheckAll() {
		_checked.clear();
		refresh();
	}

	@Override
	protected Drawable getDrawable(TreeNodeInfo<MoimNodeTV> nodeInfo) {
		Drawable drawable;

		if (nodeInfo.getId().getType() == 1 || nodeInfo.getId().getType() == 4) {
			MoimInfo moim = nodeInfo.getId().getMoim();
			int defIcon = getMoimIcon(moim);
			drawable = getActivity().getResources().getDrawable(defIcon);
		} else {
			drawable = getDrawableOrDefaultBackground(indicatorBackgroundDrawable);
		}

		return drawable;
	}

	/** get the row background */
	@Override
	public Drawable getBackgroundDrawable(TreeNodeInfo<MoimNodeTV> treeNodeInfo) {
		Drawable drawableToReturn;

		switch (treeNodeInfo.getLevel()) {
		case 0:
			drawableToReturn = new ColorDrawable(getActivity().getResources().getColor(R.color.nearbig_listview_label_bg_color));
			break;

		case 1:
			drawableToReturn = new ColorDrawable(0xfff7f7f7);
			break;

		default:
			drawableToReturn = new ColorDrawable(0xfff7f7f7);
			break;
		}

		return drawableToReturn;
	}



	@Override
	protected int calculateIndentation(TreeNodeInfo<MoimNodeTV> nodeInfo) {
		if (nodeInfo.getId().getType() == 3) {
			return 0;
		}

		return getIndentWidth();
	}

	/**
	 * Returns 0 for every level. The left margins that updateView sets from it are therefore zero.
	 */
	protected int calculateTextIndentation(TreeNodeInfo<MoimNodeTV> nodeInfo) {
		int retValue = 0;

		if (nodeInfo.getLevel() == 0) {
			return retValue;
		}

		return retValue;
	}

	/* This will be called when a new TreeNode appears on the screen. Return a View
	 * that displays the TreeNode's value
	 */
	@Override
	public View getNewChildView(TreeNodeInfo<MoimNodeTV> treeNodeInfo) {
		final LinearLayout viewLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.treeview_list_item, null);

		return updateView(viewLayout, treeNodeInfo);
	}

	/* This method will be also be called when TreeNode's are being collapsed or expanded.
	 * Update view's children here if necessary
	 */
	@Override
	public LinearLayout updateView(View view, TreeNodeInfo<MoimNodeTV> treeNodeInfo) {
		final LinearLayout viewLayout = (LinearLayout) view;
		LinearLayout labelLayout = (LinearLayout) viewLayout.findViewById(R.id.treeview_item_label_layout);
		LinearLayout moimLayout = (LinearLayout) viewLayout.findViewById(R.id.treeview_item_moim_layout);
		LinearLayout memberLayout = (LinearLayout) viewLayout.findViewById(R.id.treeview_item_member_layout);
		LinearLayout channelLabelLayout = (LinearLayout) viewLayout.findViewById(R.id.treeview_item_channel_layout);
		
		if (treeNodeInfo.getId().getType() == 0) {
			moimLayout.setVisibility(View.GONE);
			memberLayout.setVisibility(View.GONE);
			labelLayout.setVisibility(View.VISIBLE);
			channelLabelLayout.setVisibility(View.GONE);
			TextView titleView = (TextView) viewLayout.findViewById(R.id.tvLabelTitle);
			titleView.setText(treeNodeInfo.getId().getTitle());
		} else if (treeNodeInfo.getId().getType() == 2) {
			labelLayout.setVisibility(View.GONE);
			moimLayout.setVisibility(View.GONE);
			memberLayout.setVisibility(View.VISIBLE);
			channelLabelLayout.setVisibility(View.GONE);
			
			LinearLayout.LayoutParams indicatorLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			indicatorLayoutParams.setMargins(calculateTextIndentation(treeNodeInfo), 0, 0, 0);
			memberLayout.setLayoutParams(indicatorLayoutParams);
			
			MoimMember memb = treeNodeInfo.getId().getMember();
			// When the member is the local user, current configuration values overwrite the stored
			// name, profile text, photo and birthday. Profile edits then show without reloading
			// the group.
			if(memb.getUOPK() == NMConfiguration.getInstance(getActivity()).getUOPK()){
				memb.setName(_conf.getUserName());
				memb.setProfileInfo(_conf.getSmallTalk());
				memb.setPhotoid(_conf.getProfilePhoto());
				memb.setBirthday(_conf.getBirthday());
			}
			int memJoinColor = MoimMember.getMemberTextColor(memb);
			TextView nameView = (TextView) viewLayout.findViewById(R.id.tvMemberName);
			nameView.setTextColor(memJoinColor);
			String cdName=memb.getCdName();
			
			String membName;
			// If the phone matches the configured phone but the UOPK differs from getUDPK(), the
			// phone number is shown instead of the name.
			if (_conf.getPhoneNum().equals(memb.getPhoneNum()) && memb.getUOPK() != _conf.getUDPK()) {
				membName = memb.getPhoneNum();
			} else 
				membName = memb.getName();
			
			// A non-blank cd name is appended in parentheses. For example, name "A" with cd name
			// "B" shows as "A(B)".
			if(cdName!=null && cdName.trim().length()>0){
				membName+="("+cdName+")";
			}
			nameView.setText(membName);
			
			TextView tvMemberOwnerInfo = (TextView) viewLayout.findViewById(R.id.tvMemberOwnerInfo);
			if(MoimMember.isMoimOwner(memb)) 
				tvMemberOwnerInfo.setVisibility(View.VISIBLE);
			else 
				tvMemberOwnerInfo.setVisibility(View.GONE);
			
			TextView tvMemberBirthInfo = (TextView) viewLayout.findViewById(R.id.tvMemberBirthInfo);
			CheckImageView ivThumb = (CheckImageView) viewLayout.findViewById(R.id.memb_thumbnail);
			TextView tvMemberPhone = (TextView) viewLayout.findViewById(R.id.tvMemberPhone);
			// This branch runs only when getMemberTextColor returned -2894893. The same value is
			// tested again below to choose the info and button visibility.
			if(memJoinColor == -2894893) {
				tvMemberBirthInfo.setVisibility(View.GONE);
				ivThumb.setImageResource(R.drawable.photo_off);
				
				// The phone number shows only for members with a positive UOPK whose birthday may
				// be displayed. Otherwise the field is made INVISIBLE, so it keeps its space.
				if(memb.getUOPK()>0 && AndroidTools.canDisplayBirthday(memb.getFrndStatus(), memb.getBirthday())) {
					tvMemberPhone.setText(memb.getPhoneNum());
					tvMemberPhone.setVisibility(View.VISIBLE);
				} else {
					tvMemberPhone.setVisibility(View.INVISIBLE);
				}
			} else {	
				tvMemberPhone.setVisibility(View.INVISIBLE);
				
				if(!AndroidTools.canDisplayBirthday(memb.getFrndStatus(), memb.getBirthday())) {
					tvMemberBirthInfo.setVisibility(View.INVISIBLE);
				} else {
					tvMemberBirthInfo.setVisibility(View.VISIBLE);
					tvMemberBirthInfo.setText(AndroidTools.getBirthdayDisplay(activity, memb.getBirthday()));
				}
			}
			
			
			// This step sets the thumbnail whatever the branch above chose. A stored photo is
			// fetched with the "9" argument and decoded within 100 by 100. If no blob is found,
			// the default photo is used. With no photo id, joinStatus 1 gives the normal photo and
			// any other value gives the off photo.
			if (memb.getPhotoid() > 0) {
				byte[] blob = MoimDBAdapter.getInstance(activity).getPhoto(
						memb.getPhotoid(), "9");
				if (blob != null) {
					Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
					ivThumb.setImageBitmap(bmp);
				} else {
					ivThumb.setImageResource(R.drawable.photo);
				}
			} else {
				if(memb.getJoinStatus()==1) {
					ivThumb.setImageResource(R.drawable.photo);
				} else {
					ivThumb.setImageResource(R.drawable.photo_off);
				}
			}

			// The node tag lets onCheckedClick find this row's node. The check state is re-read
			// from the shared set on each bind because rows are reused.
			ivThumb.setOnClickListener(onCheckedClick);
			ivThumb.setTag(treeNodeInfo.getId());
			ivThumb.setChecked(_checked.contains(treeNodeInfo.getId()));

			TextView tvInfo = (TextView) viewLayout.findViewById(R.id.tvMemberInfo);
			Button btnFrnds = (Button) viewLayout.findViewById(R.id.btnFRNDS);

			// True only when both contact permissions are granted and the device contacts hold
			// this member's phone number.
			boolean isoemaddr=false;
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS);
			if(bREAD_CONTACTS && bWRITE_CONTACTS && ContactUtils.checkOEMAddrContainsPhone(activity.getContentResolver(),-1, memb.getPhoneNum())) {
				isoemaddr=true;
			}
			// Three outcomes. A non-joined member with no UOPK who is not in the device contacts
			// gets neither info text nor button. Any other non-joined member gets the button,
			// unless the parent group is a channel type. All remaining members get no button, and
			// the info text is made INVISIBLE so it keeps its space.
			if(!isoemaddr && memb.getUOPK()<1 && memJoinColor==-2894893 && !MoimMember.isMemberJoinsInGroup(memb.getJoinStatus(), memb.getStatus())) {
				tvInfo.setVisibility(View.GONE);
				btnFrnds.setVisibility(View.GONE);
			} else if(memJoinColor==-2894893 && !MoimMember.isMemberJoinsInGroup(memb.getJoinStatus(), memb.getStatus())) {
				tvInfo.setVisibility(View.GONE);
				
				// This relies on every member row having a parent group node that holds a
				// MoimInfo.
				MoimNodeTV parentMoimNodeTV = getManager().getParent(treeNodeInfo.getId());
				if(parentMoimNodeTV.getMoim().moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL ||
								parentMoimNodeTV.getMoim().moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL_PLUS) {
					btnFrnds.setVisibility(View.GONE);
				} else {
					btnFrnds.setTag(treeNodeInfo.getId());				
					btnFrnds.setOnClickListener(_notJoinerListener);				
					btnFrnds.setVisibility(View.VISIBLE);
				}
			} else {
				btnFrnds.setVisibility(View.GONE);
				tvInfo.setVisibility(View.INVISIBLE);
			}
		} else if (treeNodeInfo.getId().getType() == 5) {
			labelLayout.setVisibility(View.GONE);
			memberLayout.setVisibility(View.GONE);
			moimLayout.setVisibility(View.GONE);
			channelLabelLayout.setVisibility(View.VISIBLE);
			
			LinearLayout.LayoutParams indicatorLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			indicatorLayoutParams.setMargins(calculateTextIndentation(treeNodeInfo), 0, 0, 0);
			channelLabelLayout.setLayoutParams(indicatorLayoutParams);

			MoimInfo moim = treeNodeInfo.getId().getMoim();
			final int txtcolor = Color.BLACK;
			final int defIcon = R.drawable.icon_moim2;

			CheckImageView ivThumb = (CheckImageView) viewLayout.findViewById(R.id.moim_channel_thumbnail);
			if (moim.getPhotoid() > 0) {
				byte[] blob = MoimDBAdapter.getInstance(activity).getPhoto(
						moim.getPhotoid(), "9");
				if (blob != null) {
					Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
					ivThumb.setImageBitmap(bmp);
				} else {
					ivThumb.setImageResource(defIcon);
				}
			} else {
				ivThumb.setImageResource(defIcon);
			}

			ivThumb.setOnClickListener(onCheckedClick);
			ivThumb.setTag(treeNodeInfo.getId());
			ivThumb.setChecked(_checked.contains(treeNodeInfo.getId()));
			ivThumb.setSelectable(false);
			
			TextView titleView = (TextView) viewLayout.findViewById(R.id.tvChannelTitle);

			titleView.setTextColor(txtcolor);
			titleView.setText(moim.getTitle());

			String memo;
			if (moim.lastNotiTitle==null)
				memo = "";
			else
				memo = moim.lastNotiTitle;

			SpannableStringBuilder ssb = new SpannableStringBuilder(memo);
			
			BadgeTextView tvChannelMemo = (BadgeTextView)viewLayout.findViewById(R.id.tvChannelMemo);
			// The memo is hidden first so a recycled row drops any earlier memo when this channel
			// has none.
			tvChannelMemo.setVisibility(View.GONE);
			if (memo.length() > 0) {
				tvChannelMemo.setVisibility(View.VISIBLE);
				tvChannelMemo.setText(ssb);
				if (moim.noViewNotiCnt > 0)
					tvChannelMemo.setCount(moim.noViewNotiCnt);
				else
					tvChannelMemo.setCount(0);
			}
		} else {
			// Group rows also handle any type not matched above. A white background and black
			// title are set on each bind.
			labelLayout.setVisibility(View.GONE);
			memberLayout.setVisibility(View.GONE);
			moimLayout.setVisibility(View.VISIBLE);
			channelLabelLayout.setVisibility(View.GONE);

			LinearLayout.LayoutParams indicatorLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			indicatorLayoutParams.setMargins(calculateTextIndentation(treeNodeInfo), 0, 0, 0);
			moimLayout.setLayoutParams(indicatorLayoutParams);

			MoimInfo moim = treeNodeInfo.getId().getMoim();
			moimLayout.setBackgroundColor(Color.WHITE);
			final int txtcolor = Color.BLACK;
			final int defIcon = R.drawable.icon_moim2;

			CheckImageView ivThumb = (CheckImageView) viewLayout.findViewById(R.id.moim_thumbnail);
			if (moim.getPhotoid() > 0) {
				byte[] blob = MoimDBAdapter.getInstance(activity).getPhoto(
						moim.getPhotoid(), "9");
				if (blob != null) {
					Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
					ivThumb.setImageBitmap(bmp);
				} else {
					ivThumb.setImageResource(defIcon);
				}
			} else {
				ivThumb.setImageResource(defIcon);			
			}

			ivThumb.setOnClickListener(onCheckedClick);
			ivThumb.setTag(treeNodeInfo.getId());
			ivThumb.setChecked(_checked.contains(treeNodeInfo.getId()));
			
			LinearLayout ll_securemoim = (LinearLayout) viewLayout.findViewById(R.id.ll_securemoim);
			// The secret marker shows only when isSecret is exactly "Y"; null or any other value
			// hides it.
			if("Y".equals(moim.isSecret)) 
				ll_securemoim.setVisibility(View.VISIBLE);
			else
				ll_securemoim.setVisibility(View.GONE);

			TextView titleView = (TextView) viewLayout.findViewById(R.id.tvMoimTitle);

			titleView.setTextColor(txtcolor);
			titleView.setText(moim.getTitle());

			String memo;
			if (moim.getMemo()==null)
				memo = "";
			else
				memo = moim.getMemo();

			SpannableStringBuilder ssb;
			// The config lookup passes null as its context; the constructor already called
			// getInstance with the activity. When the local user owns the group, the admin label
			// is placed before the memo, and only the label's characters are colored. For example,
			// a 5-character label with memo "hi" gives "label hi", colored over 0 to 5.
			if(moim.getOwnerUOPK()==NMConfiguration.getInstance(null).getUOPK()) {
				String owners =getActivity().getString(R.string.lb_common_admin);
				memo =owners+" "+memo;
				ssb = new SpannableStringBuilder(memo);
				ssb.setSpan(new ForegroundColorSpan(0xff3b5b88), 0, owners.length(), 0);
			}else{
				ssb = new SpannableStringBuilder(memo);
			}
               
			TextView memoView = (TextView) viewLayout.findViewById(R.id.tvMoimMemo);

			// The length includes any admin prefix, so a group owned by the local user always
			// shows this line.
			if (memo.length() > 0) {
				memoView.setVisibility(View.VISIBLE);
				memoView.setText(ssb);
			} else {
				memoView.setVisibility(View.GONE);
			}
		}

		return viewLayout;
	}

	@Override
	public void handleItemClick(View view, Object id) {
		MoimNodeTV longId = (MoimNodeTV) id;
		TreeNodeInfo<MoimNodeTV> info = getManager().getNodeInfo(longId);
		if (info.isWithChildren()) {
			super.handleItemClick(view, id);
		}
	}

	@Override
	public Object getItem(int position) {
		return getTreeId(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the node's own id as the row's stable id.
		return getTreeId(position).getId();
	}

	@Override
	protected void expandCollapse(MoimNodeTV id) {
		TreeNodeInfo<MoimNodeTV> info = getManager().getNodeInfo(id);
		if (info.getId().getType() == 1 || info.getId().getType() == 4) {
			if (info.getId().isQueryChild == false) {
				queryMoimMembers(id);

				if (id.getType()==1) {
					if (id.getMoim().getStatus() == MoimDBAdapter.MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN)
						reloadPlusMoimMembers(id);
				}
			}
		}

		// Nodes without children are left alone. Collapsing records false for a type 1 group.
		// Expanding records true for a type 1 group, and for a label (type 0) it re-opens the
		// groups beneath it that hashview marks as open.
		if (!info.isWithChildren()) {
		} else if (info.isExpanded()) {
			getManager().collapseChildren(id);

			if (info.getId().getType() == 1)
				hashview.put(new Long(id.getMoim().getId()).toString(), new Boolean(false));

		} else {
			getManager().expandDirectChildren(id);

			if (info.getId().getType() == 1)
				hashview.put(new Long(id.getMoim().getId()).toString(), new Boolean(true));
			else if (info.getId().getType() == 0)
				listExpand();
		}
	}

	@Override
	protected void expandCollapse(View v, MoimNodeTV id) {
		TreeNodeInfo<MoimNodeTV> info = getManager().getNodeInfo(id);

		if (info.getId().getType() == 1 || info.getId().getType() == 4) {
			if (info.getId().isQueryChild == false) {
				queryMoimMembers(id);
			}
		}

		if (!info.isWithChildren()) {
		} else {
			ImageView expandImage = (ImageView) v.findViewById(R.id.treeview_list_item_expand);
			
			if (info.isExpanded()) {
				getManager().collapseChildren(id);

				if (expandImage != null)
					expandImage.setImageResource(R.drawable.slide_expand_simple);

				if (info.getId().getType() == 1)
					hashview.put(new Long(id.getMoim().getId()).toString(), new Boolean(false));

			} else {
				getManager().expandDirectChildren(id);

				if (expandImage != null)
					expandImage.setImageResource(R.drawable.slide_collapse_simple);

				if (info.getId().getType() == 1)
					hashview.put(new Long(id.getMoim().getId()).toString(), new Boolean(true));
				else if (info.getId().getType() == 0)
					listExpand();
			}
		}
	}

	/**
	 * 그룹에 속한 멤버를 조회한다.
	 * 
	 * @param id
	 */
	public void queryMoimMembers(MoimNodeTV id) {
		if (id.isQueryChild == false) {
			// 최초 그룹을 열었을 때 그룹에 속한 멤버를 조회한다.
			TreeStateManager<MoimNodeTV> manager = getManager();
			final MoimDBAdapter dba = MoimDBAdapter.getInstance(activity);
			Cursor c;
			if (id.getMoim().getStatus() == MoimDBAdapter.MoimColumns.STATUS_OEMGROUP) {
				// Local 연락처 그룹 펼치기로 사용자 요청
				ArrayList<MoimMember> list = new ArrayList<MoimMember>();
				String contactIds = null;
				
				boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS);
				boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
				if(bWRITE_CONTACTS && bREAD_CONTACTS) {
					ContactUtils cu = new ContactUtils(activity, null, null, false);
					contactIds = cu.getGroupMembersIds(id.getMoim().getGPK());
				}
				c = dba.fetchMembersInOEMGroup(contactIds);
				
				// 중복 제거용...
				ArrayList<String> chkPhone = new ArrayList<String>();
				if (c != null) {
					// The loop reads rows without calling moveToFirst. It relies on the database
					// method returning the cursor already on its first row.
					while (c.isAfterLast() == false) {
						long _id = c.getLong(0);
						int status = c.getInt(1);
						int joinstatus = c.getInt(2);
						String name = c.getString(3);
						String phone = c.getString(4);
						long uopk = c.getLong(5);
						long photoid = 0;
						if (c.isNull(6) == false)
							photoid = c.getLong(6);
						String info = c.getString(7);
						int fstatus = c.getInt(8);
						// A photo id is kept only when column 8 holds 9; for any other value it is
						// cleared to 0.
						if (fstatus != 9)
							photoid = 0;

						String secKey = c.getString(9);
						long keyExpire = c.getLong(10);
						long recordPid = c.getLong(11);

						// Only the first row for each phone number is used; later rows with the
						// same phone are skipped.
						if (chkPhone.contains(phone) == false) 
						{
							chkPhone.add(phone);

							// When a row is not joined (joinstatus other than 1), a joined member
							// with the same phone replaces every field, if one exists. Like the
							// outer loop, it reads its first row without moving the cursor.
							if (joinstatus!=1) 
							{
								Cursor jc = dba.getJoinedMemberInfoByPhone(phone);
								if (jc.getCount() > 0) {
									_id = jc.getLong(0);
									status = jc.getInt(1);
									joinstatus = jc.getInt(2);
									name = jc.getString(3);
									phone = jc.getString(4);
									uopk = jc.getLong(5);
									
									photoid = 0;
									if (jc.isNull(6) == false)
										photoid = jc.getLong(6);
									info = jc.getString(7);
									fstatus = jc.getInt(8);
									if (fstatus != 9)
										photoid = 0;

									secKey = jc.getString(9);
									keyExpire = jc.getLong(10);
									recordPid = jc.getLong(11);
								}
								jc.close();
							}
							MoimMember mm = new MoimMember(_id, phone, name, info, status, joinstatus, uopk,
									photoid);
							mm._secureKey = secKey;
							mm._keyExpire = keyExpire;
							mm.setOemPhoneID(recordPid);
							manager.addAfterChild(id, new MoimNodeTV(mm, 2), null);
							list.add(mm);
						}
						c.moveToNext();
					}
					c.close();
					hashview.put(new Long(id.getMoim().getId()).toString(), new Boolean(true));
					// The collected list becomes the group's member list. The local user is never
					// added in this branch.
					id.getMoim().setMembers(list);
				}
			} else {
				if (id.getMoim().getStatus() == MoimDBAdapter.MoimColumns.STATUS_ACCEPTED) {
					// 본인부터 추가 해준다
					if (id.getMoim().getOwnerUOPK() == _itsme4Owner.getUOPK())
						manager.addAfterChild(id, new MoimNodeTV(_itsme4Owner, 2), null);
					else
						manager.addAfterChild(id, new MoimNodeTV(_itsme4Join, 2), null);
				}

				c = dba.fetchMembersInMoim(id.getId(), 1);
				if (c != null) {
					while (c.isAfterLast() == false) {
						long _id = c.getLong(0);
						int status = c.getInt(1);
						int joinstatus = c.getInt(2);
						String name = c.getString(3);
						String phone = c.getString(4);
						long uopk = c.getLong(5);
						long photoid = 0;
						if (c.isNull(6) == false)
							photoid = c.getLong(6);
						String info = c.getString(7);
						String birthday = c.getString(8);
						// Columns 14 and 15 hold the record id and the cd name. Columns 11 to 13
						// are not read here.
						long recordPid = c.getLong(14);
						MoimMember mm = new MoimMember(_id, phone, name, info, status, joinstatus, uopk,
								photoid);
						mm.setBirthday(birthday);
						mm._secureKey = c.getString(9);
						mm._keyExpire = c.getLong(10);
						mm.setOemPhoneID(recordPid);
						mm.setCdName(c.getString(15));
						manager.addAfterChild(id, new MoimNodeTV(mm, 2), null);
						c.moveToNext();
					}
					hashview.put(new Long(id.getMoim().getId()).toString(), new Boolean(true));
					c.close();
				}
			}
			id.isQueryChild = true;
		}
	}

	/**
	 * 친구 탭 - 그룹 탭에 하부 그룹이 열려진 상태였을 때
	 */
	public void listExpand() {
		TreeStateManager<MoimNodeTV> manager = getManager();

		if (manager != null) {
			List<MoimNodeTV> list = manager.getVisibleList();

			if (list != null && list.size() > 0) {
				int ii;
				for (ii = 0; ii < list.size(); ii++) {
					MoimNodeTV temp = list.get(ii);

					if (temp.getType() == 1) {
						Boolean tempB = hashview.get(new Long(temp.getMoim().getId()).toString());
						if (tempB != null) {
							if (tempB.booleanValue() == true) {
								TreeNodeInfo<MoimNodeTV> info = getManager().getNodeInfo(temp);

								if (info.getId().getType() == 1 && info.getId().isQueryChild == false) {
									queryMoimMembers(temp);
								} else {
									if (info.getId().getType() == 1 && info.isExpanded())
										getManager().expandDirectChildren(temp);
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public LinearLayout populateTreeItem(LinearLayout layout, View childView, TreeNodeInfo<MoimNodeTV> nodeInfo, boolean newChildView) {
		Drawable individualRowDrawable = getBackgroundDrawable(nodeInfo);
		if (individualRowDrawable == null) {
			individualRowDrawable = getDrawableOrDefaultBackground(rowBackgroundDrawable);
		}

		layout.setBackgroundDrawable(individualRowDrawable);
		LinearLayout.LayoutParams indicatorLayoutParams = new LinearLayout.LayoutParams(calculateIndentation(nodeInfo), LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout indicatorLayout = (LinearLayout) layout.findViewById(R.id.treeview_list_item_image_layout);
		LinearLayout expandLayout = (LinearLayout) layout.findViewById(R.id.treeview_list_item_expand_layout);
		
		if(nodeInfo.getId().getType() == 0 || nodeInfo.getId().getType() == 5) {
			// 전화번호 그룹 펼치기 위함/채널그룹 펼치기 위함
			indicatorLayout.setVisibility(View.GONE);
			expandLayout.setVisibility(View.VISIBLE);
			expandLayout.setGravity(indicatorGravity);
			expandLayout.setLayoutParams(indicatorLayoutParams);

			ImageView expandImage = (ImageView) layout.findViewById(R.id.treeview_list_item_expand);
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, expandLayout.getResources().getDisplayMetrics());
			expandImage.getLayoutParams().height = px - 2;
			expandImage.getLayoutParams().width = px - 2;
			expandImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			expandLayout.setTag(nodeInfo.getId());
			expandLayout.setOnClickListener(expandClickListener);
		} else if (nodeInfo.getId().getType() == 2) {
			// MEMBER의 경우 어떠한 일도 할 필요가 없다.
			indicatorLayout.setVisibility(View.GONE);
			expandLayout.setVisibility(View.GONE);
		} else {
			expandLayout.setVisibility(View.GONE);		
			MoimInfo moim = nodeInfo.getId().getMoim();

			indicatorLayout.setVisibility(View.VISIBLE);
			indicatorLayout.setBackgroundColor(Color.WHITE);

			TextView tvInfo = (TextView) layout.findViewById(R.id.treeview_list_item_info);

			indicatorLayout.setGravity(indicatorGravity);
			indicatorLayout.setLayoutParams(indicatorLayoutParams);

			ImageView image = (ImageView) layout.findViewById(R.id.treeview_list_item_image);
			image.setImageDrawable(getDrawable(nodeInfo));
			image.setBackgroundDrawable(getDrawableOrDefaultBackground(indicatorBackgroundDrawable));
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, indicatorLayout.getResources().getDisplayMetrics());
			image.getLayoutParams().height = px - 2;
			image.getLayoutParams().width = px - 2;
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			tvInfo.setText(getMoimInfo(moim));

			indicatorLayout.setTag(nodeInfo.getId());
			indicatorLayout.setOnClickListener(indicatorClickListener);
		}

		layout.setTag(nodeInfo.getId());

		FrameLayout frameLayout = (FrameLayout) layout.findViewById(R.id.treeview_list_item_frame);
		FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		
		// A recycled row already holds its child view in the frame, so the child is added only for
		// new rows.
		if (newChildView) {			
			frameLayout.addView(childView, childParams);
		}

		frameLayout.setTag(nodeInfo.getId());

		return layout;
	}

	/**
	 * Formats accepted over total members. For example, 3 accepted of 10 gives "(3/10)".
	 */
	private String getMoimInfo(MoimInfo moim) {
		int total = moim.getMemberCount();
		int acpnum = moim.getAcceptMemberCount();
		String retInfo = "(" + acpnum + "/" + total + ")";

		return retInfo;
	}

	/**
	 * Picks an icon from the integer percentage of accepted members. Zero accepted gives g0, and
	 * all accepted gives g100; otherwise 3 of 4 gives 75 (g75), 2 of 3 gives 66 (g50) and 1 of 3
	 * gives 33 (g25). A group with 0 of 0 matches the first test, so it never reaches the
	 * division.
	 */
	private int getMoimIcon(MoimInfo moim) {
		int total = moim.getMemberCount();
		int acpnum = moim.getAcceptMemberCount();
		int re, i;
		if (acpnum == 0)
			i = R.drawable.icon_moim_g0;
		else if (acpnum == total)
			i = R.drawable.icon_moim_g100;
		else {
			re = acpnum * 100 / total;
			if (re >= 75)
				i = R.drawable.icon_moim_g75;
			else if (re >= 50)
				i = R.drawable.icon_moim_g50;
			else
				i = R.drawable.icon_moim_g25;
		}

		return i;
	}

	/**
	 * On HONEYCOMB and later, the task runs on the thread pool executor instead of the default
	 * serial one. Each task gets its own listener that points selectedNode at its group just
	 * before updateUI runs, because a deleted reply removes that group.
	 */
	private void reloadPlusMoimMembers(MoimNodeTV id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DoMoimNetWorker(activity, reloadListener(id), true).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,	Integer.toString(MoimRequest.IMODE_MOIM_GET_PENDINGMEMBLIST), id.getMoim().getGPK());
		} else {
			new DoMoimNetWorker(activity, reloadListener(id), true).execute(
				Integer.toString(MoimRequest.IMODE_MOIM_GET_PENDINGMEMBLIST), id.getMoim().getGPK());
		}
		selectedNode = id;
	}

	/**
	 * Wraps the adapter's own callbacks for one group. Only updateUI adds a step: it resets
	 * selectedNode to this group just before running.
	 */
	private AsyncTaskerUIListener reloadListener(final MoimNodeTV id) {
		return new AsyncTaskerUIListener() {
			@Override
			public void preExecute(int cmdType, String ... strData) {
				MoimListAdapter.this.preExecute(cmdType, strData);
			}

			@Override
			public boolean updateUI(int cmdType, String ... strData) {
				selectedNode = id;
				return MoimListAdapter.this.updateUI(cmdType, strData);
			}

			@Override
			@SuppressWarnings("rawtypes")
			public boolean processResponse(int cmdType, String _command, String outmode, Map _resParam) {
				return MoimListAdapter.this.processResponse(cmdType, _command, outmode, _resParam);
			}
		};
	}

	/* (non-Javadoc)
	 * @see com.melrenia.nearbig.listener.AsyncTaskerUIListener#preExecute(int, java.lang.String[])
	 */
	@Override
	public void preExecute(int cmdType, String ... strData) {
		// No work is needed before the request runs.
		return;
	}

	/* (non-Javadoc)
	 * @see com.melrenia.nearbig.listener.AsyncTaskerUIListener#updateUI(int, java.lang.String[])
	 */
	@Override
	public boolean updateUI(int cmdType, String ... strData) {
		if(strData != null && strData.length>0){
			strData[0].trim();
			final int command = ToolTip.getIntValue(strData[0]);
			switch (command) {
				case MoimRequest.IMODE_MOIM_GET_PENDINGMEMBLIST:
					if(strData[1].equals("0") ) {
						MoimListFragment.getInstance().refreshUI(1, "353");					
					} else if(strData[1].equals("11103") ||
							strData[1].equals("11203") ||
							strData[1].equals("11301") ){
						MoimDBAdapter.getInstance(activity).deleteMoim(selectedNode.getId());
						MoimListFragment.getInstance().refreshUI(1, "353");					
					}
					return true;
				default :
					return false;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.melrenia.nearbig.listener.AsyncTaskerUIListener#processResponse(int, java.lang.String, java.lang.String, java.util.Map)
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public boolean processResponse(int cmdType, String _command, String outmode, Map _resParam) {
		int command = ToolTip.getIntValue(_command);

		if (command == 323 && outmode.equals("323")) {
			String moimKey = ProtocolTools.getStringValue(_resParam, MoimResponse.getKey(0));
			long moimID = MoimDBAdapter.getInstance(activity).getMoimID(moimKey, false);
			MoimInfo tempMoim = MoimDataManager.getInstance(activity).getMoimInfo(moimID);
			String targetUsers = ProtocolTools.getStringValue(_resParam,MoimResponse.getKey(8));
			if (tempMoim.getStatus() == MoimDBAdapter.MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN) {

				// Members are separated by "%", and fields within a member by ";", with empty
				// fields kept. Field 0 is passed as is, and fields 1 and 4 are hex bytes turned
				// into strings with the platform default charset. Field 2 is the record id
				// (default -1), and field 3 is the join type (default 0) mapped through
				// getMoimMemberStatus.
				String[] lines = targetUsers.split("%");
				String[] membs;
				int joinType;
				long recordID;

				// Every old member row is removed before the new list is inserted, so members
				// missing from the reply are dropped.
				MoimDataManager.getInstance(activity).deleteAllMoimMembers(moimID);
				for (int ii = 0; lines != null && ii < lines.length; ii++) {
					membs = StringUtil.splitKeepingEmpty(lines[ii], ";");
					if (membs != null) {
						joinType = ToolTip.getIntValue(membs[3], 0);
						recordID = ToolTip.getLongValue(membs[2], -1L);
						MoimDBAdapter.getInstance(activity).insertMoimMember(
							moimID, recordID,
							membs[0], new String(
								ByteUtils.toBytesFromHexString(membs[1])),
							MoimDBAdapter.MoimMemberColumns.getMoimMemberStatus(joinType), 0, 0L,
							new String(ByteUtils.toBytesFromHexString(ToolTip
								.getStrValue(membs, 4, null))), false);
					}
				}
				// The stored member count is recomputed after the inserts, so the
				// "(accepted/total)" text and icon use the new members.
				MoimDBAdapter.getInstance(activity).updateMoimMemCount(moimID);
			}
			return true;
		}
		return false;
	}

}

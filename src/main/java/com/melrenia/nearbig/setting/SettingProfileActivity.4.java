package com.melrenia.nearbig.setting;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.melrenia.app.badge.BadgeButton;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.GroupMemberAdapter;
import com.melrenia.nearbig.ImageDownloaderSetter;
import com.melrenia.nearbig.MoimListFragment;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ImageUtils;

/**
 * Several buttons share this activity as their click listener. Each carries a string tag such as
 * "_requestAdmin" or "_addGroupMemberSns" to tell them apart.
 */
public class SettingProfileActivity extends EzActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		ImageDownloaderSetter,AsyncTaskerUIListener,
		CustmDialogListener,RefreshUIListener {

	/**
	 * Only the 502 branch and the final member-list branch assign this. Modes 500 and 503 read it
	 * as left by an earlier call, or 0 if no such call happened.
	 */
	private int _groupViewType = 0; // 0: owner, 1: member

	private MoimInfo _moimInfo = null;
	private ListView mlist = null;
	private GroupMemberAdapter mAdapter;

	
	////////////////////////////////////////////////////////////////////////////////////////
	// UI Management
	private void refreshMoimInfo(boolean bReload) {		
		
		if ( bReload ) {
			// bReload dereferences the current _moimInfo to get its GPK, so it must be non-null on
			// entry. If the reload finds nothing, the null check below shows dialog 1015 and
			// returns before any view is touched.
			_moimInfo = MoimDataManager.getInstance(this).getMoimInfo(_moimInfo.getGPK());
		}
		if ( _moimInfo == null) {
			showCustomDialog(1015, getString(R.string.msg_moim_error_not_exist));
			return;
		}
		ViewGroup profileVG = (LinearLayout)findViewById(R.id.list_header);

		// Each exec mode value fills a different part of the layout. Any value other than 500, 503
		// or 502 shows the member list with its footer buttons.
		if ( _execMode == 500 ) {
			findViewById(R.id.ctbar_btnright).setEnabled(true);
			ImageView iv_profile 		= (ImageView) findViewById(R.id.iv_profile);
			TextView tvProfileModifiy 	= (TextView)findViewById(R.id.tv_profileModifiy);
			EditText etGroupTitle 		= (EditText)findViewById(R.id.etGroupTitle);
			
			TextView tvAdminInfo 		= (TextView)findViewById(R.id.tvAdminInfo);
			TextView tvMemberCnt 		= (TextView)findViewById(R.id.tvMemberCnt);
			TextView tvOpenDay 			= (TextView)findViewById(R.id.tvOpenDay);
			
			Button btnReqAdmin = (Button)profileVG.findViewById(R.id.btnReqAdmin);			
			
			Button btnNegative 				= (Button)findViewById(R.id.btnNegative);
			EditText etMessage 				= (EditText)findViewById(R.id.et_message);
			
			Button btnInvite 				= (Button)findViewById(R.id.btnInvite);
			Button btnWaitJoin 				= (Button)findViewById(R.id.btnWaitJoin);
			Button btnMember 				= (Button)findViewById(R.id.btnMember);
			
			TextView tv_label3_up = (TextView)findViewById(R.id.tv_label3_up);
			TextView tv_label3 = (TextView)findViewById(R.id.tv_label3);
			
			TextView tv_ownerinfo_up = (TextView)findViewById(R.id.tv_ownerinfo_up);
			LinearLayout ll_ownerinfo = (LinearLayout)findViewById(R.id.ll_ownerinfo);
			
			TextView tvLine_set_isSecret = (TextView)findViewById(R.id.tvLine_set_isSecret);
			LinearLayout ll_set_isSecret = (LinearLayout)findViewById(R.id.ll_set_isSecret);
			CheckBox cbIsSecret = (CheckBox)findViewById(R.id.cbIsSecret);
			
			TextView tvLine_set_addmemType = (TextView)findViewById(R.id.tvLine_set_addmemType);
			LinearLayout ll_set_addmemType = (LinearLayout)findViewById(R.id.ll_set_addmemType);
			TextView tvLine_wifiInfo = (TextView)findViewById(R.id.tvLine_wifiInfo);
			LinearLayout ll_wifiInfo = (LinearLayout)findViewById(R.id.ll_wifiInfo);
			TextView tvLine_isSearch = (TextView)findViewById(R.id.tvLine_isSearch);
			LinearLayout ll_isSearch = (LinearLayout)findViewById(R.id.ll_isSearch);
			
			TextView tv_label4_up = (TextView)findViewById(R.id.tv_label4_up);
			TextView tv_label4 = (TextView)findViewById(R.id.tv_label4);
			TextView tv_seckeymanagement_up = (TextView)findViewById(R.id.tv_seckeymanagement_up);
			LinearLayout ll_seckeymanagement = (LinearLayout)findViewById(R.id.ll_seckeymanagement);
			Button btnseckeyout = (Button)findViewById(R.id.btnseckeyout);
			Button btnseckeyin = (Button)findViewById(R.id.btnseckeyin);
			Button btnseckeymake = (Button)findViewById(R.id.btnseckeymake);
			
			// The whole secret-key section starts hidden. It is shown again only for secret
			// groups, either to the owner or to a member whose status is STATUS_ACCEPTED.
			tv_label4_up.setVisibility(View.GONE);
			tv_label4.setVisibility(View.GONE);
			tv_seckeymanagement_up.setVisibility(View.GONE);
			ll_seckeymanagement.setVisibility(View.GONE);
			btnseckeymake.setVisibility(View.GONE);
			
			CheckBox cbIsSearch = (CheckBox)findViewById(R.id.cbIsSearch);
			CheckBox cbAutoConfirm = (CheckBox)findViewById(R.id.cbAutoConfirm);
			CheckBox cbSearchJoinType = (CheckBox)findViewById(R.id.cbSearchJoinType);
			
			// A photo id of 0 or less shows the default icon. A positive id whose blob is null
			// leaves the image view as it was.
			if( _moimInfo.getPhotoid() > 0 ){
				byte[] blob = MoimDBAdapter.getInstance(this).getPhoto(_moimInfo.getPhotoid(), "9");
				if (blob != null) {
					Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
					iv_profile.setImageBitmap(bmp);
				}
			}
			else{
				iv_profile.setImageResource(R.drawable.icon_moim2);
			}
			
			// An owner UOPK of 0 or less means the group has no admin. Channel types never offer
			// the request-admin button.
			if (_moimInfo.getOwnerUOPK() <= 0 ) {
				tvAdminInfo.setText(R.string.lb_profile_moimadmin_noexist1);
				if( _moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL || _moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL_PLUS ){
					btnReqAdmin.setVisibility(View.GONE);
				}
				else{				
					btnReqAdmin.setText(R.string.lb_profile_moimadmin_request);			
					btnReqAdmin.setOnClickListener(this);
					btnReqAdmin.setTag("_requestAdmin");
					btnReqAdmin.setVisibility(View.VISIBLE);
				}
			} else {
				String ownerName = _moimInfo.getDisplayOwnerName();
				// With _groupViewType 0 the name comes from the local configuration, not from the
				// owner's member row.
				if (_groupViewType == 0) {
					ownerName = NMConfiguration.getInstance(this).getUserName();
				} else {
					Cursor c = MoimDBAdapter.getInstance(this).getMemberInfo(_moimInfo.getOwnerUOPK());
					if (c.getCount() > 0) {
						ownerName = c.getString(c.getColumnIndex("name"));
					}
					c.close();
				}
				tvAdminInfo.setText(getString(R.string.lb_common_admin) + " : " + ownerName);		
			}
			// The first argument is the accepted member count and the second is the total member
			// count.
			tvMemberCnt.setText(getString(R.string.lb_common_group_partycount_s1, _moimInfo.getAcceptMemberCount(), _moimInfo.getMemberCount()));
			btnWaitJoin.setText(getString(R.string.lb_wait_join_cnt, _moimInfo.reqMemberCnt ));
			// Only shareJoinType 2 or 3 checks a box, and never both. Any other value leaves both
			// unchecked.
			cbSearchJoinType.setChecked(_moimInfo.shareJoinType == 2);
			cbAutoConfirm.setChecked(_moimInfo.shareJoinType == 3);
			cbIsSearch.setChecked(_moimInfo.allowSearch == 1);
			((EditText)findViewById(R.id.etSharePass)).setText(_moimInfo.sharePassword);
			((EditText)findViewById(R.id.etSharePassHint)).setText(_moimInfo.sharePasswordHint);
			// The else branch restores only the rows it lists. The auto-confirm, search-join-type
			// and password rows hidden here are not set back to VISIBLE there.
			if( _moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL || _moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL_PLUS ){
				tv_label3_up.setVisibility(View.GONE);
				tv_label3.setVisibility(View.GONE);
				
				tv_ownerinfo_up.setVisibility(View.GONE);
				ll_ownerinfo.setVisibility(View.GONE);
				
				tvLine_set_addmemType.setVisibility(View.GONE);
				ll_set_addmemType.setVisibility(View.GONE);
				
				tvLine_wifiInfo.setVisibility(View.GONE);
				ll_wifiInfo.setVisibility(View.GONE);
				
				tvLine_isSearch.setVisibility(View.GONE);
				ll_isSearch.setVisibility(View.GONE);
				
				findViewById(R.id.tvLineAutoConfirm).setVisibility(View.GONE);
				findViewById(R.id.llAutoConfirm).setVisibility(View.GONE);
				
				findViewById(R.id.tvLineSearchJoinType).setVisibility(View.GONE);
				findViewById(R.id.llSearchJoinType).setVisibility(View.GONE);
				
				findViewById(R.id.llPassword).setVisibility(View.GONE);
			}
			else{
				tv_label3_up.setVisibility(View.VISIBLE);
				tv_label3.setVisibility(View.VISIBLE);
				
				tv_ownerinfo_up.setVisibility(View.VISIBLE);
				ll_ownerinfo.setVisibility(View.VISIBLE);
				
				tvLine_set_addmemType.setVisibility(View.VISIBLE);
				ll_set_addmemType.setVisibility(View.VISIBLE);
				
				tvLine_wifiInfo.setVisibility(View.VISIBLE);
				ll_wifiInfo.setVisibility(View.VISIBLE);
				
				tvLine_isSearch.setVisibility(View.VISIBLE);
				ll_isSearch.setVisibility(View.VISIBLE);
			}
			
			// The constant comes first, so a null isSecret counts as not secret.
			if ( "Y".equals(_moimInfo.isSecret)) {
				tvLine_set_isSecret.setVisibility(View.VISIBLE);
				ll_set_isSecret.setVisibility(View.VISIBLE);
				// Only the owner gets the secret checkbox checked and the key-making handler. For
				// other users the checkbox state is not set here.
				if( _moimInfo.getOwnerUOPK() == NMConfiguration.getInstance(this).getUOPK()) {
					cbIsSecret.setChecked(true);
					
					tv_label4_up.setVisibility(View.VISIBLE);
					tv_label4.setVisibility(View.VISIBLE);
					tv_seckeymanagement_up.setVisibility(View.VISIBLE);
					ll_seckeymanagement.setVisibility(View.VISIBLE);
					
					btnseckeymake.setVisibility(View.GONE);
					btnseckeymake.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							MoimTools.makeMoimSecKeysItem(SettingProfileActivity.this, _moimInfo.getId());
							showCustomDialog(1014, getString(R.string.msg_make_secret_group_key));
						}
					});
				}
				else{
					if(_moimInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_ACCEPTED){
						tv_label4_up.setVisibility(View.VISIBLE);
						tv_label4.setVisibility(View.VISIBLE);
						tv_seckeymanagement_up.setVisibility(View.VISIBLE);
						ll_seckeymanagement.setVisibility(View.VISIBLE);
					}
				}
				MoimSecKeysItem tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
				// Export is offered only when the latest key has more than one byte. A null item,
				// a null key or a key of length 0 or 1 disables the button and removes its
				// listener.
				if(tempMoimSecKeysItem != null && tempMoimSecKeysItem.getSecretKey() != null && tempMoimSecKeysItem.getSecretKey().length > 1){
					btnseckeyout.setOnClickListener(this);
					btnseckeyout.setEnabled(true);
				}
				else{
					btnseckeyout.setOnClickListener(null);
					btnseckeyout.setEnabled(false);
					
				}
				btnseckeyin.setOnClickListener(this);
			} else {
				tvLine_set_isSecret.setVisibility(View.GONE);
				ll_set_isSecret.setVisibility(View.GONE);
			}

		} else if ( _execMode == 503 ) {
			// This mode shows only the admin line and member counts. Unlike mode 500, the request
			// button is hidden when an owner exists.
			TextView tvAdminInfo = (TextView)findViewById(R.id.tvAdminInfo);
			TextView tvMemberCnt = (TextView)findViewById(R.id.tvMemberCnt);
			Button btnReqAdmin = (Button)profileVG.findViewById(R.id.btnReqAdmin);
			if ( _moimInfo.getOwnerUOPK() <= 0 ) {
				tvAdminInfo.setText(R.string.lb_profile_moimadmin_noexist1);
				if( _moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL || _moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL_PLUS ){
					btnReqAdmin.setVisibility(View.GONE);
				}
				else{				
					btnReqAdmin.setText(R.string.lb_profile_moimadmin_request);			
					btnReqAdmin.setOnClickListener(this);
					btnReqAdmin.setTag("_requestAdmin");
					btnReqAdmin.setVisibility(View.VISIBLE);
				}
			} else {
				String ownerName = _moimInfo.getDisplayOwnerName();
				if (_groupViewType == 0) {
					ownerName = NMConfiguration.getInstance(this).getUserName();
				} else {
					Cursor c = MoimDBAdapter.getInstance(this).getMemberInfo(_moimInfo.getOwnerUOPK());
					if (c.getCount() > 0) {
						ownerName = c.getString(c.getColumnIndex("name"));
					}
					c.close();
				}
				tvAdminInfo.setText(getString(R.string.lb_common_admin) + " : " + ownerName);
				btnReqAdmin.setVisibility(View.GONE);
			}
			tvMemberCnt.setText(getString(R.string.lb_common_group_partycount_s1, _moimInfo.getAcceptMemberCount(), _moimInfo.getMemberCount()));
		} 
		else if( _execMode == 502) {
			if ( _moimInfo.getOwnerUOPK() == NMConfiguration.getInstance(this).getUOPK()) {				
				_groupViewType = 0;				
			}
			else{
				_groupViewType = 1;
			}
			Cursor mDBCursor = MoimDBAdapter.getInstance(this)
					.fetchWaitJoinMembersInMoim(_moimInfo.getId(), 1);
			// The adapter is built once. Later refreshes keep it and swap in the new cursor.
			if (mAdapter == null) {
				mAdapter = new GroupMemberAdapter(
						this
						, R.layout.groupmember_item
						, mDBCursor
						, _execMode
						, this
						, null);
				// The checkbox mode is decided only when the adapter is first built. A later
				// change of owner does not switch it on or off.
				if ( _moimInfo.getOwnerUOPK() == NMConfiguration.getInstance(this).getUOPK()) {
					mAdapter.setShowCheckBox(true);
				}

				mAdapter.setMoimInfo(_moimInfo);
				mlist.setAdapter(mAdapter);
			} else {
				mAdapter.setMoimInfo(_moimInfo);
				mAdapter.changeCursor(mDBCursor);
				mAdapter.notifyDataSetChanged();
			}
			// INVISIBLE keeps the list's layout space when there are no rows.
			if ( mAdapter.getCount()==0 ) {
				mlist.setVisibility(View.INVISIBLE);
			} else {
				AndroidTools.setListViewHeightBasedOnChildren(mlist, true);
				mlist.setVisibility(View.VISIBLE);
			}
			
			// Opening the wait-join list records the view time. The group list fragment, if one
			// exists, is then told to refresh its data.
			MoimDBAdapter.getInstance(this).updateMoim_LastViewMemReqTime(_moimInfo.getId());
			if (MoimListFragment.getInstance() != null) {
				MoimListFragment.getInstance().refreshUI(1, "refreshData" );
			}


		} 
		else {
			
			LinearLayout footerButtonLayout = (LinearLayout) findViewById(R.id.button_layout);
			LinearLayout llSTFZ0 = (LinearLayout)footerButtonLayout.findViewById(R.id.llSTFZ0);
			BadgeButton btnSTFZ0 = (BadgeButton)footerButtonLayout.findViewById(R.id.btnSTFZ0);
			TextView tvPipeLineZ0 = (TextView)footerButtonLayout.findViewById(R.id.tvPipeLineZ0);
			BadgeButton btnSF0	= (BadgeButton)footerButtonLayout.findViewById(R.id.btnSTF0);
			View btnSF1 = footerButtonLayout.findViewById(R.id.btnSTF1);
			btnSF1.setVisibility(View.GONE);
			
			TextView tvPipeLine1 = (TextView)footerButtonLayout.findViewById(R.id.tvPipeLine1);
			LinearLayout llSTF2 = (LinearLayout)footerButtonLayout.findViewById(R.id.llSTF2);
			BadgeButton btnSF2	= (BadgeButton)footerButtonLayout.findViewById(R.id.btnSTF2);
			
			// The wait-join entry is hidden up front and shown again only in the owner branch
			// below.
			llSTFZ0.setVisibility(View.GONE);
			btnSTFZ0.setVisibility(View.GONE);
			tvPipeLineZ0.setVisibility(View.GONE);
			
			if( _moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL ||
				_moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL_PLUS ){
				// Channels get no footer, and _groupViewType keeps its previous value.
				footerButtonLayout.setVisibility(View.GONE);
				
			}
			else{
				// The owner match is tested before the no-owner case. A user whose own UOPK equals
				// an unset owner value therefore gets the owner footer.
				if (_moimInfo.getOwnerUOPK() == NMConfiguration.getInstance(this).getUOPK()) {
					_groupViewType = 0;
					footerButtonLayout.setVisibility(View.VISIBLE);
					btnSF0.setTag("_deleteGroupMember");
					btnSF0.setText(getString(R.string.lb_moim_forcewithdraw));
					btnSF0.setOnClickListener(this);
					btnSF0.setVisibility(View.VISIBLE);
					tvPipeLine1.setVisibility(View.VISIBLE);
					llSTF2.setTag("_addGroupMemberSns");
					llSTF2.setOnClickListener(this);
					llSTF2.setVisibility(View.VISIBLE);
					btnSF2.setText(getString(R.string.lb_moim_memadd));
					
					llSTFZ0.setTag("_gotoWaitJoinMemberMgmt");
					llSTFZ0.setOnClickListener(this);
					btnSTFZ0.setText(getString(R.string.lb_wait_join_cnt, _moimInfo.reqMemberCnt));
					llSTFZ0.setVisibility(View.VISIBLE);
					btnSTFZ0.setVisibility(View.VISIBLE);
					tvPipeLineZ0.setVisibility(View.VISIBLE);
				} else if (_moimInfo.getOwnerUOPK() <= 0 ) {
					footerButtonLayout.setVisibility(View.VISIBLE);
					btnSF0.setTag("_requestAdmin");
					btnSF0.setText(getString(R.string.lb_profile_moimadmin_request));
					btnSF0.setOnClickListener(this);
					btnSF0.setVisibility(View.VISIBLE);
					// addmemType 0 lets non-owners invite members. Any other value hides the add
					// button.
					if( _moimInfo.addmemType == 0 ) {
						
						tvPipeLine1.setVisibility(View.VISIBLE);
						llSTF2.setTag("_addGroupMemberSns");
						llSTF2.setOnClickListener(this);
						llSTF2.setVisibility(View.VISIBLE);
						btnSF2.setText(getString(R.string.lb_moim_memadd));
						
					}
					else{
						
						tvPipeLine1.setVisibility(View.GONE);
						llSTF2.setVisibility(View.GONE);
						
					}				
				} else {
					_groupViewType = 1;
					btnSF0.setVisibility(View.GONE);
					tvPipeLine1.setVisibility(View.GONE);
					if( _moimInfo.addmemType == 0 ) {
						footerButtonLayout.setVisibility(View.VISIBLE);
						btnSF0.setVisibility(View.GONE);
						tvPipeLine1.setVisibility(View.GONE);
						llSTF2.setTag("_addGroupMemberSns");
						llSTF2.setOnClickListener(this);
						llSTF2.setVisibility(View.VISIBLE);
						btnSF2.setText(getString(R.string.lb_moim_memadd));
					} else {
						// A plain member with no invite right has nothing to show, so the footer
						// is hidden entirely.
						footerButtonLayout.setVisibility(View.GONE);
					}
				}
			}
			// The member list fetch uses the same adapter handling as the wait-join branch, but
			// with the full member cursor.
			Cursor mDBCursor = MoimDBAdapter.getInstance(this)
					.fetchMembersInMoim(_moimInfo.getId(), 1);
			if (mAdapter == null) {
				mAdapter = new GroupMemberAdapter(
						this
						, R.layout.groupmember_item
						, mDBCursor
						, _execMode
						, this
						, null);
				if ( _moimInfo.getOwnerUOPK() == NMConfiguration.getInstance(this).getUOPK()) {
					mAdapter.setShowCheckBox(true);
				}
	
				mAdapter.setMoimInfo(_moimInfo);
				mlist.setAdapter(mAdapter);
			} else {
				mAdapter.setMoimInfo(_moimInfo);
				mAdapter.changeCursor(mDBCursor);
				mAdapter.notifyDataSetChanged();
			}
			if ( mAdapter.getCount()==0 ) {
				mlist.setVisibility(View.INVISIBLE);
			} else {
				AndroidTools.setListViewHeightBasedOnChildren(mlist, true);
				mlist.setVisibility(View.VISIBLE);
			}
		}
	}
	

}

package com.melrenia.nearbig.setting;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.melrenia.app.EzButton;
import com.melrenia.app.badge.BadgeButton;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.ImageDownloaderSetter;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.db.MoimDBAdapter.MoimColumns;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.map.SelectLocationMapActivity;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.wifitag.WifiSelectTargetActivity;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.ImageUtils;
import java.util.Date;

/**
 * 모임방 관리 설정
 */
public class SettingProfileActivity extends EzActivity
          implements View.OnClickListener, AdapterView.OnItemClickListener,
          ImageDownloaderSetter, AsyncTaskerUIListener,
          CustmDialogListener, RefreshUIListener {
    
    /**
     * Set to 0 only for the owner in mode 500. Mode 503 always sets 1, even for the owner. Other
     * modes leave it unchanged.
     */
    private int _groupViewType; // 0 : 제조자, 1: 참여자    

    private int REQUEST_WIFI_SELECT = 903;

    private MoimInfo _moimInfo = null;
	
	// 위치 미설정 시 Lat,Lng는 999를 기본값으로 가짐
	private double _tempLatitude = 999.0;
	private double _tempLongitude = 999.0;
	private String _tempLocName = "";
   
 
    private ListView mlist = null;

    
    // 모임방 프로필 보기/수정/멤버목록< 메뉴화면
    private void initGroupProfile() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout profileVG = (LinearLayout) findViewById(R.id.list_header);

        EzButton btnLeft = (EzButton)findViewById(R.id.ctbar_btnleft);
        
         mlist = (ListView) findViewById(R.id.mylist);

        
         // 그룹 옵션 정보
        if(_execMode == 500) {
            // _moimInfo must already hold the room passed in, because its GPK is used to reload
            // the current record. If the reload returns null, dialog 1015 is shown and the method
            // returns before any view in this branch is set up.
            _moimInfo = MoimDataManager.getInstance(this).getMoimInfo(_moimInfo.getGPK());
            if(_moimInfo == null) {
                showCustomDialog(1015, getString(R.string.msg_moim_error_not_exist));
                return;
			}
            EzButton btnRight = (EzButton)findViewById(R.id.ctbar_btnright);
            btnRight.setText(R.string.lb_common_done);
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setOnClickListener(this);

            // The layout is inflated with a null parent, so the root's XML layout params are
            // dropped. The explicit FILL_PARENT/WRAP_CONTENT params passed to addView are what
            // size it.
            profileVG.addView(inflater.inflate(R.layout.setting_group, null), new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // These lookups must come after the addView above. findViewById searches the
            // activity's view tree, so views from setting_group are not found until that layout
            // has been attached.
            ImageView iv_profile = (ImageView) findViewById(R.id.iv_profile);
            TextView tvProfileModifiy = (TextView) findViewById(R.id.tv_profileModifiy);
            EditText etGroupTitle = (EditText) findViewById(R.id.etGroupTitle);
            TextView tvAdminInfo = (TextView) findViewById(R.id.tvAdminInfo);
            TextView tvMemberCnt = (TextView) findViewById(R.id.tvMemberCnt);
            TextView tvOpenDay = (TextView) findViewById(R.id.tvOpenDay);
            Button btnReqAdmin = (Button) findViewById(R.id.btnReqAdmin);
            Button btnNegative = (Button) findViewById(R.id.btnNegative);
            EditText et_message = (EditText) findViewById(R.id.et_message);

            Button btnInvite = (Button) findViewById(R.id.btnInvite);
            Button btnWaitJoin = (Button) findViewById(R.id.btnWaitJoin);
            Button btnMember = (Button) findViewById(R.id.btnMember);
            
            // 방정보에 대한 설명 사항
            TextView tv_label3_up = (TextView) findViewById(R.id.tv_label3_up);
            TextView tv_label3 = (TextView) findViewById(R.id.tv_label3);
            TextView tv_ownerinfo_up = (TextView) findViewById(R.id.tv_ownerinfo_up);
            LinearLayout ll_ownerinfo = (LinearLayout) findViewById(R.id.ll_ownerinfo);
            
            // 비밀채팅방 설정
            TextView tvLine_set_isSecret = (TextView) findViewById(R.id.tvLine_set_isSecret);
            LinearLayout ll_set_isSecret = (LinearLayout) findViewById(R.id.ll_set_isSecret);
            TextView tvIsSecretSub = (TextView) findViewById(R.id.tvIsSecretSub);
            CheckBox cbIsSecret = (CheckBox) findViewById(R.id.cbIsSecret);
            
            // 멤버합류방법
            TextView tvLine_set_addmemType = (TextView) findViewById(R.id.tvLine_set_addmemType);
            LinearLayout ll_set_addmemType = (LinearLayout) findViewById(R.id.ll_set_addmemType);
            
            // 방에 도착 알림 WiFi 설정
            TextView tvLine_wifiInfo = (TextView) findViewById(R.id.tvLine_wifiInfo);
            LinearLayout ll_wifiInfo = (LinearLayout) findViewById(R.id.ll_wifiInfo);

            // 방 검색 대상 여부
            TextView tvLine_isSearch = (TextView) findViewById(R.id.tvLine_isSearch);
            LinearLayout ll_isSearch = (LinearLayout) findViewById(R.id.ll_isSearch);
            
            //비밀키 관리 
            TextView tv_label4_up = (TextView) findViewById(R.id.tv_label4_up);
            TextView tv_label4 = (TextView) findViewById(R.id.tv_label4);
            TextView tv_seckeymanagement_up = (TextView) findViewById(R.id.tv_seckeymanagement_up);
            LinearLayout ll_seckeymanagement = (LinearLayout) findViewById(R.id.ll_seckeymanagement);
            Button btnseckeyout = (Button) findViewById(R.id.btnseckeyout);
            Button btnseckeyin = (Button) findViewById(R.id.btnseckeyin);
            Button btnseckeymake = (Button) findViewById(R.id.btnseckeymake);
            
            tv_label4_up.setVisibility(TextView.GONE);
            tv_label4.setVisibility(TextView.GONE);
            tv_seckeymanagement_up.setVisibility(TextView.GONE);
            ll_seckeymanagement.setVisibility(LinearLayout.GONE);
            
            btnseckeymake.setVisibility(TextView.GONE);
            
            
            tvAdminInfo.setText(getString(R.string.lb_common_admin) + " : " + _moimInfo.getOwnerName());

            // The format receives the accepted-member count first and the total member count
            // second.
            tvMemberCnt.setText(getString(R.string.lb_common_group_partycount_s1, _moimInfo.getAcceptMemberCount(), _moimInfo.getMemberCount()));

            tvOpenDay.setText(getString(R.string.lb_common_group_opening_day)
                            + " : "
                            + DateTimeUtil.getFormatString("yyyy.MM.dd", new Date(_moimInfo.createTime * 1000L)));
            
            btnWaitJoin.setText(getString(R.string.lb_wait_join_cnt, _moimInfo.reqMemberCnt));
            // Each button carries a string tag alongside its shared click listener, and these tags
            // distinguish the actions routed to this activity.
            btnWaitJoin.setTag("_gotoWaitJoinMemberMgmt");
            btnWaitJoin.setOnClickListener(this);

            btnInvite.setTag("_addGroupMemberSns");
            btnInvite.setOnClickListener(this);
            
            
            // 멤버합류방법
            CheckBox cbAddmemType = (CheckBox) findViewById(R.id.cbAddmemType);
            // This listener is attached before the owner branch calls setChecked(true) for
            // addmemType 1. That ordering is what makes the sub-text switch to the sub2 wording on
            // open.
            cbAddmemType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					if(isChecked) {
						((TextView)findViewById(R.id.tvAddmemTypeSub)).setText(R.string.layout_mnh_m3_sub2);
					} else {
						((TextView)findViewById(R.id.tvAddmemTypeSub)).setText(R.string.layout_mnh_m3_sub1);
					}
				}
            	
            });
            
            
            // 방 모임 위치 설정
            CheckBox cbShareLocation = (CheckBox) findViewById(R.id.cbShareLocation);
            // setChecked runs before the listener below is attached. Otherwise opening the screen
            // for a room that already has a location would launch the map picker.
            if (_moimInfo.hasGPS == 1) {
            	cbShareLocation.setChecked(true);
            	((TextView) findViewById(R.id.tvShareLocation)).setText(_moimInfo.locName);
			}
            
           cbShareLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					if (isChecked) {
						Intent it = new Intent(SettingProfileActivity.this, SelectLocationMapActivity.class);
						it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// CLEAR_TOP brings an existing map activity forward rather than stacking
						// another one. The result comes back under request code 44.
						startActivityForResult(it, 44);
					} else {
						// 위치 해제 시 기본값 999로 되돌림
						_tempLatitude = 999;
						_tempLongitude = 999;
						_tempLocName = "";
						
						((TextView) findViewById(R.id.tvShareLocation)).setText(R.string.msg_group_location_set);
					}
				}
			});
            
			// 위치정보 저장값 초기화
			_tempLatitude = _moimInfo.latitude;
			_tempLongitude = _moimInfo.longitude;
			_tempLocName = _moimInfo.locName;
            
            
            
            // 방에 도착 알림 WiFi
            TextView tvAddWifiInfo = (TextView) findViewById(R.id.tvAddWifiInfo);
            CheckBox cbAddWifiInfo = (CheckBox) findViewById(R.id.cbAddWifiInfo);
            // A MAC counts as present only when it is non-null and longer than 10 characters. A
            // shorter value is treated as no WiFi: the box is unchecked and both tags are cleared.
            if( _moimInfo.wifiMac != null && _moimInfo.wifiMac.length() > 10) { // 유효한 MAC 정보가 있는 경우만 표시
	            // The box is checked before its listener is attached. Otherwise restoring a saved
	            // WiFi setting would open the WiFi selection screen.
	            cbAddWifiInfo.setChecked(true);
	            // TagKey0 holds the MAC and TagKey1 the SSID on the checkbox itself. Unchecking
	            // clears both, so they are null exactly when no WiFi is set.
	            cbAddWifiInfo.setTag(R.id.NearBig_TagKey0, _moimInfo.wifiMac);
	            cbAddWifiInfo.setTag(R.id.NearBig_TagKey1, _moimInfo.wifiSsid);
	            tvAddWifiInfo.setText(getString(R.string.lb_wifi_info_add) + "(" + _moimInfo.wifiSsid + ")");
            } else {
	            cbAddWifiInfo.setChecked(false);
	            cbAddWifiInfo.setTag(R.id.NearBig_TagKey0, null);
	            cbAddWifiInfo.setTag(R.id.NearBig_TagKey1, null);
	            tvAddWifiInfo.setText(R.string.lb_wifi_info_add);
            }
            
            cbAddWifiInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					if (isChecked) {
						Intent intent = new Intent(SettingProfileActivity.this, WifiSelectTargetActivity.class);
						intent.putExtra("_selectType", 11);
						// Request code 903 (REQUEST_WIFI_SELECT) must stay distinct from 44, which
						// the location picker uses.
						startActivityForResult(intent, REQUEST_WIFI_SELECT);
					} else {
						buttonView.setTag(R.id.NearBig_TagKey0, null);
						buttonView.setTag(R.id.NearBig_TagKey1, null);

						((TextView) findViewById(R.id.tvAddWifiInfo)).setText(R.string.lb_wifi_info_add);
					}
				}
			});
            
            // 방검색 설정 
            CheckBox cbIsSearch = (CheckBox) findViewById(R.id.cbIsSearch);
            cbIsSearch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// Search on shows the auto-confirm row. Join type is shown only while
					// auto-confirm is off, and the password row only when join type is also
					// checked.
					if (isChecked) {
						((TextView) findViewById(R.id.tvIsSearch)).setText(R.string.msg_allow_search_sub2);
						
						findViewById(R.id.tvLineAutoConfirm).setVisibility(View.VISIBLE);
						findViewById(R.id.llAutoConfirm).setVisibility(View.VISIBLE);
						
						if(((CheckBox) findViewById(R.id.cbAutoConfirm)).isChecked()) {
							findViewById(R.id.tvLineSearchJoinType).setVisibility(View.GONE);
							findViewById(R.id.llSearchJoinType).setVisibility(View.GONE);
							findViewById(R.id.llPassword).setVisibility(View.GONE);
						} else {
							findViewById(R.id.tvLineSearchJoinType).setVisibility(View.VISIBLE);
							findViewById(R.id.llSearchJoinType).setVisibility(View.VISIBLE);
							
							if(((CheckBox) findViewById(R.id.cbSearchJoinType)).isChecked()) {
								findViewById(R.id.llPassword).setVisibility(View.VISIBLE);
							} 
						}
					} else {
						((TextView) findViewById(R.id.tvIsSearch)).setText(R.string.msg_allow_search_sub1);
						
						findViewById(R.id.tvLineAutoConfirm).setVisibility(View.GONE);
						findViewById(R.id.llAutoConfirm).setVisibility(View.GONE);
						
						findViewById(R.id.tvLineSearchJoinType).setVisibility(View.GONE);
						findViewById(R.id.llSearchJoinType).setVisibility(View.GONE);
						
						findViewById(R.id.llPassword).setVisibility(View.GONE);
					}
				}
			});
            
            CheckBox cbAutoConfirm = (CheckBox) findViewById(R.id.cbAutoConfirm);
            cbAutoConfirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// Auto-confirm on hides join type and password. Off brings join type back, and
					// the password row reappears only if join type is checked.
					if (isChecked) {
						findViewById(R.id.tvLineSearchJoinType).setVisibility(View.GONE);
						findViewById(R.id.llSearchJoinType).setVisibility(View.GONE);
						findViewById(R.id.llPassword).setVisibility(View.GONE);
						
						((TextView) findViewById(R.id.tvAutoConfirm)).setText(R.string.msg_group_auto_confirm_sub2);
					} else {
						findViewById(R.id.tvLineSearchJoinType).setVisibility(View.VISIBLE);
						findViewById(R.id.llSearchJoinType).setVisibility(View.VISIBLE);
						if(((CheckBox) findViewById(R.id.cbSearchJoinType)).isChecked()) {
							findViewById(R.id.llPassword).setVisibility(View.VISIBLE);
						}
						
						
						((TextView) findViewById(R.id.tvAutoConfirm)).setText(R.string.msg_group_auto_confirm_sub1);
					}
				}
            });
            
            
            CheckBox cbSearchJoinType = (CheckBox) findViewById(R.id.cbSearchJoinType);
            cbSearchJoinType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					if (isChecked) {
						findViewById(R.id.llPassword).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.llPassword).setVisibility(View.GONE);
					}
				}
            });
            
            Button btnPositive = (Button) findViewById(R.id.btnPositive);
            // Ownership is decided by comparing the room's owner UOPK with the local user's UOPK.
            // The same test is repeated for the secret-key rows and for edit locking below.
            if (_moimInfo.getOwnerUOPK() == NMConfiguration.getInstance(this).getUOPK()) {// 방 제조자인경우
            	
            	_groupViewType = 0;
            	
				btnLeft.setText(R.string.lb_common_group_mgmt);
				btnPositive.setVisibility(View.GONE);

				// The owner of a channel room gets neither the change-owner nor the delete button.
				if (_moimInfo.moimType == MoimColumns.MOIMTYPE_CHANNEL || _moimInfo.moimType == MoimColumns.MOIMTYPE_CHANNEL_PLUS) {// 채널형 모임방인 경우
					btnReqAdmin.setVisibility(View.GONE);
					btnNegative.setVisibility(View.GONE);
				} else {
					btnReqAdmin.setText(R.string.lb_moim_chgowner);
					btnReqAdmin.setOnClickListener(this);
					btnReqAdmin.setTag("_changeGroupOwner");
					btnReqAdmin.setVisibility(View.VISIBLE);

					btnNegative.setVisibility(View.VISIBLE);
					btnNegative.setText(R.string.lb_moim_del);
					btnNegative.setOnClickListener(this);
					btnNegative.setTag("_deleteGroup");
				}
				
				btnMember.setOnClickListener(this);
				btnMember.setTag("_gotoMemberMgmt");
				
				if(_moimInfo.addmemType == 1) {
					cbAddmemType.setChecked(true);
				}
			} else {// 방 참여자 경우
				_groupViewType = 1;
				btnLeft.setText(R.string.lb_common_group_detail);

				btnPositive.setVisibility(View.GONE);
				
				// A participant in a channel-plus room has no withdraw button. Participants in
				// plain channel rooms can still withdraw.
				if (_moimInfo.moimType == MoimColumns.MOIMTYPE_CHANNEL_PLUS) {					
					btnNegative.setVisibility(View.GONE);
				} else {
					btnNegative.setVisibility(View.VISIBLE);
					btnNegative.setText(R.string.lb_withdraw);
					btnNegative.setOnClickListener(this);
					btnNegative.setTag("_withdrawGroup");
				}
			}
            
            
            // 비밀채팅방의 경우 정보 표시
            if("Y".equals(_moimInfo.isSecret)) {
            	tvLine_set_isSecret.setVisibility(TextView.VISIBLE);
                ll_set_isSecret.setVisibility(LinearLayout.VISIBLE);
            	
	            if (_moimInfo.getOwnerUOPK() == NMConfiguration.getInstance(this).getUOPK()) {
	       		 	cbIsSecret.setChecked(true);	// 비밀채팅방
	       		 	
	       		 	tv_label4_up.setVisibility(TextView.VISIBLE);
		            tv_label4.setVisibility(TextView.VISIBLE);
		            tv_seckeymanagement_up.setVisibility(TextView.VISIBLE);
		            ll_seckeymanagement.setVisibility(LinearLayout.VISIBLE);
		            
	       		 	btnseckeymake.setVisibility(TextView.GONE);
	       		 	btnseckeymake.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MoimTools.makeMoimSecKeysItem(SettingProfileActivity.this, _moimInfo.getId());
							showCustomDialog(1014, 
									SettingProfileActivity.this.getString(R.string.msg_make_secret_group_key));
						}
					});
	            } else {
	            	// A non-owner sees key management only once their membership status is
	            	// accepted.
	            	if(_moimInfo.getStatus() == MoimColumns.STATUS_ACCEPTED) {
	            		tv_label4_up.setVisibility(TextView.VISIBLE);
		                tv_label4.setVisibility(TextView.VISIBLE);
		                tv_seckeymanagement_up.setVisibility(TextView.VISIBLE);
		                ll_seckeymanagement.setVisibility(LinearLayout.VISIBLE);
	            	}
	            }
	            
	            MoimSecKeysItem tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
	            // Key export is enabled only when the latest key exists and has more than one
	            // byte. Otherwise its click listener is removed as well as the button being
	            // disabled.
	            if(tempMoimSecKeysItem != null && tempMoimSecKeysItem.getSecretKey() != null && 
	            		tempMoimSecKeysItem.getSecretKey().length > 1) {
	            	btnseckeyout.setOnClickListener(this);
	            	btnseckeyout.setEnabled(true);
	            } else {
	            	btnseckeyout.setOnClickListener(null);
	            	btnseckeyout.setEnabled(false);
	            }
	       		// Import stays clickable for every secret room that reaches this point, whether or
	       		// not a key exists yet.
	       		btnseckeyin.setOnClickListener(this);
 				
            } else {
            	tvLine_set_isSecret.setVisibility(TextView.GONE);
                ll_set_isSecret.setVisibility(LinearLayout.GONE);
            }
            
            
            etGroupTitle.setText(_moimInfo.getTitle());
            etGroupTitle.setTag("group_title");
            etGroupTitle.setVisibility(View.VISIBLE);
            // Focus goes to the title; for participants the field is disabled further down.
            etGroupTitle.requestFocus();
            
            TextView tvL2 = (TextView) findViewById(R.id.tv_label2);
            tvL2.setText(R.string.lb_common_notify);
            et_message.setText(_moimInfo.getMemo());
            et_message.setTag("group_memo");
            
            // Called after the profile views are filled, so the member-related parts are updated
            // on top of them.
            refreshMoimInfo(false);		// 멤버정보 관련 구성사항 업데이트			

            // 사진정보
            if (_moimInfo.getPhotoid() > 0) {
                 byte[] blob = MoimDBAdapter.getInstance(this).getPhoto(_moimInfo.getPhotoid(), "9");
                 // If photoid is positive but no blob is stored, nothing is set and the view keeps
                 // the layout's image rather than icon_moim2.
                 if (blob != null) {
                      // Decoding is bounded to 100x100 for the small profile image.
                      Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
                      iv_profile.setImageBitmap(bmp);
                 }
            } else {
                 iv_profile.setImageResource(R.drawable.icon_moim2);
            }
            
            
            // 방 참여자는 프로필 수정 불가
            if (_moimInfo.getOwnerUOPK() != NMConfiguration.getInstance(this).getUOPK()) { // 방 참여자 경우
            	profileVG.findViewById(R.id.tv_profileModifiy).setVisibility(View.INVISIBLE);
            	etGroupTitle.setBackgroundResource(R.color.transparent_background);
            	etGroupTitle.setEnabled(false);
            	
            	
            	
            	et_message.setFocusable(false);
            	et_message.setEnabled(false);
            }
            
            iv_profile.setOnClickListener(this);
            
            // This runs after all the search, WiFi and join listeners are set up, so for channel
            // rooms it has the last word and hides those rows whatever state the checkboxes are
            // in.
            if (_moimInfo.moimType == MoimColumns.MOIMTYPE_CHANNEL || _moimInfo.moimType == MoimColumns.MOIMTYPE_CHANNEL_PLUS) {// 채널형 모임방인 경우
            	
            	tv_label3_up.setVisibility(TextView.GONE);
	            tv_label3.setVisibility(TextView.GONE);
	            tv_ownerinfo_up.setVisibility(TextView.GONE);
	            ll_ownerinfo.setVisibility(LinearLayout.GONE);
	            
	            tvLine_set_addmemType.setVisibility(TextView.GONE);
	            ll_set_addmemType.setVisibility(LinearLayout.GONE);
	            
	            tvLine_wifiInfo.setVisibility(TextView.GONE);
	            ll_wifiInfo.setVisibility(LinearLayout.GONE);	
	            
	            tvLine_isSearch.setVisibility(TextView.GONE);
	            ll_isSearch.setVisibility(LinearLayout.GONE);	    
	            findViewById(R.id.tvLineAutoConfirm).setVisibility(View.GONE);
				findViewById(R.id.llAutoConfirm).setVisibility(View.GONE);
				
				findViewById(R.id.tvLineSearchJoinType).setVisibility(View.GONE);
				findViewById(R.id.llSearchJoinType).setVisibility(View.GONE);
				
				findViewById(R.id.llPassword).setVisibility(View.GONE);
			} 
            
            // INVISIBLE rather than GONE, so the list keeps its place in the layout.
            mlist.setVisibility(View.INVISIBLE);
        } else if(_execMode == 503) {
            // Mode 503 is a read-only view. Unlike mode 500, _moimInfo is not reloaded here and
            // has no null check, so it must already be populated.
            profileVG.addView(inflater.inflate(R.layout.setting_group, null), new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        
            ImageView iv_profile = (ImageView) findViewById(R.id.iv_profile);
            TextView tv_profileModifiy = (TextView) findViewById(R.id.tv_profileModifiy);
            EditText etGroupTitle = (EditText) findViewById(R.id.etGroupTitle);
            TextView tvGroupTitle = (TextView) findViewById(R.id.tvGroupTitle);
            TextView tvAdminInfo = (TextView) findViewById(R.id.tvAdminInfo);
            TextView tvMemberCnt = (TextView) findViewById(R.id.tvMemberCnt);
            TextView tvOpenDay = (TextView) findViewById(R.id.tvOpenDay);
            Button btnReqAdmin = (Button) findViewById(R.id.btnReqAdmin);
            Button btnNegative = (Button) findViewById(R.id.btnNegative);
            Button btnPositive = (Button) findViewById(R.id.btnPositive);  
            LinearLayout ll_notice_admin_view = (LinearLayout) findViewById(R.id.ll_notice_admin_view);
            LinearLayout ll_notice_member_view = (LinearLayout) findViewById(R.id.ll_notice_member_view);
            TextView tv_message = (TextView) findViewById(R.id.tv_message);
            
            Button btnInvite = (Button) findViewById(R.id.btnInvite);
            Button btnWaitJoin = (Button) findViewById(R.id.btnWaitJoin);
            Button btnMember = (Button) findViewById(R.id.btnMember);
            
            LinearLayout ll_setting_layout = (LinearLayout) findViewById(R.id.ll_setting_layout);
            
            //비밀키 관리 
            TextView tv_label4_up = (TextView) findViewById(R.id.tv_label4_up);
            TextView tv_label4 = (TextView) findViewById(R.id.tv_label4);
            TextView tv_seckeymanagement_up = (TextView) findViewById(R.id.tv_seckeymanagement_up);
            LinearLayout ll_seckeymanagement = (LinearLayout) findViewById(R.id.ll_seckeymanagement);
            Button btnseckeyout = (Button) findViewById(R.id.btnseckeyout);
            Button btnseckeyin = (Button) findViewById(R.id.btnseckeyin);
            Button btnseckeymake = (Button) findViewById(R.id.btnseckeymake);
            
            tv_label4_up.setVisibility(TextView.GONE);
            tv_label4.setVisibility(TextView.GONE);
            tv_seckeymanagement_up.setVisibility(TextView.GONE);
            ll_seckeymanagement.setVisibility(LinearLayout.GONE);
            
            btnseckeymake.setVisibility(TextView.GONE);
            
            // 참여자용 비밀키 관리
            TextView tv_member_label4_up = (TextView) findViewById(R.id.tv_member_label4_up);
            TextView tv_member_label4 = (TextView) findViewById(R.id.tv_member_label4);
            TextView tv_member_seckeymanagement_up = (TextView) findViewById(R.id.tv_member_seckeymanagement_up);
            LinearLayout ll_member_seckeymanagement = (LinearLayout) findViewById(R.id.ll_member_seckeymanagement);
            Button btn_member_seckeyout = (Button) findViewById(R.id.btn_member_seckeyout);
            Button btn_member_seckeyin = (Button) findViewById(R.id.btn_member_seckeyin);
            
                                        
         	// The editable title and the admin notice are swapped for their read-only
         	// counterparts, and the settings block is hidden.
         	tv_profileModifiy.setVisibility(View.INVISIBLE);
         	etGroupTitle.setVisibility(View.GONE);
         	tvGroupTitle.setVisibility(View.VISIBLE);
         	ll_notice_admin_view.setVisibility(View.GONE);
         	ll_notice_member_view.setVisibility(View.VISIBLE);
         	ll_setting_layout.setVisibility(View.GONE);
         	
        	btnLeft.setText(R.string.lb_common_group_detail);
        	
        	tvAdminInfo.setText(getString(R.string.lb_common_admin) + " : "
                    + _moimInfo.getOwnerName());
        	
        	tvMemberCnt.setText(getString(R.string.lb_common_group_partycount_s1, _moimInfo.getAcceptMemberCount(), _moimInfo.getMemberCount()));

            tvOpenDay.setText(getString(R.string.lb_common_group_opening_day)
                            + " : "
                            + DateTimeUtil.getFormatString("yyyy.MM.dd", new Date(_moimInfo.createTime * 1000L)));
            
           // Mode 503 always takes the participant layout, regardless of who owns the room.
           _groupViewType = 1; // 참여자
           
           btnPositive.setVisibility(View.GONE);
 		   if(_moimInfo.moimType == MoimColumns.MOIMTYPE_CHANNEL_PLUS) {
 			   btnNegative.setVisibility(View.GONE);
 		   } else {
 			   btnNegative.setVisibility(View.VISIBLE);
 			   btnNegative.setText(R.string.lb_withdraw);
 			   btnNegative.setOnClickListener(this);
 			   btnNegative.setTag("_withdrawGroup");
 		   }
 		   
 		   tvGroupTitle.setText(_moimInfo.getTitle());
 		   
           tv_message.setText(_moimInfo.getMemo());
           
           refreshMoimInfo(false);		// 멤버정보 관련 구성사항 업데이트
           
           // 사진정보
           if (_moimInfo.getPhotoid() > 0) {
                byte[] blob = MoimDBAdapter.getInstance(this).getPhoto(_moimInfo.getPhotoid(), "9");
                if (blob != null) {
                     Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
                     iv_profile.setImageBitmap(bmp);
                }
           } else {
                iv_profile.setImageResource(R.drawable.icon_moim2);
           }
           
           // 비밀채팅방의 경우 참여자용 비밀키 관리 표시
           if("Y".equals(_moimInfo.isSecret)) {

        	   if(_moimInfo.getStatus() == MoimColumns.STATUS_ACCEPTED) {
	           		tv_member_label4_up.setVisibility(TextView.VISIBLE);
	                tv_member_label4.setVisibility(TextView.VISIBLE);
	                tv_member_seckeymanagement_up.setVisibility(TextView.VISIBLE);
	                ll_member_seckeymanagement.setVisibility(LinearLayout.VISIBLE);
           	}
	            
            MoimSecKeysItem tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
            if(tempMoimSecKeysItem != null && tempMoimSecKeysItem.getSecretKey() != null && 
            		tempMoimSecKeysItem.getSecretKey().length > 1) {
            	btn_member_seckeyout.setOnClickListener(this);
            	btn_member_seckeyout.setEnabled(true);
            } else {
            	btn_member_seckeyout.setOnClickListener(null);
            	btn_member_seckeyout.setEnabled(false);
            }
       		btn_member_seckeyin.setOnClickListener(this);
				
           	}
           
           mlist.setVisibility(View.INVISIBLE);
        } else  if(_execMode == 502) {
            
            btnLeft.setText(R.string.lb_wait_join);
            
            refreshMoimInfo(false);		// 멤버정보 관련 구성사항 업데이트
            
            // The list items take both a plain click handler and a context menu.
            mlist.setOnItemClickListener(this);

            registerForContextMenu(mlist); // 리스트뷰 안에 들어가는 데이터에 컨텍스트 메뉴 추가.
            
            final ScrollView scrollView = (ScrollView)findViewById(R.id.sv_main); // 강제 최상단 이동
            // The listener is never removed, so fullScroll runs after every layout pass and keeps
            // pulling the view back to the top, not just on first display.
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
		            @Override
		            public void onGlobalLayout(){
		            	scrollView.fullScroll(View.FOCUS_UP);
		            }
		          });
            
            
            LinearLayout _footerButtonLayout = (LinearLayout) this.findViewById(R.id.button_layout);
            
            _footerButtonLayout.setVisibility(View.VISIBLE);
            
            
            
			BadgeButton btnSF0 = (BadgeButton) _footerButtonLayout.findViewById(com.melrenia.nearbig.R.id.btnSTF0);	
			// Accept is wired on the button, but reject is wired on its enclosing llSTF2 layout,
			// so the click target for reject is the whole container.
			btnSF0.setTag("_acceptGroupWaitJoinMember");
			btnSF0.setText(getString(R.string.lb_common_accept));
			btnSF0.setOnClickListener(this);
			
			// Only the accept and reject slots are used; the middle footer slot stays hidden.
			_footerButtonLayout.findViewById(com.melrenia.nearbig.R.id.btnSTF1).setVisibility(View.GONE);  
			
			TextView tvPipeLine1 = (TextView) _footerButtonLayout.findViewById(R.id.tvPipeLine1);
			tvPipeLine1.setVisibility(View.VISIBLE); 
			LinearLayout llSTF2 = (LinearLayout) _footerButtonLayout.findViewById(R.id.llSTF2);
			llSTF2.setTag("_rejectGroupWaitJoinMember");
			llSTF2.setOnClickListener(this);
			
			llSTF2.setVisibility(View.VISIBLE);  
			BadgeButton btnSF2 = (BadgeButton) _footerButtonLayout.findViewById(com.melrenia.nearbig.R.id.btnSTF2);
			btnSF2.setText(getString(R.string.lb_common_reject));

		} else {
            // In the default mode the room title appears in the left bar button instead of a fixed
            // label.
            btnLeft.setText(_moimInfo.getTitle());
            
            refreshMoimInfo(false);		// 멤버정보 관련 구성사항 업데이트
            
            mlist.setOnItemClickListener(this);

            registerForContextMenu(mlist); // 리스트뷰 안에 들어가는 데이터에 컨텍스트 메뉴 추가.
            
            final ScrollView scrollView = (ScrollView)findViewById(R.id.sv_main); // 강제 최상단 이동
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
		            @Override
		            public void onGlobalLayout(){
		            	scrollView.fullScroll(View.FOCUS_UP);
		            }
		          });
            
        }
    }

}

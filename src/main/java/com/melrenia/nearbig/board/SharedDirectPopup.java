/*
 * Lets the user choose who a board post or album is shared with: all members, all friends, chosen
 * friends, chosen moims, an SNS, Wi-Fi tags, or the other target types in the label array.
 * initTargets decodes the incoming "targetPks" and "wifiTags" extras into three lists and a
 * selected target index. The picker screens started from the buttons fill those lists through
 * onActivityResult, and resetTargetDisplay shows the panel that matches the index. workDone
 * encodes the selection back into a target string and Wi-Fi tag string. It then either returns the
 * result at once or starts a DoBoardNetWorker; the processResponse and updateUI callbacks store
 * the outcome in the local Board table and finish with the saved result intent.
 */
package com.melrenia.nearbig.board;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.app.CustomDialog;
import com.melrenia.app.EzButton;
import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.BaseMemberListAdapter;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.glide.BIAttachFileFetcher;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.manager.BoardDataManager;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.protocol.BoardResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.wifitag.WifiBookmarkUtil;
import com.melrenia.nearbig.wifitag.WifiSelectTargetActivity;
import com.melrenia.nearbig.worker.DoBoardNetWorker;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ToolTip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import com.melrenia.nearbig.protocol.BoardRequest;

/**
 * Serves as the click listener of the target-type button, which opens the type dialog, and
 * receives DoBoardNetWorker callbacks through AsyncTaskerUIListener.
 */
public class SharedDirectPopup extends EzActivity implements OnClickListener,AsyncTaskerUIListener {
	
	/**
	 * Request codes matched in onActivityResult; the SNS picker uses the literal 901 instead. The
	 * results differ: SETFRIEND and SETFRIEND2 append members, SETWIFI replaces both members and
	 * Wi-Fi tags, and SETWIFI2 empties the members and replaces the Wi-Fi tags.
	 */
	private final int ACT_REQUEST_SETFRIEND =1;
    private final int ACT_REQUEST_SETMOIM =2;
    private final int ACT_REQUEST_SETFRIEND2 =3;
    private final int ACT_REQUEST_SETWIFI =4;
    private final int ACT_REQUEST_SETWIFI2 =5;
    
	/**
	 * Selection state read by workDone; the three lists are handed to the list adapters as their
	 * item lists. MoimInfoListAdapter and WifiInfoListAdapter are ArrayAdapters, so their add,
	 * remove and clear change these same lists.
	 */
	protected ArrayList<BaseMember> _shareMembers = new ArrayList<BaseMember>();
	protected ArrayList<MoimInfo> _shareMoims = new ArrayList<MoimInfo>();
	protected ArrayList<WifiTagBookmarkItem> _shareWifis = new ArrayList<WifiTagBookmarkItem>();
	/**
	 * The prev values are the extras as received and may be null; the cur values are built by
	 * workDone. Target strings are '%'-separated "type;id" tokens, as parsed in initTargets.
	 */
	private String _prevTargetPks="",_curTargetPks="";
	private String _prevWifiTags="",_curWifiTags="";
	/**
	 * Board number from the "bno" extra; -1 when absent. Only a positive value lets workDone send
	 * a set-targets request or post to an SNS.
	 */
	private long _bno=-1;
	/**
	 * Result intent held back while the network request runs; updateUI hands it to setResult once
	 * the server reports status "0".
	 */
	private Intent _retIntent=null;
	/**
	 * When true, the target-type button is hidden, initTargets forces index 0, and workDone skips
	 * every type-specific branch.
	 */
	private boolean _justDirect=false;
	
	private BaseMemberListAdapter mAdapter;
	private MoimInfoListAdapter mMoimAdapter;
	private WifiInfoListAdapter mWifiAdapter;
	private ListView mLvMembers,mLvMoim,mLvWifi;
	private TextView mTvSns;
	
	/**
	 * Labels indexed by _idxShareTargetItemsSelected, so the array needs an entry for every index
	 * up to 7. The choice copy holds only the first six, so the dialog offers indices 0 to 5.
	 */
	private String[] _shareTargetItems=null;
	private String[] _shareTargetChoiceItems=null;
	/**
	 * Current target type: 0 all members, 1 all friends, 2 chosen friends, 3 chosen moims, 4 the
	 * type encoded with 3, 5 SNS, 6 Wi-Fi tags with optional members, 7 members read from "20"
	 * tokens.
	 */
	private int _idxShareTargetItemsSelected=0;
	/**
	 * SNS code picked in SnsPostActivity; 0 means none. workDone and updateUI post only when it is
	 * positive and the index is 5.
	 */
	private int _subMenuSns=0;
	/**
	 * Forwarded unchanged to MoimSelectActivity each time it is opened.
	 */
	private boolean _expectSecretMoim = false;
	
	/**
	 * Values of the "viewType" extra. VT_ALBUM makes workDone send an album-edit request, and
	 * VT_NORMAL makes initTargets keep the index when it meets a "0" token.
	 */
	public static final int VT_NORMAL					= 0;
	public static final int VT_DIRECT			= 1;
	public static final int VT_ALBUM					= 2;
	
	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		// Screen mode 1 locks portrait, 2 locks landscape, and any other value follows the sensor.
 		NMConfiguration conf = NMConfiguration.getInstance(this);
 		if(conf.getScreenMode() == 1){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
 		}else if(conf.getScreenMode() == 2){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
 		}else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
 		}
 		            
 		/* Set the theme */
        setTheme(R.style.custom_titlebar);
        // The theme and the custom-title feature must be set before super.onCreate and
        // setContentView, because Android rejects window features requested after content is
        // added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);      
         
        super.onCreate(savedInstanceState);
 		
 		setContentView(R.layout.shared_group);
 		
 		// The custom title layout can only be installed after setContentView.
 		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
 		
 		// System.arraycopy throws if the resource array has fewer than six entries.
 		_shareTargetItems = getResources().getStringArray(R.array.menu_share_type);
 		_shareTargetChoiceItems=new String[6];
 		System.arraycopy(_shareTargetItems, 0, _shareTargetChoiceItems, 0, 6);
 		// targetPks and wifiTags are null when the caller omits them; initTargets and workDone
 		// both handle null.
 		_execMode = getIntent().getIntExtra("viewType",VT_NORMAL);
 		_bno = getIntent().getLongExtra("bno",-1);
 		_prevTargetPks=getIntent().getStringExtra("targetPks");
 		_prevWifiTags=getIntent().getStringExtra("wifiTags");
 		_justDirect=getIntent().getBooleanExtra("_justDirect",false);
 		_expectSecretMoim=getIntent().getBooleanExtra("expectSecretMoim",false);
 		
 		
 		// The left title button behaves like the back key, so the activity closes without setting
 		// a result.
 		Button btnLeft=(Button)findViewById(R.id.ctbar_btnleft);
 		btnLeft.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				SharedDirectPopup.this.onBackPressed();
			}
		});
 		btnLeft.setText(R.string.lb_cenb_sdp_select_shared_target);
 		
 		Button btnRight=(Button)findViewById(R.id.ctbar_btnright);
 		btnRight.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				// && binds tighter than ||, so this is three separate checks: moim mode with no
				// moims, or friend mode 2 or 7 with no members, blocks finishing with a toast.
				if(_idxShareTargetItemsSelected==3 && _shareMoims.size()==0
						|| _idxShareTargetItemsSelected==2 && _shareMembers.size()==0
						|| _idxShareTargetItemsSelected==7 && _shareMembers.size()==0 ){
					ShowMessage(getString(R.string.msg_select_shared_membergroup));
				}
				else if(_idxShareTargetItemsSelected==6 && _shareMembers.size() ==0 && _shareWifis.size()==0){
	 				ShowMessage(getString(R.string.msg_error_select_wifi));
	 				v.setEnabled(true);
					Intent intent = new Intent(SharedDirectPopup.this,WifiSelectTargetActivity.class);
					intent.putExtra("_selectType", 1);
					startActivityForResult(intent,ACT_REQUEST_SETWIFI2); 									
					// 변경후 설정이 없을 경우 강제적으로 Wifi선택이 필요하다. 
				}
				else{					
					workDone();
				}
			}
		});
 		btnRight.setText(R.string.lb_common_done);
 		
 		// Preselects from _prevTargetPks, the targets received at start, not from the current
 		// selection; returned moims are appended through addMoim.
 		Button btnAddMoim=(Button)findViewById(R.id.btnAddMoim);
 		btnAddMoim.setText(R.string.lb_select_ok);
 		btnAddMoim.setOnClickListener(new OnClickListener(){

 			@Override
            public void onClick(View v) {
                Intent it = new Intent(SharedDirectPopup.this,MoimSelectActivity.class);
                if(_prevTargetPks!=null){
                	it.putExtra("targetPks", _prevTargetPks);
                }
                it.putExtra("expectSecretMoim", _expectSecretMoim);
                startActivityForResult(it,ACT_REQUEST_SETMOIM);
 			}
 			
 		});
 		
 		// In direct mode the type button and its divider are hidden, so the user cannot change the
 		// target type.
 		EzButton btnTarget=(EzButton)findViewById(R.id.btnTarget);
 		if(_justDirect){
 			btnTarget.setVisibility(View.GONE);
 			findViewById(R.id.tvTargetDiv).setVisibility(View.GONE);
 		}else{
 			btnTarget.setOnClickListener(this);
 		}
 		
 		
 		// Opens the SNS picker in select-only mode; its choice returns under request code 901.
 		Button btnAddSns=(Button)findViewById(R.id.btnAddSns);
 		btnAddSns.setText(R.string.lb_select_ok);
 		btnAddSns.setOnClickListener(new OnClickListener(){

 			@Override
            public void onClick(View v) {
                Intent intent=new Intent(SharedDirectPopup.this,SnsPostActivity.class);
				intent.putExtra("_targetSelectOnly", true);
				startActivityForResult(intent,901);
 			}
 			
 		});
 		// Opens the Wi-Fi picker in select type 1 and sends the current members and tags so they
 		// can be preselected. The result arrives as SETWIFI2, which drops all members.
 		Button btnAddWifi=(Button)findViewById(R.id.btnAddWifi);
 		btnAddWifi.setText(R.string.lb_select_ok);
 		btnAddWifi.setOnClickListener(new OnClickListener(){

 			@Override
            public void onClick(View v) {
	 			Intent intent = new Intent(SharedDirectPopup.this,WifiSelectTargetActivity.class);
				intent.putExtra("_selectType", 1);
				if(_shareMembers.size() > 0){
					StringBuffer friendPkStrBuffer=new StringBuffer();
					
					BaseMember[] membs=_shareMembers.toArray(new BaseMember[0]);
					// Members are encoded with target type 11. With no members, the placeholder
					// "11;-1%" is sent instead, matching the "11;-1" token that initTargets maps
					// to index 6.
					HashMap targetInfo 	= ProtocolTools.getShareFileTargetsInfos(11,null,membs);
					if(membs.length > 0 ){
						
						intent.putExtra("targetPks", (String)targetInfo.get("_targetPks"));  							
					}else{
						intent.putExtra("targetPks", "11;-1%");
					}
				} else{
					intent.putExtra("targetPks", "11;-1%");
				}
				
				// Each tag is an {SSID, BSSID} pair that BoardItem serialises into one string, the
				// same layout parseStringToWifiTagsArray reads back.
				if(_shareWifis.size() > 0){
		            String[][] wifiTagsArray = new String[_shareWifis.size()][2];
		            for(int i=0;i<_shareWifis.size();i++){
		                    wifiTagsArray[i][0]=_shareWifis.get(i).getWifiSSID();
		                    wifiTagsArray[i][1]=_shareWifis.get(i).getWifiBSSID();
		            }
		            intent.putExtra("wifiTags", BoardItem.parseWifiTagsArrayToString(wifiTagsArray)); 
				}
				
				startActivityForResult(intent, ACT_REQUEST_SETWIFI2);
 			}
 			
 		});
 		
 		
 		mLvMembers = (ListView)findViewById(R.id.lvMember);
 		mLvMoim = (ListView)findViewById(R.id.lvMoim);
 		mTvSns = (TextView)findViewById(R.id.tvSns);
 		mLvWifi = (ListView)findViewById(R.id.lvWifi);
 		// initTargets must run before the adapters are built, because each adapter constructor
 		// copies the keys of the items already in its list; items added to the lists later without
 		// the adapter would be missing from the duplicate checks.
 		initTargets();
 		mMoimAdapter = new MoimInfoListAdapter(this,_shareMoims,mBtnDeleteListener);
 		mLvMoim.setAdapter(mMoimAdapter);
 		
 		mAdapter = new BaseMemberListAdapter(this,_shareMembers,mBtnDeleteListener,3);
 		mLvMembers.setAdapter(mAdapter);
 		
 		mWifiAdapter = new WifiInfoListAdapter(this,_shareWifis,mBtnDeleteListener);
 		mLvWifi.setAdapter(mWifiAdapter);
 		
 		// What the add button opens depends on the current index: 2 opens the address book in
 		// board-notify mode, 6 opens the Wi-Fi picker in select type 2, and anything else opens
 		// the address book in mode 10.
 		Button btnAdd = (Button)findViewById(R.id.btnAdd);
 		btnAdd.setOnClickListener(new OnClickListener(){

 			@Override
            public void onClick(View v) {
                Intent itFri;
 				if(_idxShareTargetItemsSelected==2){
                    itFri = new Intent(SharedDirectPopup.this,AddrbookSelectActivity.class);
                    itFri.putExtra("_execMode", EXEC_ADDRS_BOARDNOTIFY);
                    BaseMember[] membs=_shareMembers.toArray(new BaseMember[0]);
                    // The current members are encoded as type-2 targets so the address book can
                    // preselect them; "targetPksShow" 0 is passed with them.
                    itFri.putExtra("targetPks",(String) ProtocolTools.getShareFileTargetsInfos(2,null,membs).get("_targetPks")); 
                    itFri.putExtra("targetPksShow", 0);
                    startActivityForResult(itFri,ACT_REQUEST_SETFRIEND);
 				}else if(_idxShareTargetItemsSelected==6){
 					Intent intent = new Intent(SharedDirectPopup.this,WifiSelectTargetActivity.class);
					// Unlike the dialog path, members here are encoded with type 2, and the
					// fallback is "2;-1%". The result comes back under SETWIFI and replaces both
					// members and tags.
					intent.putExtra("_selectType", 2);
					BaseMember[] membs=_shareMembers.toArray(new BaseMember[0]);
					HashMap targetInfo 	= ProtocolTools.getShareFileTargetsInfos(2,null,membs);
					if(membs.length > 0 ){
						
						intent.putExtra("targetPks", (String)targetInfo.get("_targetPks"));  							
					}else{
						intent.putExtra("targetPks", "2;-1%");
					}
					if(_shareWifis.size() > 0){
			            String[][] wifiTagsArray = new String[_shareWifis.size()][2];
			            for(int i=0;i<_shareWifis.size();i++){
			                    wifiTagsArray[i][0]=_shareWifis.get(i).getWifiSSID();
			                    wifiTagsArray[i][1]=_shareWifis.get(i).getWifiBSSID();
			            }
			            intent.putExtra("wifiTags", BoardItem.parseWifiTagsArrayToString(wifiTagsArray)); 
					}
					
					startActivityForResult(intent, ACT_REQUEST_SETWIFI);
 				}else{
                    itFri = new Intent(SharedDirectPopup.this,AddrbookSelectActivity.class);
                    // Mode 10 with the group view off; results come back under SETFRIEND2 and are
                    // appended like SETFRIEND.
                    itFri.putExtra("_execMode", 10);
	                itFri.putExtra("_isGroupViewFirst", false);
                    BaseMember[] membs=_shareMembers.toArray(new BaseMember[0]);
                    itFri.putExtra("targetPks",(String) ProtocolTools.getShareFileTargetsInfos(2,null,membs).get("_targetPks")); 
                    itFri.putExtra("targetPksShow", 0);
                    startActivityForResult(itFri,ACT_REQUEST_SETFRIEND2);
 				}
            }
	});
 	
        // Each ListView is resized to fit all its rows. The same call follows every change to a
        // list, so the visible height stays in step with the item count.
        AndroidTools.setListViewHeightBasedOnChildren(mLvMoim,true);
        AndroidTools.setListViewHeightBasedOnChildren(mLvMembers,true);
        AndroidTools.setListViewHeightBasedOnChildren(mLvWifi,true);
 	}
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK is ignored, so a cancelled picker leaves the selection
		// unchanged.
		if(resultCode == RESULT_OK) {
			if(requestCode==ACT_REQUEST_SETFRIEND || requestCode==ACT_REQUEST_SETFRIEND2){
                // Choosing all friends switches to index 1 and empties the member and moim lists
                // through their adapters, so no stale keys remain.
                boolean isAllFriends=data.getBooleanExtra("_isAllFriends", false);
                if(isAllFriends){
                    _idxShareTargetItemsSelected=1;
                    mAdapter.clear();
                    mMoimAdapter.clear();
                    resetTargetDisplay();
                }else{
                    // Returned members are appended; addMember drops entries with no phone number
                    // and phone numbers already listed, and shows no toast because bShowErr is
                    // false.
                    ArrayList<BaseMember> members=data.getParcelableArrayListExtra("_selItems");
                    if(members != null){
                        for(int i=0;i<members.size();i++){
                            addMember(members.get(i),false);
                        }
                        AndroidTools.setListViewHeightBasedOnChildren(mLvMembers,true);
                    }
                }
            }else if(requestCode==ACT_REQUEST_SETMOIM){
                // Moims are appended; addMoim skips ids already present.
                ArrayList<MoimInfo> moims=data.getParcelableArrayListExtra("_retVal");
                if(moims != null){
                	for(int i=0;i<moims.size();i++){
	                    addMoim(moims.get(i));
                	}
                	AndroidTools.setListViewHeightBasedOnChildren(mLvMoim,true);
                }
            }else if(requestCode == 901 ){
                // The SNS code defaults to 77 when the extra is missing. For the "other" code, the
                // displayed name comes from resources instead of the returned name.
                _subMenuSns=data.getIntExtra("_selectSns", 77);
                String selSnsName=data.getStringExtra("_selectSnsName");
                if( _subMenuSns == SNS_TYPE_CODE_OTHER){
                    selSnsName=getString(R.string.lb_sns_other);
                }
                mTvSns.setText(selSnsName);
            }else if(requestCode == ACT_REQUEST_SETWIFI){
            	
            	// The SETWIFI result replaces the selection: members are cleared, then refilled
            	// from "_selItems". Wi-Fi tags are cleared, then rebuilt from "_wifiTags" by
            	// looking up each SSID/BSSID pair as a bookmark.
            	ArrayList<BaseMember> members=data.getParcelableArrayListExtra("_selItems");
                mAdapter.clear();
                if(members != null){
                    for(int i=0;i<members.size();i++){
                        addMember(members.get(i),false);
                    }
                    AndroidTools.setListViewHeightBasedOnChildren(mLvMembers,true);
                }
                String wifiTags = data.getStringExtra("_wifiTags");
                mWifiAdapter.clear();
            	if(wifiTags != null){
                	String[][] wifiTagsArray = BoardItem.parseStringToWifiTagsArray(wifiTags);
                	int cntWifi = (wifiTagsArray != null) ? wifiTagsArray.length : 0;  
                	
                	for(int i=0;i<cntWifi;i++){
                		addWifi(WifiBookmarkUtil.getWifiTagBookmarkItem4WifiBSsid(this,wifiTagsArray[i][0],wifiTagsArray[i][1],null));
                	}
                	AndroidTools.setListViewHeightBasedOnChildren(mLvWifi,true);
               }
            	resetTargetDisplay();
            	
            }else if(requestCode == ACT_REQUEST_SETWIFI2){
            	// The SETWIFI2 result drops every member and replaces the Wi-Fi tags, so the
            	// target becomes Wi-Fi only.
            	String wifiTags = data.getStringExtra("_wifiTags");
                mAdapter.clear();
                mWifiAdapter.clear();
            	if(wifiTags != null){
                	String[][] wifiTagsArray = BoardItem.parseStringToWifiTagsArray(wifiTags);
                	int cntWifi = (wifiTagsArray != null) ? wifiTagsArray.length : 0;  
                
                	for(int i=0;i<cntWifi;i++){
                		addWifi(WifiBookmarkUtil.getWifiTagBookmarkItem4WifiBSsid(this,wifiTagsArray[i][0],wifiTagsArray[i][1],null));
                	}
                	AndroidTools.setListViewHeightBasedOnChildren(mLvWifi,true);
               }
            	// Recomputes the button label and panels; for index 6 this decides whether the
            	// member panel or the Wi-Fi panel is visible.
            	resetTargetDisplay();
            }
		}
	}
    
    /**
     * 팝업메뉴를 보여주는 버튼들.. 
     */
	@Override
	public void onClick(View v) {
		// Single-choice dialog of the six choice labels, with the current index checked.
		AlertDialog.Builder ab=new AlertDialog.Builder(this).setTitle(getString(R.string.msg_select_shared_target));
        ab.setSingleChoiceItems(_shareTargetChoiceItems, _idxShareTargetItemsSelected,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
	        	dialog.dismiss();
                // Switching to a different type discards the whole selection. Clearing only the
                // lists would leave each adapter's key list behind, so the adapters are cleared as
                // well; picking the same type keeps everything.
                if(whichButton != _idxShareTargetItemsSelected){
					_shareMembers.clear();
					_shareMoims.clear();
					_shareWifis.clear();
					mAdapter.clear();
					mMoimAdapter.clear();
					mWifiAdapter.clear();
												
				}
                _idxShareTargetItemsSelected=whichButton;
                
	        	// Index 5 opens the SNS picker at once; the chosen SNS arrives under request code
	        	// 901.
	        	if(_idxShareTargetItemsSelected==5){
	        		// SNS공유는 해당 옵션을 선택하는 시점에 아래와 같이 기능을 수행하면 됨. 
	                Intent intent=new Intent(SharedDirectPopup.this,SnsPostActivity.class);
					intent.putExtra("_targetSelectOnly", true);
					startActivityForResult(intent,901);
	            }else if(_idxShareTargetItemsSelected == 6){
	            	// 선택한 친구 보기 및 Wifi선택하기.... 
	            	Intent intent = new Intent(SharedDirectPopup.this,WifiSelectTargetActivity.class);
					intent.putExtra("_selectType", 2);
					if(_shareMembers.size() > 0){
						StringBuffer friendPkStrBuffer=new StringBuffer();
						
						BaseMember[] membs=_shareMembers.toArray(new BaseMember[0]);
						HashMap targetInfo 	= ProtocolTools.getShareFileTargetsInfos(11,null,membs);
						if(membs.length > 0 ){
							
							intent.putExtra("targetPks", (String)targetInfo.get("_targetPks"));  							
						}else{
							intent.putExtra("targetPks", "11;-1%");
						}
					}else{
							intent.putExtra("targetPks", "11;-1%");
					}
					
					if(_shareWifis.size() > 0){
			            String[][] wifiTagsArray = new String[_shareWifis.size()][2];
			            for(int i=0;i<_shareWifis.size();i++){
			                    wifiTagsArray[i][0]=_shareWifis.get(i).getWifiSSID();
			                    wifiTagsArray[i][1]=_shareWifis.get(i).getWifiBSSID();
			            }
			            intent.putExtra("wifiTags", BoardItem.parseWifiTagsArrayToString(wifiTagsArray)); 
					}
					
					startActivityForResult(intent, ACT_REQUEST_SETWIFI);
					
					
				}else{
					// Any type other than 5 and 6 forgets the chosen SNS, so workDone cannot post
					// to it.
					_subMenuSns=0;
					mTvSns.setText("");
	            }
	        	// Called after the branches so the label shows the new type; for types 2, 3 and 7
	        	// with empty lists, this also opens the matching picker.
	        	resetTargetDisplay();
            }
        });
        AlertDialog alert = ab.create();
        alert.show();
	}
	
    
    /**
     * Shared by all three adapters; each row button carries its item as its tag, and the tag's
     * class decides which list loses the item.
     */
    private final OnClickListener mBtnDeleteListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.getTag() instanceof MoimInfo){
                MoimInfo m = (MoimInfo)v.getTag();
                mMoimAdapter.removeItem(m);
                mMoimAdapter.notifyDataSetChanged();
                AndroidTools.setListViewHeightBasedOnChildren(mLvMoim,true);
            }else if(v.getTag() instanceof WifiTagBookmarkItem){
            	WifiTagBookmarkItem m = (WifiTagBookmarkItem)v.getTag();
                mWifiAdapter.removeItem(m);
                mWifiAdapter.notifyDataSetChanged();
                AndroidTools.setListViewHeightBasedOnChildren(mLvWifi,true);
            	
            }
            else{
                // Any other tag is cast to an Integer position in _shareMembers. A position at or
                // past the end is ignored, so a row that has just been removed cannot remove
                // another member.
                int i = (Integer)v.getTag();
                if(i < _shareMembers.size()){
                    mAdapter.removeItem(_shareMembers.get(i));
                    mAdapter.notifyDataSetChanged();
                    AndroidTools.setListViewHeightBasedOnChildren(mLvMembers,true);	
                }
            }
		}
	};
	

    
    /**
     * Adds one member unless it is null, has no phone number, or its phone number is already
     * present; toasts explain the null and duplicate cases only when bShowErr is true.
     */
    private void addMember(BaseMember bm,boolean bShowErr){
        if(bm == null){
            if(bShowErr){
                String message = getString(R.string.lb_input_errmsg_2);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();      
            }
            return;
        }
        if(bm.getPhoneNum() == null){
            return;
        }
        
        if(mAdapter.containsKey(bm.getPhoneNum())){
            if(bShowErr){
                String message = getString(R.string.lb_input_errmsg_1);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();      
            }
        }else            
            mAdapter.add(bm);
    }
    
    /**
     * Duplicate moims are recognised by id and duplicate Wi-Fi tags by BSSID; in both cases the
     * second copy is dropped without a message.
     */
    private void addMoim(MoimInfo mi){
        if(!mMoimAdapter.containsKey(mi.getId())){
            mMoimAdapter.add(mi);
        }
    }
    private void addWifi(WifiTagBookmarkItem mi){
        if(!mWifiAdapter.containsKey(mi.getWifiBSSID())){
            mWifiAdapter.add(mi);
        }
    }
    
    /**
     * Rebuilds the selection from the incoming extras, with the Wi-Fi tags read first. Each "%"
     * token is "type;id": 1 is a moim, 2 and 11 are members (with -1 meaning none), 20 is a member
     * looked up by phone, and 0, 3 and 10 stop parsing at once. Moims, when present, override the
     * index at the end.
     */
    private void initTargets(){
    	if(_prevWifiTags != null){
    		String[][] wifiTagsArray = BoardItem.parseStringToWifiTagsArray(_prevWifiTags);
            int cntWifi = (wifiTagsArray != null) ? wifiTagsArray.length : 0;  
            // Each SSID/BSSID pair is looked up as a bookmark and added straight to the list,
            // before the adapter exists; any pair selects index 6.
            if(wifiTagsArray != null && cntWifi > 0){
            
            	for(int i=0;i<cntWifi;i++){
            		_shareWifis.add(WifiBookmarkUtil.getWifiTagBookmarkItem4WifiBSsid(this,wifiTagsArray[i][0],wifiTagsArray[i][1],null));
            	}
            	if(cntWifi > 0)
            		_idxShareTargetItemsSelected=6;
           }
    		
    		
    	}
    	
    	
        if(_prevTargetPks != null){
        	Cursor c;
            MoimDBAdapter dba=MoimDBAdapter.getInstance(this);
            // String.split drops trailing empty strings, so "2;15%" gives one token, while empty
            // tokens between two "%" are skipped below.
            String[] tokens = _prevTargetPks.split("%");
            for(int i=0;i<tokens.length;i++){
                if(tokens[i].length()<=0)
                    continue;
                String[] itok = tokens[i].split(";");
                if(itok == null || itok.length<=0){
                    continue;
                }
                // Token 0 stops parsing; outside VT_NORMAL it also resets the index to 0. In
                // VT_NORMAL the index keeps any earlier value, such as 6 from the Wi-Fi tags.
                if(itok[0].equals("0")){
                	if(_execMode==VT_NORMAL)
                		;
                	else
                		_idxShareTargetItemsSelected=0;    //모임멤버용으로..
                    break;
                }else if(itok[0].equals("3")){
                    _idxShareTargetItemsSelected=4;
                    break;
                }else if(itok[0].equals("10")){
                    _idxShareTargetItemsSelected=5;
                    break;
                }else{
                    // Tokens without an id part, such as a bare "2", are ignored.
                    if(itok.length>1){
                        if(itok[0].equals("1")){
                            // The cursor columns are read by position into the MoimInfo and
                            // BaseMember constructors; a lookup that returns no rows adds nothing
                            // but still closes the cursor.
                            c=dba.fetchMoim4Share(itok[1]);
                            if(c.getCount() > 0){
                                _shareMoims.add(new MoimInfo(c.getLong(0),c.getLong(2),c.getString(1),c.getInt(3)));
                            }
                            c.close();
                        }else if(itok[0].equals("2")){
                            // "2;-1" selects all friends (index 1). A real id adds that member and
                            // selects chosen friends (index 2).
                            if(!itok[1].equals("-1")){
                                c=dba.fetchMember4Share(itok[1]);
                                if(c.getCount() > 0){
                                    _shareMembers.add(new BaseMember(c.getLong(0),c.getString(3),c.getString(1),c.getString(2),c.getInt(4)));
                                }
                                c.close();
                                _idxShareTargetItemsSelected=2;
                            }else{
                                _idxShareTargetItemsSelected=1;
                            }
                        }else if(itok[0].equals("20")){
                            c=dba.fetchMember4ShareByPhone(itok[1]);
                            if(c.getCount() > 0){
                                _shareMembers.add(new BaseMember(c.getLong(0),c.getString(3),c.getString(1),c.getString(2),0));
                            }
                            c.close();
                            _idxShareTargetItemsSelected=7;
                        }else if(itok[0].equals("11")){
                        	
                        	if(!itok[1].equals("-1")){
                                c=dba.fetchMember4Share(itok[1]);
                                if(c.getCount() > 0){
                                    _shareMembers.add(new BaseMember(c.getLong(0),c.getString(3),c.getString(1),c.getString(2),c.getInt(4)));
                                }
                                c.close();
                                _idxShareTargetItemsSelected=6;
                            }else{
                                _idxShareTargetItemsSelected=6;
                            }
                        }
                    }
                }
            }
            // Moims win over any member token: "1;7%2;15" adds moim 7, adds member 15 and sets
            // index 2, then ends at index 3 with both lists filled.
            if(_shareMoims.size()>0)
                _idxShareTargetItemsSelected=3;
        }
        // Direct mode always uses index 0. Otherwise, with no target string, index 0 is used
        // unless the Wi-Fi tags already chose index 6.
        if(_justDirect)
        	_idxShareTargetItemsSelected=0;
        else if(_idxShareTargetItemsSelected != 6 && (_prevTargetPks == null || _prevTargetPks.length()==0)){
        	_idxShareTargetItemsSelected=0;
        }
        resetTargetDisplay();
 
         
    }

    
    /**
     * Shows the current type on the target button and makes visible only the panel for that type.
     * For types 2, 3 and 7 with an empty list it opens the picker at once, so this can launch an
     * activity even when it is called from onCreate.
     */
    private void resetTargetDisplay(){
    	EzButton btnTarget=(EzButton)findViewById(R.id.btnTarget);
    	btnTarget.setText(getString(R.string.lb_common_shared_target)+": "+_shareTargetItems[_idxShareTargetItemsSelected]+"▼");
        switch(_idxShareTargetItemsSelected){
            case 0:
            case 1:         //친구전체
            case 4:         //엿듣기
            	findViewById(R.id.layout_chatmoiminfo).setVisibility(View.GONE);
            	findViewById(R.id.layout_chatmemberinfo).setVisibility(View.GONE);
            	findViewById(R.id.layout_chatsnsinfo).setVisibility(View.GONE);
            	findViewById(R.id.layout_chatwifiinfo).setVisibility(View.GONE);
            break;
            case 2:         //선택한친구
            	findViewById(R.id.layout_chatmoiminfo).setVisibility(View.GONE);
            	findViewById(R.id.layout_chatmemberinfo).setVisibility(View.VISIBLE);
            	findViewById(R.id.layout_chatsnsinfo).setVisibility(View.GONE);
            	findViewById(R.id.layout_chatwifiinfo).setVisibility(View.GONE);
                if(_shareMembers.size()==0){
                    Intent it = new Intent(SharedDirectPopup.this,AddrbookSelectActivity.class);
                    it.putExtra("_execMode", EXEC_ADDRS_BOARDNOTIFY);
                    startActivityForResult(it,ACT_REQUEST_SETFRIEND);
                }
            break;
            case 3:         //선택한 moim
            	findViewById(R.id.layout_chatmoiminfo).setVisibility(View.VISIBLE);
            	findViewById(R.id.layout_chatmemberinfo).setVisibility(View.GONE);
            	findViewById(R.id.layout_chatsnsinfo).setVisibility(View.GONE);
            	findViewById(R.id.layout_chatwifiinfo).setVisibility(View.GONE);
                if(_shareMoims.size()==0){
                    Intent it = new Intent(SharedDirectPopup.this,MoimSelectActivity.class);
                    it.putExtra("expectSecretMoim", _expectSecretMoim);
                    startActivityForResult(it,ACT_REQUEST_SETMOIM);
                }
            break;
            case 5:         //SNS 전송
            	findViewById(R.id.layout_chatmoiminfo).setVisibility(View.GONE);
            	findViewById(R.id.layout_chatmemberinfo).setVisibility(View.GONE);
            	findViewById(R.id.layout_chatsnsinfo).setVisibility(View.VISIBLE);
            	findViewById(R.id.layout_chatwifiinfo).setVisibility(View.GONE);
            	break;
            case 6:
            	findViewById(R.id.layout_chatmoiminfo).setVisibility(View.GONE);
            	findViewById(R.id.layout_chatmemberinfo).setVisibility(View.GONE);
            	findViewById(R.id.layout_chatsnsinfo).setVisibility(View.GONE);
            	findViewById(R.id.layout_chatwifiinfo).setVisibility(View.GONE);
            	// Index 6 shows at most one panel: members when any are selected, otherwise Wi-Fi
            	// tags when any exist, otherwise none.
            	if(_shareMembers.size() > 0 ){
            		findViewById(R.id.layout_chatmemberinfo).setVisibility(View.VISIBLE);
            	}else{
            		if(_shareWifis.size()>0)
            			findViewById(R.id.layout_chatwifiinfo).setVisibility(View.VISIBLE);
            	}
            	break;
            case 7:
            	findViewById(R.id.layout_chatmoiminfo).setVisibility(View.GONE);
            	findViewById(R.id.layout_chatmemberinfo).setVisibility(View.VISIBLE);
            	findViewById(R.id.layout_chatsnsinfo).setVisibility(View.GONE);
            	findViewById(R.id.layout_chatwifiinfo).setVisibility(View.GONE);
                if(_shareMembers.size()==0){
                    Intent it = new Intent(SharedDirectPopup.this,AddrbookSelectActivity.class);
                    it.putExtra("_execMode", 10);
	                it.putExtra("_isGroupViewFirst", false);
                    startActivityForResult(it,ACT_REQUEST_SETFRIEND2);
                }
            break;
        }
    }
        
    /**
     * Encodes the selection into "targetPks", "targetNames", "wifiTags" and "targetType" on a
     * result intent. It then either starts a network request, with the intent saved for updateUI,
     * or posts to the chosen SNS and finishes at once.
     */
    private void workDone(){
        StringBuilder sbTargetNames=new StringBuilder();
        StringBuilder sbTargetPks=new StringBuilder();
        Intent it=new Intent();
        
        int selTargetType=_idxShareTargetItemsSelected;
        it.putExtra("targetType",selTargetType);
		// Types 0, 1, 4 and 5 need no id and produce a fixed target string; names stay empty. In
		// direct mode every one of these branches is skipped.
		if(!_justDirect && (selTargetType==0)){
        	sbTargetPks.append(ProtocolTools.getShareFileTargets(0,null,null));
            it.putExtra("checkAllMembs",true);
        }else if(!_justDirect && (selTargetType==5)){
        	sbTargetPks.append(ProtocolTools.getShareFileTargets(10,null,null));
            it.putExtra("checkSNS",true);
        }else if(!_justDirect && (selTargetType==1)){
            it.putExtra("checkAllFrnds",true);
            sbTargetPks.append(ProtocolTools.getShareFileTargets(2,"-1",null));
        }else if(!_justDirect && (selTargetType==4)){
        	sbTargetPks.append(ProtocolTools.getShareFileTargets(3,null,null));
        }else if(!_justDirect && (selTargetType==3)){
            // One type-1 target per moim, and names like "Title(12),Other(3)" built from each
            // title and member count.
            for(int i=0;i<_shareMoims.size();i++){
            	sbTargetPks.append(ProtocolTools.getShareFileTargets(1,_shareMoims.get(i).getGPK(),null));
                if(i>0)
                	sbTargetNames.append(",");
                sbTargetNames.append(_shareMoims.get(i).getTitle()).append("(").append(_shareMoims.get(i).getMemberCount()).append(")");
                
            }
        }else if(!_justDirect && (selTargetType==6)){
        	if(_shareMembers.size() > 0){
        		BaseMember[] membs 			= _shareMembers.toArray(new BaseMember[0]);
        		HashMap 	 targetInfo 	= ProtocolTools.getShareFileTargetsInfos(11,null,membs);
        		sbTargetPks.append(targetInfo.get("_targetPks"));
	            
	            if(_shareMoims.size()>0)
	                sbTargetNames.append(",");
	            sbTargetNames.append(targetInfo.get("_targetNames"));
            } else{
            	sbTargetPks.append(ProtocolTools.getShareFileTargets(11,"-1",null));	
            }
        	
        }else{  //group members
            // Reached for types 2 and 7 and for direct mode: moims come first as type-1 targets,
            // then members as type-2 targets, with names joined by commas.
            for(int i=0;i<_shareMoims.size();i++){
            	sbTargetPks.append(ProtocolTools.getShareFileTargets(1,_shareMoims.get(i).getGPK(),null));

                if(i>0)
                	sbTargetNames.append(",");
                sbTargetNames.append(_shareMoims.get(i).getTitle()).append("(").append(_shareMoims.get(i).getMemberCount()).append(")");
            }
            if(_shareMembers.size()>0){
                BaseMember[] membs=_shareMembers.toArray(new BaseMember[0]);
                
                HashMap targetInfo = ProtocolTools.getShareFileTargetsInfos(2,null,membs);
                 
	            sbTargetPks.append(targetInfo.get("_targetPks"));

	            if(_shareMoims.size()>0)
	                sbTargetNames.append(",");
	            sbTargetNames.append(targetInfo.get("_targetNames"));
            }
            
        }
        
        // WIFI 선택부분....
        if(_shareWifis.size() > 0){
        	 // The tags come from _shareWifis whatever the type; with no tags an empty string is
        	 // sent, which also compares unequal to a null _prevWifiTags.
        	 String[][] wifiTagsArray = new String[_shareWifis.size()][2];
             for(int i=0;i<_shareWifis.size();i++){
                     wifiTagsArray[i][0]=_shareWifis.get(i).getWifiSSID();
                     wifiTagsArray[i][1]=_shareWifis.get(i).getWifiBSSID();
             }
             _curWifiTags = BoardItem.parseWifiTagsArrayToString(wifiTagsArray);
             it.putExtra("wifiTags", _curWifiTags);
        }else{
        	_curWifiTags = "";
            it.putExtra("wifiTags", _curWifiTags);
        }
        
        
        // Target types with no encoding produce an empty string here.
        _curTargetPks=sbTargetPks.toString();
        it.putExtra("targetPks", _curTargetPks);
        it.putExtra("targetNames", sbTargetNames.toString());
        
        
        // Album mode always sends the album-edit request, putting the target string in the fifth
        // argument; the activity finishes later, in updateUI, when the status is "0".
        if(_execMode == VT_ALBUM){
        	// 앨범 공유인 경우. 
        	_retIntent=it;
        	// From API 11, AsyncTask.execute runs tasks one after another, so the thread-pool
        	// executor is picked explicitly; older releases have no executeOnExecutor.
        	if(android.os.Build.VERSION.SDK_INT >= 11)
            	(new DoBoardNetWorker(SharedDirectPopup.this, SharedDirectPopup.this, true, -1L))
            			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Integer.toString(BoardRequest.IMODE_ALBUM_EDIT), Long.toString(_bno), "", "",_curTargetPks});
            else
            	(new DoBoardNetWorker(SharedDirectPopup.this, SharedDirectPopup.this, true, -1L))
            			.execute(new String[]{Integer.toString(BoardRequest.IMODE_ALBUM_EDIT), Long.toString(_bno), "", "",_curTargetPks});
        	
        }else if(_bno > 0 && (!_curTargetPks.equals(_prevTargetPks) || !_curWifiTags.equals(_prevWifiTags) ) ){
            // Sent only for a saved board whose targets or tags changed. A null previous value
            // never equals the built string, so if the caller gave no "wifiTags" extra, any
            // positive bno takes this path.
            _retIntent=it;
            if(android.os.Build.VERSION.SDK_INT >= 11)
            	(new DoBoardNetWorker(SharedDirectPopup.this, SharedDirectPopup.this, true, -1L))
            			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Integer.toString(BoardRequest.IMODE_SETTARGETS), Long.toString(_bno), _curTargetPks, "",_curWifiTags});
            else
            	(new DoBoardNetWorker(SharedDirectPopup.this, SharedDirectPopup.this, true, -1L))
            			.execute(new String[]{Integer.toString(BoardRequest.IMODE_SETTARGETS), Long.toString(_bno), _curTargetPks, "",_curWifiTags});
            		
        }else{
            // With no server change needed, a saved board shared to an SNS is posted directly, and
            // the chosen SNS is stored as the last one used.
            if(_bno>0 && _idxShareTargetItemsSelected==5 && _subMenuSns>0){
            	NMConfiguration.getInstance(this).setLastSnsShareType(_subMenuSns);
            	NMConfiguration.getInstance(this).save();
                String enKey=null;
            	try{
                	// The board number is encrypted to form the public share key. On failure the
                	// stack trace is printed and enKey stays null.
                	AESCryptS aes = new AESCryptS("SHARE_KEY_PLACEHOLDER");
                	aes.init("AES/ECB/PKCS5Padding" , 1);
                	enKey = aes.encodeString(String.valueOf(_bno));
     		    }catch(Exception e){
     		    	e.printStackTrace();
     		    }
                
                String postURL = "http://app.example/share/"+NMConfiguration.getInstance(this).getSlanguageCode()+"/"+enKey+"\n";
                String postMsg = BoardTools.makeInviteMessage(this,_bno);
                
                
                // 이미지 첨부
                String[] imgInfo = null;
                // Looks for the first attachment of file type 1 whose thumbnail decodes with
                // positive size, and builds {image URL, width, height} from it.
                BoardItem bitem = BoardDataManager.getInstance(this).getCachedItem(_bno);
                if(bitem.biAttachFiles != null){
                	for(int i=0;i< bitem.biAttachFiles.length;i++){
                		if(bitem.biAttachFiles[i].fileType == 1 ){
                			try{
                				// 해당 포맷이 이미지인 경우. 썸네일을 조회해본다. 
                				BIAttachFileFetcher biaFileFetcher = new BIAttachFileFetcher(this,bitem.biAttachFiles[i],true,bitem.targetMoimID);
		                        // BitmapFactory.decodeFile returns null for a file it cannot
		                        // decode; the resulting exception is caught, so that attachment is
		                        // skipped and the search goes on.
		                        Bitmap bitmapThumb=BitmapFactory.decodeFile(biaFileFetcher.getId());
		                        if(bitmapThumb.getWidth() > 0 && bitmapThumb.getHeight() > 0){
		                        	AESCryptS aes = new AESCryptS("FILE_KEY_PLACEHOLDER");
		                        	aes.init("AES/ECB/PKCS5Padding" , 1);
		                        	// The file id is prefixed with ten zeros before encryption, so
		                        	// the id 42 is encrypted as "000000000042".
		                        	String encodeFileSeq =aes.encodeString("0000000000"+bitem.biAttachFiles[i].fileId);
		                        	String BIT4SNS_URL = "http://app.example/moim_admin/BIT4SNS?I="+encodeFileSeq;
		                        	
		                        	imgInfo = new String[3];
		                        	imgInfo[0] =BIT4SNS_URL;
		                        	imgInfo[1] = String.valueOf(bitmapThumb.getWidth());
		                        	imgInfo[2] = String.valueOf(bitmapThumb.getHeight());
		                        	
		                        	break;
		                        }
		                    }catch(Exception e){   		                    	  		                    	
		                    }
                		}
                	}
                }
                
                
                
                // For one SNS code the bare encrypted key is sent instead of the full post URL;
                // every other code gets the URL.
                if( _subMenuSns == SNS_TYPE_CODE_FACEBOOK){
                	AndroidTools.sendSnsUrlMessage(this, _subMenuSns,postMsg,enKey,imgInfo);
                	
                }
                else{ 
                	AndroidTools.sendSnsUrlMessage(this, _subMenuSns,postMsg,postURL,imgInfo);
                }
                
            }
            // Finishes at once with the built intent, since nothing waits on the server.
            setResult(RESULT_OK, it);
            finish();
        }
    }
    
    
   


    /**
     * Keeps a parallel list of file ids so that add can reject duplicates; the constructor seeds
     * it from the files already in the list.
     */
    class SharedFileListAdapter extends ArrayAdapter<FileItem> {

        public  ArrayList<Long> mListKey = new ArrayList<Long>();

        private Context mContext;

        private int mResource = R.layout.item_2rowbutton;

        private LayoutInflater mInflater;

        private OnClickListener mBTNListener;

        public SharedFileListAdapter(Context context, ArrayList<FileItem> objects,OnClickListener btnl) {

            super(context, R.layout.item_2rowbutton, objects);

            mContext = context;

            mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mBTNListener = btnl;
            for(int i=0;i<objects.size();i++){
                mListKey.add(objects.get(i).fileid);
            }
        }

        /*
         * 기초파일공유를 위해서...
         */
        public void add(FileItem object) {
            // Files whose id is already listed are dropped without notice.
            if(!mListKey.contains(object.fileid)){
                super.add(object);
                mListKey.add(object.fileid);    
            }
        }


        public View getView(int position, View convertView, ViewGroup parent) {

            FileItem item = getItem(position);
            if (convertView == null) {

                // New rows are inflated without a parent; recycled rows are reused as they are and
                // have their fields overwritten below.
                convertView = mInflater.inflate(mResource, null);

            }

            TextView tvName = (TextView)convertView.findViewById(R.id.tvFirst);

            // The label size is set in pixels from a dimension resource, so it follows the device
            // density.
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.font_size_label_basic));
            
            TextView tvPhone = (TextView)convertView.findViewById(R.id.tvSecond);

            Button btnR = (Button)convertView.findViewById(R.id.btnLast);

            tvName.setText(item.fileName);
            tvPhone.setVisibility(View.GONE);
            // The row button carries the FileItem itself as its tag, so the listener can tell
            // which file to act on.
            btnR.setTag(item);
            btnR.setOnClickListener(mBTNListener);
            btnR.setClickable(true);
            return convertView;

        }

        
        public boolean containsKey(Long key){
            if(key == null) return false;
            return mListKey.contains(key);
        }
        public void removeItem(FileItem m){
            if(mListKey.contains(m.fileid)){
                // Long.valueOf makes this ArrayList.remove(Object), which removes the key by
                // value, not the element at that position.
                mListKey.remove(Long.valueOf(m.fileid));
                remove(m);
            }
        }
        /**
         * Clears the key list along with the items so later adds are not rejected as duplicates.
         */
        public void clear(){
            mListKey.clear();
            super.clear();
        }
        
    }
    
	/**
	 * Moim rows showing only the title, with duplicates detected by id through mListKey, which
	 * must stay in step with the item list.
	 */
	public static class MoimInfoListAdapter extends ArrayAdapter<MoimInfo> {

        public  ArrayList<Long> mListKey = new ArrayList<Long>();

        private Context mContext;

        private int mResource = R.layout.item_2rowbutton;

        private LayoutInflater mInflater;

        private OnClickListener mBTNListener;

        public MoimInfoListAdapter(Context context, ArrayList<MoimInfo> objects,OnClickListener btnl) {

            super(context, R.layout.item_2rowbutton, objects);

            mContext = context;

            mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mBTNListener = btnl;
            for(int i=0;i<objects.size();i++){
                mListKey.add(objects.get(i).getId());
            }
        }

        /*
         * 모임초대의 경우 중복 체크가 필요... 
         */
        public void add(MoimInfo object) {
            // A moim whose id is already listed is ignored, so repeated picker results do not
            // duplicate rows.
            if(!mListKey.contains(object.getId())){
                super.add(object);
                mListKey.add(object.getId());                
            }
        }


        public View getView(int position, View convertView, ViewGroup parent) {

            MoimInfo item = getItem(position);
            if (convertView == null) {

                convertView = mInflater.inflate(mResource, null);

            }

            TextView tvName = (TextView)convertView.findViewById(R.id.tvFirst);

            TextView tvPhone = (TextView)convertView.findViewById(R.id.tvSecond);

            Button btnR = (Button)convertView.findViewById(R.id.btnLast);

            tvName.setText(item.getTitle());
            tvPhone.setVisibility(View.GONE);
            // The MoimInfo is the button's tag, which mBtnDeleteListener recognises with
            // instanceof.
            btnR.setTag(item);
            btnR.setOnClickListener(mBTNListener);
            btnR.setClickable(true);
            return convertView;

        }

        public boolean containsKey(Long key){
            if(key == null) return false;
            return mListKey.contains(key);
        }
        
        public void removeItem(MoimInfo m){
            if(mListKey.contains(m.getId())){
                // Boxing the id makes remove match by value; the item itself is then removed from
                // the list.
                mListKey.remove(Long.valueOf(m.getId()));
                remove(m);
            }
        }
        public void clear(){
            mListKey.clear();
            super.clear();
        }
        /**
         * Returns the items in display order in a new array.
         */
        public MoimInfo[] getAllItems(){
        	MoimInfo[] retV=new MoimInfo[getCount()];
        	for(int i=0;i<getCount();i++){
        		retV[i]=getItem(i);
        	}
        	return retV;
        }
        
    }
	
	 /**
	  * Wi-Fi tag rows showing the bookmark name, with duplicates detected by BSSID string.
	  */
	 public static class WifiInfoListAdapter extends ArrayAdapter<WifiTagBookmarkItem> {

	        public  ArrayList<String> mListKey = new ArrayList<String>();

	        private Context mContext;

	        private int mResource = R.layout.item_2rowbutton;

	        private LayoutInflater mInflater;

	        private OnClickListener mBTNListener;

	        public WifiInfoListAdapter(Context context, ArrayList<WifiTagBookmarkItem> objects,OnClickListener btnl) {

	            super(context, R.layout.item_2rowbutton, objects);

	            mContext = context;

	            mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	            mBTNListener = btnl;
	            for(int i=0;i<objects.size();i++){
	                mListKey.add(objects.get(i).getWifiBSSID());
	            }
	        	
	        }

	        /*
	         * 중복 체크가 필요... 
	         */
	        public void add(WifiTagBookmarkItem object) {
	            // A second item with the same BSSID is ignored even if its SSID differs.
	            if(!mListKey.contains(object.getWifiBSSID())){
	                super.add(object);
	                mListKey.add(object.getWifiBSSID());                
	            }
	        }


	        public View getView(int position, View convertView, ViewGroup parent) {

	            WifiTagBookmarkItem item = getItem(position);
	            if (convertView == null) {

	                convertView = mInflater.inflate(mResource, null);

	            }

	            TextView tvName = (TextView)convertView.findViewById(R.id.tvFirst);

	            TextView tvPhone = (TextView)convertView.findViewById(R.id.tvSecond);

	            Button btnR = (Button)convertView.findViewById(R.id.btnLast);

	            tvName.setText(item.getName());
	            tvPhone.setVisibility(View.GONE);
	            // The WifiTagBookmarkItem is the button's tag, which mBtnDeleteListener recognises
	            // with instanceof.
	            btnR.setTag(item);
	            btnR.setOnClickListener(mBTNListener);
	            btnR.setClickable(true);
	            return convertView;

	        }

	        public boolean containsKey(String key){
	            if(key == null) return false;
	            return mListKey.contains(key);
	        }
	        
	        public void removeItem(WifiTagBookmarkItem m){
	            if(mListKey.contains(m.getWifiBSSID())){
	                // Removes the first matching BSSID string from the keys.
	                mListKey.remove(m.getWifiBSSID());
	                remove(m);
	            }
	        }
	        public void clear(){
	            mListKey.clear();
	            super.clear();
	        }
	        /**
	         * Returns the items in display order in a new array.
	         */
	        public WifiTagBookmarkItem[] getAllItems(){
	        	WifiTagBookmarkItem[] retV=new WifiTagBookmarkItem[getCount()];
	        	for(int i=0;i<getCount();i++){
	        		retV[i]=getItem(i);
	        	}
	        	return retV;
	        }
	        
	    }
		/**
		 * Short toast used for the validation messages of the done button.
		 */
		public void ShowMessage(String msg){
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			
		}

		/**
		 * Nothing has to be prepared before the worker runs.
		 */
		@Override
		public void preExecute(int cmdType, String... strData) {
			
		}

		/**
		 * Handles the worker's final reply: strData[0] is a command code, strData[1] a status
		 * where "0" means success, and strData[2] the message shown on failure. A code that does
		 * not parse becomes -1 and matches neither branch.
		 */
		@Override
		public boolean updateUI(int cmdType, String... strData) {
			if(strData != null ){
				int _cmd=-1;        		
				try{ _cmd=Integer.parseInt(strData[0]); }catch(Exception ex){}
				if(_cmd == 116 ){
					if(strData[1].equals("0")){
		        		ContentValues initialValues=new ContentValues();
		    			// On success the new target string is written to this board's row; the
		    			// Wi-Fi tags are saved only when the target is exactly the "-1" type-11
		    			// target, meaning Wi-Fi only.
		    			initialValues.put("targetPks",_curTargetPks);
		    			if((ProtocolTools.getShareFileTargets(11,"-1",null)).equals(_curTargetPks))
		    				initialValues.put("wifiTags", _curWifiTags);
		                MoimDBAdapter dba=MoimDBAdapter.getInstance(this);
		                dba.updateAnyTable("Board", "_id="+_bno, null, initialValues);
		                
		                // If the board has a positive share group id, that group's members are
		                // deleted and rebuilt from the new target string.
		                long sgid=ToolTip.getLongValue(dba.getSGroupIDByBNO(_bno,0L),0L);
		                
		                if(sgid > 0 ){
		                    dba.delSGroupMembers(sgid);
		                    resetTargets(sgid,dba);
		                }
		                // The same SNS posting as in workDone, run here because a changed target
		                // sends workDone down the network path, where it does not post.
		                if(_idxShareTargetItemsSelected==5 && _subMenuSns>0){
		                	NMConfiguration.getInstance(this).setLastSnsShareType(_subMenuSns);
		                	NMConfiguration.getInstance(this).save();
		                    String enKey=null;
		                	try{
		                    	AESCryptS aes = new AESCryptS("SHARE_KEY_PLACEHOLDER");
		                    	aes.init("AES/ECB/PKCS5Padding" , 1);
		                    	enKey = aes.encodeString(String.valueOf(_bno));
		         		    }catch(Exception e){
		         		    	e.printStackTrace();
		         		    }
		                    
		                    String postURL = "http://app.example/share/"+NMConfiguration.getInstance(this).getSlanguageCode()+"/"+enKey+"\n";                   
		                    String postMsg = BoardTools.makeInviteMessage(this,_bno);
		                    
		                    // 이미지 첨부
 		                   String[] imgInfo = null;
		                   BoardItem bitem = BoardDataManager.getInstance(this).getCachedItem(_bno);
		                   if(bitem.biAttachFiles != null){
		                   	for(int i=0;i< bitem.biAttachFiles.length;i++){
		                   		if(bitem.biAttachFiles[i].fileType == 1 ){
		                   			try{
		                   				// 해당 포맷이 이미지인 경우. 썸네일을 조회해본다. 
		                   				BIAttachFileFetcher biaFileFetcher = new BIAttachFileFetcher(this,bitem.biAttachFiles[i],true,bitem.targetMoimID);
				                        Bitmap bitmapThumb=BitmapFactory.decodeFile(biaFileFetcher.getId());
				                        if(bitmapThumb.getWidth() > 0 && bitmapThumb.getHeight() > 0){
				                        	AESCryptS aes = new AESCryptS("FILE_KEY_PLACEHOLDER");
				                        	aes.init("AES/ECB/PKCS5Padding" , 1);
				                        	String encodeFileSeq =aes.encodeString("0000000000"+bitem.biAttachFiles[i].fileId);
				                        	String BIT4SNS_URL = "http://app.example/moim_admin/BIT4SNS?I="+encodeFileSeq;
				                        	
				                        	imgInfo = new String[3];
				                        	imgInfo[0] =BIT4SNS_URL;
				                        	imgInfo[1] = String.valueOf(bitmapThumb.getWidth());
				                        	imgInfo[2] = String.valueOf(bitmapThumb.getHeight());
				                        	
				                        	break;
				                            
				                        }
				                    }catch(Exception e){   		                    	       		                    	
				                    }
		                   		}
		                   	}
		                   }
		                   
		                    if(_subMenuSns==SNS_TYPE_CODE_FACEBOOK){
		                    	AndroidTools.sendSnsUrlMessage(this, _subMenuSns,postMsg,enKey,imgInfo);
		                    }
		                    else{
		                    	AndroidTools.sendSnsUrlMessage(this, _subMenuSns,postMsg,postURL,imgInfo);		                    	
		                    }
		                    
		                }
		        		// Returns the intent saved by workDone, which by now may also carry the
		        		// extras added in processResponse.
		        		setResult(RESULT_OK, _retIntent);
		    			finish();
					}else{

						// On failure the server message is shown and the activity stays open, so
						// the user can change the targets and press done again.
						CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
				    	customBuilder.setTitle(getString(R.string.lb_common_shared_set_change))
				    		.setMessage(strData[2])
				    		.setPositiveButton(R.string.lb_common_done,new DialogInterface.OnClickListener() {
				    		
				    			public void onClick(DialogInterface dialog, int which) {
				    				dialog.dismiss();
				    			 	
				    			}
				    		});
				    		
				    	customBuilder.create().show();	
						
					}	
				}
				else if(_cmd == 311){
					// 공유 앨범 설정 
					if(strData[1].equals("0")){
						// The album request needs no local database update; success only returns
						// the saved intent.
						setResult(RESULT_OK, _retIntent);
		    			finish();
					}else{

						CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
				    	customBuilder.setTitle(getString(R.string.lb_common_shared_set_change))
				    		.setMessage(strData[2])
				    		.setPositiveButton(R.string.lb_common_done,new DialogInterface.OnClickListener() {
				    		
				    			public void onClick(DialogInterface dialog, int which) {
				    				dialog.dismiss();
				    			 	
				    			}
				    		});
				    		
				    	customBuilder.create().show();	
						
					}	
				}
			}
			// Always reports false whichever branch ran.
			return false;
		}
		
	
    /**
     * Rebuilds a share group's targets from _curTargetPks; updateUI calls it only after deleting
     * the group's members.
     */
    private void resetTargets(long sgid,MoimDBAdapter dba){
    	FileDataManager fm=FileDataManager.getInstance(this);
        fm.setTargets4SGroup(sgid, _curTargetPks,dba);
    }

	/**
	 * Handles only the board set-targets reply with output mode "104", copying its counters, flags
	 * and profile fields into the Board row whose id the response gives. Returns true only when it
	 * handled the reply.
	 */
	@Override
	public boolean processResponse(int cmdType, String _command,String _outMode, Map resParams) {
		boolean retV=false;
		if(cmdType == CMDTYPE_BOARD && _command.equals(String.valueOf(BoardRequest.IMODE_SETTARGETS)) && _outMode.equals("104")){
			
			long bno = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(3),0);
			int repCnt = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(15),0);
			int symCnt = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(16),0);
			int isSym = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(38),0);
			int isShare = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(37),0);
			
			// An empty file download info is treated as absent, so the column keeps its stored
			// value instead of being overwritten with "".
			String sfileDnInfo = ProtocolTools.getStringValue(resParams,"PS1");
			if(sfileDnInfo != null && sfileDnInfo.length() == 0){
				sfileDnInfo = null;
			}
			
			// 친구간의 관계 정보를 가져오기 위한 정보를 파싱 한다.
			int friendRelation = ProtocolTools.getIntValue(resParams, "PI6", 0);
			
			// alternateProfileInfo
			String alternateProfileInfo= ProtocolTools.getStringValue(resParams, "PS4");

			
			ContentValues setValues=new ContentValues();
			if(sfileDnInfo != null)
				setValues.put("sfileDNInfo", sfileDnInfo);
			setValues.put("repCnt", repCnt);
			setValues.put("symCnt", symCnt);
			setValues.put("isSymed", isSym);
			setValues.put("isShare", isShare);
			setValues.put("friendRelation",friendRelation);
			
			// The friend relation is also passed back to the caller whenever a result intent is
			// pending.
			if(_retIntent != null)
				_retIntent.putExtra( "SDP__friendRelation" , friendRelation);
			
			if(alternateProfileInfo != null ){
				try{
					// The profile info is "hidden;imageHex;thumbHex". Any parse error, such as
					// fewer than three parts or a non-numeric flag, skips all three fields
					// together, because nothing is stored until all three parse.
					String[] apInfos = alternateProfileInfo.split(";",10);
					int hiddenProfile = Integer.parseInt(apInfos[0]);
					// The hex strings are decoded to bytes and turned into text with the platform
					// default charset.
					String afImg      = new String(ByteUtils.toBytesFromHexString(apInfos[1]));
					String afThumb    = new String(ByteUtils.toBytesFromHexString(apInfos[2]));
				
			
					setValues.put("hiddenProfile", hiddenProfile);
					setValues.put("afImg", afImg);
					setValues.put("afThumb", afThumb);
					
					
					if(_retIntent != null) 
						_retIntent.putExtra( "SDP__hiddenProfile" , hiddenProfile);
					if(_retIntent != null) 
						_retIntent.putExtra( "SDP__afImg" , afImg);
					if(_retIntent != null) 
						_retIntent.putExtra( "SDP__afThumb" , afThumb);
				
				}catch(Exception ex){}
			}

            // The row is chosen by the board number in the response, not by _bno.
            MoimDBAdapter.getInstance(this).updateAnyTable("Board", "_id=?", new String[]{Long.toString(bno)}, setValues);
            
            retV=true;
		}
		
		return retV;
	}	

}

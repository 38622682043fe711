/*
 * Lets the user edit chat settings, either for the room open in the chat screen or as the app-wide
 * defaults, depending on the "SETMODE" intent extra. In room mode it edits the room name, the
 * member list (with forced exit and leaving the room), invitations and notifications, and writes
 * changes through the chat data manager. In general mode it hides the per-room section and edits a
 * shared default settings object, which onDestroy saves. Both modes share background, font-size
 * and font-face pickers. A background image passes from album or camera into a crop activity
 * before it is applied.
 */
package com.melrenia.nearbig.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.app.CheckImageView;
import com.melrenia.app.EzButton;
import com.melrenia.app.cropimage.CropImage;
import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.BaseMemberListAdapter;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.protocol.ChatRequest;
import com.melrenia.nearbig.chat.ChatViewActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.data.ChatRoomSetting;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.ToolTip;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Exactly one settings target is active: _roomInfo in room mode, _defRootSet in general mode. Most
 * branches below pick the target by testing which one is non-null.
 */
public class SettingChatRoom extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener {

	public static int SET_MODE_GENENRAL = 0; //일반설정
	public static int SET_MODE_CHATROOM = 1; //개별채팅방 설정
	
	int _setMode = 0; // 1: 채팅 방 설정모드(개별) , 0: 일반 설정
	ChatRoomInfo _roomInfo = null; //setMode가 1일때 이값이 설정
	/**
	 * Set only in general mode. The pickers change it in place, and onDestroy saves the
	 * environment only when it is non-null.
	 */
	ChatRoomSetting _defRootSet; //개별방이 아닌 일반설정의 채팅방 설정
	
	/**
	 * Request codes handled in onActivityResult; CROP_FROM_FILE is the second stage after
	 * PICK_FROM_CAMERA or PICK_FROM_ALBUM.
	 */
	private static final int PICK_FROM_ADDRBOOK = 9;
	
	private static final int PICK_FROM_CAMERA = 10;
    private static final int PICK_FROM_ALBUM = 11;
    private static final int CROP_FROM_FILE = 12;

    /**
     * Reused across the image chain: first the camera output file or the album image path, then
     * the empty file the crop activity writes into.
     */
    private Uri mImageCaptureUri; 
    private String withdrawTarget;
    
    /**
     * Currently checked colour swatch in the colour picker; onClick unchecks the previous one so
     * only one stays selected.
     */
    private CheckImageView _prevChecked;
    /**
     * Opened lazily when the font dialog opens and closed and nulled when it is dismissed, so each
     * opening queries again.
     */
    private Cursor mFontFacesCursor;
    
	ChatDataManager manager = null;
	EditText _edRoomName; //방이름을 나타내는 객체(Edit형)
	
	private ListView lvChatMembers;
	private ArrayList<BaseMember> chatMembList;
	private BaseMemberListAdapter mAdapter;
	
	  
	String[] fontSizeItems = null;
	private TextView tvFontSizeDemo;
	private TextView tvFontFaceDemo;
	/**
	 * Position 0 to 3 in fontSizeItems, which the dialog maps to sizes 15, 18, 24 and 30.
	 */
	private int idxFontSize;

	TextView selection;
	
	private int iposForceExit = 0; // index of the member being forced out
	
	// 확인버튼 콜백 listener 객체
	private final View.OnClickListener mBtnDeleteListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int i = (Integer)v.getTag();
			if (i == -9) { // remove	
				//DB에 저장 안된경우(방생성 오류, 방생성 도중 중단)
	    		//서버에 종료를 보내지 않음
				if (!_roomInfo.isTempRoom())
				{
		    		// 채팅방 마지막 메시지를 모두 읽은 메시지로 처리
		    		long lastMsgId = manager.getLastMsgId(_roomInfo.getID());
		    		// Marks the room's last message as read so nothing stays unread after leaving;
		    		// a non-positive id means there is nothing to mark.
		    		if (lastMsgId > 0)
		    		{
		    			manager.addReadMsgIds(_roomInfo.getRoomNum(), lastMsgId);
		    		}
					 // From API 11 on, executeOnExecutor with the thread pool runs the request
					 // concurrently instead of on the serial default executor.
					 if (Build.VERSION.SDK_INT >= 11) {
						 // No UI listener is passed, so the exit request's reply never reaches
						 // updateUI; the room is removed locally without waiting for it.
						 new DoChatNetWorker(SettingChatRoom.this, null, false, null, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {Integer.toString(ChatRequest.IMODE_CHAT_EXITROOM), _roomInfo.getRoomNum()});// Honeycomb
					 } else {
						 new DoChatNetWorker(SettingChatRoom.this, null, false, null, !DoChatNetWorker.canWork()).execute(new String[] {Integer.toString(ChatRequest.IMODE_CHAT_EXITROOM), _roomInfo.getRoomNum()});
					 }
				}
				try {
					// The local room is removed even for a temporary room; any failure is only
					// logged, so the activity still returns its result and finishes.
					manager.removeRoom(_roomInfo.getID(), ToolTip.getLongValue(_roomInfo.getRoomNum()), _roomInfo.isSecure);
				}catch(Exception ex) {
					ex.printStackTrace();
				}

				// 방을 지운 후 채팅탭 초기화를 하고 채팅메인으로 이동한다.
				Intent data = new Intent();
				data.putExtra("_exitRoom", true);
				setResult(RESULT_OK, data);
				finish();	
			}
			else { // 멤버 퇴장
				// Ignores a tag past the end of the list, for example a stale row after a removal.
				if (i >= chatMembList.size()) return;
				// Remembered so updateUI can drop this row once the server reply reports success.
				iposForceExit = i;
				BaseMember bm = chatMembList.get(i);
				if (Build.VERSION.SDK_INT >= 11) {
					 // This activity is the UI listener here, so the forced-exit reply arrives in
					 // updateUI; the parameters are the command code and the member's UOPK.
					 new DoChatNetWorker(SettingChatRoom.this, SettingChatRoom.this, true, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {Integer.toString(ChatRequest.IMODE_CHAT_FORCEEXIT), ""+bm.getUOPK()});
				} else {
					new DoChatNetWorker(SettingChatRoom.this, SettingChatRoom.this, true, _roomInfo, !DoChatNetWorker.canWork()).execute(new String[] {Integer.toString(ChatRequest.IMODE_CHAT_FORCEEXIT), ""+bm.getUOPK()});
				}
			}
		}
	};
	
	/**
	 * Inverse of the size mapping in the font-size dialog. Unknown sizes fall back to position 1;
	 * for example 24 gives 2, and 20 gives 1.
	 */
	private int getFontSize2Pos(int fontSize){
		switch (fontSize) {
		case 15:
			return 0;
		case 18:
			return 1;
		case 24:
			return 2;
		case 30:
			return 3;
		default:
			return 1;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Window win = getWindow();
		// The custom title feature must be requested before setContentView, and setFeatureInt
		// below only works after it.
		win.requestFeature(Window.FEATURE_CUSTOM_TITLE);
		
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Order matters: index i here is the label for position i from getFontSize2Pos.
		fontSizeItems = new String[]{ getString(R.string.lb_common_size_small)
				,getString(R.string.lb_common_size_normal)
				,getString(R.string.lb_common_size_big)
				,getString(R.string.lb_common_size_verybig)
		};
		
		setContentView(R.layout.setting_chatroom);
		win.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
		
		EzButton btnLeft = (EzButton) findViewById(R.id.ctbar_btnleft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		
		EzButton btnRight = (EzButton) findViewById(R.id.ctbar_btnright);
		btnRight.setText(R.string.lb_close);
		btnRight.setVisibility(View.INVISIBLE);
		
		btnLeft.setText(R.string.lb_setting_sitem1);
		
		_setMode = getIntent().getIntExtra("SETMODE", SET_MODE_GENENRAL);
		manager = ChatDataManager.getInstance(this);
		// 데이타 입력부분.
		if(_setMode == SET_MODE_CHATROOM){
			// Room mode reads the room from the ChatViewActivity instance, so it depends on that
			// screen having a room loaded.
			_roomInfo =	ChatViewActivity.getInstance().getChatRoomInfo();
			///////////////////////////////////////////개별채팅 시작//////////////////////////////////////////////
			
			//방이름 설정(개별채팅방)
			_edRoomName = (EditText)findViewById(R.id.edRoomName);
			_edRoomName.setText(_roomInfo.getRoomName());
			Button btnSave = (Button)findViewById(R.id.btnSave);
			btnSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saving sets status 1 on the in-memory room and writes the new name through
					// the manager with the same status.
					_roomInfo.setStatus(1);
					_roomInfo.setRoomName(_edRoomName.getText().toString());
					manager.setRoomName(_roomInfo.getID(), _roomInfo.getRoomName(), 1);
					ShowMessage(getString(R.string.msg_cens_scr_chatroom_name_change));
					}
			});
			
			// Rooms of type "2" have a fixed name: the field is disabled and the save button
			// hidden. The invite path also sends their GPK.
			if("2".equals(_roomInfo.getRoomType())) {
				_edRoomName.setFocusable(false);
				_edRoomName.setEnabled(false);
				btnSave.setVisibility(View.INVISIBLE);
			}
			else {
				_edRoomName.setFocusable(true);
				_edRoomName.setEnabled(true);
				btnSave.setVisibility(View.VISIBLE);
			}
			
			//방멤버 추가
			BaseMember[] members = _roomInfo.getChatMembers();
				Button btnA = (Button)findViewById(R.id.btnInvite);
				btnA.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 임시 채팅방일 경우 초대기능을 하지 않음.
						if(_roomInfo.isTempRoom())
						{
							ShowMessage(getString(R.string.msg_roomnotready));
							return;
						}
						
						Intent it = new Intent(SettingChatRoom.this, AddrbookSelectActivity.class);
						it.putExtra("roomID", _roomInfo.getID());
						
						if(_roomInfo.getRoomType().equals("2")) {
							it.putExtra("gpk", _roomInfo.getGPK());
						}
						
						it.putExtra("_execMode", EXEC_ADDRS_ADDCHATUSER4SETTING);
						
						// 비밀채팅 초대시
						if(_roomInfo.isSecure == 1) {
							it.putExtra("_secureChat", true);
						}
						
						// The result comes back as PICK_FROM_ADDRBOOK in onActivityResult, which
						// closes this screen.
						startActivityForResult(it, PICK_FROM_ADDRBOOK);
						
					}
				});
			//초대멤버 리스트보기 : 
			lvChatMembers = (ListView)findViewById(R.id.lvChatMember);		
			chatMembList = new ArrayList<BaseMember>();
			NMConfiguration conf = NMConfiguration.getInstance(this);
			// Row 0 is always the current user, built from the configuration and labelled as "me".
			// Members follow in their stored order, skipping status 9, so list positions are the
			// indexes the delete listener and updateUI use.
			BaseMember me = new BaseMember(conf.getPhoneNum(), conf.getUserName() + "(" + getString(R.string.lb_common_me) + ")");
			me.setUOPK(conf.getUOPK());
			me.setPhotoid(conf.getProfilePhoto());
			chatMembList.add(me);
			for (int i = 0; i < members.length; i++)
			{
				//나갔던 멤버는 표시하지 않음.
				if(members[i].getMBStatus() != 9) {
					chatMembList.add(members[i]);					
				}
			}
			
			mAdapter = new BaseMemberListAdapter(this, chatMembList, mBtnDeleteListener, 2);
			lvChatMembers.setAdapter(mAdapter);
			// The list height is recomputed from its rows here and again in updateUI after a
			// member is removed.
			AndroidTools.setListViewHeightBasedOnChildren(lvChatMembers, true);
			
			///////////////////////////////// 방알림 설정(Noti) 시작/////////////////////////////////
			//방알림-채팅방에 들어와 있더라도 해당 방에서 통지하는 알림(notisetting=1)의 디비를 연동한다.
			CheckBox cbNoti = (CheckBox)findViewById(R.id.cb_chatalrim);
			// The checked state is set before the listener is attached, so showing the stored
			// value causes no database write.
			if(_roomInfo.getRoomSet().notiset == 1)
				cbNoti.setChecked(true);
			else 
				cbNoti.setChecked(false);
			cbNoti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Both branches update the in-memory setting first and then persist the same
					// value through the manager.
					if(isChecked){
						_roomInfo.getRoomSet().notiset = 1;
						manager.setRoomNotiset(_roomInfo.getID(), _roomInfo.getRoomSet().notiset);
					} else {
						_roomInfo.getRoomSet().notiset = 0;
						manager.setRoomNotiset(_roomInfo.getID(), _roomInfo.getRoomSet().notiset);
					}
				}
			});
			///////////////////////////////// 방알림 설정(Noti) 종료/////////////////////////////////
		////////////////////개별채팅 끝//////////////////////////////////////////////////
		}else{
			// General mode hides the per-room block and loads the default settings that the shared
			// pickers below will edit.
			findViewById(R.id.ll_setindv).setVisibility(View.GONE);
			findViewById(R.id.tvDummy).setVisibility(View.VISIBLE);
			_defRootSet = NMConfiguration.getInstance(this).getDefChatRoomSetting();
		}
		// Needs either _defRootSet or _roomInfo set, so it runs only after the mode branch.
		setChatBgImage();
		Button btnBG = (Button) findViewById(R.id.btnChatBG);
		btnBG.setOnClickListener(this);
		
		///////////////////////////////// 글자사이즈 설정 시작/////////////////////////////////
		tvFontSizeDemo = (TextView) findViewById(R.id.tvFontSizeDemo);
		Button btnFontSzie = (Button) findViewById(R.id.btnFontSize);
		
		// Starts from whichever setting is active; in room mode this reads the room's font size.
		idxFontSize = 0;
		if(_defRootSet!= null){
			idxFontSize =getFontSize2Pos(_defRootSet.fontSize);
		}else{
			idxFontSize =getFontSize2Pos(_roomInfo.getRoomSet().fontSize);
		}
		tvFontSizeDemo.setText(fontSizeItems[idxFontSize]);
		
		btnFontSzie.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
        		
	        	 AlertDialog.Builder ab = new AlertDialog.Builder(SettingChatRoom.this)                
	    			.setTitle(R.string.msg_cens_scr_fontsize_select)
	    			.setSingleChoiceItems(fontSizeItems, idxFontSize, new DialogInterface.OnClickListener() {
	    	                 public void onClick(DialogInterface dialog, int whichButton) {
               				// A single tap both selects and closes the dialog.
               				dialog.dismiss();
	    	            	 idxFontSize = whichButton;

	    	            	 // 18 is the fallback, although the dialog only offers positions 0 to
	    	            	 // 3.
	    	            	 int fontSize = 18;
	    	            	 switch (idxFontSize) {
	    	            	 case 0:  fontSize=15; break;
	    	            	 case 1:  fontSize=18; break;
	    	            	 case 2:  fontSize=24; break;
	    	            	 case 3:  fontSize=30; break;
	    	            	 }
	    	            	
	    	            	 tvFontSizeDemo.setText(fontSizeItems[idxFontSize]);
	    	            	 // Only one of these targets is non-null, so exactly one is updated.
	    	            	 // Nothing is saved here; general mode saves in onDestroy.
	    	            	 if(_roomInfo != null)
	    	            		 _roomInfo.setRoomFontSize(fontSize);
			            	 
	    	            	 if(_defRootSet != null)
	    	            		 _defRootSet.fontSize = fontSize;
	    	            }
				});
	    		 
	    		    AlertDialog alert = ab.create();
	    		    alert.show();
            }       
        }); 
		///////////////////////////////// 글자사이즈 설정 끝/////////////////////////////////
		
		///////////////////////////////// 글자모양 설정 시작/////////////////////////////////
		Button btnFontFaces = (Button) findViewById(R.id.btnFontFaces);
		btnFontFaces.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Null after every dismissal, because the dismiss listener closes it.
				if(mFontFacesCursor==null)
               	 mFontFacesCursor = MoimDBAdapter.getInstance(SettingChatRoom.this).fetchFontFaces();
				
				FontFacesDBAdapter ffadapter = new FontFacesDBAdapter(SettingChatRoom.this, R.layout.simple_list_item_1, mFontFacesCursor);
	        	AlertDialog.Builder ab = new AlertDialog.Builder(SettingChatRoom.this);                
	        	ab.setTitle(R.string.msg_cens_scr_fonttype_select);
	        	ab.setAdapter(ffadapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Moves the cursor to the chosen row; the value in column 2 of that row
						// becomes the stored font face, and the demo text shows it at once.
						mFontFacesCursor.moveToPosition(which);
						
						if(_defRootSet != null){
							_defRootSet.setFontFace(mFontFacesCursor.getString(2));
							tvFontFaceDemo.setTypeface(_defRootSet.getFontFace(SettingChatRoom.this));
						}
						else{
							_roomInfo.getRoomSet().setFontFace(mFontFacesCursor.getString(2));
							tvFontFaceDemo.setTypeface(_roomInfo.getRoomSet().getFontFace(SettingChatRoom.this));
						}
								
						dialog.dismiss();
					}
				});
	        	
	        	AlertDialog alert = ab.create();
	        	// Closing on dismiss also covers closing the dialog without picking an item, so
	        	// the cursor is released either way.
	        	alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						//onItemSelected가 호출되지 않는경우도 있다.
						if (mFontFacesCursor != null) {
							mFontFacesCursor.close();
						}
						mFontFacesCursor = null;						
					}
				});
        	
        		alert.show();
    		}       
    	});
		// Assigned after the listener is set up, which is fine because the listener only runs on a
		// later click.
		tvFontFaceDemo = (TextView)findViewById(R.id.tvFontFacesDemo);
		
		if(_defRootSet!= null)
			tvFontFaceDemo.setTypeface(_defRootSet.getFontFace(this));
		else		
			tvFontFaceDemo.setTypeface(_roomInfo.getRoomSet().getFontFace(this));
		///////////////////////////////// 글자모양 설정 끝/////////////////////////////////
	}
	
	/**
	 * Room-mode changes are written immediately through manager calls or room setters, so only
	 * general mode needs a save here.
	 */
	protected void onDestroy() {
		if(_defRootSet!= null)
			NMConfiguration.getInstance(this).saveChatRoomEnv();
		super.onDestroy();
	}
	
	
	/**
	 * Shows each font row in its own typeface; the column indexes are looked up once, from the
	 * cursor given to the constructor.
	 */
	private class FontFacesDBAdapter extends CursorAdapter {
		private int mResource;
		private int _idxID;
        private int _idxName;
        private int _idxRC;
        
		
		public FontFacesDBAdapter(Context context, int layoutResource,
				Cursor cursor) {
			super(context, cursor);
			 
			mResource = layoutResource;
			
           _idxID = cursor.getColumnIndex("_id");
           _idxName = cursor.getColumnIndex("facename");
            _idxRC = cursor.getColumnIndex("resource");
		}
		
		@Override
		public void bindView(View convertView, Context context, Cursor cursor) {
	            TextView mainTextView = (TextView) convertView.findViewById(R.id.TextView01);
	            
	            long id = cursor.getLong(_idxID);
            	String faceName = cursor.getString(_idxName);
            	String faceRC = cursor.getString(_idxRC);
            	
            	Typeface face;
            	// Ids 1 to 3 map to built-in typefaces; any other id loads a font file from the
            	// assets, using the row's resource column as the path.
            	if(id == 1)
            		face = Typeface.SANS_SERIF;
            	else if (id == 2)
            		face = Typeface.SERIF;
            	else if (id == 3)
            		face = Typeface.MONOSPACE;
            	else
            		face = Typeface.createFromAsset(context.getAssets(), faceRC);
            	
    	        mainTextView.setTypeface(face);
    	        
	            mainTextView.setText(faceName);	            
	    }
		
		@Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        			
			LayoutInflater inflater = LayoutInflater.from(context);
	        View convertView = inflater.inflate(mResource, parent, false);
	        
			this.bindView(convertView, context, cursor);
	       
	        return convertView;
	    }
	}

	@Override
	public void onClick(View v) {
		// Handles both the background button and the colour swatches, which showColorPicker
		// registers with this same listener.
		if(v.getId() == R.id.btnChatBG) {
	    	String[] items = getResources().getStringArray(R.array.chatbg_menu);
	    				
	    	AlertDialog.Builder ab = new AlertDialog.Builder(this);                
	        
	    	ab.setItems(items, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) { 
	    			dialog.dismiss();
	    			
	    			// 색상선택
	    			if(whichButton == 0)
	    			{
	    				showColorPicker();
	    			}
	    			// 앨범에서 선택
	    			else if(whichButton == 1)
	    			{
	    				Intent i = new Intent(Intent.ACTION_PICK);
	    				i.setType(MediaStore.Images.Media.CONTENT_TYPE);
	    				startActivityForResult(i, PICK_FROM_ALBUM);
	    			}
	    			// 기본 카메라를 이용하여 새로 촬영(카메라 촬영 결과를 앨범에 저장하지 않는 방법)
	    			else if(whichButton == 2)
	    			{
	    				// The timestamped name gives each capture its own file in the app's
	    				// temporary path.
	    				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
	    				Date now = new Date();
	    				String url = "chatimg_" + formatter.format(now) + ".jpg";
	    				
	    				mImageCaptureUri = Uri.fromFile(new File(NMConfiguration.getInstance(SettingChatRoom.this).getNearFileTmpPath(), url));
	    				
	    				// capture로 받아온 image의 Uri를 저장한다.
        				PropertyUtil.getInstance(SettingChatRoom.this).setProperty("chatCaptureUri", mImageCaptureUri.getPath());
	    				
	    				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    	        	intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
	    	            intent.putExtra("return-data", false);
	    	            startActivityForResult(intent, PICK_FROM_CAMERA);
	    	        }
	    			// 기본 이미지 사용.
	    			else if(whichButton == 3)
	    			{
	    				// Colour index 0 with an empty image path is the default background, since
	    				// setChatBgImage shows a colour whenever bgcolor is 0 or more.
	    				if(_roomInfo != null)
	    					_roomInfo.setRoomBGColor(0);
	    				
						if(_defRootSet != null) {
							_defRootSet.bgcolor = 0;
							_defRootSet.bgImageUri = "";
						}
						setChatBgImage();
						showMessage(getString(R.string.msg_cens_scr_backgroundcolor_change));
	    			}
	    		} 
	    	});
	    	Dialog dlg = ab.create();
	        dlg.show();
	        
		} else if (v instanceof CheckImageView) {
			// Keeps the swatches single-choice: the previous check is cleared before this view
			// becomes the current one.
			if(_prevChecked != null && !_prevChecked.equals(v)) {
				_prevChecked.setChecked(false);
			}
			
			_prevChecked = (CheckImageView) v;
		}
	}
	
	/**
	 * Builds a dialog of 12 swatches found by id name "civ_bgcolor0" to "civ_bgcolor11". Each
	 * swatch is tagged with its index, and the current colour's swatch starts checked.
	 */
	private void showColorPicker() {
		TypedArray bgcolors = getResources().obtainTypedArray(R.array.chatbg_colors);
		LayoutInflater inflater = LayoutInflater.from(this);
        final View contentV = inflater.inflate(R.layout.chagbgcolor_pickview, null);
        
    	DisplayMetrics displaymetrics = new DisplayMetrics();
    	((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
    	int screenHeight = displaymetrics.heightPixels;
    	int screenWidth = displaymetrics.widthPixels;
    	
    	int itemH;
    	// Item height is a fifth of the shorter screen side. For example, 1080 by 1920 gives 216,
    	// so the content is set to 648 pixels for three rows.
    	if(screenHeight > screenWidth)
    		itemH = screenWidth/5;
    	else
    		itemH = screenHeight/5;
        
        final int bgcolor;
        final String bgImageUri;
        
        if(_defRootSet != null) {
        	bgcolor = _defRootSet.bgcolor;
        	bgImageUri = _defRootSet.bgImageUri;
        }
        else{
	        if(_roomInfo.getRoomSet() != null) {
	        	bgcolor = _roomInfo.getRoomSet().bgcolor;
	        	bgImageUri = _roomInfo.getRoomSet().bgImageUri;
	        }
	        else{
	        	bgcolor = 0;
	        	bgImageUri = null;
	        }
        }
        
        Resources res = getResources();
        String pkgname = getPackageName();
		for(int i=0; i<12; i++) {
    		int rid = AndroidTools.getResourceId(res, "civ_bgcolor"+i, "id", pkgname);
    		CheckImageView civ = (CheckImageView)contentV.findViewById(rid);
    		// The second argument is the colour getColor returns if entry i is missing.
    		civ.setBackgroundColor(bgcolors.getColor(i, 0x6788b1));
    		civ.setOnClickListener(this);
    		// With an image background (bgcolor -1) no swatch starts checked.
    		if(bgcolor == i) {
    			civ.setChecked(true);
    			_prevChecked = civ;
    		}
    		civ.setTag(i);
    	}
		
		
    	AlertDialog.Builder abBGColor = new AlertDialog.Builder(this);
    	abBGColor.setTitle(R.string.lb_chatbg_colorpicker_title)
    	.setView(contentV)
    	.setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// With no swatch chosen, OK changes nothing.
				if(_prevChecked == null)
					return;
				// The chosen swatch's tag index becomes the background colour; in general mode the
				// image path is cleared so the colour is shown.
				int icolor = (Integer)_prevChecked.getTag();
				
				if(_roomInfo != null)
					_roomInfo.setRoomBGColor(icolor);
				
				if(_defRootSet != null) {
					_defRootSet.bgcolor = icolor;
					_defRootSet.bgImageUri = "";
				}
				
				setChatBgImage();
				showMessage(getString(R.string.msg_cens_scr_backgroundcolor_change));
			}
		})
    	.setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				// Cancel drops the selection; opening the picker again checks the stored colour's
				// swatch anew.
				_prevChecked = null;
			}
    	});
    	
    	Dialog dlg = abBGColor.create();
        dlg.show();	// layout params exist only after show()
        
        // The dialog content's layout params exist only after show(), so the height is set here.
        contentV.getLayoutParams().height = 3*itemH ;
        
        bgcolors.recycle();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result from any request leaves everything unchanged.
		if(resultCode != RESULT_OK)
        	return;
		
		switch(requestCode) {
			case PICK_FROM_ADDRBOOK:  // 초대를 했다면 필요한 무언가를 한다.
			{
				// 없어지는 activity에서 이벤트 일어남.
				data.putExtra("_inviteMember", true);
				// The returned intent carries _inviteMember so the caller knows members were
				// invited; this screen then closes.
				setResult(RESULT_OK, data);
				finish();
			}
			return;
			
			case PICK_FROM_CAMERA:
			// capture로 받아온 image 는 저장된 uri에 있다.
				break;
			
			case PICK_FROM_ALBUM:
			{
				// Looks up the picked image's file path through the DATA column and rejects paths
				// whose file does not exist.
				Uri photoUri = data.getData();
				String[] proj = {MediaStore.Images.Media.DATA};
				Cursor actualimagecursor = 
						getContentResolver().query(photoUri,proj,null,null,null);
				int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);				

				actualimagecursor.moveToFirst();
				String img_path = actualimagecursor.getString(actual_image_column_index);
				File imgf = new File(img_path);
				if(!imgf.exists()){
					showMessage(getString(R.string.msg_ceu_at_file_notexist));
					actualimagecursor.close();
					return;
				}
				// Parsing the plain path keeps getPath() returning that same path for the crop
				// launch below.
				mImageCaptureUri = Uri.parse(img_path);
				actualimagecursor.close();
				break;
			}
			case CROP_FROM_FILE:
				// bgcolor -1 switches setChatBgImage to image mode; the cropped file path becomes
				// the background.
				if(_defRootSet != null) {
					_defRootSet.bgcolor = -1;
					_defRootSet.bgImageUri = mImageCaptureUri.getPath();
				}else {
					_roomInfo.setRoomBGImage(mImageCaptureUri.getPath());
				}
				setChatBgImage();
				showMessage(getString(R.string.msg_cens_scr_background_change));
				return;
			default:
				return;
	        }
				
		// Both the camera and album cases reach here. The crop activity reads "image-path" and
		// writes to "save-path".
		Intent intent = new Intent(this, CropImage.class);
		//capture로 받아온 image 는 지정된 데이타가 있다.
		if(mImageCaptureUri != null)
			intent.putExtra("image-path", mImageCaptureUri.getPath());
		else{
			// 저장해 둔 capture image의 Uri를 사용한다.
			intent.putExtra("image-path", PropertyUtil.getInstance(this).getProperty("chatCaptureUri"));
		}
		
		try {
			// Creates an empty file for the crop output, and mImageCaptureUri now points to it for
			// the CROP_FROM_FILE case. If creation throws, the previous URI is kept and passed as
			// the save path.
			String url = "croptmp_"+System.currentTimeMillis();
			File saveFile = new File(NMConfiguration.getInstance(SettingChatRoom.this).getNearFileTmpPath(), url);
			saveFile.createNewFile();
			mImageCaptureUri = Uri.fromFile(saveFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.putExtra("save-path", mImageCaptureUri.getPath());// 저장할 파일주소를 넘겨준다.
		
		intent.putExtra("scale", true);
		// Output size and aspect ratio both equal the screen size, so the cropped image matches
		// the display.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();
		intent.putExtra("outputX", displayWidth);
		intent.putExtra("outputY", displayHeight);
		
		intent.putExtra("aspectX", displayWidth);
		intent.putExtra("aspectY", displayHeight);
		
		intent.putExtra("cropMode", 2);
		
		startActivityForResult(intent, CROP_FROM_FILE);
	}
	
	/**
	 * 채팅방 설정에 대한 배경화면을 설정한다.
	 */
	public void setChatBgImage() {
        // Reads the active setting; in room mode with no room setting it falls back to colour 0. A
        // colour index of 0 or more shows that colour behind the default thumbnail drawable, and a
        // negative index decodes the image file instead.
        final int bgcolor;
        final String bgImagPath;
        if(_defRootSet != null) {
        	bgcolor = _defRootSet.bgcolor;
        	bgImagPath = _defRootSet.bgImageUri;
        }
        else{
	        if(_roomInfo.getRoomSet() != null) {
	        	bgcolor = _roomInfo.getRoomSet().bgcolor;
	        	bgImagPath = _roomInfo.getRoomSet().bgImageUri;
	        }
	        else{
	        	bgcolor = 0;
	        	bgImagPath = null;
	        }
        }
		
		ImageView ivThumbBG = (ImageView)findViewById(R.id.ivThumbBG);
		// Thumbnail target width is 48dp converted to pixels, passed to the bitmap decoder.
		int w = (int) AndroidTools.dipToPixels(this, 48);
		
		if(bgcolor >= 0) {
			TypedArray bgcolors = getResources().obtainTypedArray(R.array.chatbg_colors);
			int color = bgcolors.getColor(bgcolor, 0x6788b1);
			ivThumbBG.setBackgroundColor(color);
			ivThumbBG.setImageResource(R.drawable.chatbg64);
			ivThumbBG.invalidate();
			bgcolors.recycle();
		}else {
			try {
				// A decode failure is only logged and leaves the thumbnail unchanged.
				Bitmap largePhoto = ImageUtils.SafeDecodeBitmapFile(bgImagPath, w);
				ivThumbBG.setImageBitmap(largePhoto);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows a short toast; showMessage below, differing only in case, shows an OK dialog instead.
	 */
	public void ShowMessage(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void showMessage(String msg) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage(msg).setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = ab.create();
		alert.show();
	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map _resParam) {
		// Always false: this screen handles worker replies only in updateUI.
		return false;
	}

	@Override
	public boolean updateUI(int cmdtype, String... strData) {
		boolean result = false;
		if (strData != null) {
			int pos = 0;
			// ++pos makes pos 1, so the check only runs when at least two strings arrived.
			if (strData.length > ++pos && AndroidTools.checkUpgradeNAuth(this, strData[pos], strData.length > pos+1 ? strData[pos+1] : null)) {
				finish();
				result = true;
			}
			else {
				int _cmd = -1;
				try {
					// A code that does not parse leaves _cmd at -1, which matches no command.
					_cmd = Integer.parseInt(strData[0]);
				} catch (Exception ex) {}
				if (_cmd == ChatRequest.IMODE_CHAT_FORCEEXIT) {
					if (strData[1].equals("0")) {
						chatMembList.remove(iposForceExit);
						mAdapter.notifyDataSetChanged();
						AndroidTools.setListViewHeightBasedOnChildren(lvChatMembers, true);
					}
				}
			}
		}
		return result;
	}

	@Override
	public void preExecute(int cmdType, String... strData) {
	}
}

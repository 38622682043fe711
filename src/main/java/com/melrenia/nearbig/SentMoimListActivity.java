/*
 * Lists pending group memberships loaded from the local database and lets the user cancel or
 * resend each invitation. The CursorAdapter binds each row by column position and stores the row's
 * item in the tags of its two buttons. onClick reads that tag and either starts a DoMoimNetWorker
 * request or, when uopk is not positive, sends an SMS. Results return through updateUI, which
 * shows a dialog and, after a successful cancel, deletes the member locally and requeries the
 * list. The static instance lets other screens reach the live activity until it is destroyed.
 */
package com.melrenia.nearbig;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.app.CheckImageView;
import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.ImageUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Date;
import java.util.Map;

public class SentMoimListActivity extends EzActivity implements
		AsyncTaskerUIListener,AdapterView.OnItemClickListener,View.OnClickListener{
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null once the activity is
	 * gone.
	 */
	private static SentMoimListActivity _instance = null;

	private static final String LOG_TAG = "sentmoim";

	boolean	bCheckLock;

	private PullToRefreshListView mListView;
	private SentMoimListViewAdapter mAdapter;
	private Cursor mDBCursor = null;
	
	public boolean isTopActivity = false;
	public static SentMoimListActivity getInstance() {
		return _instance;
	}
	
	private boolean _customTitleSupported = false;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		NMConfiguration conf = NMConfiguration.getInstance(this);
		// Screen mode 1 locks portrait, 2 locks landscape, and any other value follows the sensor.
		if(conf.getScreenMode()==1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(conf.getScreenMode()==2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		setTheme(R.style.custom_titlebar);
		
		// The custom title has to be requested before setContentView; the result decides whether
		// the title bar buttons below can be wired.
		_customTitleSupported =	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.board_list_pullmore4album);

		if ( _customTitleSupported )
		{
		  getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
		  Button btnLeft = (Button)findViewById(R.id.ctbar_btnleft);
		  btnLeft.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 SentMoimListActivity.this.finish();
			 }
		  });
		  btnLeft.setText(R.string.lb_sm_sentmoim);
		  // The right button copies the left label but stays INVISIBLE, so it keeps its space in
		  // the title layout without being shown.
		  Button btnRight = (Button)findViewById(R.id.ctbar_btnright);
		  btnRight.setText(btnLeft.getText());
		  btnRight.setVisibility(View.INVISIBLE);
		}

		_instance = this;

		//List Init
		initList();	
	}
	
	private void initList() {
		// bindView reads columns 0 to 10 of this cursor by position, so the query must keep that
		// column order.
		mDBCursor = MoimDBAdapter.getInstance(this).fetchPndMoimsNRecvFrnds(9); //pending moim list
		
		mAdapter = new SentMoimListViewAdapter(this, R.layout.item_2line, mDBCursor);
		
		mListView = (PullToRefreshListView) findViewById(R.id.listview_board); 
		// Pull-to-refresh is disabled, so the list changes only through refreshList.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mListView.setAdapter(mAdapter);
		mListView.setSelected(true);
		mListView.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.getRefreshableView().setFooterDividersEnabled(true);
		mListView.setOnItemClickListener(this);
	}
	
	@Override
	protected void onStop() {
	    // On API 11 and later the cursor is closed when the activity stops; onResume then finds it
	    // closed, and refreshList fetches a new one.
	    if (Build.VERSION.SDK_INT >= 11) {
	        if ( mDBCursor != null)
	        	mDBCursor.close();
	    }
	    super.onStop();
	}
	
	@Override
	protected void onResume() {
    	// Runs on every resume, including the first after onCreate, so changes made on other
    	// screens show up here.
    	refreshList(true);
		super.onResume();
	}	
	@Override
	protected void onDestroy() {
		
		isTopActivity = false;
		_instance = null;
		// The isClosed check skips a second close when onStop already closed the cursor.
		if (mDBCursor != null && !mDBCursor.isClosed())
			mDBCursor.close();

		super.onDestroy();
	}

//==========================================================================
//Sent moim list adapter
//==========================================================================
	
	class SentMoimListViewAdapter extends CursorAdapter {
		private int mResource;

		public SentMoimListViewAdapter(Context context, int layoutResource, Cursor cursor ) {
			super(context, cursor);
			mResource = layoutResource;
		}

		@Override
		public void bindView(View convertView, Context context, Cursor cursor) {
			_sentUserItem item = new _sentUserItem();
			item.memberID = cursor.getLong(0);
			item.name = cursor.getString(1);
			item.phone = cursor.getString(2);
			// A NULL photo column becomes -1, which takes the default icon branch below, as does
			// any id of 0 or less.
			item.photoId = cursor.isNull(3) ? -1 : cursor.getLong(3);
			item.uopk = cursor.getLong(4);
			item.joinstatus = cursor.getInt(5);
			item.moimstatus= cursor.getInt(6);
			item.moim= cursor.getString(7);
			item.gpk= cursor.getLong(8);
			item.moimID= cursor.getLong(9);
			item.regDate = cursor.getLong(10);
			
					
			CheckImageView ivThumb = (CheckImageView) convertView.findViewById(R.id.thumbnail);
			int defIcon = R.drawable.icon_moim2;

			if ( item.photoId > 0 )
			{
				// The blob is decoded with the 100 by 100 bounds passed here; a missing blob also
				// falls back to the default icon.
				byte[] blob = MoimDBAdapter.getInstance(SentMoimListActivity.this).getPhoto( item.photoId,"9"); 

				if (blob != null) {
					Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob,100,100);					
					ivThumb.setImageBitmap(bmp);
				} else {				
					ivThumb.setImageResource(defIcon);
				} 
			}
			else
			{
				ivThumb.setImageResource(defIcon);
			}

			ivThumb.setSelectable(false);
			
			TextView tvName = (TextView) convertView.findViewById(R.id.mainText);
			TextView tvInfo = (TextView) convertView.findViewById(R.id.subText);

			Button btnFunc = (Button)convertView.findViewById(R.id.btnFNC);
			// Both buttons share the activity as listener; onClick tells them apart by view id,
			// and the tags set at the end of this method carry the row data.
			btnFunc.setOnClickListener(SentMoimListActivity.this);
			btnFunc.setText(R.string.lb_reqcancel);
			btnFunc.setVisibility(View.VISIBLE);
			
			Button btnFunc1 = (Button)convertView.findViewById(R.id.btnFNC1);
			btnFunc1.setOnClickListener(SentMoimListActivity.this);
			btnFunc1.setText(R.string.lb_reqretry);
			btnFunc1.setVisibility(View.VISIBLE);
			
			tvName.setText(item.name);
			// For example, a moim named Club shows as the group-name label, then ": Club ", then
			// the registration time formatted by DateTimeUtil.
			tvInfo.setText(getString(R.string.lb_common_groupname) + ": " + item.moim
					+ " " + DateTimeUtil.getFormatStr4List(SentMoimListActivity.this, new Date(item.regDate)));
			
			// Tags are reset on every bind, so a recycled row's buttons act on the row currently
			// shown.
			btnFunc.setTag(item);
			btnFunc1.setTag(item);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View convertView = inflater.inflate(mResource, parent, false);

			View findView = convertView.findViewById(R.id.thumbnail);
			findView.setVisibility(View.VISIBLE);
			
			TextView main = (TextView) convertView.findViewById(R.id.mainText);
			main.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertView.getContext().getResources().getDimensionPixelSize(R.dimen.font_size_label_basic));
			TextView sub = (TextView) convertView.findViewById(R.id.subText);
			sub.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertView.getContext().getResources().getDimensionPixelSize(R.dimen.font_size_label_micro));
			
			// newView binds the fresh view itself before returning it.
			bindView(convertView, context, cursor);
			return convertView;
		}

	}
	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		//현재 특별한 처리 없음
		
	}


	@Override
	public void onClick(View view) {
		if ( view.getId() == R.id.btnFNC ) 
		{
			// updateUI later acts on the cancelled row, which this request's listener puts in
			// _cancelItem just before.
			_selectedItem = (_sentUserItem)view.getTag();
			// Held in a final local so the listener keeps this row even if _selectedItem changes
			// before the response arrives.
			final _sentUserItem cancelItem = _selectedItem;
			AsyncTaskerUIListener l = new AsyncTaskerUIListener() {
				public void preExecute(int cmdType, String... strData) {}
				public boolean processResponse(int cmdType, String _command, String outmode, Map resParams) { return false; }
				public boolean updateUI(int cmdType, String... strData) {
					_cancelItem = cancelItem;
					return SentMoimListActivity.this.updateUI(cmdType, strData);
				}
			};
			// The target has the form uopk;phone%, so uopk 42 and phone 5551234 give
			// "42;5551234%".
			String targetUsers = _selectedItem.uopk + ";" + _selectedItem.phone + "%";
			// From API 11 the thread pool executor lets the request run without waiting behind
			// other AsyncTasks on the serial default executor.
			if(Build.VERSION.SDK_INT >= 11)
				new DoMoimNetWorker(this,l,true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Integer.toString(MoimRequest.IMODE_MOIM_WITHDRAW_MEMBER),String.valueOf(_selectedItem.gpk),targetUsers});
			else
				new DoMoimNetWorker(this,l,true).execute(new String[]{Integer.toString(MoimRequest.IMODE_MOIM_WITHDRAW_MEMBER),String.valueOf(_selectedItem.gpk),targetUsers});
		}
		else 
		{
			// Any other button that reaches here is the row's retry button.
			_selectedItem = (_sentUserItem)view.getTag();
			
			//a secret moim needs a valid secret key before inviting
			long moimID = MoimDBAdapter.getInstance(this).getMoimID(String.valueOf(_selectedItem.gpk), false);
			if(MoimTools.isSecertMoim(this,moimID) )
			{
				MoimSecKeysItem tempMoimSecKeysItem = MoimTools.getLastMoimSecretKeysItem(this, moimID);
				// A null key item, a null key, or a key of one byte or less counts as no key, and
				// the invite is refused with a dialog.
				if((tempMoimSecKeysItem == null) || (tempMoimSecKeysItem.getSecretKey() == null) || (tempMoimSecKeysItem.getSecretKey().length <=1))
				{
					 showCustomDialog(getString(R.string.msg_error_notexist_secretkey_groupinvite));
					 return;
				}
			}

			if( _selectedItem.uopk > 0 )
			{
				// The name bytes are hex-encoded using the platform default charset, and the entry
				// ends with % like the cancel target string.
				String addparams = _selectedItem.phone + ";" + ByteUtils.toHexString(_selectedItem.name.getBytes()) + "%";;

				if(Build.VERSION.SDK_INT >= 11)
					new DoMoimNetWorker(this,this,true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER_RE),String.valueOf(_selectedItem.gpk),addparams,"1",""});
				else
					new DoMoimNetWorker(this,this,true).execute(new String[]{Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER_RE),String.valueOf(_selectedItem.gpk),addparams,"1",""});
			}
			else //send sms
			{
				String inviteMsg = getString(R.string.msg_invite);
				AndroidTools.sendSMSTO(this,_selectedItem.phone, inviteMsg);
			}
		}
	}



//==========================================================================
//Methods of AsyncTaskerUIListener
//==========================================================================

	@Override
	public void preExecute(int cmdType, String... strData) {
	}	
	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map resParams) {
		
		return false;
	}
	
	@Override
	public boolean updateUI(int cmdType, String... strData) {
	    
		// Reached after every request this activity starts, including through the cancel wrapper
		// listener.
		mListView.onRefreshComplete();
		
	    if ( strData!=null){
			int _cmd = -1;
			try {
				// strData[0] holds the command, strData[1] the result code with "0" as success,
				// and strData[2] the detail shown on failure; a non-numeric command leaves -1, so
				// no branch runs.
				_cmd = Integer.parseInt(strData[0]);	
			}catch(Exception e) {}
	    	if ( _cmd == MoimRequest.IMODE_MOIM_WITHDRAW_MEMBER ) {
				if(strData[1].equals("0")){
					AndroidTools.showCustomDialog(SentMoimListActivity.this, 9001, getString(R.string.msg_sent_group_reqcancel_ok));
			   				
					// _cancelItem was set by the wrapper listener just before this call, so the
					// deleted member belongs to the row whose cancel finished.
					MoimDBAdapter.getInstance(this).deleteMoimMember(_cancelItem.moimID, _cancelItem.memberID);
					MoimDBAdapter.getInstance(this).updateMoimMemCount(_cancelItem.moimID);
					
					// The member count changed, so the moim list screen, if one exists, is told to
					// reload its data.
					if(MoimListFragment.getInstance()!=null) MoimListFragment.getInstance().refreshUI(2, "refreshData");
					refreshList(true);
				}
				else{
					AndroidTools.showCustomDialog(SentMoimListActivity.this, 9001, getString(R.string.msg_sent_group_reqcancel_fail)+ "("+ strData[2] + ")" );
				}
			}	
			else if (_cmd == MoimRequest.IMODE_MOIM_ADD_MEMBER_RE)
			{
				if(strData[1].equals("0") ||strData[1].equals("11103") ) //"11103"도 성공으로 처리
				{
					AndroidTools.showCustomDialog(SentMoimListActivity.this, 9001, getString(R.string.msg_cens_spa_group_add_retry_success));
				}
				else
				{
					AndroidTools.showCustomDialog(SentMoimListActivity.this, 9001, getString(R.string.msg_cens_spa_newmember_add_fail)+ "("+ strData[2] + ")");
				}
			}
	    }
		
		return false;
	}

	protected void showCustomDialog(String msg) {
		  CustomDialog.Builder customBuilder = new
		  CustomDialog.Builder(this); customBuilder.setMessage(msg)
		 

		  .setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener(){
		  public void onClick(DialogInterface dialog, int which) {
		  // The dialog is shown only when the builder returns one; OK just dismisses it.
		  dialog.dismiss();  } }); Dialog dialog = customBuilder.create(); if
		  (dialog != null) dialog.show();
	}
	
	public void ShowMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Set in onClick.
	 */
	private _sentUserItem _selectedItem	= null;

	/**
	 * Set by each cancel request's listener just before updateUI reads it.
	 */
	private _sentUserItem _cancelItem = null;

	private ListAdapter	_prevAdapter = null;

	class _sentUserItem {
		public long gpk;
		public long moimID;
		public long memberID;
		public long uopk;
		public int joinstatus;
		public int moimstatus;
		public long photoId;
		public String name;
		public String phone;
		public String moim;
		public long regDate;
		
	}

	/**
	 * Created with the activity on the main thread; refreshList posts its deferred refresh here.
	 */
	private Handler mHandler = new Handler();
	private boolean bWork = false;
	private Runnable refreshRun = new Runnable() {
		
		@Override
		public void run() {
			// Follows the same requery-or-refetch steps as refreshList's direct path, but it
			// replaces a closed cursor with the fetchMoims(4) query.
			if (mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
				mAdapter.getCursor().requery();
			} else {
				mDBCursor = MoimDBAdapter.getInstance(SentMoimListActivity.this).fetchMoims(4);
				mAdapter.changeCursor(mDBCursor);
			}

			mAdapter.notifyDataSetChanged();
			mListView.invalidate();
		}
	}; 
	
	public void refreshList(boolean bDriect)
	{
		// bWork is set and cleared within this one call, so the guard only turns away re-entrant
		// calls made while a refresh is running.
		if (bWork)
			return;
		
		bWork = true;
		
		// true refreshes right away; false posts refreshRun to the handler so the work runs later
		// on the main thread.
		if (bDriect) {
			if (mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
				mAdapter.getCursor().requery();
			} else {
				mDBCursor = MoimDBAdapter.getInstance(this).fetchPndMoimsNRecvFrnds(9);
				// changeCursor closes the old cursor, and updating mDBCursor keeps onStop and
				// onDestroy closing the cursor the adapter actually uses.
				mAdapter.changeCursor(mDBCursor);
			}

			mAdapter.notifyDataSetChanged();
			mListView.invalidate();
		} else {
			mHandler.post(refreshRun);
		}
		bWork = false;		
	}
}

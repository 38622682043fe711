/*
 * Shows a list of moims read from the local database with fetchMoims(4). Each row offers a join
 * button and a delete button, and each sends a network request through DoMoimNetWorker. Every
 * request gets its own listener from listenerFor. That listener forwards preExecute and
 * processResponse to the activity and restores _selMoim before updateUI runs. updateUI then checks
 * the command and result code, updates or deletes the local record, refreshes badges and other
 * screens, and requeries the list. The cursor is opened in onCreate, closed in onStop and
 * requeried or reopened through refreshList in onResume.
 */
package com.melrenia.nearbig.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrenia.app.CheckImageView;
import com.melrenia.app.EzButton;
import com.melrenia.nearbig.MoimListFragment;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ImageUtils;

import java.util.Map;

public class MoimRejectList extends Activity implements AsyncTaskerUIListener {

	/**
	 * Set in onCreate to the most recently created instance, and returned by getInstance.
	 */
	private static MoimRejectList _instance=null;
	private ListView mListView;
	private MoimRejectDBAdapter mAdapter;
	private Cursor mDBCursor=null;
	/**
	 * The moim the current response is about; updateUI reads its title and id.
	 */
	private MoimInfo _selMoim;

	public static MoimRejectList getInstance() {
		return _instance;
	}	

	/**
	 * Binds a request to the moim it was sent for, so a late response still refers to that moim
	 * even if another row was tapped in between. Only updateUI changes _selMoim.
	 */
	private AsyncTaskerUIListener listenerFor(final MoimInfo moim) {
		return new AsyncTaskerUIListener() {
			@Override
			public void preExecute(int cmdType, String... strData) {
				MoimRejectList.this.preExecute(cmdType, strData);
			}

			@Override
			public boolean processResponse(int cmdType, String _command, String outmode, Map resParams) {
				return MoimRejectList.this.processResponse(cmdType, _command, outmode, resParams);
			}

			@Override
			public boolean updateUI(int cmdType, String... strData) {
				_selMoim = moim;
				return MoimRejectList.this.updateUI(cmdType, strData);
			}
		};
	}
	
    /**
     * Shared by both row buttons: the button id chooses the request, and the MoimInfo tag set in
     * bindView supplies the gpk.
     */
    View.OnClickListener _buttonClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			// updateUI reads _selMoim when the response arrives; each request's listener sets it
			// back to the moim that request was made for.
			_selMoim = (MoimInfo)v.getTag();
			// executeOnExecutor exists only from API 11, where plain execute runs tasks one at a
			// time; the thread pool lets requests run side by side.
			if (Build.VERSION.SDK_INT >= 11) {
				if (v.getId() == R.id.btnFNC1) {
					// Join button: a pending-moim request with the gpk and a third value "0"; the
					// delete branch sends only the command and gpk.
					new DoMoimNetWorker(MoimRejectList.this,listenerFor(_selMoim), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] {Integer.toString(MoimRequest.IMODE_MOIM_SET_PENDINGMOIM), _selMoim.getGPK(), "0"});
				}
				else {
					new DoMoimNetWorker(MoimRejectList.this,listenerFor(_selMoim), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] {Integer.toString(MoimRequest.IMODE_MOIM_MOIM_DELETE), _selMoim.getGPK()});
				}
			}
			else {
				if (v.getId() == R.id.btnFNC1) {
					new DoMoimNetWorker(MoimRejectList.this,listenerFor(_selMoim), true).execute(
							new String[]{Integer.toString(MoimRequest.IMODE_MOIM_SET_PENDINGMOIM), _selMoim.getGPK(), "0"});
				}
				else {
					new DoMoimNetWorker(MoimRejectList.this,listenerFor(_selMoim), true).execute(new String[]{ Integer.toString(MoimRequest.IMODE_MOIM_MOIM_DELETE), _selMoim.getGPK()});
				}
			}
		}
	};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Window win = getWindow();
    	// requestFeature must be called before setContentView or Android throws; the title layout
    	// itself is applied afterwards with setFeatureInt.
    	win.requestFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listview_simple_activity);

        win.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
        
        _instance=this;

        EzButton btnLeft = (EzButton)findViewById(R.id.ctbar_btnleft);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        EzButton btnRight = (EzButton)findViewById(R.id.ctbar_btnright);
        btnRight.setText(R.string.lb_close);
        // The right title button is labelled but hidden, so only the left button is used, and it
        // goes back.
        btnRight.setVisibility(View.INVISIBLE);
        btnLeft.setText(R.string.lb_setting_pitem6);

        mListView = (ListView)findViewById(R.id.mylist);
        
        // The adapter holds this cursor too. onStop closes it, and refreshList fetches a new one
        // when it finds the adapter's cursor closed.
        mDBCursor = MoimDBAdapter.getInstance(this).fetchMoims(4);
        mAdapter = new MoimRejectDBAdapter(this, R.layout.item_2line, mDBCursor);
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    }
    
    @Override
    protected void onStop() {
        
        // After this, the next onResume finds the cursor closed, so refreshList fetches a fresh
        // one.
        if(mDBCursor!=null) mDBCursor.close();
        super.onStop();
    }
    
    @Override
    protected void onResume() {
    	
    	// Runs on every resume, including the first one after onCreate, when the cursor is still
    	// open and is only requeried.
    	refreshList(true);
    	
    	super.onResume();
    }


    private Handler mHandler = new Handler();
    /**
     * Set only while refreshList runs and cleared before it returns, so it blocks a nested call
     * during that time.
     */
    private boolean bWork=false;
	
    class MoimRejectDBAdapter extends CursorAdapter {
        private int mResource;
        /**
         * Column indexes are read once from the first cursor; a later changeCursor depends on
         * fetchMoims(4) returning the same columns.
         */
        private int idxID, idxName, idxOwner, idxMembCnt, idxOwnerPhone, idxGPK, idxPhotoId;

        public MoimRejectDBAdapter(Context context, int layoutResource, Cursor cursor) {

            super(context, cursor);
            mResource = layoutResource;

            idxID = cursor.getColumnIndex("_id");
            idxName = cursor.getColumnIndex("title");
            idxOwner = cursor.getColumnIndex("ownerName");
            idxOwnerPhone = cursor.getColumnIndex("ownerPhone");
            idxMembCnt = cursor.getColumnIndex("memALLCount");
            idxGPK = cursor.getColumnIndex("gpk");
            idxPhotoId = cursor.getColumnIndex("photoID");
        }

        @Override
        public void bindView(View convertView, Context context, Cursor cursor) {
        	
        	CheckImageView ivThumb = (CheckImageView) convertView.findViewById(R.id.thumbnail);
        	ivThumb.setSelectable(false);  // don't change image
        	
            int defIcon=R.drawable.icon_moim2;

            long photoId = -1;
            // When the photoID column is missing, getColumnIndex gives -1, photoId stays -1 and
            // the default icon is shown.
            if (idxPhotoId > 0) 
            	photoId = cursor.getLong(idxPhotoId);
            
            // Only a positive id looks up a stored photo; an id of 0 or below, or a null result
            // from getPhoto, falls back to icon_moim2.
            if (photoId > 0) {
                byte[] data = MoimDBAdapter.getInstance(MoimRejectList.this).getPhoto(photoId, "9");
                if (data != null) {
                	Bitmap bitmap = ImageUtils.SafeDecodeBitmapArray(data, 100, 100);
                	ivThumb.setImageBitmap(bitmap);
                } else {
                	ivThumb.setImageResource(defIcon);
                }
            } else {
            	ivThumb.setImageResource(defIcon);
            }

            // Then set the text
            TextView tvName = (TextView) convertView.findViewById(R.id.mainText);
            TextView tvInfo = (TextView) convertView.findViewById(R.id.subText);

            Button btnFunc = (Button)convertView.findViewById(R.id.btnFNC);
            // Rows are recycled, so both listeners and tags are set again on every bind;
            // _buttonClick tells the buttons apart by id.
            btnFunc.setOnClickListener(_buttonClick);
            btnFunc.setText(R.string.lb_common_delete);
            btnFunc.setVisibility(View.VISIBLE);

            Button btnFunc1 = (Button)convertView.findViewById(R.id.btnFNC1);
            btnFunc1.setOnClickListener(_buttonClick);
            btnFunc1.setText(R.string.lb_common_join);
            btnFunc1.setVisibility(View.VISIBLE);

            long _id = cursor.getLong(idxID);
            String title = cursor.getString(idxName);
            String owner = cursor.getString(idxOwner);
            // Falls back to the owner phone when the name is null, for both the info line and the
            // MoimInfo.
            if (owner == null) 
            	owner = cursor.getString(idxOwnerPhone);

            int memCnt = cursor.getInt(idxMembCnt);
            String gpk = cursor.getString(idxGPK);
            tvName.setText(title);

            // The format string receives the owner text and member count in that order, e.g. the
            // owner and 5.
            String info = String.format(getString(R.string.lb_moim_reject_info),owner, memCnt);
            tvInfo.setText(info);

            // Only id, gpk, title, owner and member count are filled; the other fields are empty
            // or zero. Both buttons carry it so a click knows its row.
            MoimInfo mi= new MoimInfo(_id, gpk, title, "", 0, 0L, owner, "", memCnt);
            btnFunc.setTag(mi);
            btnFunc1.setTag(mi);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View convertView = inflater.inflate(mResource, parent, false);

            convertView.findViewById(R.id.thumbnail).setVisibility(View.VISIBLE);
            
            TextView main = (TextView) convertView.findViewById(R.id.mainText);
            main.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) convertView.getContext().getResources().getDimensionPixelSize(R.dimen.font_size_label_basic));
            TextView sub = (TextView) convertView.findViewById(R.id.subText);
            sub.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) convertView.getContext().getResources().getDimensionPixelSize(R.dimen.font_size_label_micro));
            
            this.bindView(convertView, context, cursor);

            return convertView;
        }
    }    
      
	/**
	 * Does the same refresh as the direct branch of refreshList, but is posted to mHandler so it
	 * runs later on that handler's thread.
	 */
	private Runnable refreshRun = new Runnable() {
		@Override
		public void run() {
		
			// An open cursor is requeried in place; a closed one (after onStop) is replaced, and
			// changeCursor closes the old cursor.
			if(mAdapter.getCursor()!=null && !mAdapter.getCursor().isClosed()) {
				mAdapter.getCursor().requery();
			}
			else {
				mDBCursor = MoimDBAdapter.getInstance(MoimRejectList.this ).fetchMoims(4);
				mAdapter.changeCursor(mDBCursor);         
	
			}
			mAdapter.notifyDataSetChanged();	
			mListView.invalidate();
		}
	};

	/**
	 * When bDriect is true the refresh runs now on the caller's thread; when false it is deferred
	 * to refreshRun. Every call in this class passes true.
	 */
	public void refreshList(boolean bDriect) {
		
		if(bWork==false) {		
			bWork=true;
			if(bDriect==true) {
				if(mAdapter.getCursor()!=null && !mAdapter.getCursor().isClosed()) {
					mAdapter.getCursor().requery();
				}
				else {
					mDBCursor = MoimDBAdapter.getInstance(MoimRejectList.this ).fetchMoims(4);
					mAdapter.changeCursor(mDBCursor);         
		
				}
				mAdapter.notifyDataSetChanged();	
				mListView.invalidate();
			}
			else {
				mHandler.post(refreshRun);				
			}
			bWork=false;
		}
	}
  
	@Override
	public void preExecute(int cmdType ,String... strData) {
		
	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map resParams) {
		return false;
	}

	@Override
	public boolean updateUI(int cmdType, String... strData) {

		System.out.println("MoimListActivity: updateUI called:" + strData[0]);
        
		// strData[0] holds the command, strData[1] the result code, and strData[2] a message that
		// is shown in dialogs.
		String cmd = strData[0].trim();
		if(cmd.equals(Integer.toString(MoimRequest.IMODE_MOIM_SET_PENDINGMOIM))) {
			// On code "0": show the join message, update the badge through NeMoimActivity if it
			// exists or the app badge otherwise, then refresh this list and MoimListFragment.
			if(strData[1].equals("0")) {
				
				AndroidTools.showCustomDialog(MoimRejectList.this, 9001, _selMoim.getTitle()+getString(R.string.msg_group_join_ok));
				if(NeMoimActivity.getInstance()!=null) {
					NeMoimActivity.getInstance().updateBadgeInfo(4);
				} else {
					AndroidTools.badgeCountUpdate(MoimRejectList.this);
				}
			
				refreshList(true);
				if (MoimListFragment.getInstance() != null) {
					MoimListFragment.getInstance().refreshUI(1);
				}				
			}
			else if("11251".equals(strData[1])) {
				// no dialog for this result
			}
			else if(strData[1].equals("11103") || strData[1].equals("11203") 	|| strData[1].equals("11301")) {
				    // For 11103, 11203 and 11301 the server message is shown and the local record
				    // is deleted, then badges and lists refresh as on success.
				    AndroidTools.showCustomDialog(MoimRejectList.this, 9001, strData[2]);			
					MoimDBAdapter.getInstance(this).deleteMoim(_selMoim.getId());
					if(NeMoimActivity.getInstance()!=null) {
						NeMoimActivity.getInstance().updateBadgeInfo(4);
					} else {
						AndroidTools.badgeCountUpdate(MoimRejectList.this);
					}
					
					refreshList(true);
					if(MoimListFragment.getInstance()!=null) {
						MoimListFragment.getInstance().refreshUI(1);
					}								
			}
			else {
				// For any other code, shows the title, the failure text and the message in
				// parentheses, e.g. title + fail text + "(msg)".
				AndroidTools.showCustomDialog(MoimRejectList.this, 9001, _selMoim.getTitle()+getString(R.string.msg_group_join_fail)+"("+strData[2]+")");
			}
		}
		else if(cmd.equals(Integer.toString(MoimRequest.IMODE_MOIM_MOIM_DELETE))) {
			
			// Delete treats "0" and the same three codes as done and removes the local row; only
			// this list is refreshed, with no badge or fragment update.
			if(strData[1].equals("0") || strData[1].equals("11103") || strData[1].equals("11203") 	|| strData[1].equals("11301")) {
				MoimDBAdapter.getInstance(this).deleteMoim(_selMoim.getId());
				refreshList(true);
			}
			else {
				AndroidTools.showCustomDialog(MoimRejectList.this, 9001, _selMoim.getTitle()+getString(R.string.msg_group_delete_fail) + "(" + strData[2]+")");
			}
		}
		// Returns true for every command, including ones neither branch matches.
		return true;
	}

}

package com.melrenia.nearbig.chat;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.board.BoardWriteActivity;
import com.melrenia.nearbig.data.AttachFileInfo;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.data.ChatRoomSecKeysItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.glide.AttachFileFetcher;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.nearbig.worker.DoJiinNetWorker;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.ToolTip;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class ChatViewActivity extends EzActivity implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, FileDownloadRequestListener {
	private PullToRefreshListView mLvChatView;
	
	private int mFirstVisiblePosRefresh				= 0;
	private int pagelimit							= 50;
	private int totalmsgcount						= 0;
	private ChatViewDBAdapter mAdapter;

	private _longClickParams _lcParams				= null;
	
	private ChatRoomInfo _roomInfo;
	private ChatDataManager _manager;
	
	private Cursor mDBCursorR;
	private Cursor mDBCursor;

	/**
	 * Null and temporary rooms return Long.MAX_VALUE; only stored rooms ask the manager.
	 */
	public long getCheckTime4TimerSet(long lastTimerSetTime) {
		if(_roomInfo != null && !_roomInfo.isTempRoom()) {
			return _manager.getCheckTime4TimerSet(_roomInfo.getID());
		}
		
		return Long.MAX_VALUE;
	}
	
	/**
	 * The banner is wired only when it is hidden, so repeated calls don't rebind it. An inviter
	 * found to be related gets spamInviteUopk reset to 0 in both the DB and memory, so the check
	 * is not repeated for this room.
	 */
	private void initReportSpamLayout() {
		LinearLayout llReportSpan = (LinearLayout)findViewById(R.id.llReportSpan);
		if(_roomInfo != null && _roomInfo.spamInviteUopk > 0) {
			MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
			if(dba.isUnrelatedChatInviter(_roomInfo.spamInviteUopk)) {
				if(llReportSpan.getVisibility() == LinearLayout.GONE) {
					Button btnReportSpan0 = (Button)findViewById(R.id.btnReportSpan0);
					Button btnReportSpan1 = (Button)findViewById(R.id.btnReportSpan1);
					Button btnReportSpan2 = (Button)findViewById(R.id.btnReportSpan2);
					View.OnClickListener reportSpanClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Buttons are told apart by the tags set below; views without a String
							// tag are ignored.
							if(v.getTag() instanceof String) {
								if("_REQUEST".equals(v.getTag())) {
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
										new DoJiinNetWorker(ChatViewActivity.this, ChatViewActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Integer.toString(250), "0", Long.toString(_roomInfo.spamInviteUopk) + "%"});
									else
										new DoJiinNetWorker(ChatViewActivity.this, ChatViewActivity.this, true).execute(new String[]{Integer.toString(250), "0", Long.toString(_roomInfo.spamInviteUopk) + "%"});
								}
								else if("_BLOCK".equals(v.getTag())) {
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
										new DoJiinNetWorker(ChatViewActivity.this, ChatViewActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Integer.toString(250), "2", Long.toString(_roomInfo.spamInviteUopk) + "%"});
									else
										new DoJiinNetWorker(ChatViewActivity.this, ChatViewActivity.this, true).execute(new String[]{Integer.toString(250), "2", Long.toString(_roomInfo.spamInviteUopk) + "%"});
								}
								else if("_REPORTSPAM".equals(v.getTag())) {
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
										new DoMoimNetWorker(ChatViewActivity.this, ChatViewActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Integer.toString(930), Long.toString(_roomInfo.spamInviteUopk) + "%", "0"});
									else
										new DoMoimNetWorker(ChatViewActivity.this, ChatViewActivity.this, true).execute(new String[]{Integer.toString(930), Long.toString(_roomInfo.spamInviteUopk) + "%", "0"});
								}
							}
						}
					};
					
					btnReportSpan0.setText(R.string.lb_request);
					Cursor tempC = dba.getMemberInfo(_roomInfo.spamInviteUopk);
					if(tempC != null) {
						int fiStatus = tempC.getColumnIndex("status");
						// Status 5 only relabels the first button; its tag stays "_REQUEST", so
						// the same request is sent.
						if(tempC.getInt(fiStatus) == 5)
							btnReportSpan0.setText(R.string.lb_common_accept);
						tempC.close();
					}
					
					btnReportSpan0.setOnClickListener(reportSpanClickListener);
					btnReportSpan1.setOnClickListener(reportSpanClickListener);
					btnReportSpan2.setOnClickListener(reportSpanClickListener);
					
					btnReportSpan0.setTag("_REQUEST");
					btnReportSpan1.setTag("_BLOCK");
					btnReportSpan2.setTag("_REPORTSPAM");
					
					llReportSpan.setVisibility(LinearLayout.VISIBLE);
				}
			}
			else {
				dba.updateChatRoom(_roomInfo.getID(), "spamInviteUopk", String.valueOf(0));
				_roomInfo.spamInviteUopk = 0;
				
				Button btnReportSpan0 = (Button)findViewById(R.id.btnReportSpan0);
				Button btnReportSpan1 = (Button)findViewById(R.id.btnReportSpan1);
				Button btnReportSpan2 = (Button)findViewById(R.id.btnReportSpan2);
				btnReportSpan0.setOnClickListener(null);
				btnReportSpan1.setOnClickListener(null);
				btnReportSpan2.setOnClickListener(null);
				
				llReportSpan.setVisibility(LinearLayout.GONE);
			}
		}
		else {
			if(llReportSpan.getVisibility() == LinearLayout.VISIBLE) {
				Button btnReportSpan0 = (Button)findViewById(R.id.btnReportSpan0);
				Button btnReportSpan1 = (Button)findViewById(R.id.btnReportSpan1);
				Button btnReportSpan2 = (Button)findViewById(R.id.btnReportSpan2);
				btnReportSpan0.setOnClickListener(null);
				btnReportSpan1.setOnClickListener(null);
				btnReportSpan2.setOnClickListener(null);

				llReportSpan.setVisibility(LinearLayout.GONE);
			}
		}
	}

	private void exitRoom() {
		// Temporary rooms skip read marking and the leave request, and are only removed locally.
		if(!_roomInfo.isTempRoom()) {
			// 마지막 메시지 읽음 처리
			long lastMsgId = _manager.getLastMsgId(_roomInfo.getID());
			if(lastMsgId > 0) {
				// The read mark is recorded before the leave request is queued.
				_manager.addReadMsgIds(_roomInfo.getRoomNum(), lastMsgId);
			}
			
			// 방나가기 요청
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new DoChatNetWorker(this, null, false, null, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Integer.toString(3), _roomInfo.getRoomNum()});
			else
				new DoChatNetWorker(this, null, false, null, !DoChatNetWorker.canWork()).execute(new String[]{Integer.toString(3), _roomInfo.getRoomNum()});
		}
		
		// 채팅정보 DB에서 삭제
		try {
			// A failed local removal is only logged; the screen still closes.
			_manager.removeRoom(_roomInfo.getID(), ToolTip.getLongValue(_roomInfo.getRoomNum()), _roomInfo.isSecure);
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		finish();	// 종료
	}
	
	/**
	 * Reloads the newest pagelimit messages from offset 0 and replaces the whole cursor, so older
	 * rows loaded earlier are dropped, not appended.
	 */
	private class getMoreItems extends AsyncTask<ArrayList<String>, Integer, Long> {
		@Override
		protected Long doInBackground(ArrayList<String>... params) {
			long st = System.currentTimeMillis();
		    MoimDBAdapter dba = MoimDBAdapter.getInstance(ChatViewActivity.this);
		    totalmsgcount = dba.getCountChatMessage(_roomInfo.getID(), 0);
			mDBCursorR = dba.fetchChatMessage(_roomInfo.getID(), pagelimit, 0, false, false);
			// Pads the refresh so it lasts at least 1500 ms, e.g. a 400 ms query sleeps 1100 ms; a
			// query over 1500 ms still sleeps 300 ms.
			long diff = 1500 - (System.currentTimeMillis() - st);
			if(diff < 0)
				diff = 300;
			try {
				Thread.sleep(diff);
			}
			catch(Exception e) {
				// An interrupt only shortens the pause; the loaded cursor is still handed over.
				;
			}

			return null;
		}
		
	    @Override
	    protected void onPostExecute(Long result) {
	    	super.onPostExecute(result);
	    	
	    	// Below Honeycomb the old cursor is unmanaged before closing so the activity does not
	    	// touch it again after it is closed.
	    	if(mDBCursor != null) {
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					stopManagingCursor(mDBCursor);
				mDBCursor.close();
	    	}
    		mDBCursor = mDBCursorR;
    		// From here mDBCursor alone owns the new cursor; the next refresh closes it.
    		mDBCursorR = null;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				startManagingCursor(mDBCursor);
			if(mAdapter != null) {
				mAdapter.changeCursor(mDBCursor);
			}

			mLvChatView.onRefreshComplete();

	    	// 이전 위치로 이동
			((ListView)mLvChatView.getRefreshableView()).setSelection(mFirstVisiblePosRefresh);
	    }
	}
	

	class _sfileMsgInfo
	{
		public String _chatSaveMsg4SF;
		public String _chatSendMsg4SF;
	}

	// 리스트뷰의 각메세지 이벤트등의 정보를 리턴하기 위한 클래스
	private class _longClickParams
	{
		public long id				= 0;
		public long memID			= 0;
		public int type				= 0;
		public String data;
		public long msgId;
		public long secKeyVer;
	}
	
	/**
	 * Fetches an attachment, then opens BoardWriteActivity to share it into this room's targets.
	 */
	private class AttatchImageShareAsyncTask extends AsyncTask<AttachFileInfo, Integer, String> {
		private long aisatSecKeyVer;
		
		/**
		 * Call before execute; it selects which room key version is passed as secureKeyChat.
		 */
		public void setSecKeyVer(long secKeyVer) {
			aisatSecKeyVer = secKeyVer;
		}
		
		@Override
		protected String doInBackground(AttachFileInfo... params) {
			String rtnVal =  null;
			
			try {
				AttachFileFetcher attachFileFetcher = new AttachFileFetcher(ChatViewActivity.this, params[0], _roomInfo.getRoomNum());
				File imgFile = new File(attachFileFetcher.getId());
				InputStream is = attachFileFetcher.loadData(null);
				// A path is returned only when the fetcher produced a stream; a null result shows
				// the file-not-found toast.
				if(is != null)
					rtnVal = imgFile.getPath();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			return rtnVal;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			try {
				if(result != null) {
					Intent ib = new Intent(ChatViewActivity.this, BoardWriteActivity.class);
					ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					ib.putExtra("_execMode", 80);
					// Each target ends with '%', e.g. members 11 and 12 give "2;11%2;12%". A group
					// gives "1;<gpk>%". Any other room type leaves it empty.
					String targetPks = "";
					if(_roomInfo.getRoomTypeInt() == 0) {	//single
						Long[] memberUopks = _roomInfo.getChatMembersUopkKey();
						if(memberUopks != null && memberUopks.length > 0) {
							for(int i = 0 ; i < memberUopks.length; i++)
								targetPks += "2;" + memberUopks[i] + "%";
						}
					}
					else if(_roomInfo.getRoomTypeInt() == 1) {	//multi
						Long[] memberUopks = _roomInfo.getChatMembersUopkKey();
						if(memberUopks != null && memberUopks.length > 0) {
							for(int i = 0 ; i < memberUopks.length; i++)
								targetPks += "2;" + memberUopks[i] + "%";
						}
					}
					else if(_roomInfo.getRoomTypeInt() == 2) {	//group
						targetPks = "1;" + _roomInfo.getGPK() + "%";
					}

					ChatRoomSecKeysItem chatRoomSecKeysItem = ChatTools.getChatRoomSecretKeysItem(ChatViewActivity.this, -1L, _roomInfo.getID(), aisatSecKeyVer);
					ib.putExtra("write_from", 1); //chat
					ib.putExtra("targetPks", targetPks);
					// _lcParams must already be set when this runs; if it is null, the outer catch
					// swallows the exception and nothing opens.
					ib.putExtra("itemType", _lcParams.type);
					ib.putExtra("itemData", result);
					ib.putExtra("timerSet", _roomInfo.timerSet);
					ib.putExtra("isSecureChat", _roomInfo.isSecure);
					ib.putExtra("secureKeyChat", (chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKey() : null));
					// The result comes back with request code 1004.
					startActivityForResult(ib, 1004);
				}
				else {
					Toast.makeText(ChatViewActivity.this, R.string.msg_error_filenotfound, Toast.LENGTH_SHORT).show(); 
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}

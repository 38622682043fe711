/*
 * Searches stored chat messages on a background thread and hands each match to a UI listener, one
 * message at a time. The caller executes the task with string parameters: a command code, the
 * search text, a page size and a 1-based page number. onPreExecute optionally shows a spinner and
 * notifies the listener. doInBackground queries MoimDBAdapter and turns each cursor row into a
 * ChatMessage. onPostExecute dismisses the spinner and reports completion through updateUI, so the
 * listener's processResponse runs on the worker thread while preExecute and updateUI run on the UI
 * thread.
 */
package com.melrenia.nearbig.chat;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.ChatMessage;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.AysncTaskerDef;
import com.melrenia.nearbig.protocol.ChatResponse;

import java.util.Hashtable;
import java.util.Map;

public class ChatSearchAsyncTask extends AsyncTask<String, Integer, Long> {

	public static final int REQUEST_CHAT_SEARCH = 0;
	public static final int RESPONSE_CHAT_MESSAGE = 0;

	/**
	 * Static reference to the task that is between onPreExecute and onPostExecute or onCancelled;
	 * it is set at the start and cleared at either end, so a newer task overwrites it.
	 */
	private static ChatSearchAsyncTask _instance = null;

	private Context _context = null; 
	private boolean _bProgress = false;

	private ProgressDialog _progressDlg;
	private ChatResponse _res = null;
	private int _command;
	@SuppressWarnings("unused")
	private boolean bLoginRefreshNeed = false;
	/**
	 * Job identifier taken from the four-argument constructor; the three-argument constructor
	 * supplies -1.
	 */
	private long _jobID = -1;

	private AsyncTaskerUIListener _listener= null;

	@SuppressWarnings("unused")
	private String _mReturnKey;
	
	public ChatSearchAsyncTask(Context context, AsyncTaskerUIListener listener, boolean bProgress, long jobid){
		super();

		_context = context;
		_listener = listener;
		_bProgress = bProgress;
		_progressDlg = null;
		_jobID = jobid;
	}
	public ChatSearchAsyncTask(Context context, AsyncTaskerUIListener listener, boolean bProgress){
		this(context,listener,bProgress, -1);
	}	


	@Override
	protected void onPreExecute() {
		_instance = this;
		if ( _bProgress ) {
			_progressDlg = new ProgressDialog(_context);
			_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDlg.setMessage(_context.getString(R.string.lb_common_progress_searching));
			_progressDlg.setIndeterminate(false);
			_progressDlg.show();
		}
		super.onPreExecute();
		if(_listener != null){
			_listener.preExecute(AysncTaskerDef.CMDTYPE_CHATSEARCH);
		}
	}

	@Override
	protected Long doInBackground(String... strData) {
		if(_context == null)
			return 0L;

		int numberOfParams = strData.length;

		if(numberOfParams < 1)
			return 0L;

		_command = 0;


		long lnRecvMsg = 0;	

		try {
			// A non-numeric command leaves _command at 0, which equals REQUEST_CHAT_SEARCH, so the
			// search branch still runs when enough parameters follow.
			_command = Integer.parseInt(strData[0]);
		} catch (Exception e) {
		} 


		switch (_command) {
		case REQUEST_CHAT_SEARCH:
			// The search needs the text, the page size and the page number in strData[1] to
			// strData[3]; with fewer, the method returns 0.
			if ( numberOfParams < 4) {
				break;
			}

			String srchStr = strData[1];
			int limit		= Integer.parseInt(strData[2]);
			// With limit 20 and page 3, the next step turns the page into row offset (3-1)*20 =
			// 40; page 1 gives offset 0.
			int offset		= Integer.parseInt(strData[3]);
			// page number (1-based) to row offset
			offset = (offset -1) * limit;			

			// The returned cursor is handed over to processResponseChatMessage, which closes it.
			Cursor c = MoimDBAdapter.getInstance(_context).fetchChatMessageSearch(srchStr, limit, offset, false, true);
			lnRecvMsg = processResponseChatMessage( c );

			// publishProgress triggers onProgressUpdate on the UI thread, and that method does
			// nothing here.
			publishProgress(REQUEST_CHAT_SEARCH);

			return lnRecvMsg;	
		default:
			break;
		}
		return lnRecvMsg;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	@Override
	protected void onPostExecute(Long result) {
		if(_progressDlg != null)
			try{
				_progressDlg.dismiss();
				_progressDlg = null;
			}catch(Exception e){

			}
		// The last argument is Y when result is 0, which covers both a search that delivered rows
		// and the early returns of doInBackground; it is N for -1, meaning no rows matched.
		if(_listener != null)
			_listener.updateUI(AysncTaskerDef.CMDTYPE_CHATSEARCH,Integer.toString(_command),"0","",Integer.toString(0),result == 0 ? "Y":"N");
		_instance = null;
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		// Unlike onPostExecute, this path makes no updateUI call, so the listener gets no
		// completion call for a cancelled search.
		if(_progressDlg != null)
			try{
				_progressDlg.dismiss();
				_progressDlg = null;
			}catch(Exception e){

			}
		_instance = null;
		super.onCancelled();
	}

	/**
	 * Reads the cursor from its current position, delivers one ChatMessage per row to the listener
	 * and closes the cursor on both paths; it returns -1 for a null or empty cursor and 0
	 * otherwise.
	 */
	private int processResponseChatMessage(Cursor cursor) {		
		if(cursor == null || cursor.getCount() <= 0){
			if(cursor != null){
				cursor.close();
			}

			return -1;
		}

		// Column indexes are resolved once before the loop, so each row is read by index.
		int iIDCol = cursor.getColumnIndex("_id");
		int iRoomID = cursor.getColumnIndex("roomID");
		int iMembCol = cursor.getColumnIndex("memberID");
		int iDataCol = cursor.getColumnIndex("data");
		int iDataTypeCol = cursor.getColumnIndex("type");
		int iPhotoTypeCol = cursor.getColumnIndex("photoID");
		int iCreateAtCol = cursor.getColumnIndex("createTime");
		int iStatusCol = cursor.getColumnIndex("status");
		int iMsgIdCol = cursor.getColumnIndex("msgID");
		int iURCntCol = cursor.getColumnIndex("unreadCnt");
		int iMembNameCol = cursor.getColumnIndex("name");
		cursor.getColumnIndex("inEmo");

		int iSenderUopk = cursor.getColumnIndex("senderUopk");
		int iSenderPhone = cursor.getColumnIndex("senderPhone");
		int iSenderName = cursor.getColumnIndex("senderName");
		int iTimerSet = cursor.getColumnIndex("timerSet");
		int iAttFileNum = cursor.getColumnIndex("attFileNum");
		int iSecKeyVer = cursor.getColumnIndex("secretKeyVer");		

		int iRoomNum = cursor.getColumnIndex("roomNum");
		int iIsSecure = cursor.getColumnIndex("isSecure");

		while(!cursor.isAfterLast()) {
			long id = cursor.getLong(iIDCol);
			long roomID = cursor.getLong(iRoomID);
			long memId = cursor.getLong(iMembCol);	
			String data = cursor.getString(iDataCol);
			int type = cursor.getInt(iDataTypeCol);
			cursor.getInt(iStatusCol);
			int photoID = cursor.getInt(iPhotoTypeCol);
			long msgId = cursor.getLong(iMsgIdCol);
			int urcnt = cursor.getInt(iURCntCol);
			long at = cursor.getLong(iCreateAtCol);
			String name = cursor.getString(iMembNameCol);
			// A null or empty member name falls back to the senderName column.
			if(name == null || "".equals(name) ){
				name = cursor.getString(iSenderName);
			}

			long senderUopk = cursor.getLong(iSenderUopk);
			String senderPhone = cursor.getString(iSenderPhone);

			long timerSet = cursor.getLong(iTimerSet);
			long attFileNum = cursor.getLong(iAttFileNum);
			long roomNum = cursor.getLong(iRoomNum);			
			int isSecure = cursor.getInt(iIsSecure);
			long secKeyVer = cursor.getLong(iSecKeyVer);
			
			ChatMessage tempChatMsg = new ChatMessage(id,memId,data,type,msgId,urcnt);

			tempChatMsg.setPhotoID(photoID);
			tempChatMsg.setMsgAt(at);
			tempChatMsg.setOwnerUopk(senderUopk);
			tempChatMsg.setOwnerPhone(senderPhone);
			tempChatMsg.setOwnerName(name);

			tempChatMsg.timerSet = timerSet;
			tempChatMsg.attFileNum = attFileNum;
			tempChatMsg.roomID = roomID;
			tempChatMsg.roomNum = roomNum;
			tempChatMsg.isSecureRoom = isSecure;
			tempChatMsg.secKeyVer = secKeyVer;			

			// Each message goes in its own map under key "0", and the listener's boolean result
			// has no effect.
			Map <String, Object> pMap = new Hashtable<String, Object>();
			pMap.put("0",tempChatMsg);
			if(_listener != null && _listener.processResponse(AysncTaskerDef.CMDTYPE_CHATSEARCH,Integer.toString(_command),Integer.toString(0),pMap)) {

			}
			cursor.moveToNext();
		}

		if(cursor != null){
			cursor.close();
		}
		return 0;
	}	
}

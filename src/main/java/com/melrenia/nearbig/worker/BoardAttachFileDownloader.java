/*
 * Downloads one board attachment in a background task, one chunk per AttachFileRequest round,
 * while a spinner dialog that cannot be cancelled is shown. doInBackground reads the command and
 * three numeric ids from its parameters. downloadAttFile then loops until the file is complete or
 * a round fails, storing the outcome in _resCode and _resMsg. onPostExecute closes the dialog and
 * passes that outcome to the listener's updateUI.
 */
package com.melrenia.nearbig.worker;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.AysncTaskerDef;
import com.melrenia.nearbig.protocol.AttachFileRequest;
import com.melrenia.util.ToolTip;

public class BoardAttachFileDownloader extends AsyncTask<String, Integer, Integer> {
	private static final String TAG = "BoardAttachFileDownloader";

	private Context _context;
	private int _execMode;
	private AsyncTaskerUIListener _listener;
	private ProgressDialog _progressDlg;
	/**
	 * Stays -1 until a request returns; 0 means the last round succeeded, and 7000 is set here for
	 * an offset mismatch or an exception.
	 */
	private int _resCode = -1;
	private String _resMsg;
	private String _command;
	
	public BoardAttachFileDownloader(Context context, int execMode, AsyncTaskerUIListener listener) {
		_context = context;
		_execMode = execMode;
		_listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		_progressDlg = new ProgressDialog(_context);
		_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDlg.setMessage(_context.getString(R.string.msg_common_file_saving));
		_progressDlg.setIndeterminate(false);
		_progressDlg.setCancelable(false);  // true: back button에 cancel 가능처리.  false: 불가능 처리.
		_progressDlg.show();

		if (_listener != null) {
			_listener.preExecute(4);
		}

	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if (_progressDlg != null ) {
			// The first progress value is shown as a percentage, so 40 adds "(40%)" to the saving
			// message.
			_progressDlg.setMessage(_context.getString(R.string.msg_common_file_saving) + "(" + progress[0] +"%)");
		}
	}

	@Override 
	protected Integer doInBackground(String... params) {
		// Parameters are command, message id, file number and target moim id, in that order; fewer
		// than four throws ArrayIndexOutOfBoundsException.
		_command = params[0];
		downloadAttFile(ToolTip.getLongValue(params[1]),
				ToolTip.getLongValue(params[2]),ToolTip.getLongValue(params[3]));

		// 결과를 BackGround 에서 보여줄 수 있으면 하고 아니면 postExecute 에서 보여 준다.
		if (_listener != null) {
			// This listener call runs on the worker thread before onPostExecute, with the command
			// as both command and output mode and no map; the returned 0 carries no outcome.
			_listener.processResponse(AysncTaskerDef.CMDTYPE_BOARD, _command, _command, null);
		}
		return 0;
	}

	private void downloadAttFile(long msgid, long fileno,long targetMoimID ) {
		AttachFileRequest fileReq = new AttachFileRequest(_context, false, "YOUR_16CHAR_KEY_");

		// 파일
		int offset = 0;
		// Size asked for in each round, starting at the current offset.
		int recsize = 600000;
		int filesize = 0;
		int calsize = 0;
		try {

			while (true) {
				// execMode 86 selects the reply-attachment request instead of the post-attachment
				// one.
				if(_execMode == 86) {
					fileReq.setDownloadFile4BoardReply(msgid,fileno,offset,recsize,targetMoimID);
				} else {
					fileReq.setDownloadFile4Board(msgid,fileno,offset,recsize,targetMoimID);
				}
				fileReq.doWork(true);
				_resCode = fileReq.getResCode();
				_resMsg = fileReq.getResMsg();

				if (fileReq.getResCode() != 0)
					break;

				// The server must answer for the offset asked. A different offset stops the loop
				// and is reported as code 7000 with the send-file error message.
				if (fileReq.getOffset() != offset) {
					_resCode = 7000;
					_resMsg = _context.getString(R.string.msg_error_sendfile);
					break;
				}

				calsize = fileReq.getRecvSize();
				// The offset grows by the amount actually received; for a 1,500,000 file, rounds
				// start at 0, 600000 and 1200000, and the third adds 300000, which ends the loop.
				offset += calsize;

				filesize = fileReq.getFileSize();					
				Log.d(TAG,"download:offset:" + offset +" filesize:" + filesize);

				if (offset >= filesize)
					break;
			}

		} catch (Exception e) {
			// Any exception becomes code 7000 with the send-file message; the finally block
			// disconnects on every exit, including the breaks.
			e.printStackTrace();
			_resCode = 7000;
			_resMsg = _context.getString(R.string.msg_error_sendfile);
		} finally {
			fileReq.forceDisconnect();
		}
	}

	@Override
	protected void onPostExecute(Integer val) {
		super.onPostExecute(val);

		if (_progressDlg != null)  {
			if (_progressDlg.isShowing()) {
				_progressDlg.dismiss();
			}
		}
		_progressDlg = null;
		 
		if (_listener != null) {
			_listener.updateUI(AysncTaskerDef.CMDTYPE_BOARD, _command, String.valueOf(_resCode), _resMsg);
		}
	}

	@Override
	protected void onCancelled() {
		// Cancelling only closes the dialog; the listener gets no updateUI call.
		if (_progressDlg != null) {
			if (_progressDlg.isShowing()) {
				_progressDlg.dismiss();
			}
		}
		_progressDlg = null;
		super.onCancelled();
	}
	
}

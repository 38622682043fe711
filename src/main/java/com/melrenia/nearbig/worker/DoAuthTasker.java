/*
 * Runs one account request in the background. The numeric command in the first string parameter
 * picks the request, and MoimProtocolHelper receives the remaining parameters by position. Each
 * command checks how many parameters it got and returns early, leaving _res null, when the count
 * does not fit. For a successful response, or command 6 answering code "8", each parameter map is
 * offered to the listener first and otherwise parsed by MoimDataManager. onPostExecute closes the
 * optional spinner and reports the result code and message whenever a response exists.
 */
package com.melrenia.nearbig.worker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.AysncTaskerDef;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.RSATools;

import java.util.Map;

public class DoAuthTasker extends AsyncTask<String, Integer, Long> {
	private Context _context;
	private AsyncTaskerUIListener _listener;
	private ProgressDialog _progressDlg;		// 진행 다이얼로그

	private int _command;
	private MoimResponse _res = null;
	/**
	 * Set by the constructor; when false, no dialog is created and the dismiss steps are skipped.
	 */
	private boolean _bProgress = false;			// 진행 다이얼로그 보임 처리.
	/**
	 * Results are OR-ed, so it becomes true once any map parsed by MoimDataManager returns true,
	 * and a later false does not clear it.
	 */
	private boolean bLoginRefreshNeed = false;

	public DoAuthTasker(Context context, AsyncTaskerUIListener listener, boolean bProgress) {
		_context = context;
		_listener = listener;
		_bProgress = bProgress;
		_progressDlg = null;
	}

	// ===========================================================
	// AsyncTask Region.
	// =========================================================== 

	@Override 
	protected void onPreExecute() {
		// 작업 전에 Progress Bar 를 보인다.
		if (_bProgress) {
			_progressDlg = new ProgressDialog(_context);
			_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDlg.setMessage(_context.getString(R.string.msg_common_server_checking));
			_progressDlg.setIndeterminate(false);
			_progressDlg.show();
		}

		super.onPreExecute();

		if (_listener != null) {
			_listener.preExecute(0);
		}
	}

	@Override 
	protected Long doInBackground(String... strData) {
		// Always returned as 0; the real outcome is carried by _res.
		long lnRecvMsg = 0L;

		int numberOfParams = strData.length;
		if (numberOfParams < 1) {
			return lnRecvMsg;
		}

		_command = 0;
		try {
			// A non-numeric first value leaves _command at 0.
			_command = Integer.parseInt(strData[0]);			
		} catch(Exception e) {
		}

		switch(_command) {
		case MoimRequest.IMODE_MOIM_CHECKVERSION:
			_res = MoimProtocolHelper.checkVersion(false);
			break;

		case MoimRequest.IMODE_MOIM_REQ_CERTNUM:
			// Needs the command plus six values; any further values are ignored.
			if (numberOfParams < 7)
				return lnRecvMsg;
			_res = MoimProtocolHelper.requestCertNum(strData[1],strData[2],strData[3],strData[4],strData[5],strData[6], false);
			break;
		case MoimRequest.IMODE_MOIM_CHECK_CERTNUM:
			// Exactly two elements are required: the command and the certificate number.
			if (numberOfParams != 2) 
				return lnRecvMsg;
			_res = MoimProtocolHelper.checkCertNum(strData[1], false);
			break;
		case MoimRequest.IMODE_MOIM_REG_USER:
			if (numberOfParams < 8)
				return lnRecvMsg;

			// Besides seven user fields, this sends the device's RSA public key and an expiry in
			// seconds, taken from the stored "sec.expire" property or, when none is stored, from
			// the current time in seconds plus RSAKEY_EXPIRE_DUR.
			_res = MoimProtocolHelper.registerUser(strData[1], strData[2], strData[3], strData[4],
					strData[5], strData[6], strData[7], RSATools.getPublicKey(_context), String.valueOf(PropertyUtil.getInstance(_context).getPropertyLong("sec.expire",System.currentTimeMillis()/1000 + RSATools.RSAKEY_EXPIRE_DUR)), false);
			break;
		case MoimRequest.IMODE_MOIM_CHANGEACCOUNT:
			if (numberOfParams != 6)
				return lnRecvMsg;
			_res = MoimProtocolHelper.changeAccount(strData[1], strData[2], strData[3], strData[4], strData[5], RSATools.getPublicKey(_context), String.valueOf(PropertyUtil.getInstance(_context).getPropertyLong("sec.expire",System.currentTimeMillis()/1000 + RSATools.RSAKEY_EXPIRE_DUR)), false);
			break;
		case MoimRequest.IMODE_MOIM_DELETE_ACCOUNT:
			String delMode = "0";
			// Needs at least three elements; delMode stays "0" unless exactly four are given, so
			// with five the fourth value is ignored.
			if (numberOfParams < 3)
				return lnRecvMsg;
			if (numberOfParams == 4) {
				delMode = strData[3];
			}
			_res = MoimProtocolHelper.deleteAccount(strData[1], strData[2], delMode, false);
			break;
		case MoimRequest.IMODE_MOIM_REQ_MAILPASSWD:
			if (numberOfParams != 5)
				return lnRecvMsg;
			_res = MoimProtocolHelper.findPasswd(strData[1], strData[2], strData[3], strData[4], false);
			break;
		case MoimRequest.IMODE_MOIM_CHANGEMAIL:
			if (numberOfParams != 5)
				return lnRecvMsg;
			_res = MoimProtocolHelper.changeEmail(strData[1], strData[2], strData[3], strData[4], false);
			break;
		case MoimRequest.IMODE_MOIM_CHANGEPHONE:
			if (numberOfParams != 5)
				return lnRecvMsg;
			_res = MoimProtocolHelper.changePhone(strData[1], strData[2], strData[3], strData[4], false);
			break;
		case MoimRequest.IMODE_MOIM_CHANGEPASSWD:
			// Changing the password, and the notice list below, read strData[1] and strData[2]
			// without a count check, so callers must pass at least three elements.
			_res = MoimProtocolHelper.changePasswd(strData[1], strData[2], false);
			break;
		case MoimRequest.IMODE_MOIM_SETPROFILE:
			// Ten elements send nine fields, nine send eight plus "N", four to eight send the
			// first three, and three send two plus "N"; fewer leaves _res null.
			if (numberOfParams == 10) {
				_res = MoimProtocolHelper.setProfile(strData[1], strData[2], strData[3], strData[4], strData[5], 
						strData[6], strData[7], strData[8], strData[9], false);
			} else if (numberOfParams == 9) {
				_res = MoimProtocolHelper.setProfile(strData[1], strData[2], strData[3], strData[4], strData[5], 
						strData[6], strData[7], strData[8], "N", false);
			} else if (numberOfParams > 3) {
				_res = MoimProtocolHelper.setProfile(strData[1], strData[2], strData[3], false);

			} else if (numberOfParams == 3) {
				_res = MoimProtocolHelper.setProfile(strData[1], strData[2], "N", false);
			}
			break;
		case MoimRequest.IMODE_MOIM_GET_NOTILIST:
			_res = MoimProtocolHelper.getNotiList(strData[1], strData[2], false);
			break;

		}

		// An early return above skips both this block and publishProgress, and with _res null,
		// onPostExecute skips updateUI.
		if (_res != null) {
			// Command 6 with result code "8" is processed like a success even though isSuccess is
			// false.
			if (_res.isSuccess() || (_command == 6 && _res.getResCode().equals("8"))) {
				processResponse(_res);
			}
		}
		publishProgress(0);
		return lnRecvMsg;
	}

	private void processResponse(MoimResponse res) {
		int szMsg = res.getSizeOfParams() ;
		for (int i = 0; i < szMsg; i++) {
			// Each parameter map carries its own output mode, which tells the listener or the data
			// manager how to handle it.
			Map pMap = res.getParamMap(i);
			String outmode = (String) pMap.get(MoimResponse.KEY_OUTPUTMODE) ;

			// The listener may consume the response; otherwise the data manager parses it.
			if (_listener == null || !_listener.processResponse(AysncTaskerDef.CMDTYPE_AUTH, Integer.toString(_command), outmode, pMap)) {
				bLoginRefreshNeed	|= MoimDataManager.getInstance(_context).parseResponse(Integer.toString(_command), outmode, pMap);
			} 
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

	}

	@Override
	protected void onPostExecute(Long result) {
		if (_progressDlg != null)  {
			try {
				// The dismiss is wrapped in a try because it can throw when the dialog's window is
				// already gone.
				_progressDlg.dismiss();
				_progressDlg = null;
			} catch (Exception e) {}
		}

		if (_listener != null && _res != null) {
			// The result code is passed on as the response's string, without converting it to a
			// number.
			_listener.updateUI(AysncTaskerDef.CMDTYPE_AUTH, Integer.toString(_command), _res.getResCode(), _res.getResMsg());
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		if (_progressDlg != null)  {
			try {
				_progressDlg.dismiss();
				_progressDlg = null;
			} catch (Exception e) {}
		}
		// Cancelling closes the dialog without calling updateUI.
		super.onCancelled();
	}

	/**
	 * Like any Toast, this must run on a thread with a Looper, normally the UI thread.
	 */
	public void ShowMessage(Activity activity, final String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}
}

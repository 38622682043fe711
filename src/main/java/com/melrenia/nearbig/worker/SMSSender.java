/*
 * Sends one text message to each member in a list from a background thread, behind a spinner that
 * cannot be cancelled. Each send is also recorded in the device's sent-SMS store. When sending
 * ends, the spinner is dismissed and the listener gets an SMS-type "0" update.
 */
package com.melrenia.nearbig.worker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.SmsManager;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.AysncTaskerDef;

import java.util.ArrayList;

public class SMSSender extends AsyncTask<String, Integer, Integer> 
{
	private Activity _activity = null;
	private ProgressDialog _progressDlg = null;
	private int regType = 0;
	private AsyncTaskerUIListener _listener = null;
	private ArrayList<BaseMember> _listMember = null;
	
	
	public SMSSender(Activity activity, ArrayList<BaseMember> mlist, AsyncTaskerUIListener l) {
		this._activity = activity;
		this._listMember = mlist;
		this._listener = l;
	}
		
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is created only while the activity is still alive, which is why the later
		// steps check it for null.
		if( !_activity.isFinishing() ){
			_progressDlg = new ProgressDialog(_activity);
			_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDlg.setMessage(_activity.getString(R.string.msg_common_sms_sending));
			_progressDlg.setIndeterminate(false);
			_progressDlg.setCancelable(false);
			_progressDlg.show();
		}
	}
	@Override
	protected Integer doInBackground(String... params){
		String msg = params[0];
		
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> message = null;
		// long messages are sent as multipart SMS
		ArrayList<String> parts = smsManager.divideMessage(msg);
		if( parts.size() > 1){
	        message = parts;
	    }
		
		// One ContentValues is reused: the body stays fixed and the address is overwritten for
		// each member before the insert.
		ContentValues values = new ContentValues();
		values.put("body", msg.toString());
		ContentResolver cr = _activity.getContentResolver();
		// An empty member list sends nothing but still reports "0" afterwards.
		for(int i = 0 ; i < _listMember.size(); i ++){
			BaseMember bm = _listMember.get(i);
			if( message != null)
				smsManager.sendMultipartTextMessage(bm.getPhoneNum(), null, message, null, null);
			else 
				smsManager.sendTextMessage(bm.getPhoneNum(), null, msg, null, null);

			values.put("address", bm.getPhoneNum());
			cr.insert(Uri.parse("content://sms/sent"), values);
		}
		return 0;
	}
	@Override
	protected void onPostExecute(Integer val) {
		super.onPostExecute(val);
		if( this._progressDlg != null && !this._activity.isFinishing())
		{
			_progressDlg.dismiss();
		}
		_progressDlg = null;
		// Reports "0" in every case; no per-recipient status is gathered, since no sent or
		// delivery intents are passed.
		if(this._listener != null) _listener.updateUI(AysncTaskerDef.CMDTYPE_SMS, "0");
	}	
	@Override
	protected void onCancelled() {
		if( this._progressDlg != null && !this._activity.isFinishing())
		{
			_progressDlg.cancel();
		}
		_progressDlg = null;
		super.onCancelled();
	}

}

/*
 * Logs the user out in the background behind a spinner that cannot be cancelled. It clears the
 * stored user key, cancels a first-time task if one exists, and halts the punch client. It then
 * logs out of presence and resets properties, the push token, the database and the configuration.
 * Back on the UI thread, it picks the next start view from the registration type, resets the main
 * activity if one exists, and sends a logout "0" update.
 */
package com.melrenia.nearbig.worker;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.AysncTaskerDef;
import com.melrenia.nearbig.manager.PresenceManager;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.punch.PunchClient;
import com.melrenia.util.PropertyUtil;

public class logoutTasker extends AsyncTask<String, Integer, Integer> 
{
	private Context _context = null;
	private ProgressDialog _progressDlg = null;
	private int regType = 0;
	private AsyncTaskerUIListener _listener = null;
	
	
	public logoutTasker(Context context, AsyncTaskerUIListener l) {
		this._context = context;
		this._listener = l;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		_progressDlg = new ProgressDialog(_context);
		_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDlg.setMessage(_context.getString(R.string.msg_common_app_logout));
		_progressDlg.setIndeterminate(false);
		_progressDlg.setCancelable(false);
		_progressDlg.show();
	}
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
	}	
	@Override
	protected Integer doInBackground(final String... params){
		NMConfiguration conf = NMConfiguration.getInstance(_context);
		// Read before conf.reset() at the end, because onPostExecute needs the value from before
		// logout to choose the start view.
		regType = conf.getRegType();
		conf.setUOPK(-1);
		
		if(DoMoimFirstTasker.getInstance() != null) DoMoimFirstTasker.getInstance().cancel(true);
		
		PunchClient _punchC = PunchClient.getInstance(_context);
		if(_punchC != null){
			_punchC.halt(0, 0);
		}
		
		// wait up to 5 times for the punch client to stop
		int max = 5;
		try{
			// At most 5 × 500 ms, about 2.5 seconds, after which logout goes on even if the client
			// is still working.
			while( _punchC.isWorking(true) && max-- > 0 ){
				Thread.sleep(500);
			}
		}catch(Exception ex){}
		
		PresenceManager.getInstance(_context).logout();
		
		//---------- 실제적인 로그아웃 및 DB 초기화 및 매니져별 리셋
		PropertyUtil.getInstance(_context).reset();
		MoimProtocolHelper.setC2DMToken(1, "", false);
		MoimDBAdapter.getInstance(_context).reset();
		conf.reset();
		return 0;
	}
	@Override
	protected void onPostExecute(Integer val) {
		super.onPostExecute(val);

		if ( _progressDlg != null && _progressDlg.isShowing()){
			try { _progressDlg.dismiss(); } catch (Exception e){ }
		}
		_progressDlg = null;
		
		// Registration type 1 leads to the "AuthLoginOnce" start view; any other value leads to
		// "AuthMain".
		if( this.regType == 1)
			PropertyUtil.getInstance(_context).setProperty("auth.startView", "AuthLoginOnce");
		else
			PropertyUtil.getInstance(_context).setProperty("auth.startView", "AuthMain");
		
		
		// The main activity is reconfigured and reset only if an instance exists.
		if(NeMoimActivity.getInstance() != null)
		{
			NeMoimActivity.getInstance().initConfigure();
			NeMoimActivity.getInstance().resetAll();
		}
		
		if(this._listener != null) _listener.updateUI(AysncTaskerDef.CMDTYPE_LOGOUT, "0");
	}	
	@Override
	protected void onCancelled() {
		if ( _progressDlg != null && _progressDlg.isShowing()){
			try { _progressDlg.dismiss(); } catch (Exception e){ }
		}
		_progressDlg = null;
		super.onCancelled();
	}
}

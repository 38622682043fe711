/*
 * Connects the device to a bookmarked Wi-Fi network, identified by BSSID, behind a spinner that
 * cannot be cancelled. The worker thread registers a scan receiver, requests a scan and blocks on
 * a local lock. The scan callback finds the network, saves a configuration with the stored
 * password and asks for a reconnect. It records its progress in connectStatus and a result code in
 * _retCode, then notifies the lock. After waking, the worker unregisters the receiver and, if a
 * reconnect was requested, polls until the connection appears. onPostExecute turns the code into a
 * result dialog, and a retry button can start the whole sequence again.
 */
package com.melrenia.nearbig.worker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.nearbig.service.WifiScanReceiver;
import com.melrenia.util.NetUtils;
import com.melrenia.util.WifiConfUtil;

import java.util.List;

public class WifiConnectTasker extends AsyncTask<Object, Integer, Integer> 
{
	private Context _context = null;
	private WifiTagBookmarkItem _wifiItem = null;
	private ProgressDialog _progressDlg = null;
	
	/**
	 * Result codes returned by doInBackground and mapped to messages and dialogs in
	 * showCustomDialog.
	 */
	private final int RS_CONNECT_SUCESS = 0;
	private final int RS_TIMEOUT = 1;
	private final int RS_NOTFOUND_WIFI = 2;
	private final int RS_FAIL_ADDCONF= 3;
	private final int RS_FAIL_RECONNECT = 4;
	private final int RS_FAIL_WIFI_CONNECT = 5;
	private final int RS_ALREADY_CONNECTED = 10;
	
	private int regType = 0;
	
	/**
	 * Progress stages stored in connectStatus. Their order matters because doInBackground compares
	 * them with >= and <. CT_REQ_RECONN is 10, the same value as RS_ALREADY_CONNECTED.
	 */
	private final int CT_START         = 0;
	private final int CT_REG_RECEIVER  = 1;
	private final int CT_SCAN_RECEIVE  = 2;
	private final int CT_FIND_WIFI     = 3;
	private final int CT_MAKE_WIFI_CONF= 4;
	private final int CT_END_RECEIVER  = 5;
	
	private final int CT_REQ_RECONN    = 10;
	
	/**
	 * -1 means no outcome has been recorded yet. It becomes RS_TIMEOUT at the end, or is returned
	 * as is when no bookmark item is passed.
	 */
	private Integer _retCode = -1;
	/**
	 * Written by the scan callback and read by the worker thread after it wakes.
	 */
	private int connectStatus = 0;
	
	public WifiConnectTasker(Context context) {
		this._context = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		_progressDlg = new ProgressDialog(_context);
		_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDlg.setMessage(_context.getString(R.string.lb_common_progress_searching));
		_progressDlg.setIndeterminate(false);
		_progressDlg.setCancelable(false);
		_progressDlg.show();
	}
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if( this._progressDlg != null)
			_progressDlg.setMessage(progress[0].toString());
	}	
	@Override
	protected Integer doInBackground(final Object... params) {
		// Local monitor: the scan callback notifies it and the worker waits on it.
		final Object lock = new Object();
		if(params != null && params.length > 0 && params[0] instanceof  WifiTagBookmarkItem){
			_wifiItem = (WifiTagBookmarkItem) params[0];
		}else
			return _retCode;
		
		if(NetUtils.isWifiConnected(_context, _wifiItem.getWifiBSSID())){
			// Returns 10, which showCustomDialog handles as RS_ALREADY_CONNECTED.
			_retCode = CT_REQ_RECONN;
			return _retCode;
		}
		
		WifiScanReceiver.OnWifiScanListener onWifiScanListener = new WifiScanReceiver.OnWifiScanListener(){
			@Override
			public void onWifiScanComplite(List<ScanResult> listScanResult) {
				try {
					connectStatus = CT_SCAN_RECEIVE;
					
					// Null when the bookmarked BSSID is not among the scan results.
					ScanResult scanResult = NetUtils.getConnectableWifiScanResult(listScanResult, _wifiItem.getWifiBSSID());
					
					if( scanResult != null){
						connectStatus = CT_FIND_WIFI;
						
						String security = WifiConfUtil.getScanResultSecurity(scanResult);
		        		// A saved configuration for the SSID is reused if one exists, but its
		        		// security is set again below with the stored password.
		        		WifiConfiguration conf = NetUtils.findWifiConfiguration(_context, _wifiItem.getWifiSSID());
		        		if( conf == null){
		        			conf = new WifiConfiguration();
		        			conf.SSID = scanResult.SSID;

		        			// Saved configurations take the SSID in double quotes, so a raw MyNet
		        			// is stored with quotes around it.
		        			if(!conf.SSID.startsWith("\"") || !conf.SSID.endsWith("\"")) {
		        				conf.SSID = "\"" + NetUtils.clearDoubleQuotesSsid(scanResult.SSID) + "\"";
		        			}
						}
		        		WifiConfUtil.setupSecurity(conf, security, _wifiItem.getWifiPw());
						
		        		connectStatus = CT_MAKE_WIFI_CONF;
        				// A negative result from the save counts as a failure to add the
        				// configuration.
        				if( NetUtils.saveWifiConfiguration(_context, conf) > -1){
        					boolean retReConn = NetUtils.requestWifiReconnect(_context, conf.networkId);
        					if( retReConn){
        						connectStatus = CT_REQ_RECONN;
        					}else{
        						_retCode = RS_FAIL_RECONNECT;
        					}
        				}else
							_retCode = RS_FAIL_ADDCONF;
					}else
						_retCode = RS_NOTFOUND_WIFI;
				}catch(Exception ex){
					Log.e("WifConnectTasker", "wifi configuration failed", ex);
					_retCode = RS_FAIL_ADDCONF;
				}
				
				
				// Every path except a successful reconnect request marks the callback as finished,
				// so the worker skips both the extra wait and the connection poll.
				if( WifiConnectTasker.this.connectStatus != CT_REQ_RECONN)
					connectStatus = CT_END_RECEIVER;
				
				
				// Wakes the worker whether or not the configuration succeeded.
				synchronized(lock){
					lock.notify();
				}
			}
		};
		
		// Re-Scan Wifi Resources.
		//Request WifiScan
        WifiScanReceiver wifiScanReceiver = new WifiScanReceiver(onWifiScanListener);
        // Registered before the scan is requested, so that results which arrive quickly are still
        // received.
        _context.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        connectStatus = CT_REG_RECEIVER;
        
    	NetUtils.requestWifiScan(_context);
    	
    	synchronized (lock) {
	        try {
				// First waits up to 10 seconds for the callback. If the callback has already
				// notified, the status is CT_END_RECEIVER or CT_REQ_RECONN, and no second wait
				// happens.
				lock.wait(10 * 1000);
			} catch (Exception e) {}
	        
		    // A status from 2 to 4 means the first wait timed out while the callback was partway
		    // through, so it gets up to 20 more seconds.
		    if( connectStatus >= CT_SCAN_RECEIVE && connectStatus < CT_END_RECEIVER ){
		    	// scan received but connection setup still in progress
		    	try {
					lock.wait( 20 * 1000);
				} catch (Exception e) {}
		    }else{
		    	Log.e("WifConnectTasker", "connectStatus:" + connectStatus + "_retCode:" + _retCode );
		    }
	        
		    try { 
		    	_context.unregisterReceiver(wifiScanReceiver); 
		    }catch(Exception e){}
		    
		     if( connectStatus == CT_REQ_RECONN ){
		    	 boolean isSuccess = false;
				 // Polls up to 300 times, waiting 20 ms between checks (about 6 seconds), for the
				 // device to report a connection to the bookmarked BSSID.
				 for(int i = 0 ; i < 300; i ++){
				    if(NetUtils.isWifiConnected(_context, _wifiItem.getWifiBSSID()) ){
				    	isSuccess = true;
				    	break;
				    }
				    try {
						lock.wait(20);
					} catch (Exception e) {}
				}
				if( isSuccess){
					_retCode = RS_CONNECT_SUCESS;
				}else 
					_retCode = RS_FAIL_WIFI_CONNECT;
		     }
    	}
        
        // Still -1 here means the scan callback never recorded a result in time.
        if(_retCode == -1) _retCode = RS_TIMEOUT;
	    
	    return _retCode;
	}
	@Override
	protected void onPostExecute(Integer val) {
		super.onPostExecute(val);
		if ( _progressDlg != null && _progressDlg.isShowing()){
			try { _progressDlg.dismiss(); } catch (Exception e){ }
		}
		_progressDlg = null;
		
		showCustomDialog(val);
	}	
	@Override
	protected void onCancelled() {
		if ( _progressDlg != null && _progressDlg.isShowing()){
			try { _progressDlg.dismiss(); } catch (Exception e){ }
		}
		_progressDlg = null;
		super.onCancelled();
	}


	/**
	 * Maps a result code to a message, then builds a dialog. Success and already-connected get an
	 * OK-only dialog, and the failure codes get a retry/cancel dialog. A code with no case, such
	 * as -1, leaves the dialog null and nothing is shown.
	 */
	protected void showCustomDialog(int id) {
		Dialog dialog = null;
		
		String msg = "";
		switch (id) {

			case RS_CONNECT_SUCESS:{
				msg = _context.getString(R.string.msg_success_conn_wifi);
				break;
			}
			case RS_TIMEOUT:
			case RS_NOTFOUND_WIFI:{
				msg = _context.getString(R.string.msg_fail_not_found_wifi);
				break;
			}
			case RS_FAIL_ADDCONF:{
				msg = _context.getString(R.string.msg_fail_reg_wifi_info);
				break;
			}
			case RS_FAIL_RECONNECT:
			case RS_FAIL_WIFI_CONNECT:{
				msg = _context.getString(R.string.msg_fail_conn_wifi);
				break;
			}
			
			case RS_ALREADY_CONNECTED:{
				msg = _context.getString(R.string.msg_already_connected);
				break;
			}
		}
		
		switch (id) 
		{
			case RS_CONNECT_SUCESS:
			case RS_ALREADY_CONNECTED:
			{
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(_context);
				customBuilder.setMessage(msg)
					.setPositiveButton(_context.getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog =  customBuilder.create();
				break;
			}
			
			case RS_TIMEOUT:
			case RS_NOTFOUND_WIFI:
			case RS_FAIL_ADDCONF:
			case RS_FAIL_RECONNECT:
			case RS_FAIL_WIFI_CONNECT:{
				
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(_context);
				customBuilder.setMessage(msg)
					.setPositiveButton(_context.getString(R.string.lb_common_retry), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
									
							// A retry runs a new tasker with the same bookmark. From API 11 on, it
							// uses the thread pool so it runs in parallel rather than on the
							// serial default executor.
							if (Build.VERSION.SDK_INT >=11) {
								new WifiConnectTasker(_context).executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR, _wifiItem);
							}else
								new WifiConnectTasker(_context).execute(_wifiItem);

							dialog.dismiss();
						}
				}).setNegativeButton(_context.getString(R.string.lb_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog =  customBuilder.create();
				break;
			}
		}
		
		if( dialog != null){
			dialog.show();
		}	
	}
}

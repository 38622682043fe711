/*
 * Background thread that records the current Wi-Fi network in the WIFIHistory table for the
 * current user, taking the BSSID from wifiInfo4Prs[0] and the SSID from wifiInfo4Prs[1]. If both
 * location permissions are granted, GPS is enabled and a usable fix with a place name is found, it
 * also stores coordinates. Once that row is written, it sends a bookmark-manage request through
 * DoMoimNetWorker. Otherwise it writes only the connection time and SSID. The thread registers
 * itself as the worker's listener only when it has its own uiListener, and forwards a successful
 * result to that listener.
 */
package com.melrenia.nearbig.wifitag;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;

import java.util.Map;

public class WifiHistoryAddThread extends Thread implements AsyncTaskerUIListener {

	private Context context;
	private AsyncTaskerUIListener uiListener;
	/**
	 * Filled in run as latitude, longitude and place name strings, and read again in updateUI when
	 * the server reply arrives.
	 */
	private String[] locInfo;
	private String[] wifiInfo4Prs;
	
	
	public WifiHistoryAddThread(Context context,String[] wifiInfo4Prs){
		this(context, null, wifiInfo4Prs);
	}
	
	public WifiHistoryAddThread(Context context, AsyncTaskerUIListener listener,String[] wifiInfo4Prs){
		this.context = context;
		this.uiListener = listener;
		this.wifiInfo4Prs = wifiInfo4Prs;
	}
	
	@Override
	public void run() {
		try {
			boolean   sendGpsInfo = false;
			if((AppPermissionUtil.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)==true) &&
					AppPermissionUtil.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)==true) {

				LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {

					locInfo = AndroidTools.getGPSLocationToString(context);

					// A fix is accepted only with at least three entries, non-zero latitude and
					// longitude, and a trimmed place name longer than 2 characters. For example,
					// {"37.5","127.0","Seoul"} passes, while a latitude of "0" fails. A
					// non-numeric coordinate throws to the catch at the end, so neither row write
					// happens.
					if (locInfo != null && locInfo.length > 2 && Double.parseDouble(locInfo[0]) != 0 && Double.parseDouble(locInfo[1]) != 0 &&
							locInfo[2] != null && locInfo[2].trim().length() > 2) {
						ContentValues initialValues = new ContentValues();
						// Stored in seconds, not milliseconds.
						initialValues.put("regTime", System.currentTimeMillis() / 1000);
						initialValues.put("wifiSSID", wifiInfo4Prs[1]);
						initialValues.put("latitude", Double.parseDouble(locInfo[0]));
						initialValues.put("longitude", Double.parseDouble(locInfo[1]));
						initialValues.put("locName", locInfo[2]);
						initialValues.put("hasGPS", 1);
						// insert a new row when no existing row was updated
						if (1 > MoimDBAdapter.getInstance(context).updateAnyTable("WIFIHistory",
								"wifiBSSID" + " = ? and " + "ownerUopk" + "=? ",
								new String[]{wifiInfo4Prs[0],String.valueOf(NMConfiguration.getInstance(context).getUOPK())},
								initialValues)) {
							// The update returned fewer than 1 changed row, so no row exists for
							// this BSSID and user. The identity columns are added only for the
							// insert, because the update matched on them.
							initialValues.put("name", wifiInfo4Prs[1]);
							initialValues.put("wifiBSSID", wifiInfo4Prs[0]);
							initialValues.put("ownerUopk", NMConfiguration.getInstance(context).getUOPK());
							if (MoimDBAdapter.getInstance(context).insertAnyTable("WIFIHistory", initialValues) > 0)
								sendGpsInfo = true;
							else
								sendGpsInfo = false;
						} else {
							// An existing row was updated, which counts as success, so the request
							// is still sent.
							sendGpsInfo = true;
						}

						if (sendGpsInfo == true) {
							// On API 11 and later, the thread-pool executor lets this task run
							// alongside others instead of waiting on the default serial executor.
							if (Build.VERSION.SDK_INT >= 11) {
								// Arguments are the mode, the code "101", the SSID, the BSSID,
								// latitude, longitude and place name, followed by nine empty
								// strings.
								new DoMoimNetWorker(context, uiListener != null ? this : null, false).
										executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
												new String[]{Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE), "101",
														wifiInfo4Prs[1],
														wifiInfo4Prs[0],
														locInfo[0], locInfo[1], locInfo[2],
														"", "", "", "", "", "", "", "", ""});
							} else {
								new DoMoimNetWorker(context, uiListener != null ? this : null, false).
										execute(new String[]{Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE), "101",
												wifiInfo4Prs[1],
												wifiInfo4Prs[0],
												locInfo[0], locInfo[1], locInfo[2],
												"", "", "", "", "", "", "", "", ""});
							}
						}
					}
				}
			}

			// Runs when the GPS path was skipped or its insert failed. The row then gets only the
			// time and SSID, with no coordinates.
			if(sendGpsInfo == false){
				ContentValues initialValues = new ContentValues();
				initialValues.put("regTime", System.currentTimeMillis()/1000);
				initialValues.put("wifiSSID", wifiInfo4Prs[1]);

				// insert a new row when no existing row was updated
				if(1 > MoimDBAdapter.getInstance(context).updateAnyTable("WIFIHistory",
					"wifiBSSID" + " = ? and " + "ownerUopk" + "=? ",
					new String[]{wifiInfo4Prs[0],String.valueOf(NMConfiguration.getInstance(context).getUOPK())},
						initialValues)){
					initialValues.put("name", wifiInfo4Prs[1]);
					initialValues.put("wifiBSSID", wifiInfo4Prs[0]);
					initialValues.put("ownerUopk", NMConfiguration.getInstance(context).getUOPK());
					MoimDBAdapter.getInstance(context).insertAnyTable("WIFIHistory", initialValues);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean updateUI(int cmdType, String... strData) {
		boolean isWorked = false;
		if(uiListener != null){
			//콜백
			if(cmdType == CMDTYPE_MOIM){
				if(strData[0].equals(String.valueOf(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE)) && strData[1].equals("0")){
					uiListener.updateUI(CMDTYPE_NO_AYSNC_CALL, strData[0], strData[1], wifiInfo4Prs[0], locInfo[0], locInfo[1], locInfo[2]);
					isWorked = true;
				}
			}
		}
		return isWorked;
	}

	@Override
	public void preExecute(int cmdType, String... strData) {
	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map _resParam) {
		return false;
	}
}

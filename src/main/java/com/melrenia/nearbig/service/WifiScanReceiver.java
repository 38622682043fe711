/*
 * On a scan-results broadcast, it reads the latest results from WifiManager, hands them to the
 * listener given at construction, then unregisters itself.
 */
package com.melrenia.nearbig.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * 와이파이 스캔 결과를 리스너에 전달하고 스스로 등록을 해제하는 BroadcastReceiver이다.
 */
public class WifiScanReceiver extends BroadcastReceiver {
	private OnWifiScanListener _mWifiScanListener = null;
	
	public WifiScanReceiver(OnWifiScanListener wifiScanListener) {
		super();
		_mWifiScanListener = wifiScanListener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// 스캔 완료 후 얻어진 Scan 결과를 가져온다.
		List<ScanResult> listScanResult = wifiManager.getScanResults(); 
		// The listener is called with no null check, so a non-null listener is required.
		_mWifiScanListener.onWifiScanComplite(listScanResult);
		try {
			// unregisterReceiver throws if this receiver is not registered on that context, e.g.
			// on a second delivery; the exception is ignored.
			context.unregisterReceiver(this);
		}
		catch(Exception ex) {}
	}
	
	public interface OnWifiScanListener {
		public abstract void onWifiScanComplite(List<ScanResult> listScanResult);
	}
}

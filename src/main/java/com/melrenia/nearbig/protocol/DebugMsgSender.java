/*
 * Uploads debug text and crash reports to the debug log URL as UTF-8 form posts with shphone and
 * msg fields. As an AsyncTask, doInBackground posts in the background and puts the app version in
 * front of the message. doPostHttp sends the same post synchronously and reports whether the
 * server answered 200. ACRA calls send, which passes the crash report text through doPostHttp
 * under the sender name ACRA.
 */
package com.melrenia.nearbig.protocol;

import android.content.Context;
import com.melrenia.nearbig.conf.ServerInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DebugMsgSender extends AsyncTask<String, Void, HttpResponse> implements ReportSender {
	public static final String TAG = "DebugSender";
	/**
	 * Static and non-final, so every instance and the static doPostHttp use whatever URL it holds
	 * at call time.
	 */
	public static String _svrHttpURL = ServerInfo.DEBUG_LOG_URL;
	private Context _context;
	
	
	/**
	 * Reads versionName for the APPVER prefix; if the package is not found, version stays null and
	 * messages carry APPVER=null.
	 */
	public DebugMsgSender(Context c) {
		_context = c;
		try {
			PackageInfo i = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
			version = i.versionName;
		} catch(PackageManager.NameNotFoundException e) {
		}
	}
	
	@Override
	protected HttpResponse doInBackground(String... data) {
		HttpResponse response = null;
		String result = "";
		String url = _svrHttpURL;
		AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android");
	    
	    try {
	    	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    			    	
	    	nameValuePairs.add(new BasicNameValuePair("shphone", data[0]));
	    	nameValuePairs.add(new BasicNameValuePair("msg", "APPVER=" + version + "\n" + data[1]));

	    	HttpParams params = httpclient.getParams();
	    	// Both the connect and the read time out after 5000 ms.
	    	HttpConnectionParams.setConnectionTimeout(params, 5000);
	    	HttpConnectionParams.setSoTimeout(params, 5000);		    		    		
	        HttpPost httppost = new HttpPost(url);
	        UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
	        httppost.setEntity(entityRequest);
	        response = httpclient.execute(httppost);	        
	        
	        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        }
	        Log.d(TAG, "result:" + result);
		} catch (IOException e) {
	        e.printStackTrace();
		} catch (Exception e) {
	        e.printStackTrace();
		} 
		finally {
	    	   // The client is shut down and closed on every path, including after a caught
	    	   // exception.
	    	   httpclient.getConnectionManager().shutdown();
	    	   httpclient.close();
	    }
	    
	    return response;
	}
	
	String version;

	/**
	 * Posts msg with no version prefix and returns true only on HTTP 200; any exception, including
	 * a timeout after 5000 ms, yields false.
	 */
	public static boolean doPostHttp(String shphone, String msg) {
		boolean bOK = false;
		String result = "";
		String url = _svrHttpURL;
		AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android");

	    try {	    	
	    	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    	
	    	nameValuePairs.add(new BasicNameValuePair("shphone", shphone));
	    	nameValuePairs.add(new BasicNameValuePair("msg", msg));
	    	
	    	HttpParams params = httpclient.getParams();
	    	HttpConnectionParams.setConnectionTimeout(params, 5000);
	    	HttpConnectionParams.setSoTimeout(params, 5000);		    		    		
	        HttpPost httppost = new HttpPost(url);
	        UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
	        httppost.setEntity(entityRequest);
	        HttpResponse response = httpclient.execute(httppost);	        
	        
	        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        	bOK = true;
	        } else {
	        	bOK = false;
	        }
	        Log.d(TAG, "result:" + result);
		} catch (IOException e) {
	        e.printStackTrace();
	        return bOK;
		} catch (Exception e) {
	        e.printStackTrace();
	        return bOK;
		} finally {
	    	   httpclient.close();
	    }
	    
	    return bOK;
	}
    
	@Override
	public void send(CrashReportData report) throws ReportSenderException {
        String shphone = "ACRA"; //sender phone
		String msg = report.toString();
		
		if (!doPostHttp(shphone, msg)) {
			throw new ReportSenderException("Crash report upload failed");
		}
	}
}

/*
 * Runs one location lookup off the UI thread and passes the outcome to a listener on the UI
 * thread. The lookup is chosen by a numeric command in the first string argument. doInBackground
 * fills either a string array or an address list. onPostExecute then either gives the address list
 * to a map screen or passes the array's fields to updateUI. A static slot holds the most recently
 * constructed helper, so callers can check whether a lookup is still running before they start
 * another.
 */
package com.melrenia.nearbig.worker;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.AysncTaskerDef;
import com.melrenia.nearbig.map.SelectLocationMapActivity;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.GPSTools;

import java.util.List;

public class GpsHelper extends AsyncTask<String, Integer, Long>
{
	/**
	 * Command codes compared with the parsed first argument in doInBackground; any other value, or
	 * one that cannot be parsed, takes the plain latitude/longitude branch.
	 */
	public static final int GET_GPSLOC = 4000;
	public static final int GET_GPSLOCNADDR = 4001;
	public static final int GET_GPSLOC4PRS = 4002;
	public static final int GET_GPSLOC4LATLNG= 4003;
	public static final int GET_LATLNG4GPSLOC= 4100;
	public static final int GET_GPSMYPOINT = 4004;
	
	
	private Context _context = null;
	private AsyncTaskerUIListener _listener = null;
	private String[] _result = null;
	private List<Address> _resultAddress = null;
	
	/**
	 * Read in onPostExecute to tag the result and to pick the address-list path, so it must be set
	 * during doInBackground.
	 */
	private int _command = 0;
	private static GpsHelper _instance = null;
	
	public GpsHelper(Context context, AsyncTaskerUIListener l) {
		this._context = context;
		this._listener = l; 
		// The static instance points to the most recently constructed helper until that helper
		// finishes or is cancelled.
		_instance = this;
	}
	
	public static GpsHelper getInstance(){ return _instance;}
	/**
	 * True when no helper has been built yet, or when the latest one is pending or finished; only
	 * a running latest helper returns false. Only the latest instance is checked, so an older
	 * helper that is still running is not seen here.
	 */
	public static boolean canWork(){
		return (_instance == null || _instance.getStatus() != Status.RUNNING );
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(this._listener != null){
			_listener.preExecute(9);
		}
	}
	
	@Override
	protected Long doInBackground(String... strData) {
		
		_command = 0;
		
		try{
			// If parsing throws, the command stays 0 and falls through to the default
			// latitude/longitude branch.
			_command = Integer.parseInt(strData[0]);
		}catch(Exception ex){}
		
		if(_command == GET_GPSLOCNADDR){
			
			_result = AndroidTools.getGPSLocationToString(_context);			
			
		}else if(_command == GET_GPSLOC4PRS){
			
			_result = AndroidTools.getGPSLocation4PRS(_context);

				
		// address for the given latitude/longitude
		}else if( _command == GET_GPSLOC4LATLNG){
			
			// strData[1] and strData[2] must hold decimal latitude and longitude, and parse errors
			// here are not caught. The result pairs the address with the coordinates joined by a
			// semicolon, for example "37.5;127.0".
			String addr = AndroidTools.getCurrentAddrss(_context, Double.parseDouble(strData[1]), Double.parseDouble(strData[2]));
			_result = new String[]{addr, strData[1]+";"+strData[2]};
			
		}else if( _command == GET_GPSMYPOINT){
			double gpsdata[] = AndroidTools.getGPSLocation(_context);
			String addr = AndroidTools.getCurrentAddrss(_context, gpsdata[0], gpsdata[1]);
			// Three fields, latitude, longitude and address, which onPostExecute passes on as
			// three values.
			_result = new String[]{String.valueOf(gpsdata[0]), String.valueOf(gpsdata[1]), addr};
		} else if( _command == GET_LATLNG4GPSLOC){
			// Fills only _resultAddress and leaves _result null, which decides the fallback in
			// onPostExecute.
			_resultAddress = AndroidTools.getFromLocationName(_context, strData[1], Integer.parseInt(strData[2]));
			
		} else{
			double gpsdata[] = AndroidTools.getGPSLocation(_context);
			_result = new String[]{String.valueOf(gpsdata[0]), String.valueOf(gpsdata[1])};
		}
		
		long lnRecvMsg = 1;
		publishProgress(0);
		return lnRecvMsg;
	
	}	
	@Override
	protected void onProgressUpdate(Integer... progress) {}
	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
		// Frees the static slot only if no newer helper has replaced it.
		if(_instance == this) _instance = null;
		if(this._listener == null) return;
		if(_command == GET_LATLNG4GPSLOC){
			if(_listener instanceof SelectLocationMapActivity){
				// If the map screen reports that it handled the list, nothing else is sent.
				// Otherwise _result is null for this command, so the listener gets the "-1"
				// no-read message.
				if(((SelectLocationMapActivity)_listener).processResponse4Address(_resultAddress)){
					// 처리 되었음.
					return;
				}
			}
		}
		
		if(_result == null){
			_listener.updateUI(AysncTaskerDef.CMDTYPE_GPS, Integer.toString(_command), "-1",_context.getString(R.string.msg_cenw_gh_gpsinfo_noread));
		} else {
			// The number of fields forwarded follows the array length: three, two, or otherwise
			// only the first element.
			if( _result.length == 3)
				_listener.updateUI(AysncTaskerDef.CMDTYPE_GPS, Integer.toString(_command), "0",_result[0],_result[1],_result[2]);
			else if( _result.length == 2)
				_listener.updateUI(AysncTaskerDef.CMDTYPE_GPS, Integer.toString(_command), "0",_result[0],_result[1]);
			else 
				_listener.updateUI(AysncTaskerDef.CMDTYPE_GPS, Integer.toString(_command), "0",_result[0]);
		}
		
	}		
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if(_instance == this) _instance = null;
	}
	
	
	
	/**
	 * Callback that builds a three-field result from a delivered Location, reverse-geocoding the
	 * coordinates when no address string comes with it.
	 */
	GPSTools.LocationResult locationR = new GPSTools.LocationResult(){
		@Override
		public void gotLocation(Location location, String locAddrs) {
			_result = new String[3];
			_result[0] = String.valueOf(location.getLatitude());
			_result[1] = String.valueOf(location.getLongitude());
			if( locAddrs != null){
				_result[2] = locAddrs;
			}else
				_result[2] = AndroidTools.getCurrentAddrss(_context, location.getLatitude(), location.getLongitude());
		}
	};

}

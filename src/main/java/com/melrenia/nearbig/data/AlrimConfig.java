/*
 * Keeps notification-alert settings that round-trip through a semicolon-separated string, and
 * plays the alert they describe. The constructor takes the default sound title from a string
 * resource, then parseConfig overwrites fields from the stored string. toString writes the same
 * field order back. playAlrim reads the ringer mode and the settings to choose among an asset
 * sound, a ringtone URI or vibration, and schedules stopAlrim on a Handler three seconds later.
 * The MediaPlayer and Ringtone fields are shared by playAlrim and stopAlrim across calls.
 */
package com.melrenia.nearbig.data;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;

import com.melrenia.nearbig.R;

public class AlrimConfig {

	protected boolean _bAlrimSet = true;
	protected boolean _bPopupNM = false;
	protected boolean _bPopupSO = true;
	/**
	 * Zero selects vibration in playAlrim; any other value allows sound when the ringer is not in
	 * vibrate mode.
	 */
	protected int _alrimType = 1;
	/**
	 * Zero plays _soundInfo as an asset file name; any other value parses it as a ringtone URI.
	 */
	protected int _soundType = 0;
	protected String _soundTitle = "기본알림2";
	protected String _soundInfo = "ns_02.mp3";
	
	Context _context;
	
	public AlrimConfig(Context context, String strConfig) {
		
		_context = context;
		
		// The title is looked up by name, so a missing resource (id 0) leaves the default field
		// value instead of throwing.
		int rcid = context.getResources().getIdentifier("lb_alrim_sound2", "string", context.getPackageName());
		if ( rcid > 0 ) _soundTitle = context.getString(rcid);
		else context.getString(R.string.lb_alrim_sound2);
		
		parseConfig(strConfig);
	}
	
	
	
	public boolean isAlrimSet() {
		return _bAlrimSet;
	}
	public void setAlrimSet(boolean bset) {
		_bAlrimSet = bset;
	}
	
	
	public boolean isPopupNewMessage() {
		return _bPopupNM;
	}
	public void setPopupNewMessage(boolean bset) {
		_bPopupNM = bset;
	}

	
	public boolean isPopupScreenOff() {
		return false;
	}
	public void setPopupScreenOff(boolean bset) {
		_bPopupSO  = bset;
	}

	
	public int getAlrimType() {
		return _alrimType;
	}
	public void setAlrimType(int type) {
		_alrimType = type;
	}
	
	
	public int getSoundType() {
		return _soundType;
	}
	public void setSoundType(int type) {
		_soundType = type;
	}
	public String getSoundTitle() {
		return _soundTitle;
	}
	public void setSoundTitle(String title) {
		_soundTitle = title;
	}
	public String getSoundInfo() {
		return _soundInfo;
	}
	public void setSoundInfo(String info) {
		_soundInfo = info;
	}
	
	
	
	// Config format: alrimSet;popupNM;popupSO;alrimType;soundType[;soundTitle[;soundInfo]]
	public void parseConfig(String conf)
	{
		
		if (conf == null) return;
		
		String[] attr = conf.split(";");
		// Fewer than five fields leaves all settings unchanged, as a null string does above.
		if (attr == null || attr.length < 5) return;
		
		// Only an exact "0" turns the alert off, and only an exact "1" turns a popup flag on; any
		// other text gives the opposite value.
		if (attr[0].equals("0")) _bAlrimSet = false;
		else _bAlrimSet = true;
		if (attr[1].equals("1")) _bPopupNM = true;
		else _bPopupNM = false;
		if (attr[2].equals("1")) _bPopupSO = true;
		else _bPopupSO = false;
		// A non-numeric type falls back to 1, the same value as the field default.
		try {
			_alrimType = Integer.parseInt(attr[3]);
		}
		catch(Exception e) { _alrimType = 1; }
		
		if (attr.length > 4) {
			try {
				_soundType = Integer.parseInt(attr[4]);
			}
			catch(Exception e) { _soundType = 0; }
		}
		
		if (attr.length > 5) {
			_soundTitle = attr[5];
		}
		
		if (attr.length > 6) {
			_soundInfo = attr[6];
		}
		
		if (_alrimType == 1 && _soundInfo.length() == 0) {
		}
	}
	
	
	/**
	 * Writes the seven fields in parseConfig order with a trailing ';', e.g.
	 * "1;0;1;1;0;title;ns_02.mp3;". String.split drops the empty last token, so parseConfig reads
	 * the same seven fields back.
	 */
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append(_bAlrimSet ? "1" : "0").append(";")
			.append(_bPopupNM ? "1" : "0").append(";")
			.append(_bPopupSO ? "1" : "0").append(";")
			.append(Integer.toString(_alrimType)).append(";")
			.append(Integer.toString(_soundType)).append(";")
			.append(_soundTitle).append(";")
			.append(_soundInfo).append(";");
				
		return sb.toString();
	}
	
	
	
	/**
	 * Created during construction, so the constructing thread must have a Looper; timerLimit runs
	 * on it.
	 */
	private Handler mHandler = new Handler();
	Runnable timerLimit = new Runnable() {
        public void run() {
        	
        	
        	stopAlrim();
        	
        }
    };
	MediaPlayer mp = null;
	Ringtone ringtone = null;
	/**
	 * Does nothing in silent ringer mode, when the alert is off, or when stopAlrim reports that an
	 * earlier sound is still playing.
	 */
	public void playAlrim() {
		

		AudioManager am = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
		int ringMode = am.getRingerMode();
		if (ringMode == AudioManager.RINGER_MODE_SILENT) {
			return;
		}
		if (!_bAlrimSet) {
			return;
		}
		
		
		if (stopAlrim() == false) return;
		
		// Sound needs a non-zero alert type and a ringer that is not in vibrate mode; otherwise
		// the phone vibrates for 500 ms.
		if (_alrimType != 0 && am.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
			
			if (_soundType == 0) {
				try {
					// The previous player is released before it is replaced, so its native
					// resources are freed.
					if (mp != null) mp.release();
					mp = new MediaPlayer();
					// Opens _soundInfo from the app's assets; the descriptor is closed once the
					// player holds its offset and length.
					AssetFileDescriptor afd = _context.getAssets().openFd(_soundInfo);
					try {
		            	mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					} finally {
						afd.close();
					}
		            mp.setAudioStreamType(AudioManager.STREAM_ALARM);
		            mp.setLooping(false);
		            mp.prepare();
		            mp.start();
				} catch (Exception e) {}
				// The three-second stop is posted even when loading or playing failed above.
				mHandler.postDelayed(timerLimit, 3000);
			}
			else {
				
				RingtoneManager ringtoneMgr = new RingtoneManager(_context);
				ringtoneMgr.setType(RingtoneManager.TYPE_NOTIFICATION);
				
				try {
					// Any failure here, such as an unparsable URI or a null ringtone, is ignored,
					// and the stop is still scheduled.
					ringtone = RingtoneManager.getRingtone(_context, Uri.parse(_soundInfo));
					ringtone.play();
				} catch (Exception e) {}
				mHandler.postDelayed(timerLimit, 3000);
			}
		}
		else {
				Vibrator vib = (Vibrator)_context.getSystemService(Context.VIBRATOR_SERVICE);
				vib.vibrate(500);
		}
	}

	
	
	/**
	 * Returns true when neither player exists, or when a player exists and has stopped sounding,
	 * in which case it is stopped. A player that is still sounding is left alone and yields false,
	 * unless the other player qualifies.
	 */
	public boolean stopAlrim() { 
		
		boolean bOk = false;
		if (mp == null && ringtone == null) { 
			bOk = true;
		}
		else {
			if (mp != null && !mp.isPlaying()) {
				mp.stop();
				bOk = true;
			}
			if (ringtone != null && !ringtone.isPlaying()) {
				ringtone.stop();
				bOk = true;
			}
		}
		
		return bOk;
	}
	
}

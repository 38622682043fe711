package com.melrenia.nearbig;

import android.support.multidex.MultiDexApplication;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.conf.ServerInfo;
import com.melrenia.nearbig.protocol.DebugMsgSender;
import com.melrenia.util.Foreground;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports are posted to formUri. DIALOG mode asks the user before anything is sent.
 */
@ReportsCrashes(
        formKey = "",
        formUri = "http://reports.example/moim_admin/clientRealLog.jsp",
        httpMethod = HttpSender.Method.POST,
        mailTo = "crashreport@mail.example",
        mode = ReportingInteractionMode.DIALOG,
        resToastText = R.string.crash_toast_text, // optional, displayed as soon as the crash occurs, before collecting data which can take a few seconds
        resDialogText = R.string.crash_dialog_text,
		resDialogIcon = android.R.drawable.ic_dialog_info, //optional. default is a warning sign
        resDialogTitle = R.string.crash_dialog_title, // optional. default is your application name
        resDialogOkToast = R.string.crash_dialog_ok_toast // optional. displays a Toast message when the user accepts to send a report.
)
/**
 * 
 *	Backgound Mode 관련 처리
 *	
 */
public class NearBigApplication extends MultiDexApplication implements Foreground.Listener 
{
	/**
	 * Set only after super.onCreate. isForground() reports false while this is null.
	 */
	private static NearBigApplication _instance = null;
    private boolean _isForground = true;
    private boolean _bBLIgnore = false;
	
	public static NearBigApplication getInstance()
	{
		return _instance;
	}
	public static boolean isForground()
	{
		return (_instance!=null)?_instance._isForground:false;
	}
	
	@Override
	public void onCreate() 
	{
        // The foreground listener and crash reporting are registered before super.onCreate, so
        // they are active as early as possible.
        Foreground.init(this);
        Foreground.get().addListener(this);
		
        ACRA.init(this);
        ACRA.getConfig().setFormUri(ServerInfo.DEBUG_LOG_URL);
        DebugMsgSender yourSender = new DebugMsgSender(this.getApplicationContext());
        // The custom sender replaces the default ACRA sender.
        ACRA.getErrorReporter().setReportSender(yourSender);

		super.onCreate();
        // Takes the current state now, since the listener only reports later changes.
        _isForground = Foreground.get().isForeground();
		_instance = this;
	}
	
	@Override
	public void onTerminate() 
	{
		_instance = null;
		super.onTerminate();
	}
	
	/**
	 * While set to true, moving to the background does not reset the lock check.
	 */
	public void checkBackgroundLock(boolean bIgnore)
	{
		_bBLIgnore = bIgnore;
	}
	@Override
	public void onBecameForeground()
    {
        _isForground = true;
    }
 
    @Override
    public void onBecameBackground()
    {
        _isForground = false;
        // On entering the background, a fresh authentication is requested unless
        // checkBackgroundLock(true) was called.
        if ( _bBLIgnore == false )
        	NMConfiguration.getInstance(this).setLockCheckReset(); // background 진입시 인증 update요청
    }	
}

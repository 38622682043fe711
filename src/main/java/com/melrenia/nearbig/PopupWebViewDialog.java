/*
 * Dialog that loads a given URL in a JavaScript-enabled web view sized to a fraction of the
 * screen. Navigation stays inside that view, and JavaScript alert and confirm boxes are replaced
 * with native dialogs. Pages talk back through the EzWebJavaFun bridge: setMessage closes the
 * dialog, and for COMPANY_JOIN_OK it also posts to the handler, which forwards a fixed update to
 * the listener only when the listener is an AddrbookSelectActivity. The bridge acts only while the
 * current page shares scheme, host and port with the starting URL; the page URL for that check is
 * recorded by the client callbacks. All cookies are cleared before the first load.
 */
package com.melrenia.nearbig;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melrenia.nearbig.listener.AsyncTaskerUIListener;

public class PopupWebViewDialog extends Dialog {
	public static final String TAG = "PopviewWebviewDialog";

	String strUrl;
	
    WebView wv1;
    /**
     * Fraction of the available height used by the layout; 1 means the full available height.
     */
    private float _size = 1f;	
	 
    /**
     * Replaced in onCreate by the screen height minus 50 pixels.
     */
    private int _maxHeight = 1000;

    /**
     * Written by the client callbacks on the UI thread and read by bridge calls, which the web
     * view runs on a different thread, hence volatile.
     */
    private volatile String _pageUrl;

	AsyncTaskerUIListener _asyncUIListener;
	
	public PopupWebViewDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	public PopupWebViewDialog(Context context, String strUrl) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.strUrl = strUrl;
	}
	public PopupWebViewDialog(Context context, String strUrl, float size) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.strUrl = strUrl;
		_size = size;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
			lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			lpWindow.dimAmount = 0.3f;
			lpWindow.windowAnimations = android.R.style.Animation_Dialog;
			getWindow().setAttributes(lpWindow);
		}
		setContentView(R.layout.popup_webview_dialog);
		
		wv1 = (WebView) findViewById(R.id.wvPN1);
		wv1.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// This URL is never loaded: an alert appears instead, and its OK button closes the
				// whole dialog. Every other URL loads in this same view, and returning true keeps
				// the system from handing it to another app.
				if (url.startsWith("https://m.youtube.com/channel_creation_done") ||
					url.startsWith("http://m.youtube.com/channel_creation_done") ) {
					new AlertDialog.Builder(view.getContext())
				       .setTitle(null)
				       .setMessage(R.string.msg_error_youtube_channel_create_done)
				       .setPositiveButton(R.string.lb_ok, new android.content.DialogInterface.OnClickListener() { 
					       public void onClick(DialogInterface dialog, int which) { 
					    	   PopupWebViewDialog.this.dismiss();
					       }  
				       }).show();
				} else {
					view.loadUrl(url);
				}
				return true;
			}
			
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Recorded both when a page starts and when it finishes, so the origin check sees
				// the page being loaded before it completes.
				_pageUrl = url;
			}
			
			public void onPageFinished(WebView view, String url) {
		        super.onPageFinished(view, url);
		        _pageUrl = url;
		    }
        });
		/* 스크립트 사용하도록 한다. */
		WebSettings set = wv1.getSettings();
		set.setJavaScriptEnabled( true );
		
		/* alert가 
		 * 발생할 수 있도록 한다. */	
		wv1.setWebChromeClient(new MyChromeClient());
		
		/* Bridge to Use JavaScript */	
		wv1.addJavascriptInterface(new EzJavaScriptBridge(), "EzWebJavaFun");
		
		// CookieManager is shared by every web view in the app, so this clears their cookies too
		// before the first load.
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(wv1.getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		cookieSyncManager.sync();
		wv1.loadUrl(strUrl);
		
		Button btnClose = (Button)findViewById(R.id.positiveButton);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PopupWebViewDialog.this.dismiss();
			}
		});
		
		/* 화면의 비율 계산 */
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Example: a 1920-pixel-tall screen gives 1870, and a size of 0.8 sets the layout height
        // to 1496 pixels.
        _maxHeight = metrics.heightPixels - 50;
        
        LinearLayout layoutPopview = (LinearLayout) findViewById(R.id.layoutPopview);
        layoutPopview.getLayoutParams().height = (int)(_maxHeight*_size);
	}
	
	@Override   
    public void onBackPressed() {        
		// Back steps through this web view's history and never closes the dialog; only the close
		// button or a bridge call closes it.
		wv1.goBack();
    }
	
	public void setAsyncTaskerUIListener(AsyncTaskerUIListener listener) {
		_asyncUIListener = listener;
	}

	private boolean isSameOrigin(String url) {
		// A null URL on either side counts as a mismatch. Ports are compared as parsed, so a URL
		// with no port (-1) differs from the same URL with an explicit port.
		if (url == null || strUrl == null) return false;
		Uri base = Uri.parse(strUrl);
		Uri page = Uri.parse(url);
		return base.getScheme() != null && base.getScheme().equalsIgnoreCase(page.getScheme())
				&& base.getHost() != null && base.getHost().equalsIgnoreCase(page.getHost())
				&& base.getPort() == page.getPort();
	}

    private class EzJavaScriptBridge {
    	@JavascriptInterface
    	public void setBodyHeight(int bodyHeight) {
    	}
    	
    	@JavascriptInterface
    	public void setMessage(String arg) {
    		// Messages are ignored once the page has navigated to a different origin.
    		if (!isSameOrigin(_pageUrl)) return;
    		if ("COMPANY_JOIN_OK".equals(arg)) {
    			PopupWebViewDialog.this.dismiss();
    			// The listener update goes through the handler, so it runs on the looper of the
    			// thread that constructed the dialog rather than on the bridge's thread.
    			Message msg = handler.obtainMessage();
    			handler.sendMessage(msg);    			
    		} else if ("WEBVIEW_DISMISS".equals(arg)) {
    			PopupWebViewDialog.this.dismiss();
    		}
    	}
    }
    
    /**
     * Created when the dialog is constructed and bound to that thread's looper; the message
     * carries no data.
     */
    final Handler handler=new Handler() {
        public void handleMessage(Message msg) { 
        	if (_asyncUIListener != null) {
        		// Listeners of any other type receive nothing.
        		if (_asyncUIListener instanceof AddrbookSelectActivity) {
        			// notify the address book screen that the company join finished
    	    		_asyncUIListener.updateUI(1, 
    	    					Integer.toString(201), "0", "", "0");
            	}
        	}
        }
    }; 
	
	class MyChromeClient extends WebChromeClient {
		/**
		 * Returning true marks the alert as handled. result.confirm is called on both OK and
		 * cancel, so the page's script always resumes.
		 */
		public boolean onJsAlert(WebView view, String url,
				String message, final JsResult result){
			new AlertDialog.Builder(wv1.getContext())
				.setTitle( null )
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
				new AlertDialog.OnClickListener(){
					public void onClick(DialogInterface dialog,
							int which){
						result.confirm();
					}
			})
				.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						result.confirm();
					}
				}).create().show();
			return true;
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url,
				String message, final JsResult result){
			// OK confirms. The cancel button and dismissing the dialog both cancel, so the
			// script's confirm() returns false in either case.
			new AlertDialog.Builder(wv1.getContext())
				.setTitle(null)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
				new AlertDialog.OnClickListener(){
					public void onClick(DialogInterface dialog,
							int which){
						result.confirm();
					}
				})
				.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,
							int which){
						result.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						result.cancel();
					}
				})
				.create()
				.show();
			return true;
		}
	}
}

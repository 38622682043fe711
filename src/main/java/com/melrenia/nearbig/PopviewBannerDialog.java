/*
 * Dialog that shows one URL in a web view two thirds of the display height tall, with a close
 * button. Links open inside the same view, and back steps through the view's history instead of
 * closing the dialog.
 */
package com.melrenia.nearbig;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

public class PopviewBannerDialog extends Dialog {
	public static final String TAG = "PopviewBannerDialog";
	
	/**
	 * Null when the dialog is built with the one-argument constructor.
	 */
	String strUrl;
    WebView wv1;
    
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
		setContentView(R.layout.popup_bannerview);
		
		wv1 = (WebView) findViewById(R.id.wvPN1);
		// 새 창을 띄우지 않고 웹뷰 내부에서 링크를 열도록 한다
		wv1.setWebViewClient(new WebViewClient() {
										public boolean shouldOverrideUrlLoading(WebView view, String url)
										{
											// Loading the URL here and returning true keeps every
											// navigation inside this view.
											view.loadUrl(url);
											return true;
										};
									});

		wv1.loadUrl(strUrl);
		

		Window act = this.getWindow();
		System.out.println(act);
		WindowManager wm = act.getWindowManager();
		System.out.println(wm);
		
		Display display = this.getWindow().getWindowManager().getDefaultDisplay(); 
		int height = display.getHeight();
		// Example: a 1920-pixel-tall display gives the web view a height of 1280 pixels.
		wv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height * 2 / 3));
		
		Button btnClose = (Button)findViewById(R.id.positiveButton);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PopviewBannerDialog.this.dismiss();
			}
		});
	}
		
	public PopviewBannerDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	public PopviewBannerDialog(Context context, String strUrl) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.strUrl = strUrl;
	}
	
	@Override   
    public void onBackPressed() {        
		// Never dismisses the dialog; only the close button does.
		wv1.goBack();
    }
}

/*
 * Bundles an attachment's type, an Intent, its view container and its WIAttachFile; the second
 * constructor stores the image path as the Intent's action string.
 */
package com.melrenia.nearbig.wifitag;

import android.content.Intent;
import android.view.ViewGroup;

public class WWAttachData {
	public int type;
	public Intent data;
	public ViewGroup view;
	public WIAttachFile waf;
	
	public WWAttachData(int t, Intent d, ViewGroup v, WIAttachFile wa){
		type = t;
		data = d;
		view = v;
		waf = wa;
	}
	
	public WWAttachData(int t, String imgPath, ViewGroup v, WIAttachFile wa){
		type = t;
		view = v;
		data = new Intent(imgPath);
		waf = wa;
	}
}

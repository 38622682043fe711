package com.melrenia.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's plain button, used in its layouts and title bars.
 */
public class EzButton extends Button {

	public EzButton(Context context) {
		super(context);
	}

	public EzButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EzButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

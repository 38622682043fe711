package com.melrenia.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * A button in a list row that does not look pressed when the row is pressed; it still shows its
 * own presses.
 */
public class DontPressWithParentButton extends Button {

	public DontPressWithParentButton(Context context) {
		super(context);
	}

	public DontPressWithParentButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DontPressWithParentButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setPressed(boolean pressed) {
		// A press passed down from a pressed parent is not this button's own press.
		if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) return;
		super.setPressed(pressed);
	}
}

/*
 * Small working replacement, written for this app, of the ViewFlow library's page indicator (not
 * served by any registry). The app only places it in a layout beside a ViewFlow and never links
 * the two, so it shows as an empty view.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CircleFlowIndicator extends View {

	public CircleFlowIndicator(Context context) {
		super(context);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

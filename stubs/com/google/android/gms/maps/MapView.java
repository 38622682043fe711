// Stand-in for Google Maps' MapView: a blank view that holds the stand-in GoogleMap, shows its
// info window and passes taps and long presses to it.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map;
	private float downX = Float.NaN, downY = Float.NaN;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new GoogleMap(this);
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				map.onTap(touchX(), touchY());
			}
		});
		setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				map.onLongPress(touchX(), touchY());
				return true;
			}
		});
	}

	// without a touch (a click made in code) the centre of the view is meant
	private float touchX() {
		return Float.isNaN(downX) ? getWidth() / 2f : downX;
	}

	private float touchY() {
		return Float.isNaN(downY) ? getHeight() / 2f : downY;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		return super.dispatchTouchEvent(ev);
	}

	public GoogleMap getMap() {
		return map;
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	public void onCreate(android.os.Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}

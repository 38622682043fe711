package com.melrenia.nearbig.map;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * <pre>
 * TouchableWrapper
 *     a layer over the map that tells a hosting UpdateMapAfterUserInterection
 *     when the user lifts the finger from the map
 * </pre>
 */
public class TouchableWrapper extends FrameLayout {

  public TouchableWrapper(Context context) {
    super(context);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_UP && getContext() instanceof UpdateMapAfterUserInterection) {
      ((UpdateMapAfterUserInterection) getContext()).onUpdateMapAfterUserInterection();
    }
    return super.dispatchTouchEvent(event);
  }
}

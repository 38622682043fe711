/*
 * On long press, starts a drag whose shadow is the row's thumbnail (ivMemoThumb) and whose local
 * state is the activity's attachment layout, so drag listeners can reach that layout.
 */
package com.melrenia.nearbig.wifitag;

import android.content.ClipData;
import android.view.View;
import android.widget.LinearLayout;

import com.melrenia.nearbig.R;

class WifiTagAttachDragListener implements View.OnLongClickListener {

	final LinearLayout llimg;
	final WifiTagBookmarkSettingActivity activity;
	WifiTagAttachDragListener(WifiTagBookmarkSettingActivity activity, LinearLayout llimg) {
		this.activity = activity;
		this.llimg = llimg;
	}
	
	@Override
	public boolean onLongClick(View v) {
		
		String[] mimeTypes = new String[0];
		ClipData.Item item = new ClipData.Item("모냐");
		ClipData data = new ClipData("모다냐", mimeTypes, item);

		View.DragShadowBuilder myShadow =
				
		activity.new MyDragShadowBuilder(llimg.findViewById(R.id.ivMemoThumb));

		v.startDrag(data, myShadow, activity._llAttachesImageLL, 0);

		// Returning true marks the long press as consumed.
		return true;
	}
	
}

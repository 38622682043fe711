package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A popup menu of action items shown at a view. A tap on an item reports it to the listener and,
 * unless the menu is sticky, closes the menu.
 */
public class QuickAction extends QuickActionBase {
	/** Items in a row; any other orientation lists them one under another. */
	private static final int HORIZONTAL = 3;

	private final Context mContext;
	private final int mOrientation;
	private final boolean mSticky;
	private PopupWindow mWindow;

	public QuickAction(Context context, int orientation, boolean sticky) {
		mContext = context;
		mOrientation = orientation;
		mSticky = sticky;
	}

	/** Shows the menu below anchor, or at x, y on the screen when both are 0 or more. */
	public void show(View anchor, int x, int y) {
		float density = mContext.getResources().getDisplayMetrics().density;
		int pad = (int) (12 * density);
		LinearLayout list = new LinearLayout(mContext);
		list.setOrientation(mOrientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.WHITE);
		for (int i = 0; i < mItems.size(); i++) {
			final int pos = i;
			ActionItem item = mItems.get(i);
			TextView tv = new TextView(mContext);
			tv.setText(item.getTitle());
			tv.setTextColor(Color.BLACK);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setPadding(pad, pad, pad, pad);
			tv.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
			tv.setCompoundDrawablePadding(pad / 2);
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!mSticky) dismiss();
					onItemChosen(pos);
				}
			});
			list.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		ScrollView scroll = new ScrollView(mContext);
		scroll.addView(list);
		mWindow = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mWindow.setOutsideTouchable(true);
		if (x >= 0 && y >= 0) mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
		else mWindow.showAsDropDown(anchor);
	}

	private void dismiss() {
		if (mWindow != null) mWindow.dismiss();
	}
}

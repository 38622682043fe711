/*
 * Shows a full-width popup strip near the top of the screen with a close button and two action
 * buttons. Each button click is passed to a listener supplied at construction, and then the popup
 * is hidden. Buttons are told apart only by the PCAction value stored as each view's tag. Building
 * a new instance first dismisses the one last shown. show records the shown instance in a static
 * field so getInstance can reach it, which means getInstance returns null until some popup has
 * been shown.
 */
package com.melrenia.nearbig;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.melrenia.util.AndroidTools;

public class PopupCheckedAction implements View.OnClickListener {
	// define 
	public enum PCAction { PCA_BTNCLOSE, PCA_BTNSMS, PCA_BTNCHAT };

	// static 
	private static PopupCheckedAction _instance = null;
	// member fields
	protected Context _context = null;
	protected View.OnClickListener _clickListener = null;
	protected PopupWindow mPopupWindow;
	protected View mRootView;

	public static PopupCheckedAction getInstance() {
		return _instance;
	}

	public PopupCheckedAction(Context context, View.OnClickListener cl) {
		// Hiding the last shown popup here keeps at most one popup from this class on screen at a
		// time.
		if (_instance != null) _instance.dismiss();

		_context = context;
		_clickListener = cl;

		LayoutInflater mLayoutInflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootView = mLayoutInflater.inflate(R.layout.popup_topwindow, null);
		mPopupWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		Button v = (Button) mRootView.findViewById(R.id.btnBClose);
		v.setTag(PCAction.PCA_BTNCLOSE); v.setOnClickListener(this);
		v = (Button) mRootView.findViewById(R.id.btnTF0);
		v.setText(R.string.lb_common_sms); v.setTag(PCAction.PCA_BTNSMS); v.setOnClickListener(this);
		v = (Button) mRootView.findViewById(R.id.btnTF1);
		v.setText(R.string.lb_common_chatting); v.setTag(PCAction.PCA_BTNCHAT); v.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The listener runs before dismiss, so it still sees the popup as showing.
		if (_clickListener != null) _clickListener.onClick(v);
		dismiss();
	}

	public boolean isShowing() {
		return mPopupWindow.isShowing();
	}

	public void show(Activity activity) {
		if (mPopupWindow.isShowing()) return;
		// Nothing is shown for an activity that is already finishing.
		if (activity.isFinishing()) return;

		_instance = this;

		// 윈도우 애니메이션 설정
		mPopupWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Reflect);

		// 윈도우 보여주기 
		try {
			// Anchored to the top edge and pushed down by 25 dip, converted to pixels for the
			// current screen density.
			mPopupWindow.showAtLocation(mRootView, Gravity.TOP, 0, (int)AndroidTools.dipToPixels(_context, 25.0f));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void dismiss() {
		// Returns quietly when the popup is already hidden, so callers may call this at any time;
		// errors from the window are swallowed.
		if (mPopupWindow == null) return;
		if (!mPopupWindow.isShowing()) return;
		try {
			mPopupWindow.dismiss();
		} catch (Exception ex) { }
	}
	
	public void releaseCheck() {
		if (_context == null) return;
		if (_clickListener == null) return;
		// Sends a synthetic close click: a throwaway Button tagged PCA_BTNCLOSE lets the listener
		// run its close branch without the popup being shown or touched.
		Button btnClose = new Button(_context);
		btnClose.setTag(PCAction.PCA_BTNCLOSE);
		_clickListener.onClick(btnClose);
	}
}

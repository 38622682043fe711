/*
 * Dialog callback that reports which button constant was pressed for an action type, or that the
 * dialog was cancelled.
 */
package com.melrenia.nearbig.listener;

public interface CustmDialogListener {
	public static final int BTN_DEFAULT = 0;
	public static final int BTN_OK = 1;
	public static final int BTN_CANCEL = 2;
	
	void onDialogButtonClick(int actiontype, int btnid);
	void onDialogCancel();
}

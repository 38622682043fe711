package com.melrenia.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrenia.nearbig.R;

/**
 * CustomDialog for a shared file: it adds the file's name with a button that hands the dialog
 * (as the button's tag) to the caller's click listener, and an optional wifi-only check box.
 */
public class CustomShareFileDialog extends CustomDialog {
	private CheckBox cbWifiOnly;

	public CustomShareFileDialog(Context context, int theme) {
		super(context, theme);
	}

	/** The state of the wifi-only box; false when the dialog has none. */
	public boolean isWifiOnlyChecked() {
		return cbWifiOnly != null && cbWifiOnly.isChecked();
	}

	public static class Builder extends CustomDialog.Builder {
		private String fileName;
		private View.OnClickListener fileInfoListener;
		private boolean showFileInfo = true;
		private Boolean wifiOnly;

		public Builder(Context context) {
			super(context);
		}

		/** The owner is the file's sender; the listener is called from the file info button. */
		public Builder setShareFileInfo(long ownerUopk, String fileName, View.OnClickListener cl) {
			this.fileName = fileName;
			this.fileInfoListener = cl;
			return this;
		}

		public Builder setShowFileInfo(boolean show) {
			showFileInfo = show;
			return this;
		}

		/** Adds the wifi-only box, checked as given. */
		public Builder setTransferWifiOnlyCheckBox(boolean checked) {
			wifiOnly = checked;
			return this;
		}

		@Override public Builder setTitle(String title) { super.setTitle(title); return this; }
		@Override public Builder setTitle(int title) { super.setTitle(title); return this; }
		@Override public Builder setMessage(String message) { super.setMessage(message); return this; }
		@Override public Builder setMessage(int message) { super.setMessage(message); return this; }
		@Override public Builder setPositiveButton(int text, DialogInterface.OnClickListener l) { super.setPositiveButton(text, l); return this; }
		@Override public Builder setPositiveButton(String text, DialogInterface.OnClickListener l) { super.setPositiveButton(text, l); return this; }
		@Override public Builder setNegativeButton(int text, DialogInterface.OnClickListener l) { super.setNegativeButton(text, l); return this; }
		@Override public Builder setNegativeButton(String text, DialogInterface.OnClickListener l) { super.setNegativeButton(text, l); return this; }

		@Override
		protected CustomDialog newDialog() {
			return new CustomShareFileDialog(context, R.style.Dialog);
		}

		@Override
		public CustomShareFileDialog create() {
			return (CustomShareFileDialog) super.create();
		}

		@Override
		protected void addExtraViews(CustomDialog dialog, LinearLayout content) {
			if (showFileInfo && fileName != null) {
				TextView tvFile = new TextView(context);
				tvFile.setText(fileName);
				content.addView(tvFile);
				if (fileInfoListener != null) {
					Button btOwner = new Button(context);
					btOwner.setText(R.string.lb_dochat);
					btOwner.setTag(dialog);
					btOwner.setOnClickListener(fileInfoListener);
					content.addView(btOwner);
				}
			}
			if (wifiOnly != null) {
				CheckBox cb = new CheckBox(context);
				cb.setChecked(wifiOnly);
				content.addView(cb);
				((CustomShareFileDialog) dialog).cbWifiOnly = cb;
			}
		}
	}
}

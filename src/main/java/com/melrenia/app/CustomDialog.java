package com.melrenia.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrenia.nearbig.R;

/**
 * The app's message dialog: a title, a message, an optional extra view and up to three buttons.
 * Each button press goes to the listener given for it, with the dialog and its BUTTON_ constant.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Collects the title, message, extra view and buttons, and applies them all in create.
	 * Each setter returns the builder so calls can be chained.
	 */
	public static class Builder {
		protected Context context;
		private String title;
		private String message;
		private View contentView;
		private int _messageVisibility = View.VISIBLE;
		private String positiveButtonText, negativeButtonText, neutralButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener,
				negativeButtonClickListener, neutralButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		/** A null title hides the title bar. */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}

		/** Takes one of the View visibility constants, applied to the message view in create. */
		public Builder setMessageVisibility(int visibility) {
			_messageVisibility = visibility;
			return this;
		}

		/** A view added to the dialog body below the message. */
		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			return setPositiveButton((String) context.getText(text), listener);
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveButtonText = text;
			positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			return setNegativeButton((String) context.getText(text), listener);
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeButtonText = text;
			negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNeutralButton(int text, DialogInterface.OnClickListener listener) {
			return setNeutralButton((String) context.getText(text), listener);
		}

		public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
			neutralButtonText = text;
			neutralButtonClickListener = listener;
			return this;
		}

		/** The dialog that create fills; subclasses give their own kind. */
		protected CustomDialog newDialog() {
			return new CustomDialog(context, R.style.Dialog);
		}

		/**
		 * Inflates the dialog layout, wires each button that has text and hides the others.
		 */
		public CustomDialog create() {
			final CustomDialog dialog = newDialog();
			View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
			TextView tvTitle = (TextView) layout.findViewById(R.id.title);
			if (title != null) tvTitle.setText(title);
			else tvTitle.setVisibility(View.GONE);

			setButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.neutralButton), neutralButtonText,
					neutralButtonClickListener, DialogInterface.BUTTON_NEUTRAL);

			TextView tvMessage = (TextView) layout.findViewById(R.id.message);
			if (message != null) tvMessage.setText(message);
			tvMessage.setVisibility(_messageVisibility);

			LinearLayout content = (LinearLayout) layout.findViewById(R.id.content);
			if (contentView != null) {
				if (contentView.getParent() instanceof ViewGroup)
					((ViewGroup) contentView.getParent()).removeView(contentView);
				content.addView(contentView, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			addExtraViews(dialog, content);
			dialog.setContentView(layout);
			return dialog;
		}

		/** Lets a subclass add its own views to the body. */
		protected void addExtraViews(CustomDialog dialog, LinearLayout content) {
		}

		private static void setButton(final Dialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listener != null) listener.onClick(dialog, which);
					else dialog.dismiss();
				}
			});
		}
	}
}

package com.melrenia.app.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Text field where an item picked from the drop-down becomes a tag: the token text the subclass
 * builds for it stays in the text, shown as the subclass's view of the item. A URL typed and
 * ended by a space or line break is reported to the URLTokenListener.
 */
public abstract class MultiTagsTextView extends MultiAutoCompleteTextView {

	public interface URLTokenListener {
		void onURLTokenAdded(URL url);
	}

	protected Tokenizer tokenizer;
	/** Text at the start of the field that no token covers. */
	protected String prefix = "";
	/** The item picked last from the drop-down. */
	protected Object selectedObject;
	private URLTokenListener urlTokenListener;
	/** Tags named by setObject, each {object, token text, from}, bound at the next setText. */
	private List<Object[]> pendingObjects;

	public MultiTagsTextView(Context context) {
		super(context);
		init();
	}

	public MultiTagsTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MultiTagsTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		pendingObjects = new ArrayList<Object[]>();
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (count == 0 || urlTokenListener == null) return;
				int end = start + count - 1;
				char c = s.charAt(end);
				if (c != ' ' && c != '\n') return;
				int begin = end;
				while (begin > 0 && !Character.isWhitespace(s.charAt(begin - 1))) begin--;
				String word = s.subSequence(begin, end).toString();
				if (word.length() == 0 || !Patterns.WEB_URL.matcher(word).matches()) return;
				try {
					urlTokenListener.onURLTokenAdded(new URL(word.contains("://") ? word : "http://" + word));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void setURLTokenListener(URLTokenListener listener) {
		urlTokenListener = listener;
	}

	@Override
	public void setTokenizer(Tokenizer t) {
		tokenizer = t;
		super.setTokenizer(t);
	}

	/** The view a tag for object is shown as. */
	protected abstract View getViewForObject(Object object);

	/** The item for token text typed but not picked when the field loses focus; null leaves the text. */
	protected abstract Object defaultObject(String completionText);

	/** The text put in place of the typed token for the picked item. */
	protected SpannableStringBuilder buildSpannableForText(CharSequence text) {
		return new SpannableStringBuilder(tokenizer.terminateToken(text));
	}

	/** Appends a tag for object with the given token text. */
	public void addObject(Object object, CharSequence sourceText) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(sourceText);
		ssb.setSpan(new TokenSpan(object), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append(' ');
		getText().append(ssb);
		setSelection(getText().length());
	}

	/**
	 * Makes the first sourceText at or after index from a tag for object: in the text now when
	 * now is true, else in the text the next setText puts in.
	 */
	public void setObject(Object object, String sourceText, int from, boolean now) {
		pendingObjects.add(new Object[] { object, sourceText, from });
		if (now) bindPendingObjects();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		if (pendingObjects != null) bindPendingObjects();
	}

	private void bindPendingObjects() {
		Editable text = getText();
		String s = text.toString();
		for (Object[] p : pendingObjects) {
			String token = (String) p[1];
			int idx = s.indexOf(token, (Integer) p[2]);
			if (idx >= 0) text.setSpan(new TokenSpan(p[0]), idx, idx + token.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		pendingObjects.clear();
	}

	/** The filter gets the token without its first character when that is a mark such as '@'. */
	@Override
	protected void performFiltering(CharSequence text, int start, int end, int keyCode) {
		if (start >= 0 && start < end && !Character.isLetterOrDigit(text.charAt(start))) start++;
		super.performFiltering(text, start, end, keyCode);
	}

	@Override
	protected CharSequence convertSelectionToString(Object selectedItem) {
		selectedObject = selectedItem;
		return super.convertSelectionToString(selectedItem);
	}

	@Override
	protected void replaceText(CharSequence text) {
		clearComposingText();
		Editable editable = getText();
		int end = getSelectionEnd();
		int start = tokenizer.findTokenStart(editable, end);
		if (start < prefix.length()) start = prefix.length();
		SpannableStringBuilder ssb = buildSpannableForText(text);
		int tagEnd = ssb.length();
		while (tagEnd > 0 && Character.isWhitespace(ssb.charAt(tagEnd - 1))) tagEnd--;
		ssb.setSpan(new TokenSpan(selectedObject), 0, tagEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		editable.replace(start, end, ssb);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused || tokenizer == null) return;
		Editable text = getText();
		int end = getSelectionEnd();
		int start = tokenizer.findTokenStart(text, end);
		if (start < prefix.length() || start >= end) return;
		Object object = defaultObject(text.subSequence(start, end).toString());
		if (object != null) {
			selectedObject = object;
			replaceText(text.subSequence(start, end));
		}
	}

	/** Draws the tag's view in place of its token text. */
	private class TokenSpan extends ReplacementSpan {
		private final View view;

		TokenSpan(Object object) {
			view = getViewForObject(object);
		}

		private void measureView() {
			int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			if (maxWidth <= 0) maxWidth = getResources().getDisplayMetrics().widthPixels;
			view.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			measureView();
			if (fm != null) {
				int extra = view.getMeasuredHeight() - (fm.descent - fm.ascent);
				if (extra > 0) {
					fm.ascent -= extra;
					fm.top = fm.ascent;
				}
			}
			return view.getMeasuredWidth();
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			canvas.save();
			canvas.translate(x, bottom - view.getHeight());
			view.draw(canvas);
			canvas.restore();
		}
	}
}

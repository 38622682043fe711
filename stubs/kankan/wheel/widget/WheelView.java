/*
 * Small working replacement, written for this app, of the kankan wheel widget library (not served
 * by any registry): a vertical wheel of text items with the current one in the middle. Dragging
 * turns it an item per row height; a cyclic wheel goes round from the last item to the first.
 * Each change of the current item goes to the changing listeners.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 5;

	private WheelViewAdapter adapter;
	private int currentItem;
	private boolean cyclic;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float rowHeight;
	private float lastY, offset;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		rowHeight = 36 * density;
		paint.setTextSize(18 * density);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/** The current item stays as it is, even past the end of the new items. */
	public void setViewAdapter(WheelViewAdapter adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** A cyclic wheel takes any index round its items; others ignore one out of range. */
	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) return;
		if (cyclic) index = ((index % count) + count) % count;
		else if (index < 0 || index >= count) return;
		if (index == currentItem) return;
		int old = currentItem;
		currentItem = index;
		invalidate();
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) l.onChanged(this, old, index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (rowHeight * VISIBLE_ITEMS), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) return;
		float centerY = getHeight() / 2f + offset;
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = currentItem + i;
			if (cyclic) index = ((index % count) + count) % count;
			else if (index < 0 || index >= count) continue;
			paint.setColor(i == 0 ? 0xff222222 : 0xff999999);
			float y = centerY + i * rowHeight - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(adapter.getItemText(index).toString(), getWidth() / 2f, y, paint);
		}
		paint.setColor(0xff3b5b88);
		canvas.drawLine(0, (getHeight() - rowHeight) / 2, getWidth(), (getHeight() - rowHeight) / 2, paint);
		canvas.drawLine(0, (getHeight() + rowHeight) / 2, getWidth(), (getHeight() + rowHeight) / 2, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			offset = 0;
			getParent().requestDisallowInterceptTouchEvent(true);
			for (OnWheelScrollListener l : scrollingListeners) l.onScrollingStarted(this);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (adapter == null) return true;
			offset += event.getY() - lastY;
			lastY = event.getY();
			// Dragging down brings the items above into the middle.
			while (offset >= rowHeight / 2 && (cyclic || currentItem > 0)) {
				offset -= rowHeight;
				setCurrentItem(currentItem - 1);
			}
			while (offset <= -rowHeight / 2 && (cyclic || currentItem < adapter.getItemsCount() - 1)) {
				offset += rowHeight;
				setCurrentItem(currentItem + 1);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			offset = 0;
			invalidate();
			for (OnWheelScrollListener l : scrollingListeners) l.onScrollingFinished(this);
			return true;
		}
		return super.onTouchEvent(event);
	}
}

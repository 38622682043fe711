/*
 * Turns a tag text field into an '@' picker: typing '@' opens a drop-down of ActionItems filtered
 * by title, and choosing one inserts a token wrapped in '\b@' markers that is shown as an inflated
 * chip with the item's title. QSTokenizer finds the '@' token at the cursor and rejects ones
 * already completed, and enoughToFilter uses it to decide when to filter. showDropDown places the
 * list above or below the caret line, on whichever side has more screen room. addItemAll refills
 * mItems, the list backing the adapter.
 */
package com.melrenia.app.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.util.ImageUtils;
import com.woozzu.android.util.StringMatcher;

import java.util.ArrayList;

import net.londatiga.android.ActionItem;

public class QuickSearchTextView extends MultiTagsTextView {

	private static class ViewHolder {
		ImageView icon;
		TextView title;
	}
	class QSTokenizer implements MultiAutoCompleteTextView.Tokenizer {

		public CharSequence terminateToken(CharSequence text) {
			if (text instanceof Spanned) {
				// Wraps the text as '\b@' + text + '\b@ ', so "42" becomes "\b@42\b@ "; spans are
				// copied at offset 2 so they stay over the text after the two leading marker
				// chars.
				SpannableString spec = new SpannableString('\b' + "@" + text + '\b' + "@ ");
				TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, spec, 2);
				return spec;
			} else {
				return ('\b' + "@" + text + '\b' + "@ ");
			}
		}

		@Override
		public int findTokenStart(CharSequence text, int cursor) {
			int i = cursor;
			// Walks back to the nearest '@'; in "hi @jo" with cursor 6 it stops at i=4, steps to 3
			// and returns 3, since the char before is a space.
			while (i > 0 && text.charAt(i - 1) != '@') {
				i--;
			}
			if (i >= 1 && text.charAt(i - 1) == '@') {
				i--;
				// an '@' preceded by '\b' belongs to an already completed token
				if (i > 0 && text.charAt(i) == '@' && text.charAt(i-1) == '\b') {
					return -1;
				}
				return i;
			}

			// No '@' before the cursor gives -1, which enoughToFilter treats as nothing to filter.
			return -1;
		}

		@Override
		public int findTokenEnd(CharSequence text, int cursor) {
			int i = cursor;
			int len = text.length();

			// The token ends at the first space or newline at or after the cursor, or at the text
			// end.
			while (i < len) {
				if (text.charAt(i) == ' ' || text.charAt(i) == '\n') {
					return i;
				} else {
					i++;
				}
			}

			return len;
		}
	}
	
	LayoutInflater mInflater = null;
	FilteredArrayAdapter<ActionItem> mAdapter = null;
	ArrayList<ActionItem> mItems = new ArrayList<ActionItem>();
	
	/** Y position of QuickSearchTextView in screen */ 
	private int _locationOnScreenY = -1;
	/** Height of list item in drop-down */
	private int _listItemHeight = -1;

	public QuickSearchTextView(Context context) {
		super(context);
		initAfter();
	}

	public QuickSearchTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAfter();
	}

	public QuickSearchTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAfter();
	}

	private void initAfter() {
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Rows reuse their ViewHolder through the view tag; each row shows the item's icon, else
		// its stored photo, else no icon.
		mAdapter = new FilteredArrayAdapter<ActionItem>(getContext(), R.layout.menu_list_item, mItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				
		        if (convertView == null) {
		            convertView = mInflater.inflate(R.layout.menu_list_item, parent, false);
		            
		            holder = new ViewHolder();
		            holder.icon = (ImageView) convertView.findViewById(com.facebook.android.R.id.icon);
		            holder.title = (TextView) convertView.findViewById(com.facebook.android.R.id.title);
		            
		            convertView.setTag(holder);
		        } else {
		            holder = (ViewHolder) convertView.getTag();
		        }

		        ActionItem item = getItem(position);
				// setting the ID and text for every items in the list
		        if (item.getIcon() != null) {
		        	holder.icon.setImageDrawable(item.getIcon());	
		        	holder.icon.setVisibility(View.VISIBLE);
		        } else if (item.getPhotoId() >= 0) { 	// Load photo imageView
		        	holder.icon.setVisibility(View.VISIBLE);
					// The photo blob is decoded with size arguments 100, 100; a missing blob shows
					// the placeholder photo drawable.
					byte[] blob = MoimDBAdapter.getInstance(getContext()).getPhoto(item.getPhotoId(), "9");
					if (blob != null) {
						Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
						holder.icon.setImageBitmap(bmp);
					} else {
						holder.icon.setImageResource(R.drawable.photo);						
					}
				} else {
					holder.icon.setVisibility(View.GONE);
				}
		        
		        holder.title.setText(item.getTitle());
				
				return convertView;
			}
			
			@Override
			protected boolean keepObject(ActionItem obj, String mask) {
				// Filtering keeps only items whose title StringMatcher.match accepts for the typed
				// mask.
				return StringMatcher.match(obj.getTitle(), mask);
			}
		};
		setAdapter(mAdapter);
		setTokenizer(new QSTokenizer());
		// A threshold of 0 sets no minimum token length.
		setThreshold(0);		
		
		setDropDownBackgroundResource(R.drawable.box_border_shadow_dropdown);
	}
	
	@Override
	public boolean enoughToFilter() {
		boolean result = false;
		
		Editable text = getText();
        int end = getSelectionEnd();
        // Filtering needs a token start that is not preceded by '\b'; start is clamped to the
        // prefix length, so end - start >= 0 also holds for a bare '@' with nothing typed after
        // it.
        if (end >= 0 && tokenizer != null) {
            int start = tokenizer.findTokenStart(text, end);
            if (start >= 0 && (start <= 0 || text.charAt(start -1) != '\b')) {
	            if (start < prefix.length())
	            	start = prefix.length();
	            if (end - start >= 0) {
	            	result = true;
	            }
            }
        }
		
		return result;
	}

	@Override
	protected SpannableStringBuilder buildSpannableForText(CharSequence text) {
		// The inserted text is the item's action id, not its title: id 7 becomes "\b@7\b@ ", while
		// getViewForObject shows the title.
		ActionItem actionItem = (ActionItem)selectedObject;
		CharSequence displayText = tokenizer.terminateToken(actionItem.getActionId()+"");
		SpannableStringBuilder ssb = new SpannableStringBuilder(displayText);

		return ssb;
    }	

	/**
	 * ActionItem가 여러개인 경우 한꺼번에 추가.
	 */
	public void addItemAll(ArrayList<ActionItem> items) {
		// Clearing first means each call replaces, not appends to, the earlier items.
		mItems.clear();
		mItems.addAll(items);
	}

	@Override
	protected View getViewForObject(Object object) {
		ActionItem item = (ActionItem)object;
		LinearLayout ll = (LinearLayout)mInflater.inflate(R.layout.qs_token4edit, (ViewGroup)getParent(), false);
		TextView tv = (TextView) ll.findViewById(R.id.name);
		// Uses this field's pixel text size so the chip text matches the typed text.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
		tv.setText(item.getTitle());
		return ll;
	}

	@Override
	protected Object defaultObject(String completionText) {
		return null;
	}

	@Override
	public void showDropDown() {
		// statusH is the system status bar height in pixels, looked up by resource name, or 0 if
		// not found.
		int statusH = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) 
            statusH = getResources().getDimensionPixelSize(resourceId);

		// Item height and the view's screen Y are measured once, on the first call that has items,
		// and kept in the two fields for later calls.
		if (_listItemHeight < 0 && mAdapter.getCount() > 0) {
			View listItem = mAdapter.getView(0, null, null);
			listItem.measure(10, 0);
			_listItemHeight = listItem.getMeasuredHeight();
			
			int[] location = new int[2];
			getLocationOnScreen(location);
			_locationOnScreenY = location[1];
		}
		
		// The anchor starts as a zero-height line at the view's top on screen; the try block moves
		// it to the caret's line.
		Rect anchorRect = new Rect(0, _locationOnScreenY, getWidth(), _locationOnScreenY);
		////////////////////////////////////////////////////////////////////////////////////
		int caretPosY = -1; 
		try {
			int pos = getSelectionEnd();
			Layout layout = getLayout();
	        int line = layout.getLineForOffset(pos);
	        int baseline = layout.getLineBaseline(line);
	        int ascent = layout.getLineAscent(line);
	        Rect bounds = new Rect();
	        layout.getLineBounds(line, bounds);
	        
	        // Ascent is negative, so baseline 40, ascent -30 and line height 45 give caretPosY 55,
	        // anchor top viewY+10 and bottom viewY+55.
	        caretPosY = baseline + ascent + bounds.height();
			anchorRect.top += (baseline + ascent);
			anchorRect.bottom = anchorRect.top + bounds.height();
		} catch(Exception e) {
			e.printStackTrace();
		}

		////////////////////////////////////////////////////////////////////////////////////

		View parent = getRootView();
		Rect rectParentView=new Rect();
		parent.getWindowVisibleDisplayFrame(rectParentView);
		int screenHeight = rectParentView.height();
		int viewH = getHeight();
		// Full list height is each item's height plus one per item, e.g. 3 items of 50 give 153.
		int itemHeight = mAdapter.getCount() * _listItemHeight + mAdapter.getCount();

		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;
		// The list goes above when there is more room over the anchor line than under it.
		boolean onTop = (dyTop > dyBottom);
		
		// Height and offset are set after the base call opens the popup.
		super.showDropDown();
		if (onTop) {
			// Height is capped by the room above less 15 and the status bar; with top 800, view Y
			// 700, view height 200 and height 153 the offset is -253, so the list ends at the
			// caret line.
			int popupHeight = Math.min(anchorRect.top - 15 - statusH, itemHeight);
            setDropDownHeight(popupHeight);
            int yOffset = anchorRect.top - _locationOnScreenY - viewH - popupHeight;
            setDropDownVerticalOffset(yOffset);
        } else {
            // Room below runs from the caret line's bottom to the frame's bottom; the offset
            // starts the list right under that line.
            int popupHeight = screenHeight - _locationOnScreenY - caretPosY;
            setDropDownVerticalOffset(caretPosY - viewH);
            
            // More than two items of room lets the list wrap its content; otherwise it gets the
            // room, but at least one item's height.
            if (popupHeight > _listItemHeight * 2) {
                setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                setDropDownHeight(Math.max(popupHeight, _listItemHeight));
            }
        }
	}
}

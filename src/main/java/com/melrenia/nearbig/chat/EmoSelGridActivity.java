/*
 * Shows a grid of emoticons for one group, or a generated set of wifi-tag icons, and returns the
 * one the user taps to the hosting activity. The group comes from an EmoData parcel in the
 * launching intent. loadEmoData reads that group's rows from the Emoticon table into mItems and
 * swaps in localized names where a resource array provides them, while loadWifiTagIconData fills
 * mItems with generated entries. EmoSelAdapter draws mItems as square thumbnails sized from a
 * screen dimension and a column count. It tags each thumbnail with its EmoData so the shared click
 * listener can put that item into the result intent. onResume reloads the items and rebuilds the
 * adapter with a column count chosen by view type and group kind.
 */
package com.melrenia.nearbig.chat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.EmoData;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.Hashtable;

public class EmoSelGridActivity extends EzActivity {
	private static final String LOG_TAG = "EmoSelGridActivity";

	public   boolean     isTopActivity      = false;

	public       boolean       bCheckLock;
	private PullToRefreshGridView  mGrBoardView ;
	public EmoSelAdapter  mAdapter;
	public ArrayList <EmoData> mItems;

	public static final String RETVAL_ITEMS        = "_emoItem";
	public static final String RETVAL_ITEMID       = "_emoItemId";

	private ChatTools _ctools = null;

	private EmoData _emoData = null;
	private int _viewType = 0;

	@Override
	public  void  onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.emoticon_layout);

		// _viewType selects wifi-tag mode; onCreate compares it with EMOTICON_TAB_TYPE_WIFITAG,
		// while onResume and the click listener compare it with 1.
		_viewType = getIntent().getIntExtra("_viewType", 0);

		mItems = new ArrayList<EmoData>();
		mGrBoardView = (PullToRefreshGridView)findViewById(R.id.gridview_board);
		mGrBoardView.setSelected(true);
		_ctools = ChatTools.getInstance(EmoSelGridActivity.this);
		_emoData = getIntent().getParcelableExtra("_emoData");		
		if ( _viewType == EMOTICON_TAB_TYPE_WIFITAG) {
			loadWifiTagIconData();
		}else{
			loadEmoData();
		}

		Resources systemRes = Resources.getSystem();
		Configuration config = systemRes.getConfiguration();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The column width is the screen width in portrait, otherwise the screen height, divided
		// by dispNum; for example, 1080 px in portrait divided by 8 gives 135 px per column.
		int dispNum = 8;
		int vW = 0;
		vW = config.orientation==Configuration.ORIENTATION_PORTRAIT?metrics.widthPixels/dispNum:metrics.heightPixels/dispNum;
		mAdapter     = new EmoSelAdapter (this, R.layout.emoticon_item_imagerow, mItems, attachFileListener, 0, vW);
		mGrBoardView.getRefreshableView().setAdapter(mAdapter);
		mGrBoardView.getRefreshableView().setColumnWidth(vW);
	}

	public void loadEmoData(){
		// Without a group parcel, the item list is left as it is.
		if ( _emoData == null ) {
			return;
		}

		mItems.clear();
		MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
		String gname = _emoData.gname;
		Hashtable <String, String> localizedEmoDefNames = new Hashtable<String, String>();  

		Resources res = getResources();
		// The localized name array is looked up by resource name; getIdentifier returns 0 when it
		// is absent, and then the names from the database are kept.
		int rcid = res.getIdentifier("emo_buttery", "array", getPackageName());
		if ( rcid > 0 ) {
			String []emoNames4Localized = res.getStringArray(rcid);
			for ( int i = 0; i < emoNames4Localized.length; i++ ) {
				// Entry i of the array is keyed by ChatTools.butteryNames[i], so both must be in
				// the same order, and butteryNames needs at least as many entries as the array.
				localizedEmoDefNames.put(ChatTools.butteryNames[i], emoNames4Localized[i]);
			}
		}


		// Only rows of this group whose type is not 0 become grid items; rows with type 0 are the
		// ones EmoTabActivity turns into tabs.
		String qry = "SELECT _id,name,gname,kind,authtype,type,rctype,rcuri,sendtype"+
				" FROM Emoticon WHERE gname=? and type!=0 order by _id asc";
		Log.d(LOG_TAG, qry);
		Cursor c = dba.getDatabase().rawQuery(qry, new String[]{String.valueOf(gname)});
		c.moveToFirst();
		while(!c.isAfterLast()) {
			// A row whose name matches a localized key gets the localized display name; every
			// other column is copied as read.
			if ( localizedEmoDefNames.containsKey(c.getString(1)) ) {
				mItems.add(new EmoData(c.getLong(0), localizedEmoDefNames.get(c.getString(1)), c.getString(2),
						c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6), c.getString(7), c.getInt(8)));
			}else{
				mItems.add(new EmoData(c.getLong(0), c.getString(1), c.getString(2),
						c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6), c.getString(7), c.getInt(8)));
			}
			c.moveToNext();
		}
		c.close();		
	}	

	public void loadWifiTagIconData(){
		mItems.clear();
		// Generates entries with ids 0 to 22 and rcuri "wi_0" to "wi_22"; their rctype is 0, so
		// the adapter loads each one as a drawable resource named by rcuri.
		for (int i = 0; i < 23; i++) {
			mItems.add(new EmoData(i, String.valueOf("name"+i), "gname", 0, 1, 1, 0, "wi_"+i, 0));
		}		
	}	

	@Override
	protected void  onResume(){
		super.onResume();
		isTopActivity = true;
		String og = "";
		String ng = "";
		// og and ng hold the group name before and after rereading the intent; in view type 1 both
		// stay empty, so the grid is always rebuilt.
		if ( _viewType != 1 ) {
			if ( _emoData != null ) {
				og = _emoData.gname;
			}

			_emoData = getIntent().getParcelableExtra("_emoData");
			if ( _emoData != null ) {
				ng = _emoData.gname;
			}
			Log.d(LOG_TAG, "#################### EmoSelGridActivity VIEW RESUME #######:"+ng);
		}
		// The grid is reloaded and its adapter replaced only when the group name is unchanged.
		if ( og.equals(ng) ) {
			// Columns are 6 by default, 9 for wifi tags and 5 for groups with kind 1; for example,
			// 1080 px in portrait divided by 6 gives 180 px columns, drawn as 170 px thumbnails
			// after the adapter's 10 px reduction.
			int dispNum = 6;
			if (_viewType == 1) {
				loadWifiTagIconData();
				dispNum = 9;
			} else {
				loadEmoData();
				if ( _emoData != null && _emoData.kind == 1 ) {
					dispNum = 5;
				}
			}

			Resources systemRes = Resources.getSystem();
			Configuration config = systemRes.getConfiguration();
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int vW = config.orientation==Configuration.ORIENTATION_PORTRAIT?metrics.widthPixels/dispNum:metrics.heightPixels/dispNum;
			mAdapter = new EmoSelAdapter(this, R.layout.emoticon_item_imagerow, mItems, attachFileListener, 0, vW);
			mGrBoardView.getRefreshableView().setAdapter(mAdapter);
			mGrBoardView.getRefreshableView().setColumnWidth(vW);
			mAdapter.notifyDataSetChanged();
			mGrBoardView.invalidate();

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(LOG_TAG, "#################### EmoSelGridActivity onNewIntent #######");
	}

	/**
	 * A tap returns the selection through getParent(), the activity that embeds this grid as tab
	 * content; view type 1 returns only the item id as an int under RETVAL_ITEMID, while other
	 * types return the whole EmoData under RETVAL_ITEMS.
	 */
	private final      View.OnClickListener       attachFileListener         = new View.OnClickListener() {
		public void onClick(View   v) {
			if ( _viewType == 1 ) {
				EmoData edata = (EmoData)v.getTag();
				Intent it = new Intent();
				it.putExtra(RETVAL_ITEMID, (int)edata._id);
				getParent().setResult(RESULT_OK, it);
				finish();
			}else{
				EmoData edata = (EmoData)v.getTag();
				Intent it = new Intent();
				
				
				it.putExtra(RETVAL_ITEMS, edata);	
				getParent().setResult(RESULT_OK, it);
				finish();
							
			}

		}
	};


	class EmoSelAdapter extends ArrayAdapter<EmoData> {
		private int mResource = 0;
		private LayoutInflater mInflater;
		private View.OnClickListener mListener = null;
		private int _viewType = 0;
		View.OnLongClickListener _longClickListener = null;
		private int _viewWidth = 0;

		public EmoSelAdapter(Context context, int layoutResource, ArrayList<EmoData> objects, View.OnClickListener listener, int viewType, int columWidth) {
			super (context, layoutResource, objects);

			mResource = layoutResource;
			mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			mListener = listener;
			_viewType = viewType;
			// The thumbnail side is the column width less 10 px, so a 180 px column gives a 170 px
			// square image.
			_viewWidth = columWidth-10;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			EmoData         item  = getItem(position);
			// A position with a null item yields a null view.
			if (item != null) {
				if  (convertView == null) {
					// A recycled row view is reused, and a new one is inflated only when none is
					// given.
					convertView = mInflater.inflate(mResource, null);
				}
				convertView.setFocusable(true);
				convertView.setClickable(true);
				Bitmap bmpImg = null;				
				ImageView ivThumb  = (ImageView) convertView.findViewById( R.id.ivThumb );
				ivThumb.getLayoutParams().width = _viewWidth;			
				ivThumb.getLayoutParams().height = _viewWidth;
				// An rctype of 0 resolves rcuri as a drawable resource name in this package; other
				// values load the bitmap through ChatTools.loadImageFromUrl with the whole item.
				if ( item.rctype == 0 ) {
					BitmapDrawable bd2 = (BitmapDrawable) getContext().getResources().getDrawable(getResources().getIdentifier(item.rcuri,"drawable",getPackageName()));
					bmpImg = bd2.getBitmap();
				}else{
					bmpImg = _ctools.loadImageFromUrl(item);
				}
				ivThumb.setImageBitmap(bmpImg);
				ivThumb.setOnClickListener(mListener);
				// The tag is what attachFileListener reads back when the thumbnail is tapped.
				ivThumb.setTag(item);

				view = convertView;
			}
			return view;
		}
	}
}

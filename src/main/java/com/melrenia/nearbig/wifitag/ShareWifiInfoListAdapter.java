/*
 * Fills one list row per shared Wi-Fi tag from a WifiTagBookmarkItem and the signed-in user's uopk
 * from NMConfiguration. Rows are recycled, so getView sets every widget's text, visibility and
 * listener on each call, not only when it inflates. Each clickable part goes through bind, which
 * stores the item as the view's tag and points it at the one listener given to the constructor;
 * that listener tells the parts apart by view id. Attachment thumbnails are rebuilt on each call
 * and loaded through Glide.
 */
package com.melrenia.nearbig.wifitag;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.nearbig.db.MoimDBAdapter;

import java.util.ArrayList;

/**
 * Rows of shared Wi-Fi tags, drawn like the header of the shared Wi-Fi detail. Every clickable part
 * carries its item (an attachment thumbnail its WIAttachFile) as the tag for the listener.
 * Type 0 is the free Wi-Fi list, whose title opens the tag and which has no bookmark button; type 1
 * is the tag's info list, with the bookmark or settings button.
 */
public class ShareWifiInfoListAdapter extends ArrayAdapter<WifiTagBookmarkItem> {
	/**
	 * Values for _type. Any other value shows neither the clickable title nor the bookmark button.
	 */
	public static final int TYPE_FREE = 0;
	public static final int TYPE_INFO = 1;

	private int mResource;
	private int _type;
	/**
	 * One listener for every clickable view in every row, including attachment thumbnails, whose
	 * tag is a WIAttachFile rather than the item.
	 */
	private View.OnClickListener _listener;

	public ShareWifiInfoListAdapter(Context context, int resource, int type, View.OnClickListener listener, ArrayList<WifiTagBookmarkItem> objects) {
		super(context, resource, objects);
		mResource = resource;
		_type = type;
		_listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(mResource, null);
		}
		WifiTagBookmarkItem item = getItem(position);
		Context ctx = getContext();
		// Compared with ownerUopk below to decide what the owner sees: the full password, the
		// settings button and the "shared by me" label.
		long myUopk = NMConfiguration.getInstance(ctx).getUOPK();

		((ImageView) view.findViewById(R.id.ivWifiIcon)).setImageResource(ctx.getResources().getIdentifier("wi_" + item.getIconType(), "drawable", ctx.getPackageName()));
		((TextView) view.findViewById(R.id.tvWifiName)).setText(item.getName());
		// Only free-list rows make the title open the tag.
		if (_type == TYPE_FREE) bind(view, R.id.llWifiTitle, item);

		// The SSID line is left out when it equals the name.
		((TextView) view.findViewById(R.id.tvWifiSsid)).setText(ctx.getString(R.string.lb_common_wifi) + ": " + item.getWifiSSID());
		// Example: name "Cafe" with SSID "Cafe" hides the line; SSID "Cafe_5G" shows it.
		view.findViewById(R.id.llWifiSsid).setVisibility(item.getWifiSSID() != null && item.getWifiSSID().equals(item.getName()) ? View.GONE : View.VISIBLE);

		// As in the detail: viewAuth 2 hides the password from all but the owner. Connecting is
		// offered for a shown or open password when the BSSID is known.
		TextView tvWifiPw = (TextView) view.findViewById(R.id.tvWifiPw);
		boolean pwEmpty = item.getWifiPw() == null || item.getWifiPw().length() <= 0;
		// The open-lock icon needs both a viewAuth other than 2 and no password; viewAuth 2 always
		// shows the closed lock, even to the owner.
		tvWifiPw.setCompoundDrawablesWithIntrinsicBounds(item.getViewAuth() != 2 && pwEmpty ? R.drawable.unlock_sky : R.drawable.lock_sky, 0, 0, 0);
		// A BSSID of 10 characters or fewer counts as unknown; the usual "aa:bb:cc:dd:ee:ff" form
		// has 17.
		boolean canConnect = item.getWifiBSSID() != null && item.getWifiBSSID().length() > 10;
		if (item.getViewAuth() == 2 && item.getOwnerUopk() != myUopk) {
			tvWifiPw.setText(ctx.getString(R.string.lb_common_password) + ": ********(" + ctx.getString(R.string.lb_wifi_share_pw_frndsonly) + ")");
			canConnect = false;
		} else if (!pwEmpty) {
			tvWifiPw.setText(ctx.getString(R.string.lb_common_password) + ": " + item.getWifiPw());
		} else {
			tvWifiPw.setText(R.string.lb_wifi_pwopen);
		}
		// The connect button is bound even when hidden, so its tag always matches the current
		// item.
		view.findViewById(R.id.btnWifiConn).setVisibility(canConnect ? View.VISIBLE : View.GONE);
		bind(view, R.id.btnWifiConn, item);

		TextView tvLocName = (TextView) view.findViewById(R.id.tvLocName);
		// The place name is underlined only with GPS; the view is bound either way, so a click
		// reaches the listener even when the text is empty.
		if (item.getHasGPS() == 1 && item.getLocName() != null) {
			SpannableString content = new SpannableString(item.getLocName());
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			tvLocName.setText(content);
		} else {
			tvLocName.setText("");
		}
		bind(view, R.id.tvLocName, item);

		// myGoodBad 0 is the user's own good vote, 1 a bad vote.
		TextView tvSymGood = (TextView) view.findViewById(R.id.tvSymGood);
		// Example: 3 good votes with myGoodBad 0 show good_me and "(3)". With no good votes the
		// plain icon shows and the count is blank, whatever myGoodBad is.
		tvSymGood.setCompoundDrawablesWithIntrinsicBounds(item.getCntGoodWifi() > 0 && item.getMyGoodBad() == 0 ? R.drawable.good_me : R.drawable.good, 0, 0, 0);
		tvSymGood.setText(item.getCntGoodWifi() > 0 ? "(" + item.getCntGoodWifi() + ")" : "");
		TextView tvSymBad = (TextView) view.findViewById(R.id.tvSymBad);
		tvSymBad.setCompoundDrawablesWithIntrinsicBounds(item.getCntBadWifi() > 0 && item.getMyGoodBad() == 1 ? R.drawable.bad_me : R.drawable.bad, 0, 0, 0);
		tvSymBad.setText(item.getCntBadWifi() > 0 ? "(" + item.getCntBadWifi() + ")" : "");
		((TextView) view.findViewById(R.id.tvReply)).setText(item.getCntReply() > 0 ? "(" + item.getCntReply() + ")" : "");
		bind(view, R.id.llSymGood, item);
		bind(view, R.id.llSymBad, item);
		bind(view, R.id.llReply, item);

		// isBookmark 0 means bookmarked. The owner gets the settings button instead.
		ImageButton btnBookmark = (ImageButton) view.findViewById(R.id.btnBookmark);
		// Kept unfocusable so the button does not take focus from the row, which in a ListView
		// would stop row clicks.
		btnBookmark.setFocusable(false);
		btnBookmark.setVisibility(_type == TYPE_INFO ? View.VISIBLE : View.GONE);
		// The owner sees settings, and the button is never selected; for everyone else the
		// selected state picks the bookmark selector image.
		btnBookmark.setImageResource(myUopk == item.getOwnerUopk() ? R.drawable.setting_s : R.drawable.btn_bookmark_selector);
		btnBookmark.setSelected(myUopk != item.getOwnerUopk() && item.getIsBookmark() == 0);
		bind(view, R.id.btnBookmark, item);

		boolean hasMemo = item.getMemo() != null && item.getMemo().length() > 0;
		view.findViewById(R.id.llMemo).setVisibility(hasMemo ? View.VISIBLE : View.GONE);
		((TextView) view.findViewById(R.id.tvMemo)).setText(hasMemo ? item.getMemo() : "");

		TextView tvOwnerLabel1 = (TextView) view.findViewById(R.id.tvOwnerLabel1);
		TextView tvOwner = (TextView) view.findViewById(R.id.tvOwner);
		// Cleared first because a recycled row may carry the listener from an earlier row, and
		// owners with an unknown uopk get none.
		tvOwner.setOnClickListener(null);
		if (myUopk == item.getOwnerUopk()) {
			tvOwnerLabel1.setText(R.string.lb_common_sharedMy);
			view.findViewById(R.id.tvOwnerLabel2).setVisibility(View.GONE);
			tvOwner.setVisibility(View.GONE);
		} else {
			tvOwnerLabel1.setText(R.string.lb_common_shared);
			view.findViewById(R.id.tvOwnerLabel2).setVisibility(View.VISIBLE);
			tvOwner.setVisibility(View.VISIBLE);
			// Only a positive uopk is looked up by name and made clickable; otherwise a grey
			// "unknown" label is shown.
			if (item.getOwnerUopk() > 0) {
				SpannableString content = new SpannableString(MoimDBAdapter.getInstance(ctx).getMemberName(item.getOwnerUopk(), item.getOwnerShphone(), item.getOwnerName()));
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				tvOwner.setText(content);
				tvOwner.setTextColor(ctx.getResources().getColor(R.color.dark_blue));
				bind(view, R.id.tvOwner, item);
			} else {
				tvOwner.setText(R.string.lb_unknown_share);
				tvOwner.setTextColor(ctx.getResources().getColor(R.color.light_black_));
			}
		}

		// Attached images as thumbnails, three to a row.
		GridLayout glAttachesImage = (GridLayout) view.findViewById(R.id.glAttachesImage);
		// Recycled rows still hold the previous item's thumbnails.
		glAttachesImage.removeAllViews();
		WIAttachFile[] files = item.getWiAttachFiles();
		int cntAttImg = files != null ? files.length : 0;
		// Example: a 1080x1920 screen gives 360-pixel squares, so three fit across in portrait.
		int thumbSize = Math.min(ctx.getResources().getDisplayMetrics().widthPixels, ctx.getResources().getDisplayMetrics().heightPixels) / 3;
		for (int i = 0; i < cntAttImg; i++) {
			ImageView ivThumb = new ImageView(ctx);
			ivThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ivThumb.setTag(files[i]);
			ivThumb.setOnClickListener(_listener);
			glAttachesImage.addView(ivThumb, new ViewGroup.LayoutParams(thumbSize, thumbSize));
			// DiskCacheStrategy.NONE keeps these bitmaps out of Glide's disk cache, and
			// image_error is shown if a load fails.
			Glide.with(ctx).using(new WifiTagBookmarkAttachFileInfoModelLoader(ctx, null, true)).load(files[i])
					.asBitmap().centerCrop().error(R.drawable.image_error).diskCacheStrategy(DiskCacheStrategy.NONE).into(ivThumb);
		}
		view.findViewById(R.id.llAttachesImageGrid).setVisibility(cntAttImg > 0 ? View.VISIBLE : View.GONE);
		return view;
	}

	/**
	 * Looks the child up by id, so the row layout must contain every id passed here.
	 */
	private void bind(View row, int id, WifiTagBookmarkItem item) {
		View v = row.findViewById(id);
		v.setTag(item);
		v.setOnClickListener(_listener);
	}
}

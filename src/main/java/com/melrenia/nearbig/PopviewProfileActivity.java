/*
 * Fills the popup from one of four sources, checked in order: a group, the user's own settings, a
 * stored member row, or a parceled member. Each branch sets name, info and photo id, and member
 * branches also set _phone. The shared code after the branches shows these values, loads the photo
 * from the local database, and shows the chat, call and SMS buttons only when a phone number is
 * known. onClick maps the pressed button to an action code, returns it and closes.
 */
package com.melrenia.nearbig;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.util.ImageUtils;

/**
 * Profile popup. "viewMODE" 1, 5 and 11 show the group in "moimInfo"; 10 (or "viewID" -1) shows
 * the user's own profile with an edit button; the other modes show the member row "viewID", or
 * "viewMember" when the member is not stored here (mode 6).
 * The chosen button is returned as "action": 1 chat, 2 call (the tel: URI as data), 3 SMS,
 * 5 edit own profile.
 */
public class PopviewProfileActivity extends EzActivity implements View.OnClickListener {

	private int _viewMode;
	/**
	 * Set only for members; it stays null for a group or the own profile, which hides the member
	 * buttons and keeps the tvPhone text set in the branch.
	 */
	private String _phone = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popview_profile);

		Intent it = getIntent();
		_viewMode = it.getIntExtra("viewMODE", 0);
		long viewID = it.getLongExtra("viewID", -1);
		MoimInfo mi = it.getParcelableExtra("moimInfo");
		BaseMember bm = it.getParcelableExtra("viewMember");
		NMConfiguration conf = NMConfiguration.getInstance(this);

		String name = null, info = null;
		long photoId = 0;
		boolean bMine = false;
		if (mi != null) {
			name = mi.getTitle();
			info = mi.getMemo();
			_phone = null;
			photoId = mi.getPhotoid();
			((TextView) findViewById(R.id.tvPhone)).setText(mi.getAcceptMemberCount() + "/" + mi.getMemberCount());
		} else if (_viewMode == 10 || (viewID == -1 && bm == null)) {
			// A missing viewID defaults to -1, so a call with no group, id or member also lands
			// here.
			bMine = true;
			name = conf.getUserName();
			info = conf.getSmallTalk();
			photoId = conf.getProfilePhoto();
			((TextView) findViewById(R.id.tvPhone)).setText(conf.getPhoneNum());
		} else if (viewID > 0) {
			// An empty result leaves name, info and phone null and photoId 0.
			Cursor c = MoimDBAdapter.getInstance(this).fetchMember(viewID, false);
			if (c.getCount() > 0) {
				name = c.getString(c.getColumnIndex("name"));
				_phone = c.getString(c.getColumnIndex("phone"));
				info = c.getString(c.getColumnIndex("smallTalk"));
				photoId = c.getLong(c.getColumnIndex("photoID"));
			}
			c.close();
		} else {
			// Here viewID is not positive, so the member comes from the parceled viewMember.
			name = bm.getName();
			_phone = bm.getPhoneNum();
			info = bm.getProfileInfo("");
			photoId = bm.getPhotoid();
		}

		((TextView) findViewById(R.id.tvName)).setText(name);
		((TextView) findViewById(R.id.tvInfo)).setText(info);
		// Only members override tvPhone; the group count or the own number set above otherwise
		// stays.
		if (_phone != null)
			((TextView) findViewById(R.id.tvPhone)).setText(_phone);
		if (photoId > 0) {
			byte[] blob = MoimDBAdapter.getInstance(this).getPhoto(photoId, "9");
			if (blob != null)
				((ImageView) findViewById(R.id.iv_profile)).setImageBitmap(ImageUtils.SafeDecodeBitmapArray(blob, 100, 100));
		}

		// An empty stored number counts as none.
		int memberButtons = (_phone != null && _phone.length() > 0) ? View.VISIBLE : View.GONE;
		findViewById(R.id.btnChat).setVisibility(memberButtons);
		findViewById(R.id.btnCall).setVisibility(memberButtons);
		findViewById(R.id.btnSms).setVisibility(memberButtons);
		findViewById(R.id.btnEdit).setVisibility(bMine ? View.VISIBLE : View.GONE);

		findViewById(R.id.btnChat).setOnClickListener(this);
		findViewById(R.id.btnCall).setOnClickListener(this);
		findViewById(R.id.btnSms).setOnClickListener(this);
		findViewById(R.id.btnEdit).setOnClickListener(this);
		findViewById(R.id.btnClose).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any other view, such as the close button, leaves 0, which cancels.
		int action = 0;
		if (v.getId() == R.id.btnChat) action = 1;
		else if (v.getId() == R.id.btnCall) action = 2;
		else if (v.getId() == R.id.btnSms) action = 3;
		else if (v.getId() == R.id.btnEdit) action = 5;

		if (action == 0) {
			setResult(RESULT_CANCELED);
		} else {
			Intent ret = new Intent();
			ret.putExtra("action", action);
			// The caller gets the number as a tel: URI, ready for dialing.
			if (action == 2) ret.setData(Uri.parse("tel:" + _phone));
			setResult(RESULT_OK, ret);
			// The side menu opens the own profile without waiting for a result, so the edit is
			// started here.
			if (action == 5 && getCallingActivity() == null)
				NMConfiguration.getInstance(this).checkLock(this, null, "com.melrenia.nearbig.setting.SettingProfileActivity", -1, false);
		}
		// Every click closes the popup after its result is set.
		finish();
	}
}

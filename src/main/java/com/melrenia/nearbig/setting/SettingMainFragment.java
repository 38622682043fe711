package com.melrenia.nearbig.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.protocol.JiinRequest;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.worker.DoJiinNetWorker;

/**
 * The settings menu of SettingMainActivity. Each row opens one settings screen; the notices row
 * shows the new-notice count (refreshUI(1) after a notice check); the check box sets whether
 * friends are added automatically (auto-friends mode 0 means on, as in AuthSetProfile).
 */
public class SettingMainFragment extends EzFragment implements View.OnClickListener {
	private static SettingMainFragment _instance = null;

	public static SettingMainFragment getInstance() {
		return _instance;
	}

	private static final int[] ROWS = { R.id.tvSetProfile, R.id.tvSetAccount, R.id.tvSetSafety, R.id.tvSetRejectList,
			R.id.tvSetChat, R.id.tvSetAlrim, R.id.tvSetNoti, R.id.tvSetFaq, R.id.tvSetVersion, R.id.tvSetAsk };
	private static final Class<?>[] SCREENS = { SettingProfileActivity.class, SettingManageAccountActivity.class,
			SettingSafetyActivity.class, MoimRejectList.class, SettingChatRoom.class, SettingAlrimSetActivity.class,
			SettingNotiFaqActivity.class, SettingNotiFaqActivity.class, SettingVersionActivity.class, SettingAskService.class };

	private View _view = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.setting_main_fragment, container, false);
		_instance = this;
		for (int id : ROWS)
			_view.findViewById(id).setOnClickListener(this);

		// A click (not a check change) sends the setting, so a value shown from the server is not
		// sent back.
		CheckBox cbAuto = (CheckBox) _view.findViewById(R.id.cb_autofriends);
		cbAuto.setChecked(NMConfiguration.getInstance(getActivity()).getAutoFriendsMode() == 0);
		cbAuto.setOnClickListener(this);
		return _view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshUI(1);
	}

	@Override
	public void onDestroyView() {
		_instance = null;
		_view = null;
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cb_autofriends) {
			int mode = ((CheckBox) v).isChecked() ? 0 : 1;
			NMConfiguration.getInstance(getActivity()).setAutoFriendsMode(mode, true);
			new DoJiinNetWorker(getActivity(), null, false).execute(Integer.toString(JiinRequest.IMODE_JIIN_AUTOFRNDS), Integer.toString(mode));
			return;
		}
		for (int i = 0; i < ROWS.length; i++) {
			if (ROWS[i] == v.getId()) {
				Intent it = new Intent(getActivity(), SCREENS[i]);
				if (v.getId() == R.id.tvSetFaq)
					it.putExtra("ViewType", "FAQ");
				startActivity(it);
			}
		}
	}

	/** Shows the auto-friends mode the server sent; may be called off the main thread. */
	public void setAutoFriendsFlag(final int mode) {
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_view != null)
					((CheckBox) _view.findViewById(R.id.cb_autofriends)).setChecked(mode == 0);
			}
		});
	}

	/** Type 1: the new-notice count changed. May be called off the main thread. */
	@Override
	public boolean refreshUI(int nUIID, String... args) {
		if (nUIID != 1 || getActivity() == null)
			return false;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_view == null)
					return;
				int un = NMConfiguration.getInstance(getActivity()).getNewNotiCnt();
				TextView tvBadge = (TextView) _view.findViewById(R.id.tvBadgeNoti);
				tvBadge.setText(String.valueOf(un));
				tvBadge.setVisibility(un > 0 ? View.VISIBLE : View.GONE);
			}
		});
		return true;
	}
}

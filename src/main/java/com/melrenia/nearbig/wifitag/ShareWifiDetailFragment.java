/*
 * Shows one shared Wi-Fi entry inside a pull-to-refresh list. A header row holds the name, SSID,
 * password, location, owner, good/bad counts and attachment thumbnails, and the rows below it are
 * pages of replies. The entry starts as the WifiTagBookmarkItem passed in the host activity's
 * intent, and it can be reloaded from the server first. Each server request is started through
 * DoMoimNetWorker or DoJiinNetWorker with this fragment as the listener. Responses come back
 * through processResponse, which updates _wifiTagItem or gathers reply rows in _repPage, and
 * through updateUI, which redraws the header with initHeaderData, moves gathered rows into
 * itemList and starts follow-up requests. Taps start these requests or open the map, image viewer,
 * settings and profile screens, and bookmark changes are also written to the local WIFIHistory
 * table.
 */
package com.melrenia.nearbig.wifitag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.PopviewProfileActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ShareWifiRepItem;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.gallery.ImageViewPager4WB;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.map.SelectLocationMapActivity;
import com.melrenia.nearbig.protocol.JiinRequest;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoJiinNetWorker;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.nearbig.worker.WifiConnectTasker;
import com.melrenia.util.AndroidTools;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Acts as the listener for its own network workers (AsyncTaskerUIListener) and as the click
 * handler for the header views, the send button and the thumbnail frames, so most behaviour is
 * routed by view id or command string.
 */
public class ShareWifiDetailFragment extends EzFragment implements
		AsyncTaskerUIListener, OnItemClickListener, View.OnClickListener,
		RefreshUIListener {

	/**
	 * Request codes for startActivityForResult. onActivityResult reacts only to ACT_RESULT_MODIFY,
	 * the code used when the settings screen is opened to modify the entry, so the map, attachment
	 * viewer and profile screens return nothing that is used.
	 */
	private final int ACT_REQUEST_MAPVIEW = 0;
	private final int ACT_REQUEST_ATTACHFILE_VIEW = 1010;
	private final int ACT_REQUEST_POPVIEW_PROFILE = 1050;
	private final int ACT_RESULT_MODIFY = 100;

	/**
	 * Host activity, captured in onCreateView. Intents, dialogs, workers, the database adapter and
	 * the title-bar buttons all go through it, so it must be set before any other method runs.
	 */
	private Activity activityPopup_ = null;
	/**
	 * The entry being shown. processResponse changes its fields in place, onActivityResult swaps
	 * it for the modified copy, and the title bar's left button hands it back to the caller.
	 */
	private WifiTagBookmarkItem _wifiTagItem;

	/**
	 * Inflated once in onCreateView and reused; initHeaderData looks up its child views again on
	 * every redraw.
	 */
	private LinearLayout _headerLayout = null;
	/**
	 * Square thumbnail area in pixels. It stays 0 until onActivityCreated sets it, so
	 * initHeaderData must not run before then.
	 */
	private int _thumbLayoutWidth = 0;

	private static final int DIALOG_ID_MSGVIEW = 1001;

	private PullToRefreshListView mListview;
	private ShareWifiRepListAdapter mAdapter;
	/**
	 * Rows shown by mAdapter. Every full reload clears it before asking for page 1, because
	 * updateUI only ever appends to it.
	 */
	ArrayList<ShareWifiRepItem> itemList;
	/**
	 * The reply rows of the page being loaded, gathered by processResponse and added to itemList in
	 * updateUI.
	 */
	private ArrayList<ShareWifiRepItem> _repPage = new ArrayList<ShareWifiRepItem>();

	/**
	 * Which bookmark-manage mode was last sent (2, 3, 4 or 10; -1 before any). updateUI reads it
	 * to choose which WIFIHistory change to make once the server answers.
	 */
	private int _deleteMode = -1;

	private EditText editMsg;
	private Button btnSendMsg;

	/**
	 * Set from the server's next-page flag. When true, _pageNo has already been advanced to the
	 * page that a pull-up will request.
	 */
	private boolean _hasNextPage = false;
	private int _pageSize = 20;
	/**
	 * Page number for the next reply-list request. It is reset to 1 for a full reload and
	 * increased by updateUI only when more pages exist.
	 */
	private int _pageNo = 1;
	/**
	 * Member key whose profile lookup is in flight, so the IMODE_JIIN_ADDNINFO result can reopen
	 * viewProfilePopup for that member.
	 */
	private long _profileSearchUopk = -1;
	/**
	 * Reply chosen for deletion in the context menu. It is kept until the delete succeeds so that
	 * updateUI can remove that row from itemList.
	 */
	private ShareWifiRepItem _delRepItem;

	public ShareWifiDetailFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activityPopup_ = getActivity();
		Intent intentThis = activityPopup_.getIntent();
		// The mode falls back to EXEC_WIFIVIEW_TYPE1 when the intent has no "_execMode" extra. The
		// entry itself must arrive as the "_wifiBookmarkItem" extra, because later code uses it
		// without a null check.
		_execMode = intentThis.getIntExtra("_execMode", EXEC_WIFIVIEW_TYPE1);
		_wifiTagItem = (WifiTagBookmarkItem) intentThis
				.getParcelableExtra("_wifiBookmarkItem");

		// Passing false keeps the inflater from attaching the view to the container; the fragment
		// manager does that with the returned view.
		View view = inflater.inflate(R.layout.share_wifi_detail, container,
				false);

		mListview = (PullToRefreshListView) view.findViewById(R.id.mylist);
		mListview.setOnItemClickListener(this);

		// The header row is inflated without a parent and added to the inner ListView here, before
		// the adapter is set in onActivityCreated. Older Android releases reject addHeaderView
		// after setAdapter.
		_headerLayout = (LinearLayout) inflater.inflate(
				R.layout.wifi_free_item_row, null);
		mListview.getRefreshableView().addHeaderView(_headerLayout);

		editMsg = (EditText) view.findViewById(R.id.editMsg);
		btnSendMsg = (Button) view.findViewById(R.id.btnSendMsg);
		btnSendMsg.setOnClickListener(this);

		// Keeps the send button enabled exactly while the field holds at least one character. The
		// checks on isEnabled avoid setting the same state again on every keystroke. Text made
		// only of spaces still enables the button, but onClick trims it to empty and sends
		// nothing.
		editMsg.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0 && btnSendMsg.isEnabled()) {
					btnSendMsg.setEnabled(false);
				} else if (s.length() > 0 && !btnSendMsg.isEnabled()) {
					btnSendMsg.setEnabled(true);
				}
			}
		});

		// Registered on the inner ListView, not the pull-to-refresh wrapper, so that long-presses
		// on rows reach onCreateContextMenu with an AdapterContextMenuInfo.
		registerForContextMenu(mListview.getRefreshableView());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The title-bar buttons belong to the host activity's window, not to this fragment's view,
		// so they are looked up through the window.
		Window window = activityPopup_.getWindow();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The shorter screen side minus 35dp, so the value is the same in portrait and landscape.
		// Example: 1080x1920 pixels at density 3 gives 1080 - 105 = 975.
		_thumbLayoutWidth = Math.min(metrics.widthPixels, metrics.heightPixels)
				- (int) AndroidTools.dipToPixels(activityPopup_, 35);

		Button btnLeft = (Button) window.findViewById(R.id.ctbar_btnleft);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns the possibly updated entry with RESULT_OK, so the caller sees changes
				// such as new counts or a modified bookmark.
				Intent resultIt = new Intent();
				resultIt.putExtra("_wifiBookmarkItem", _wifiTagItem);
				activityPopup_.setResult(Activity.RESULT_OK, resultIt);
				activityPopup_.finish();
			}
		});

		final Button btnRight = (Button) window.findViewById(R.id.ctbar_btnright);
		btnRight.setVisibility(View.INVISIBLE);

		// An empty, zero-line TextView added as a selectable footer, so the list always ends with
		// a footer row below the last reply.
		TextView view = new TextView(activityPopup_);
		view.setLines(0);
		mListview.getRefreshableView().addFooterView(view, null, true);

		mListview.getRefreshableView().setFooterDividersEnabled(true);
		itemList = new ArrayList<ShareWifiRepItem>();
		mAdapter = new ShareWifiRepListAdapter(activityPopup_,
				R.layout.share_wifi_rep_list_row, this, itemList);
		mListview.setAdapter(mAdapter);
		// Both pull directions start enabled. After each successful page load, updateUI narrows
		// this to PULL_FROM_START when no further page exists.
		mListview.setMode(Mode.BOTH);
		mListview
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull-down starts over. The page goes back to 1 and the rows are
						// cleared before the request, because updateUI appends each page's reply
						// rows to itemList.
						_pageNo = 1;
						itemList.clear();
						mAdapter.notifyDataSetChanged();
						// executeOnExecutor with THREAD_POOL_EXECUTOR exists only from API 11, so
						// older releases fall back to execute(). Every reply-list request in this
						// class sends the same arguments in the same order: command, wifiKey,
						// sKey, page size, page number.
						if (Build.VERSION.SDK_INT >= 11) {
							new DoMoimNetWorker(activityPopup_,
									ShareWifiDetailFragment.this, true)
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new String[] {
													Integer.toString(MoimRequest.INMODE_SHAREWIFI_REP_GET_LIST),
													String.valueOf(_wifiTagItem
															.getWifiKey()),
													String.valueOf(_wifiTagItem
															.getsKey()),
													String.valueOf(_pageSize),
													String.valueOf(_pageNo) });
						} else {
							new DoMoimNetWorker(activityPopup_,
									ShareWifiDetailFragment.this, true)
									.execute(new String[] {
											Integer.toString(MoimRequest.INMODE_SHAREWIFI_REP_GET_LIST),
											String.valueOf(_wifiTagItem
													.getWifiKey()),
											String.valueOf(_wifiTagItem
													.getsKey()),
											String.valueOf(_pageSize),
											String.valueOf(_pageNo) });
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						// Pull-up loads the next page only when a first page is already shown. It
						// sends _pageNo, which updateUI increased after the previous page reported
						// more rows.
						if (itemList.size() > 0) {
							if (Build.VERSION.SDK_INT >= 11) {
								new DoMoimNetWorker(activityPopup_,
										ShareWifiDetailFragment.this,
										true)
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] {
														Integer.toString(MoimRequest.INMODE_SHAREWIFI_REP_GET_LIST),
														String.valueOf(_wifiTagItem
																.getWifiKey()),
														String.valueOf(_wifiTagItem
																.getsKey()),
														String.valueOf(_pageSize),
														String.valueOf(_pageNo) });
							} else {
								new DoMoimNetWorker(activityPopup_,
										ShareWifiDetailFragment.this,
										true)
										.execute(new String[] {
												Integer.toString(MoimRequest.INMODE_SHAREWIFI_REP_GET_LIST),
												String.valueOf(_wifiTagItem
														.getWifiKey()),
												String.valueOf(_wifiTagItem
														.getsKey()),
												String.valueOf(_pageSize),
												String.valueOf(_pageNo) });
							}
						}
					}
				});

		// With the "NeedReloadWifiTagItem" flag, the header is not drawn yet. The detail request
		// fills _wifiTagItem in processResponse, and its success in updateUI draws the header and
		// then asks for page 1 of the replies.
		if (activityPopup_.getIntent().getBooleanExtra("NeedReloadWifiTagItem",
				false)) {
			if (Build.VERSION.SDK_INT >= 11) {
				new DoMoimNetWorker(activityPopup_, this, true)
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] {
										Integer.toString(MoimRequest.INMODE_SHAREWIFI_GET_DETAIL),
										String.valueOf(_wifiTagItem
												.getWifiKey()),
										String.valueOf(_wifiTagItem.getsKey()) });
			} else {
				new DoMoimNetWorker(activityPopup_, this, true)
						.execute(new String[] {
								Integer.toString(MoimRequest.INMODE_SHAREWIFI_GET_DETAIL),
								String.valueOf(_wifiTagItem.getWifiKey()),
								String.valueOf(_wifiTagItem.getsKey()) });
			}
		} else {
			// Without the flag, the entry from the intent is trusted as complete, so the header is
			// drawn at once and only the replies are fetched.
			initHeaderData();

			if (Build.VERSION.SDK_INT >= 11) {
				new DoMoimNetWorker(activityPopup_, this, true)
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] {
										Integer.toString(MoimRequest.INMODE_SHAREWIFI_REP_GET_LIST),
										String.valueOf(_wifiTagItem.getWifiKey()),
										String.valueOf(_wifiTagItem.getsKey()),
										String.valueOf(_pageSize),
										String.valueOf(_pageNo) });
			} else {
				new DoMoimNetWorker(activityPopup_, this, true)
						.execute(new String[] {
								Integer.toString(MoimRequest.INMODE_SHAREWIFI_REP_GET_LIST),
								String.valueOf(_wifiTagItem.getWifiKey()),
								String.valueOf(_wifiTagItem.getsKey()),
								String.valueOf(_pageSize),
								String.valueOf(_pageNo) });
			}
		}
	}

	/**
	 * Fills the header row from _wifiTagItem and wires its clickable parts to onClick. It runs
	 * after every successful server change, so each branch sets visibility, text and icons both
	 * ways instead of relying on the previous state.
	 */
	private void initHeaderData() {

		LinearLayout llWifiTitle = (LinearLayout) _headerLayout
				.findViewById(R.id.llWifiTitle);
		ImageView ivWifiIcon = (ImageView) _headerLayout
				.findViewById(R.id.ivWifiIcon);
		TextView tvWifiName = (TextView) _headerLayout
				.findViewById(R.id.tvWifiName);
		ImageButton btnBookmark = (ImageButton) _headerLayout
				.findViewById(R.id.btnBookmark);

		LinearLayout llWifiSsid = (LinearLayout) _headerLayout
				.findViewById(R.id.llWifiSsid);
		TextView tvWifiSsid = (TextView) _headerLayout
				.findViewById(R.id.tvWifiSsid);
		TextView tvWifiPw = (TextView) _headerLayout
				.findViewById(R.id.tvWifiPw);
		Button btWifiConn = (Button) _headerLayout
				.findViewById(R.id.btnWifiConn);

		TextView tvLocName = (TextView) _headerLayout
				.findViewById(R.id.tvLocName);
		LinearLayout llMemo = (LinearLayout) _headerLayout
				.findViewById(R.id.llMemo);
		TextView tvMemo = (TextView) _headerLayout
				.findViewById(R.id.tvMemo);

		LinearLayout llAttachesImageGrid = (LinearLayout) _headerLayout
				.findViewById(R.id.llAttachesImageGrid);
		GridLayout glAttachesImage = (GridLayout) _headerLayout
				.findViewById(R.id.glAttachesImage);

		LinearLayout llOwner = (LinearLayout) _headerLayout
				.findViewById(R.id.llOwner);
		TextView tvOwnerLabel1 = (TextView) _headerLayout
				.findViewById(R.id.tvOwnerLabel1);
		TextView tvOwnerLabel2 = (TextView) _headerLayout
				.findViewById(R.id.tvOwnerLabel2);
		TextView tvOwner = (TextView) _headerLayout
				.findViewById(R.id.tvOwner);

		LinearLayout llSymGood = (LinearLayout) _headerLayout
				.findViewById(R.id.llSymGood);
		TextView tvSymGood = (TextView) _headerLayout
				.findViewById(R.id.tvSymGood);
		LinearLayout llSymBad = (LinearLayout) _headerLayout
				.findViewById(R.id.llSymBad);
		TextView tvSymBad = (TextView) _headerLayout
				.findViewById(R.id.tvSymBad);

		LinearLayout llReply = (LinearLayout) _headerLayout
				.findViewById(R.id.llReply);
		TextView tvReply = (TextView) _headerLayout
				.findViewById(R.id.tvReply);

		// Picks the drawable named "wi_" plus the icon type (type 3 gives "wi_3"). getIdentifier
		// returns 0 when no such drawable exists.
		ivWifiIcon.setImageResource(getResources().getIdentifier(
				"wi_" + _wifiTagItem.getIconType(), "drawable",
				activityPopup_.getPackageName()));
		tvWifiName.setText(_wifiTagItem.getName());
		llWifiTitle.setOnClickListener(this);

		tvWifiSsid
				.setText(getString(R.string.lb_common_wifi) + ": " + _wifiTagItem.getWifiSSID());
		// The SSID row is hidden when the SSID equals the display name, since it would repeat the
		// title.
		if (_wifiTagItem.getWifiSSID().equals(_wifiTagItem.getName())) {
			llWifiSsid.setVisibility(View.GONE);
		} else {
			llWifiSsid.setVisibility(View.VISIBLE);
		}

		// The open-lock icon is used only when the password is not friends-only (view auth other
		// than 2) and is empty. Every other case, including a masked friends-only password, gets
		// the closed lock.
		tvWifiPw.setCompoundDrawablesWithIntrinsicBounds(
				_wifiTagItem.getViewAuth() != 2
						&& (_wifiTagItem.getWifiPw() == null
						|| _wifiTagItem.getWifiPw().length() <= 0) ? R.drawable.unlock_sky
						: R.drawable.lock_sky, 0, 0, 0);
		String lb_common_password = getString(R.string.lb_common_password)+ ": ";

		// Hidden first and shown again only in the branches below where the password is readable
		// or the network is open.
		btWifiConn.setVisibility(View.GONE);
		// A friends-only password (view auth 2) is masked for everyone except its owner, and the
		// connect button stays hidden.
		if (_wifiTagItem.getViewAuth() == 2
				&& _wifiTagItem.getOwnerUopk() != NMConfiguration.getInstance(
						activityPopup_).getUOPK()) {
			tvWifiPw.setText(lb_common_password + "********("
					+ getString(R.string.lb_wifi_share_pw_frndsonly) + ")");
		} else if (_wifiTagItem.getWifiPw() != null
				&& _wifiTagItem.getWifiPw().length() > 0) {
			tvWifiPw.setText(lb_common_password + _wifiTagItem.getWifiPw());
			// Connecting needs a BSSID longer than 10 characters; a colon-separated hardware
			// address such as aa:bb:cc:dd:ee:ff has 17.
			if (_wifiTagItem.getWifiBSSID() != null
					&& _wifiTagItem.getWifiBSSID().length() > 10) {
				btWifiConn.setOnClickListener(this);
				btWifiConn.setVisibility(View.VISIBLE);
			}
		} else {
			tvWifiPw.setText(R.string.lb_wifi_pwopen);
			if (_wifiTagItem.getWifiBSSID() != null
					&& _wifiTagItem.getWifiBSSID().length() > 10) {
				btWifiConn.setOnClickListener(this);
				btWifiConn.setVisibility(View.VISIBLE);
			}
		}

		// hasGPS is 0 when no location is known. The text is then blank and no click listener is
		// set; onClick also checks the flag again before opening the map.
		if (_wifiTagItem.getHasGPS() == 0) {
			tvLocName.setText("");
		} else {
			SpannableString content = new SpannableString(
					_wifiTagItem.getLocName());
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			tvLocName.setText(content);
			tvLocName.setOnClickListener(this);
		}

		// Both icons are reset to the plain versions first, so a redraw after a count drops to 0
		// does not keep the highlighted icon.
		tvSymGood.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.good, 0, 0, 0);
		tvSymBad.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.bad, 0, 0, 0);

		// The highlighted good icon marks the user's own vote when myGoodBad is 0. A count of 0
		// shows no number at all.
		if (_wifiTagItem.getCntGoodWifi() > 0)
		{
			tvSymGood.setText("(" + String.valueOf(_wifiTagItem.getCntGoodWifi()) + ")");
			tvSymGood.setCompoundDrawablesWithIntrinsicBounds(
					_wifiTagItem.getMyGoodBad() == 0 ? R.drawable.good_me
							: R.drawable.good, 0, 0, 0);
		}
		else
			tvSymGood.setText("");

		// The highlighted bad icon marks the user's own vote when myGoodBad is 1. With the default
		// of -1 neither icon is highlighted.
		if (_wifiTagItem.getCntBadWifi() > 0)
		{
			tvSymBad.setCompoundDrawablesWithIntrinsicBounds(
					_wifiTagItem.getMyGoodBad() == 1 ? R.drawable.bad_me
							: R.drawable.bad, 0, 0, 0);
			tvSymBad.setText("(" + String.valueOf(_wifiTagItem.getCntBadWifi()) + ")");
		}
		else
			tvSymBad.setText("");

		if (_wifiTagItem.getCntReply() > 0)
			tvReply.setText("(" + String.valueOf(_wifiTagItem.getCntReply()) + ")");
		else
			tvReply.setText("");

		llSymGood.setOnClickListener(this);
		llSymBad.setOnClickListener(this);
		llReply.setOnClickListener(this);

		// The owner's own entry gets a settings button that opens the modify/delete menu. Other
		// users get the bookmark toggle instead.
		if (NMConfiguration.getInstance(activityPopup_).getUOPK() == _wifiTagItem
				.getOwnerUopk()) {
			// 내가 공유한 wifi
			btnBookmark.setImageResource(R.drawable.setting_s);
			btnBookmark.setSelected(false);
			btnBookmark.setOnClickListener(this);
		} else {
			// 북마크 버튼
			btnBookmark.setImageResource(R.drawable.btn_bookmark_selector);
			// In this code an isBookmark value of 0 means bookmarked: bookmark mode 10 sets it to
			// 0 and stores the row, and mode 2 sets it to 1 and deletes the row. So the button is
			// selected when the value is 0.
			btnBookmark.setSelected(_wifiTagItem.getIsBookmark() == 0);
			btnBookmark.setOnClickListener(this);

		}

		// An empty or null memo hides the memo block entirely.
		if (_wifiTagItem.getMemo() != null && _wifiTagItem.getMemo().length() > 0) {
			llMemo.setVisibility(View.VISIBLE);
			tvMemo.setText(_wifiTagItem.getMemo());
		} else {
			llMemo.setVisibility(View.GONE);
		}

		// There are three owner cases: the current user (short label only), a known owner with a
		// positive member key (underlined, clickable name), and anything else (an "unknown" label
		// with no listener).
		if (NMConfiguration.getInstance(activityPopup_).getUOPK() == _wifiTagItem
				.getOwnerUopk()) {
			tvOwnerLabel1.setText(R.string.lb_common_sharedMy);
			tvOwnerLabel2.setVisibility(View.GONE);
			tvOwner.setVisibility(View.GONE);

			llOwner.setVisibility(View.VISIBLE);
		} else if (_wifiTagItem.getOwnerUopk() > 0) {
			// The name comes from the local member database, which is given the owner's key, phone
			// and server-sent name to resolve it.
			String tempOwnerName = MoimDBAdapter.getInstance(activityPopup_)
					.getMemberName(_wifiTagItem.getOwnerUopk(),
							_wifiTagItem.getOwnerShphone(),
							_wifiTagItem.getOwnerName());
			tvOwnerLabel1.setText(R.string.lb_common_shared);
			SpannableString content = new SpannableString(tempOwnerName);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			tvOwner.setText(content);
			tvOwner.setOnClickListener(this);
			tvOwner.setTextColor(getResources().getColor(
					R.color.dark_blue));

			tvOwnerLabel2.setVisibility(View.VISIBLE);
			tvOwner.setVisibility(View.VISIBLE);
			llOwner.setVisibility(View.VISIBLE);
		} else {
			// No listener is set here, so tapping the unknown-owner text does nothing.
			tvOwnerLabel1.setText(R.string.lb_common_shared);
			tvOwner.setText(R.string.lb_unknown_share);
			tvOwner.setTextColor(getResources().getColor(
					R.color.light_black_));

			tvOwnerLabel2.setVisibility(View.VISIBLE);
			tvOwner.setVisibility(View.VISIBLE);
			llOwner.setVisibility(View.VISIBLE);
		}

		// A null attachment array counts as 0 and hides the whole image grid.
		int cntAttImg = _wifiTagItem.getWiAttachFiles() != null ? _wifiTagItem
				.getWiAttachFiles().length : 0;
		if (cntAttImg > 0) {

			// The grid is emptied first because initHeaderData runs again after each update;
			// without this, every redraw would add the thumbnails a second time.
			glAttachesImage.removeAllViews();

			// Thumbnails take a third of the thumbnail area, or half when there is just one image.
			// With a width of 975 that is (int)(0.33*975) = 321 pixels, or 487 for a single image.
			int imageWidth = (int) (0.33f * _thumbLayoutWidth);
			int topMarginGrid = 0;
			int rightMarginGrid = 0;
			if (cntAttImg == 1)
				imageWidth = (int) (0.5f * _thumbLayoutWidth);
			WIAttachFile[] wIAttachFiles = _wifiTagItem.getWiAttachFiles();

			for (int i = 0; i < cntAttImg; i++) {
				WIAttachFile attatFile = wIAttachFiles[i];
				final String imgpath = NMConfiguration.getInstance(
						activityPopup_).getNearFileTmpPath()
						+ File.separator
						+ WifiTagBookmarkItem.getCacheFileName(
								String.valueOf(attatFile.getParent().getsKey()),
								true, String.valueOf(attatFile.fileId));

				@SuppressWarnings("unused")
				WWAttachData attTemp = new WWAttachData(1, imgpath,
						glAttachesImage, attatFile);

				LinearLayout layout = _headerLayout;
				// Each thumbnail is a frame holding the image and a progress spinner, and the
				// loader below hides the spinner.
				FrameLayout flImageLoading = (FrameLayout) LinearLayout.inflate(
						activityPopup_, R.layout.item_image_loading, null);
				final ProgressBar pbLoading = (ProgressBar) flImageLoading
						.findViewById(R.id.pbLoading);
				final ImageView ivThumb = (ImageView) flImageLoading
						.findViewById(R.id.ivImagePhoto);
				ivThumb.setScaleType(ScaleType.FIT_CENTER);

				// Each thumbnail takes one row and one column, with the next free cell chosen by
				// the GridLayout.
				GridLayout.LayoutParams tempGridLayoutParams = new GridLayout.LayoutParams(
						GridLayout.spec(GridLayout.UNDEFINED, 1),
						GridLayout.spec(GridLayout.UNDEFINED, 1));
				tempGridLayoutParams.setMargins(0, topMarginGrid,
						rightMarginGrid, 0);

				// Thumbnails are always square, imageWidth on each side, whatever the stored
				// file's width and height are.
				int thumbW = imageWidth;
				int thumbH = imageWidth;
				if (attatFile.fileH >= attatFile.fileW) {
				} else {
				}

				// Reuses the inflated layout params when there are any, so only the size changes;
				// otherwise a new FrameLayout params object is created.
				if (ivThumb.getLayoutParams() != null) {
					ivThumb.getLayoutParams().width = thumbW;
					ivThumb.getLayoutParams().height = thumbH;
				} else {
					ivThumb.setLayoutParams(new LayoutParams(thumbW, thumbH));
				}

				// The attachment object is loaded through
				// WifiTagBookmarkAttachFileInfoModelLoader, which also receives the spinner. The
				// result is center-cropped into the square, skips Glide's disk cache, and shows
				// image_error if loading fails.
				Glide.with(activityPopup_)
						.using(new WifiTagBookmarkAttachFileInfoModelLoader(
								activityPopup_, pbLoading, true))
						.load(attatFile)
						.asBitmap()
						.centerCrop()
						.error(R.drawable.image_error)
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.into(new BitmapImageViewTarget(ivThumb) {
							// After the bitmap is set, the spinner is hidden through a Handler
							// post, so the change is queued on the thread that runs this callback.
							@Override
							public void onResourceReady(Bitmap bitmap,
									GlideAnimation anim) {
								super.onResourceReady(bitmap, anim);

								if (pbLoading != null) {
									Handler handler = new Handler();
									handler.post(new Runnable() {
										public void run() {
											pbLoading.setVisibility(View.GONE);
										}
									});
								}
							}
						});

				// onClick has no id branch for these frames. It recognises them by the
				// WIAttachFile tag and opens the image viewer.
				flImageLoading.setOnClickListener(this);
				flImageLoading.setTag(attatFile);

				glAttachesImage.addView(flImageLoading, tempGridLayoutParams);

				// Adds an empty full-width cell to break the grid's flow. With exactly 4 images it
				// comes once, after the second image, and spans two columns. Otherwise it comes
				// after every third image; for example, 5 images get one spacer, after index 2.
				if (cntAttImg == 4) {
					if (i == 1) {
						ImageView ivTemp = new ImageView(activityPopup_);
						GridLayout.LayoutParams emptyGridLayoutParams = new GridLayout.LayoutParams(
								GridLayout.spec(GridLayout.UNDEFINED, 1),
								GridLayout.spec(GridLayout.UNDEFINED, 2));
						emptyGridLayoutParams.width = LayoutParams.MATCH_PARENT;
						emptyGridLayoutParams.height = imageWidth;
						ivTemp.setLayoutParams(emptyGridLayoutParams);
						glAttachesImage.addView(ivTemp);
					}
				} else {
					if (i % 3 == 2) {
						ImageView ivTemp = new ImageView(activityPopup_);
						GridLayout.LayoutParams emptyGridLayoutParams = new GridLayout.LayoutParams(
								GridLayout.spec(GridLayout.UNDEFINED, 1),
								GridLayout.spec(GridLayout.UNDEFINED, 1));
						emptyGridLayoutParams.width = LayoutParams.MATCH_PARENT;
						emptyGridLayoutParams.height = imageWidth;
						ivTemp.setLayoutParams(emptyGridLayoutParams);
						glAttachesImage.addView(ivTemp);
					}
				}
			}

			// The grid container is shown only when at least one attachment exists.
			llAttachesImageGrid.setVisibility(View.VISIBLE);
		} else {
			llAttachesImageGrid.setVisibility(View.GONE);
		}
	}

	/**
	 * Only recomputes the thumbnail size; the header is not redrawn here, so the new value is used
	 * at the next initHeaderData call.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		_thumbLayoutWidth = Math.min(metrics.widthPixels, metrics.heightPixels)
				- (int) AndroidTools.dipToPixels(activityPopup_, 35);
	}

	/**
	 * Only the modify screen's result is handled. A successful modify replaces the entry, redraws
	 * the header and reloads the replies from page 1, because the counts and details may have
	 * changed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case ACT_RESULT_MODIFY:
			// RESULT_OK is a static constant of Activity, read here through the instance.
			if (activityPopup_.RESULT_OK == resultCode) {
				WifiTagBookmarkItem tempItem = (WifiTagBookmarkItem) data
						.getParcelableExtra("_wifiBookmarkItem");
				_wifiTagItem = tempItem;
				initHeaderData();

				// Same full reload as a pull-down: reset to page 1 and clear the rows first,
				// because updateUI appends.
				_pageNo = 1;
				itemList.clear();
				mAdapter.notifyDataSetChanged();
				if (Build.VERSION.SDK_INT >= 11) {
					new DoMoimNetWorker(activityPopup_, this, true)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] {
											Integer.toString(MoimRequest.INMODE_SHAREWIFI_REP_GET_LIST),
											String.valueOf(_wifiTagItem
													.getWifiKey()),
											String.valueOf(_wifiTagItem
													.getsKey()),
											String.valueOf(_pageSize),
											String.valueOf(_pageNo) });
				} else {
					new DoMoimNetWorker(activityPopup_, this, true)
							.execute(new String[] {
									Integer.toString(MoimRequest.INMODE_SHAREWIFI_REP_GET_LIST),
									String.valueOf(_wifiTagItem.getWifiKey()),
									String.valueOf(_wifiTagItem.getsKey()),
									String.valueOf(_pageSize),
									String.valueOf(_pageNo) });
				}
			}

			break;
		}
	}

	/**
	 * No items are added to the context menu. A long-press instead opens an AlertDialog, and only
	 * for replies the current user wrote.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// Subtracting 2 turns a list position into an itemList index, because two positions, one
		// of them _headerLayout, come before the first reply. Long-presses on those rows or on the
		// footer give an index outside the list and no dialog.
		final int itemPosition = info.position - 2;
		if (itemPosition >= 0 && itemPosition < itemList.size()) {
			final ShareWifiRepItem tempRepItem = itemList.get(itemPosition);

			// A reply can be deleted only by its writer, matched on the member key.
			if (NMConfiguration.getInstance(activityPopup_).getUOPK() == tempRepItem
					.getWriterUopk()) {
				String[] menuList = new String[] { getString(R.string.lb_common_delete),
						getString(R.string.lb_cancel) };
				AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
				ab.setItems(menuList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						switch (whichButton) {
						case 0:
							// The reply is kept so that a successful REP_DEL result in updateUI
							// can remove that same row without reloading.
							_delRepItem = tempRepItem;
							if (Build.VERSION.SDK_INT >= 11) {
								new DoMoimNetWorker(
										activityPopup_,
										ShareWifiDetailFragment.this, true)
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] {
														Integer.toString(MoimRequest.INMODE_SHAREWIFI_REP_DEL),
														String.valueOf(_wifiTagItem
																.getWifiKey()),
														String.valueOf(_wifiTagItem
																.getsKey()),
														String.valueOf(tempRepItem
																.getRepNo()) });
							} else {
								new DoMoimNetWorker(
										activityPopup_,
										ShareWifiDetailFragment.this, true)
										.execute(new String[] {
												Integer.toString(MoimRequest.INMODE_SHAREWIFI_REP_DEL),
												String.valueOf(_wifiTagItem
														.getWifiKey()),
												String.valueOf(_wifiTagItem
														.getsKey()),
												String.valueOf(tempRepItem
														.getRepNo()) });
							}
							break;
						case 1:
							break;
						}
					}
				});
				Dialog dlg = ab.create();
				dlg.show();
			}
		}
	}

	/**
	 * Sorts clicks by view id first. Thumbnail frames are matched by their WIAttachFile tag, and
	 * reply-owner names by their id together with a ShareWifiRepItem tag.
	 */
	@Override
	public void onClick(View v) {
		Object tagObj = v.getTag();
		String sendMsg;
		if (v.getId() == R.id.btnSendMsg) {
			sendMsg = editMsg.getText().toString();
			// Trims the message but keeps a leading character with code 8. Only the rest after
			// that character is trimmed and the character is put back in front; for example, code
			// 8 followed by "  hi " becomes code 8 followed by "hi".
			if (sendMsg.length() > 0 && sendMsg.charAt(0) != (char) 8)
				sendMsg = sendMsg.trim();
			else if (sendMsg.length() > 0 && sendMsg.charAt(0) == (char) 8)
				sendMsg = (char) 8 + sendMsg.substring(1).trim();
			// A message that is empty after trimming is not sent.
			if (sendMsg.length() > 0) {
				if (Build.VERSION.SDK_INT >= 11) {
					new DoMoimNetWorker(activityPopup_, this, true)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] {
											Integer.toString(MoimRequest.INMODE_SHAREWIFI_REP_ADD),
											String.valueOf(_wifiTagItem
													.getWifiKey()),
											String.valueOf(_wifiTagItem
													.getsKey()), sendMsg });
				} else {
					new DoMoimNetWorker(activityPopup_, this, true)
							.execute(new String[] {
									Integer.toString(MoimRequest.INMODE_SHAREWIFI_REP_ADD),
									String.valueOf(_wifiTagItem.getWifiKey()),
									String.valueOf(_wifiTagItem.getsKey()),
									sendMsg });
				}
			}
		} else if (v.getId() == R.id.btnBookmark) {
			// The owner's settings button opens the modify/delete menu, and only while the entry
			// is shared (isShare 1). Otherwise the tap does nothing.
			if (NMConfiguration.getInstance(activityPopup_).getUOPK() == _wifiTagItem
					.getOwnerUopk()) {
				if (_wifiTagItem.getIsShare() == 1) {
					String[] menuList = new String[] { getString(R.string.lb_common_modify),
							getString(R.string.lb_common_delete) };
					AlertDialog.Builder ab = new AlertDialog.Builder(
							activityPopup_);
					ab.setItems(menuList,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									switch (whichButton) {
									case 0:
										// The settings screen gets the current entry. Its result
										// returns under ACT_RESULT_MODIFY and is handled in
										// onActivityResult.
										Intent intent = new Intent(
												activityPopup_,
												WifiTagBookmarkSettingActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtra("_wifiBookmarkItem",
												_wifiTagItem);
										intent.putExtra("_isShowShare", true);
										startActivityForResult(intent,
												ACT_RESULT_MODIFY);

										break;
									case 1:
										// The manage request takes a fixed list of 17 arguments.
										// Only the mode (3 when bookmarked, 4 when not) and, in
										// the ninth slot, the sKey followed by "%" are filled; the
										// rest are empty strings.
										if (Build.VERSION.SDK_INT >= 11) {
											new DoMoimNetWorker(
													activityPopup_,
													ShareWifiDetailFragment.this,
													true)
													.executeOnExecutor(
															AsyncTask.THREAD_POOL_EXECUTOR,
															new String[] {
																	Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE),
																	_wifiTagItem
																			.getIsBookmark() == 0 ? "3"
																			: "4",
																	"",
																	"",
																	"",
																	"",
																	"",
																	"",
																	String.valueOf(_wifiTagItem
																			.getsKey())
																			+ "%",
																	"", "", "",
																	"", "", "",
																	"" });
										} else {
											new DoMoimNetWorker(
													activityPopup_,
													ShareWifiDetailFragment.this,
													true)
													.execute(new String[] {
															Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE),
															_wifiTagItem
																	.getIsBookmark() == 0 ? "3"
																	: "4",
															"",
															"",
															"",
															"",
															"",
															"",
															String.valueOf(_wifiTagItem
																	.getsKey())
																	+ "%",
															"", "", "", "", "",
															"", "" });
										}
										// Records the mode that was sent, so the success branch in
										// updateUI applies the matching WIFIHistory change.
										_deleteMode = _wifiTagItem
												.getIsBookmark() == 0 ? 3 : 4;
										break;
									}
								}
							});
					Dialog dlg = ab.create();
					dlg.show();
				}
			} else {
				// Bookmark toggle for other users' entries. It sends mode 10 when the entry is not
				// bookmarked (isBookmark 1) and mode 2 when it is, using the same argument layout
				// as the owner's delete.
				if (Build.VERSION.SDK_INT >= 11) {
					new DoMoimNetWorker(activityPopup_, this, true)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] {
											Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE),
											_wifiTagItem.getIsBookmark() == 1 ? "10"
													: "2", "", "", "", "", "",
											"",
											String.valueOf(_wifiTagItem
													.getsKey()) + "%", "", "",
											"", "", "", "", "" });
				} else {
					new DoMoimNetWorker(activityPopup_, this, true)
							.execute(new String[] {
									Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE),
									_wifiTagItem.getIsBookmark() == 1 ? "10"
											: "2", "", "", "", "", "", "",
									String.valueOf(_wifiTagItem.getsKey()) + "%",
									"", "", "", "", "", "", "" });
				}
				// Kept for updateUI: mode 10 stores the entry locally, and mode 2 deletes its
				// local row.
				_deleteMode = _wifiTagItem.getIsBookmark() == 1 ? 10 : 2;
			}
		} else if (v.getId() == R.id.btnWifiConn) {
			// Hands the whole entry to WifiConnectTasker on a background executor; this fragment
			// does not track the result.
			if (Build.VERSION.SDK_INT >= 11) {
				new WifiConnectTasker(activityPopup_).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, _wifiTagItem);
			} else {
				new WifiConnectTasker(activityPopup_).execute(_wifiTagItem);
			}
		} else if (v.getId() == R.id.tvLocName) {
			// Opens the map in view-only mode at the stored coordinates, and only when the entry
			// has a location.
			if (_wifiTagItem.getHasGPS() == 1) {
				Intent it = new Intent(activityPopup_,
						SelectLocationMapActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("_execMode", SelectLocationMapActivity.EXEC_LOCATION_VIEW);
				it.putExtra("latLng", new LatLng(_wifiTagItem.getLatitude(),
						_wifiTagItem.getLongitude()));
				startActivityForResult(it, ACT_REQUEST_MAPVIEW);
			}
		} else if (v.getId() == R.id.llSymGood) {
			// When the user already voted good (myGoodBad 0), the menu offers to cancel that vote;
			// otherwise it offers to add one. The second item is always cancel.
			String[] menuList;
			if (_wifiTagItem.getMyGoodBad() == 0)
				menuList = new String[] { getString(R.string.msg_sym_cancel),
						getString(R.string.lb_cancel) };
			else
				menuList = new String[] { getString(R.string.msg_sym),
						getString(R.string.lb_cancel) };
			AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
			ab.setItems(menuList, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					switch (whichButton) {
					case 0:
						// Deleting a good vote sends type "0". Adding one sends type "0" with
						// reason "0", since good votes have no reason choices.
						if (_wifiTagItem.getMyGoodBad() == 0) {
							if (Build.VERSION.SDK_INT >= 11) {
								new DoMoimNetWorker(activityPopup_,
										ShareWifiDetailFragment.this, true)
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] {
														Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_DEL),
														String.valueOf(_wifiTagItem
																.getWifiKey()),
														String.valueOf(_wifiTagItem
																.getsKey()), "0" });
							} else {
								new DoMoimNetWorker(activityPopup_,
										ShareWifiDetailFragment.this, true)
										.execute(new String[] {
												Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_DEL),
												String.valueOf(_wifiTagItem
														.getWifiKey()),
												String.valueOf(_wifiTagItem
														.getsKey()), "0" });
							}
						} else {
							if (Build.VERSION.SDK_INT >= 11) {
								new DoMoimNetWorker(activityPopup_,
										ShareWifiDetailFragment.this, true)
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] {
														Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_ADD),
														String.valueOf(_wifiTagItem
																.getWifiKey()),
														String.valueOf(_wifiTagItem
																.getsKey()), "0",
														"0" });
							} else {
								new DoMoimNetWorker(activityPopup_,
										ShareWifiDetailFragment.this, true)
										.execute(new String[] {
												Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_ADD),
												String.valueOf(_wifiTagItem
														.getWifiKey()),
												String.valueOf(_wifiTagItem
														.getsKey()), "0", "0" });
							}
						}
						break;
					case 1:
						break;
					}
				}
			});
			Dialog dlg = ab.create();
			dlg.show();
		} else if (v.getId() == R.id.llSymBad) {
			// When the user already voted bad (myGoodBad 1), only a cancel entry is offered.
			// Otherwise there are four reason choices followed by cancel.
			String[] menuList;
			if (_wifiTagItem.getMyGoodBad() == 1)
				menuList = new String[] { getString(R.string.msg_symbad_cancel),
						getString(R.string.lb_cancel) };
			else
				menuList = new String[] { getString(R.string.lb_symbad_0),
						getString(R.string.lb_symbad_1),
						getString(R.string.lb_symbad_2),
						getString(R.string.lb_symbad_3), getString(R.string.lb_cancel) };
			AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
			ab.setItems(menuList, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// In the cancel menu, only item 0 sends anything: a delete with type "1".
					if (_wifiTagItem.getMyGoodBad() == 1) {
						switch (whichButton) {
						case 0:
							if (Build.VERSION.SDK_INT >= 11) {
								new DoMoimNetWorker(activityPopup_,
										ShareWifiDetailFragment.this, true)
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] {
														Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_DEL),
														String.valueOf(_wifiTagItem
																.getWifiKey()),
														String.valueOf(_wifiTagItem
																.getsKey()), "1" });
							} else {
								new DoMoimNetWorker(activityPopup_,
										ShareWifiDetailFragment.this, true)
										.execute(new String[] {
												Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_DEL),
												String.valueOf(_wifiTagItem
														.getWifiKey()),
												String.valueOf(_wifiTagItem
														.getsKey()), "1" });
							}
							break;
						}
					} else if (whichButton >= 0 && whichButton <= 3) {
						// Items 0 to 3 are the reasons and are sent as that index. For example,
						// the third reason gives whichButton 2 and sends "2". Item 4, cancel,
						// falls outside the range and sends nothing.
						if (Build.VERSION.SDK_INT >= 11) {
							new DoMoimNetWorker(activityPopup_,
									ShareWifiDetailFragment.this, true)
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new String[] {
													Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_ADD),
													String.valueOf(_wifiTagItem
															.getWifiKey()),
													String.valueOf(_wifiTagItem
															.getsKey()), "1",
													String.valueOf(whichButton) });
						} else {
							new DoMoimNetWorker(activityPopup_,
									ShareWifiDetailFragment.this, true)
									.execute(new String[] {
											Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_ADD),
											String.valueOf(_wifiTagItem
													.getWifiKey()),
											String.valueOf(_wifiTagItem
													.getsKey()), "1",
											String.valueOf(whichButton) });
						}
					}
				}
			});
			Dialog dlg = ab.create();
			dlg.show();
		} else if (v.getId() == R.id.llReply) {

		} else if (tagObj instanceof WIAttachFile) {
			// Only attachments with fileType 1 open the viewer, which gets the file id and the
			// entry it belongs to.
			WIAttachFile wiAttachFile = (WIAttachFile) v.getTag();
			if (wiAttachFile.fileType == 1) {
				Intent i = new Intent(activityPopup_, ImageViewPager4WB.class);
				i.putExtra("_itemFileId", wiAttachFile.fileId);
				i.putExtra("_wifiItem", wiAttachFile.getParent());
				startActivityForResult(i, ACT_REQUEST_ATTACHFILE_VIEW);
			}
		} else if (v.getId() == R.id.tvOwner) {
			// Passing true allows a server lookup when the owner is not in the local member
			// database.
			viewProfilePopup(_wifiTagItem.getOwnerUopk(), true);
		} else if (v.getId() == R.id.tvReplyOwner && tagObj instanceof ShareWifiRepItem) {
			// Reply rows tag their owner view with the reply, so the writer's member key comes
			// from the tag.
			final ShareWifiRepItem tempRepItem = (ShareWifiRepItem) tagObj;
			viewProfilePopup(tempRepItem.getWriterUopk(), true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parentview, View childview,
			int position, long id) {
	}

	@Override
	public boolean refreshUI(int type, String... strData) {
		return false;
	}

	/**
	 * Called for each record of a response before updateUI. Records for a fragment that is no
	 * longer added are reported as handled and ignored. Detail records fill _wifiTagItem, list
	 * records of outmode 636 become reply rows, and outmode 631 records update the counters.
	 * Anything else returns false.
	 */
	@Override
	public boolean processResponse(int cmdType, String _command,
			String outmode, Map resParams) {

		if (!isAdded())
			return true;

		if (cmdType == CMDTYPE_MOIM) {
			if (_command.equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_GET_DETAIL))) {
				// Only outmode 632 records carry the detail fields. The header is not redrawn
				// here; that happens in updateUI once the command succeeds.
				if (outmode.equals("632")) {
					_wifiTagItem.setOwnerUopk(ProtocolTools.getLongValue(
							resParams, "PL3", -1));
					_wifiTagItem.setOwnerShphone(ProtocolTools.getStringValue(
							resParams, "PS1"));
					_wifiTagItem.setOwnerName(ProtocolTools.getStringValue(
							resParams, "PSX1"));
					_wifiTagItem.setWifiSSID(ProtocolTools.getStringValue(
							resParams, "PSX2"));
					_wifiTagItem.setWifiBSSID(ProtocolTools.getStringValue(
							resParams, "PSX3"));
					// A missing latitude or longitude falls back to 999, which the hasGPS test
					// below rejects.
					_wifiTagItem.setLatitude(ProtocolTools.getDoubleValue(
							resParams, "PD1", 999));
					_wifiTagItem.setLongitude(ProtocolTools.getDoubleValue(
							resParams, "PD2", 999));
					_wifiTagItem.setLocName(ProtocolTools.getStringValue(
							resParams, "PSX4"));
					_wifiTagItem.setName(ProtocolTools.getStringValue(
							resParams, "PSX5"));
					_wifiTagItem.setShareTime(ProtocolTools.getLongValue(
							resParams, "PL4", 0));
					_wifiTagItem.setWifiPw(ProtocolTools.getStringValue(
							resParams, "PSX6"));
					_wifiTagItem.setMemo(ProtocolTools.getStringValue(
							resParams, "PSX7"));

					_wifiTagItem.setIconType(ProtocolTools.getIntValue(
							resParams, "PI1", 0));
					_wifiTagItem.setCntReply(ProtocolTools.getIntValue(
							resParams, "PI2", 0));
					_wifiTagItem.setCntGoodWifi(ProtocolTools.getIntValue(
							resParams, "PI3", 0));
					_wifiTagItem.setCntBadWifi(ProtocolTools.getIntValue(
							resParams, "PI4", 0));
					// A missing vote becomes -1, which matches neither the good (0) nor the bad
					// (1) value used by initHeaderData and the vote menus.
					_wifiTagItem.setMyGoodBad(ProtocolTools.getIntValue(
							resParams, "PI5", -1));
                    _wifiTagItem.setAttatFileIds(ProtocolTools.getStringValue(resParams, "PS2"));
					_wifiTagItem.setViewAuth(ProtocolTools.getIntValue(
							resParams, "PI6", 0));
					// Any latitude under 200 in absolute value counts as a location. Real
					// latitudes lie within ±90, so only the 999 fallback gives 0.
					_wifiTagItem.setHasGPS(Math.abs(_wifiTagItem.getLatitude()) < 200 ? 1 : 0);
				}
			} else if (_command.equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_REP_GET_LIST))) {
				if (outmode.equals("636")) {
					// Each outmode 636 record is one reply. It is added to _repPage rather than
					// itemList, so rows show up only when updateUI confirms the whole page
					// succeeded.
					ShareWifiRepItem tempRepItem = new ShareWifiRepItem();
					tempRepItem.setWifiKey(ProtocolTools.getLongValue(
							resParams, "PL1", -1));
					tempRepItem.setsKey(ProtocolTools.getLongValue(resParams,
							"PL2", -1));
					tempRepItem.setRepNo(ProtocolTools.getLongValue(resParams,
							"PL3", -1));
					tempRepItem.setWriterUopk(ProtocolTools.getLongValue(
							resParams, "PL4", -1));
					tempRepItem.setWriterPhone(ProtocolTools.getStringValue(
							resParams, "PS1"));
					tempRepItem.setWriterName(ProtocolTools.getStringValue(
							resParams, "PSX1"));
					tempRepItem.setContents(ProtocolTools.getStringValue(
							resParams, "PSX2"));
					tempRepItem.setWriteTime(ProtocolTools.getLongValue(
							resParams, "PL5", -1));
					_repPage.add(tempRepItem);
					return true;
				} else if (outmode.equals("631")) {
					// Outmode 631 within the list response carries the entry's current reply
					// count, good/bad counts and the user's vote. updateUI then redraws the header
					// from them.
					long tempWifiKey = ProtocolTools.getLongValue(resParams,
							"PL1", -1);
					long tempsKey = ProtocolTools.getLongValue(resParams, "PL2",
							-1);
					int tempRepCnt = ProtocolTools.getIntValue(resParams, "PI1",
							0);
					int tempGoodCnt = ProtocolTools.getIntValue(resParams,
							"PI2", 0);
					int tempBadCnt = ProtocolTools.getIntValue(resParams, "PI3",
							0);
					int tempMyGoodBad = ProtocolTools.getIntValue(resParams,
							"PI4", -1);
					_wifiTagItem.setCntReply(tempRepCnt);
					_wifiTagItem.setCntGoodWifi(tempGoodCnt);
					_wifiTagItem.setCntBadWifi(tempBadCnt);
					_wifiTagItem.setMyGoodBad(tempMyGoodBad);
					return true;
				}
			} else if (_command.equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_REP_ADD))) {
				// After adding a reply, the server sends the same counter record, so the header
				// count is current before the list reloads.
				if (outmode.equals("631")) {
					long tempWifiKey = ProtocolTools.getLongValue(resParams,
							"PL1", -1);
					long tempsKey = ProtocolTools.getLongValue(resParams, "PL2",
							-1);
					int tempRepCnt = ProtocolTools.getIntValue(resParams, "PI1",
							0);
					int tempGoodCnt = ProtocolTools.getIntValue(resParams,
							"PI2", 0);
					int tempBadCnt = ProtocolTools.getIntValue(resParams, "PI3",
							0);
					int tempMyGoodBad = ProtocolTools.getIntValue(resParams,
							"PI4", -1);
					_wifiTagItem.setCntReply(tempRepCnt);
					_wifiTagItem.setCntGoodWifi(tempGoodCnt);
					_wifiTagItem.setCntBadWifi(tempBadCnt);
					_wifiTagItem.setMyGoodBad(tempMyGoodBad);
					return true;
				}
			} else if (_command.equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_SYM_DEL))
					|| _command.equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_SYM_ADD))) {
				// Both vote commands return the counter record. It replaces the counts and the
				// user's own vote, which initHeaderData uses to choose the icons and menus.
				if (outmode.equals("631")) {
					long tempWifiKey = ProtocolTools.getLongValue(resParams,
							"PL1", -1);
					long tempsKey = ProtocolTools.getLongValue(resParams, "PL2",
							-1);
					int tempRepCnt = ProtocolTools.getIntValue(resParams, "PI1",
							0);
					int tempGoodCnt = ProtocolTools.getIntValue(resParams,
							"PI2", 0);
					int tempBadCnt = ProtocolTools.getIntValue(resParams, "PI3",
							0);
					int tempMyGoodBad = ProtocolTools.getIntValue(resParams,
							"PI4", -1);
					_wifiTagItem.setCntReply(tempRepCnt);
					_wifiTagItem.setCntGoodWifi(tempGoodCnt);
					_wifiTagItem.setCntBadWifi(tempBadCnt);
					_wifiTagItem.setMyGoodBad(tempMyGoodBad);
					return true;
				}
			} else if (_command.equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_REP_DEL))) {
				// Deleting a reply also returns the counter record, so the header's reply count
				// drops at the same time the row is removed.
				if (outmode.equals("631")) {
					long tempWifiKey = ProtocolTools.getLongValue(resParams,
							"PL1", -1);
					long tempsKey = ProtocolTools.getLongValue(resParams, "PL2",
							-1);
					int tempRepCnt = ProtocolTools.getIntValue(resParams, "PI1",
							0);
					int tempGoodCnt = ProtocolTools.getIntValue(resParams,
							"PI2", 0);
					int tempBadCnt = ProtocolTools.getIntValue(resParams, "PI3",
							0);
					int tempMyGoodBad = ProtocolTools.getIntValue(resParams,
							"PI4", -1);
					_wifiTagItem.setCntReply(tempRepCnt);
					_wifiTagItem.setCntGoodWifi(tempGoodCnt);
					_wifiTagItem.setCntBadWifi(tempBadCnt);
					_wifiTagItem.setMyGoodBad(tempMyGoodBad);
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void preExecute(int cmdType, String... strData) {

	}

	/**
	 * Called once a command finishes. strData[0] holds the command number, strData[1] the result
	 * code ("0" means success) and strData[2] the message shown on failure. For reply lists,
	 * strData[4] is the next-page flag.
	 */
	@Override
	public boolean updateUI(int cmdType, String... strData) {

		if (cmdType == CMDTYPE_MOIM) {

			// Success of the detail load draws the header for the first time and then requests
			// page 1 of the replies. A failure shows the message and loads no replies.
			if (strData[0].equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_GET_DETAIL))) {
				if (!isAdded())
					return true;
				if (strData[1].equals("0")) {
					initHeaderData();
					if (Build.VERSION.SDK_INT >= 11) {
						new DoMoimNetWorker(activityPopup_, this, true)
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new String[] {
												Integer.toString(MoimRequest.INMODE_SHAREWIFI_REP_GET_LIST),
												String.valueOf(_wifiTagItem
														.getWifiKey()),
												String.valueOf(_wifiTagItem
														.getsKey()),
												String.valueOf(_pageSize),
												String.valueOf(_pageNo) });
					} else {
						new DoMoimNetWorker(activityPopup_, this, true)
								.execute(new String[] {
										Integer.toString(MoimRequest.INMODE_SHAREWIFI_REP_GET_LIST),
										String.valueOf(_wifiTagItem
												.getWifiKey()),
										String.valueOf(_wifiTagItem.getsKey()),
										String.valueOf(_pageSize),
										String.valueOf(_pageNo) });
					}
				} else {
					showCustomDialog(DIALOG_ID_MSGVIEW, strData[2]);
				}
			} else if (strData[0].equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_REP_GET_LIST))) {
				// A finished page is dropped if the fragment has been detached, so no views are
				// touched after it leaves the screen.
				if (!isAdded())
					return true;
				if (strData[1].equals("0")) {
					// Only "Y" means that another page exists.
					_hasNextPage = strData[4].equals("Y") ? true : false;
					// Redrawn here because the counter record in this response may have changed
					// the counts.
					initHeaderData();
					// Moves the page gathered by processResponse into the list. _repPage is
					// emptied so the next page starts fresh.
					itemList.addAll(_repPage);
					_repPage.clear();
					mAdapter.notifyDataSetChanged();
					// Ends the pull-to-refresh spinner on both success and failure, so the list
					// never stays stuck in refreshing state.
					mListview.onRefreshComplete();
					// Example with 20 rows per page: page 1 arrives with "Y", so _pageNo becomes 2
					// and pull-up stays on. Page 2 arrives without "Y", so _pageNo stays 2 and
					// only pull-down remains.
					if (_hasNextPage) {
						_pageNo++;
						mListview.setMode(Mode.BOTH);
					} else {
						mListview.setMode(Mode.PULL_FROM_START);
					}
					return true;
				} else {
					mListview.onRefreshComplete();
					showCustomDialog(DIALOG_ID_MSGVIEW, strData[2]);
				}
			} else if (strData[0].equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_SYM_ADD))) {
				// Success redraws the header from the counts processResponse stored. The row list
				// is only notified, not reloaded.
				if (isAdded()) {
					if (strData[1].equals("0")) {
						initHeaderData();
						mAdapter.notifyDataSetChanged();
					} else {
						showCustomDialog(DIALOG_ID_MSGVIEW, strData[2]);
					}
				}
				return true;
			} else if (strData[0].equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_SYM_DEL))) {
				if (isAdded()) {
					if (strData[1].equals("0")) {
						initHeaderData();
						mAdapter.notifyDataSetChanged();
					} else {
						showCustomDialog(DIALOG_ID_MSGVIEW, strData[2]);
					}
				}
				return true;
			} else if (strData[0].equals(String.valueOf(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE))) {
				// The local WIFIHistory table is changed even when the fragment has been detached.
				// Only the header redraw and the error dialog check isAdded.
				if (strData[1].equals("0")) {
					// Modes 3 and 4 are the owner's delete of a shared entry. When the entry is
					// not bookmarked (isBookmark 1), its local row is kept and only marked
					// unshared, with shareTime 0.
					if (_deleteMode == 3 || _deleteMode == 4) {
						if (_wifiTagItem.getIsBookmark() == 1) {
							ContentValues initialValues = new ContentValues();
							initialValues.put("isShare", 0);
							initialValues.put("shareTime", 0);
							MoimDBAdapter.getInstance(activityPopup_)
									.updateAnyTable(
											"WIFIHistory",
											"sKey = ? ",
											new String[] { String
													.valueOf(_wifiTagItem
															.getsKey()) },
											initialValues);
						} else {
							// For a bookmarked entry, a local row with regTime 0 is deleted. If no
							// row matched, the existing row is kept and marked unshared instead.
							if (1 > MoimDBAdapter
									.getInstance(activityPopup_)
									.deleteAnyTable(
											"WIFIHistory",
											"sKey = ? and regTime = 0 ",
											new String[] { String
													.valueOf(_wifiTagItem
															.getsKey()) })) {
								ContentValues initialValues = new ContentValues();
								initialValues.put("isShare", 0);
								initialValues.put("shareTime", 0);

								MoimDBAdapter.getInstance(activityPopup_)
										.updateAnyTable(
												"WIFIHistory",
												"sKey = ? ",
												new String[] { String
														.valueOf(_wifiTagItem
																.getsKey()) },
												initialValues);
							}
						}

						// Afterwards the entry is neither bookmarked (1) nor shared (0) in memory,
						// so the header shows the plain bookmark state.
						_wifiTagItem.setIsBookmark(1);
						_wifiTagItem.setIsShare(0);
						if (isAdded()) {
							initHeaderData();
							mAdapter.notifyDataSetChanged();
						}
					} else if (_deleteMode == 2) {

						// Mode 2 removes the bookmark: the entry is marked not bookmarked, and its
						// local row is deleted by sKey.
						_wifiTagItem.setIsBookmark(1);
						MoimDBAdapter.getInstance(activityPopup_).deleteAnyTable(
								"WIFIHistory", "sKey = ? ",
								new String[] { String.valueOf(_wifiTagItem.getsKey())});

						if (isAdded()) {
							initHeaderData();
							mAdapter.notifyDataSetChanged();
						}

					} else if (_deleteMode == 10) {

						// Mode 10 adds the bookmark. The time is stored in whole seconds; for
						// example, 1,700,000,000,123 ms gives 1,700,000,000.
						_wifiTagItem.setBookmarkTime(System.currentTimeMillis() / 1000);
						_wifiTagItem.setIsBookmark(0);
						ContentValues initialValues = new ContentValues();

						initialValues.put("wifiSSID", _wifiTagItem.getWifiSSID());
						initialValues.put("hasGPS", _wifiTagItem.getHasGPS());
						initialValues.put("latitude", _wifiTagItem.getLatitude());
						initialValues.put("longitude", _wifiTagItem.getLongitude());
						initialValues.put("locName", _wifiTagItem.getLocName());
						initialValues.put("name", _wifiTagItem.getName());
						initialValues.put("wifiPw", _wifiTagItem.getWifiPw());
						initialValues.put("memo", _wifiTagItem.getMemo());
						initialValues.put("isBookmark", _wifiTagItem.getIsBookmark());
						initialValues.put("isShare", _wifiTagItem.getIsShare());
						initialValues.put("iconType", _wifiTagItem.getIconType());
						initialValues.put("attatInfos", _wifiTagItem.getAttatFileIdsForServer());
						initialValues.put("wifiKey", _wifiTagItem.getWifiKey());
						initialValues.put("wifiPwShareType", _wifiTagItem.getWifiPwShareType());
						initialValues.put("ownerUopk", _wifiTagItem.getOwnerUopk());

						initialValues.put("bookmarkTime", _wifiTagItem.getBookmarkTime());
						initialValues.put("shareTime", _wifiTagItem.getShareTime());
						initialValues.put("wifiBSSID", _wifiTagItem.getWifiBSSID());

						// Tries to update the local row for this sKey first. If no row was
						// updated, it inserts one with the sKey added and keeps the new row id on
						// the entry.
						if (1 > MoimDBAdapter.getInstance(activityPopup_).updateAnyTable(
								"WIFIHistory", "sKey = ? ",
								new String[] { String.valueOf(_wifiTagItem.getsKey())},
								initialValues)) {
							initialValues.put("sKey", _wifiTagItem.getsKey());
							long wifi_id = MoimDBAdapter.getInstance(activityPopup_).insertAnyTable(
									"WIFIHistory", initialValues);
							_wifiTagItem.setId(wifi_id);
						}

						if (isAdded()) {
							initHeaderData();
							mAdapter.notifyDataSetChanged();
						}

					}
				} else {
					if (isAdded())
						showCustomDialog(DIALOG_ID_MSGVIEW, strData[2]);
				}
				return true;
			} else if (strData[0].equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_REP_ADD))) {
				// After a reply is added, the whole list is reloaded from page 1 so the new reply
				// appears in server order. The input field is cleared only on success, so a failed
				// send keeps the text.
				if (isAdded()) {
					if (strData[1].equals("0")) {
						initHeaderData();

						_pageNo = 1;
						itemList.clear();
						mAdapter.notifyDataSetChanged();
						if (Build.VERSION.SDK_INT >= 11) {
							new DoMoimNetWorker(activityPopup_, this, true)
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new String[] {
													Integer.toString(MoimRequest.INMODE_SHAREWIFI_REP_GET_LIST),
													String.valueOf(_wifiTagItem
															.getWifiKey()),
													String.valueOf(_wifiTagItem
															.getsKey()),
													String.valueOf(_pageSize),
													String.valueOf(_pageNo) });
						} else {
							new DoMoimNetWorker(activityPopup_, this, true)
									.execute(new String[] {
											Integer.toString(MoimRequest.INMODE_SHAREWIFI_REP_GET_LIST),
											String.valueOf(_wifiTagItem
													.getWifiKey()),
											String.valueOf(_wifiTagItem
													.getsKey()),
											String.valueOf(_pageSize),
											String.valueOf(_pageNo) });
						}
						editMsg.setText("");
					} else {
						showCustomDialog(DIALOG_ID_MSGVIEW, strData[2]);
					}
				}
				return true;
			} else if (strData[0].equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_REP_DEL))) {
				// Removes only the reply kept in _delRepItem. The rest of the list stays as it is
				// and the header count is redrawn from the counter record.
				if (isAdded()) {
					if (strData[1].equals("0")) {
						initHeaderData();
						itemList.remove(_delRepItem);
						mAdapter.notifyDataSetChanged();
					} else {
						showCustomDialog(DIALOG_ID_MSGVIEW, strData[2]);
					}
				}
				return true;
			}
		} else if (cmdType == CMDTYPE_JIIN) {
			// When the profile lookup started by viewProfilePopup succeeds, the popup is retried
			// with needSearch false, so a member that is still missing cannot start another
			// lookup.
			if (strData[0].equals(String.valueOf(JiinRequest.IMODE_JIIN_ADDNINFO))) {
				if (isAdded()) {
					if (strData[1].equals("0")) {
						viewProfilePopup(_profileSearchUopk, false);
					} else {
						showCustomDialog(DIALOG_ID_MSGVIEW, strData[2]);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * DIALOG_ID_MSGVIEW is the only dialog id handled, and it shows strData[0] with an OK button
	 * that just closes it. Any other id leaves dialog null and shows nothing.
	 */
	protected void showCustomDialog(int id, String... strData) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ID_MSGVIEW:
			String msg = strData[0];

			CustomDialog.Builder customBuilder = new CustomDialog.Builder(
					activityPopup_);
			customBuilder.setMessage(msg)
					.setPositiveButton(getString(R.string.lb_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			dialog = customBuilder.create();

			break;
		}

		if (dialog != null) {
			dialog.show();
		}
	}

	/**
	 * Opens a profile for a member key. The current user's own key opens the profile screen with
	 * viewID -1 and no viewMODE. Another member found in the local database opens with viewMODE 4
	 * and their local id, but only when their type is 0. A member not found locally can trigger a
	 * server lookup when needSearch is true.
	 */
	private void viewProfilePopup(long uopk, boolean needSearch) {
		Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
		long vid = -1;
		BaseMember bmOwner = new BaseMember("", "");
		// getMemberID returns the local id, or a value below 0 when the member is unknown, and
		// fills bmOwner with the stored details.
		if (uopk != NMConfiguration.getInstance(activityPopup_).getUOPK()) {
			vid = MoimDBAdapter.getInstance(activityPopup_).getMemberID(uopk,
					bmOwner);
			if (vid > -1) {
				// Members found locally with a type other than 0 open no profile.
				if (bmOwner.getType() == 0) {
					intent.putExtra("viewMODE", 4);
					intent.putExtra("viewID", vid);
					startActivityForResult(intent, ACT_REQUEST_POPVIEW_PROFILE);
				}
			} else {
				// The lookup sends the member key followed by "%". Its success comes back through
				// updateUI under IMODE_JIIN_ADDNINFO.
				if (needSearch) {
					if (Build.VERSION.SDK_INT >= 11) {
						new DoJiinNetWorker(activityPopup_, this, true)
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new String[] {
												Integer.toString(JiinRequest.IMODE_JIIN_ADDNINFO),
												uopk + "%" });

					} else {
						new DoJiinNetWorker(activityPopup_, this, true)
								.execute(new String[] {
										Integer.toString(JiinRequest.IMODE_JIIN_ADDNINFO),
										uopk + "%" });
					}
					// Remembered so the lookup result knows whose profile to open.
					_profileSearchUopk = uopk;
				}
			}
		} else {
			// vid is still -1 on this path, because the lookup above runs only for other members.
			intent.putExtra("viewID", vid);
			startActivityForResult(intent, ACT_REQUEST_POPVIEW_PROFILE);
		}
	}

	/**
	 * Finishes without setting a result, unlike the title bar's left button, so the caller gets no
	 * updated entry this way.
	 */
	public boolean onBackPressed() {
		activityPopup_.finish();
		return true;
	}
}

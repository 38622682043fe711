/*
 * Lists the stored chat rooms from a database cursor and offers a "do chat" button both as a bar
 * above the list and as a list header. Scrolling down hides the bar, and scrolling up can show it
 * again. Tapping a row or using its context menu opens the room, starts a secure chat with its
 * members, creates a moim from them, or leaves the room. Leaving marks messages read, tells the
 * server, deletes the room locally and updates badges. The cursor is refreshed on resume and
 * through refreshUI type 3, either by requerying it in place or by posting a task that swaps in a
 * fresh one.
 */
package com.melrenia.nearbig.chat;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrenia.app.badge.BadgeButton;
import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.NewMoimInputActivity;
import com.melrenia.nearbig.PopupCheckedAction;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.protocol.ChatRequest;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.ToolTip;

import java.util.ArrayList;

public class ChatRoomListFragment extends EzFragment implements
		View.OnClickListener, AbsListView.OnScrollListener {
	/**
	 * Set in onCreateView and cleared in onDestroy only if it still refers to this fragment, so
	 * callers must handle null.
	 */
	private static ChatRoomListFragment _instance = null;

	public static ChatRoomListFragment getInstance() {
		return _instance;
	}

	private ListView mLvChatRoom;
	private ChatRoomDBAdapter mAdapter;
	private Cursor mDBCursor = null;
	private static final int MENU_ID_MAKECHAT = Menu.FIRST + 11;
	private static final int MENU_ID_ADDMEMBER = Menu.FIRST + 12;

	private LinearLayout _buttonLayout = null;
	private LinearLayout _firstJobIngLayout = null;
	/**
	 * Only rows whose tag is a Long room id react to a click. The header view, or any row without
	 * such a tag, is ignored.
	 */
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			if (view.getTag() != null && view.getTag() instanceof Long) {
				_roomID = (Long) view.getTag();
				startChatView(_roomID);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview_simple_activity,
				container, false);
		setHasOptionsMenu(true);
		_instance = this;
		mLvChatRoom = (ListView) view.findViewById(R.id.mylist);

		// Button Layout
		initHeaderView(view);
		// The adapter owns this cursor from here on. It is closed in onDestroyView and in onStop,
		// and replaced in refreshList and refreshRun.
		mDBCursor = MoimDBAdapter.getInstance(getActivity())
				.fetchChatRooms();
		mAdapter = new ChatRoomDBAdapter(getActivity(),
				R.layout.chat_room_listview_row, mDBCursor);
		mLvChatRoom.setAdapter(mAdapter);
		mLvChatRoom.setOnItemClickListener(mItemClickListener);
		mAdapter.notifyDataSetChanged();
		registerForContextMenu(mLvChatRoom);
		return view;
	}

	@Override
	public void onDestroyView() {
		if (mAdapter != null && mAdapter.getCursor() != null) {
			mAdapter.getCursor().close();
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (_instance == this)
			_instance = null;
		super.onDestroy();
	}

	private void initHeaderView(View cv) {
		// The pinned bar and the downloading notice are looked up once per fragment. Each call
		// still inflates a fresh header and adds it to the list.
		if (_buttonLayout == null) {
			_buttonLayout = (LinearLayout) cv.findViewById(R.id.button_layout);
			_buttonLayout.findViewById(R.id.btnSTF1).setVisibility(View.GONE);
			// FirstWorkJob 처리중인지 여부 판별
			int fwj = PropertyUtil.getInstance(getActivity()).getPropertyInt(
					"firstWorkJob", 0);
			// A firstWorkJob value below 8 shows the downloading notice. refreshList and
			// refreshRun hide it, and drop the reference, once the value reaches 8.
			if (fwj < 8) {
				_firstJobIngLayout = (LinearLayout) cv
						.findViewById(R.id.layout_ing);
				_firstJobIngLayout.setVisibility(View.VISIBLE);
				TextView _firstJobTextView = (TextView) _firstJobIngLayout
						.findViewById(R.id.tv_ing);
				_firstJobTextView
						.setText(R.string.msg_common_chat_downloading);
			}

		}
		BadgeButton btnSF0 = (BadgeButton) _buttonLayout
				.findViewById(R.id.btnSTF0);
		btnSF0.setText(getString(R.string.lb_dochat));
		btnSF0.setOnClickListener(this);
		_buttonLayout.setVisibility(View.VISIBLE);

		// list view header에 button이 있는 layout 추가
		LinearLayout hv = (LinearLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.subtab_button_layout, null);
		hv.findViewById(R.id.btnSTF1).setVisibility(View.GONE);
		BadgeButton btnSF = (BadgeButton) hv.findViewById(R.id.btnSTF0);
		btnSF.setText(getString(R.string.lb_dochat));
		btnSF.setOnClickListener(this);
		// This header holds a second btnSTF0 that goes to the same onClick as the pinned bar.
		mLvChatRoom.addHeaderView(hv);
		mLvChatRoom.setOnScrollListener(this);
	}

	/**
	 * Looks the bar up lazily through getView when initHeaderView has not yet found it, so it must
	 * only run while the view exists.
	 */
	private void showHeaderView(boolean bShow) {
		if (_buttonLayout == null) {
			_buttonLayout = (LinearLayout) getView().findViewById(
					R.id.button_layout);
			_buttonLayout.findViewById(R.id.btnSTF1).setVisibility(View.GONE);
		}
		if (bShow) {
			_buttonLayout.setVisibility(View.VISIBLE);
		} else {
			_buttonLayout.setVisibility(View.GONE);
		}

	}

	boolean flinging = false;
	private int previousFirstVisibleItem = 0;
	private long previousEventTime = 0;
	private long previousActionTime = 0;
	private double speed = 0;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (previousFirstVisibleItem != firstVisibleItem) {
			long currTime = System.currentTimeMillis();
			// Speed is list items per second, measured from the time between two changes of the
			// first visible item. For example, changes 50 ms apart give 1/50*1000 = 20, which is
			// above the threshold of 12. Two changes in the same millisecond divide by zero and
			// give Infinity, which counts as fast.
			speed = ((double) 1 / (currTime - previousEventTime)) * 1000;
			// Show and hide actions are at least 800 ms apart so the bar does not flicker.
			// Position changes inside that window still update the tracked position and time
			// below.
			if ((currTime - previousActionTime) > 800) {
				if (previousFirstVisibleItem < firstVisibleItem) {
					// ==========>> 내릴때 button 없애기
					showHeaderView(false);
					previousActionTime = currTime;
				} else if (previousFirstVisibleItem > firstVisibleItem) {
					// scrolling up: show the buttons when fast or past the first item
					if (speed > 12 || (firstVisibleItem >= 1)) {
						showHeaderView(true);
						previousActionTime = currTime;
					}
				}
			}
			// These are updated on every position change, whether or not the bar was toggled, so
			// direction and speed always compare consecutive events.
			previousFirstVisibleItem = firstVisibleItem;
			previousEventTime = currTime;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState != SCROLL_STATE_FLING) {
			flinging = false;
		} else {
			flinging = true;
		}
	}

	/* Called when the fragment is no longer started. */
	@Override
	public void onStop() {
		// On Honeycomb and later, the cursor is closed when the fragment stops. refreshList in
		// onResume then finds it closed and fetches a new one instead of requerying.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& mDBCursor != null) {
			mDBCursor.close();
		}
		super.onStop();
	}

	@Override
	public void onResume() {
		// The list is refreshed before super.onResume, so the rows are current when the fragment
		// becomes visible again.
		refreshList(true);
		super.onResume();
		// 배지 팝업이 있을때 mainTab를 통해서 돌아온 것이라면 consume 해 준다...
		if (getActivity() != null
				&& (getActivity() instanceof NeMoimActivity || getActivity()
						.getParent() instanceof NeMoimActivity)
				&& PopupCheckedAction.getInstance() != null) {
			PopupCheckedAction.getInstance().dismiss();
		}
	}

	private long _roomID;
	private String _roomNum, _roomTitle, _roomType;
	private int _roomSecureChat;
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt only while the fragment is visible. It is cleared first, so items
		// added by other screens do not remain, and it always ends with the new-chat item and the
		// debug item 4444.
		if (!this.isVisible())
			return;
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		MenuItem collisionItemSetting = menu
				.add(0, MENU_ID_MAKECHAT, 0, R.string.lb_newchat);
		collisionItemSetting.setIcon(android.R.drawable.ic_dialog_alert);
		
		int DEBUG_MENU_ID = 4444;
		menu.add(0, DEBUG_MENU_ID, 0, "디버깅");
		collisionItemSetting.setIcon(android.R.drawable.ic_dialog_alert);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!this.isVisible())
			return super.onOptionsItemSelected(item);

		// has menu
		switch (item.getItemId()) {
		// Opens the address book picker in add-chat-user mode. Unlike the button handled in
		// onClick, it passes no _secureChat extra.
		case MENU_ID_MAKECHAT: {

			Intent it = new Intent(getActivity(),
					AddrbookSelectActivity.class);
			it.putExtra("_execMode", EXEC_ADDRS_ADDCHATUSER);
			it.putExtra("_title", getString(R.string.lb_dochat));
			startActivity(it);
			break;
		}
		
		// Writes the ChatRoom, Chat and ChatMembers tables to the debug output through
		// ToolTip.debugCursor, closing each cursor afterwards.
		case 4444: {
			String query = "Select * from ChatRoom";
			Cursor c = MoimDBAdapter.getInstance(getActivity()).getRawQuery(query);

			ToolTip.debugCursor("CHATROOM", c, true);
			c.close();
			
			MoimDBAdapter dba = MoimDBAdapter.getInstance(getActivity());
			c = dba.getDatabase().query("Chat", null, 
					null, null, null, null, null);
			
			if ( c != null ) {
				c.moveToFirst();
				ToolTip.debugCursor("CHAT", c, true);
			}			
			c.close();
			
			c = dba.getDatabase().query("ChatMembers", null, 
					null, null, null, null, null);
			
			if ( c != null ) {
				c.moveToFirst();
				ToolTip.debugCursor("CHATMEMBER", c, true);
			}			
			c.close();

		}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * Context Menu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Header rows get no context menu. The adapter index is the position minus one, which
		// relies on the single header added in initHeaderView; for example, list position 1 is
		// cursor row 0.
		if (info.position < mLvChatRoom.getHeaderViewsCount())
			return;
		Cursor c = (Cursor) mAdapter.getItem(info.position - 1);
		int idxC = c.getColumnIndex("_id");
		int idxT = c.getColumnIndex("title");
		int idxR = c.getColumnIndex("roomNum");
		int idxSC = c.getColumnIndex("isSecure");
		int idxRT = c.getColumnIndex("roomType");
		// The chosen row's values are kept in fields because onContextItemSelected receives only
		// the menu item and reads them from here.
		_roomID = c.getLong(idxC);
		_roomTitle = c.getString(idxT);
		_roomNum = c.getString(idxR);
		_roomSecureChat = c.getInt(idxSC);
		_roomType = c.getString(idxRT);
		getActivity().getMenuInflater().inflate(R.menu.chatroom_context_menu,
				menu);
		menu.setHeaderTitle(_roomTitle);
		// Secure rooms hide the second menu item. Room type "2" hides both the second and third
		// items; other types show the third.
		if (_roomSecureChat == 1) {
			menu.getItem(1).setVisible(false);
		} else
			menu.getItem(1).setVisible(true);
		if("2".equals(_roomType)){
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setVisible(false);
		}else
			menu.getItem(2).setVisible(true);
	}

	/*
	 * Context Menu Selected 
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns false when hidden so that another visible fragment can handle the selection.
		if (!this.isVisible())
			return false;
		switch (item.getItemId()) {
		case R.id.chatroom_ctxmenu_enter: {
			startChatView(_roomID);
			break;
		}
		case R.id.chatroom_ctxmenu_securechat: {
			ChatDataManager manager = ChatDataManager
					.getInstance(getActivity());
			ArrayList<BaseMember> chatMembers = manager.getRoomMembers(_roomID);
			// Every member needs a non-null secure key whose expiry, in seconds, is later than
			// now. The first member that fails this check stops the loop and shows dialog 9001
			// instead of starting the chat.
			boolean invaildUser = false;
			long curNows4Sec = System.currentTimeMillis() / 1000;
			for (BaseMember bm : chatMembers) {
				if (bm._keyExpire <= curNows4Sec || bm._secureKey == null) {
					invaildUser = true;
					break;
				}
			}

			if (invaildUser) {
				String tempMsg = String
						.format(getString(R.string.msg_error_securechat_g));
				AndroidTools.showCustomDialog(getActivity(),
						9001, tempMsg);
				break;
			}
			// The room id is looked up from the member list, and that id, not the selected room's
			// id, is passed to ChatTools.startChatView.
			long roomID = ChatDataManager.getInstance(getActivity())
					.getRoomID(chatMembers, false, true);
			ChatTools.startChatView(getActivity(), roomID, _roomTitle,
					chatMembers, 1,
					1, true);
			break;
		}
		case R.id.chatroom_ctxmenu_makemoim: {
			Intent it = new Intent(getActivity(), NewMoimInputActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			it.putExtra("_moimTitle", _roomTitle);
			ChatDataManager manager = ChatDataManager
					.getInstance(getActivity());
			it.putExtra("_moimMembers", manager.getRoomMembers(_roomID));
			startActivity(it);
			break;
		}
		case R.id.chatroom_ctxmenu_exit: {
			ChatDataManager manager = ChatDataManager
					.getInstance(getActivity());
			// The server is informed only when the room has a room number. Local removal and the
			// badge update below happen either way.
			if (_roomNum != null && _roomNum.length() > 0) {
				// When the room has messages, the newest message id is recorded as read before
				// leaving, so the room adds no unread count.
				long lastMsgId = manager.getLastMsgId(_roomID);
				if (lastMsgId > 0) {
					// DB에 처리 한후 서번트 동기화
					manager.addReadMsgIds(_roomNum, lastMsgId);
				}
				// 방나가기
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// From Honeycomb on, plain execute runs AsyncTasks one after another. The
					// thread pool executor lets the exit request run alongside other tasks.
					new DoChatNetWorker(getActivity(), null, false, null,
							!DoChatNetWorker.canWork()).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, Integer
									.toString(ChatRequest.IMODE_CHAT_EXITROOM),
							_roomNum);
				} else {
					new DoChatNetWorker(getActivity(), null, false, null,
							!DoChatNetWorker.canWork()).execute(
							Integer.toString(ChatRequest.IMODE_CHAT_EXITROOM),
							_roomNum);
				}
			}
			// The room number string is passed converted to a long, together with the secure flag,
			// so removeRoom can clear the matching data.
			manager.removeRoom(_roomID, ToolTip.getLongValue(_roomNum), _roomSecureChat);
			refreshList(true);
			// Badges are updated through the main activity when it exists, otherwise through
			// AndroidTools.
			if (NeMoimActivity.getInstance() != null) {
				NeMoimActivity.getInstance().updateBadgeInfo(3);
			} else {
				AndroidTools.badgeCountUpdate(getActivity());
			}
			break;
		}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSTF0: {
			Intent it = new Intent(getActivity(),
					AddrbookSelectActivity.class);
			it.putExtra("_execMode", EXEC_ADDRS_ADDCHATUSER);
			it.putExtra("_title", getString(R.string.lb_dochat));
			// The pinned and header buttons open the picker with _secureChat set to true.
			it.putExtra("_secureChat", true);
			startActivity(it);
			break;
		}
		}
	}

	private void startChatView(long roomID) {
		ChatRoomInfo roomInfo = ChatDataManager.getInstance(getActivity())
				.getRoomInfo(roomID, false);
		if (roomInfo.isSecure == 1
				&& (roomInfo.getLastSecKeyItem() == null || roomInfo
						.getLastSecKeyItem().getSecretKey() == null)) {
			// secure room without a key yet: report it and request the key
			AndroidTools.showCustomDialog(getActivity(),
					9001,
					getActivity().getString(R.string.msg_error_securechat_hasnokey));
			ChatDataManager.getInstance(getActivity()).checkChatRoomKeyRequested(
					roomInfo.getRoomNum(), "-1", true);
		} else {

			// SINGLE_TOP and overridePendingTransition(0, 0) open the chat view without stacking a
			// duplicate and without an animation. backMode 1 is passed to ChatViewActivity.
			Intent intentChatViewActivity = new Intent(getActivity(),
					ChatViewActivity.class);
			intentChatViewActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intentChatViewActivity.putExtra("roomID", roomID);
			intentChatViewActivity.putExtra("backMode",
					1);
			startActivity(intentChatViewActivity);
			getActivity().overridePendingTransition(0, 0);
		}
	}

	private Handler mHandler = new Handler();
	/**
	 * Unlike the direct path in refreshList, this always closes the current cursor and swaps in a
	 * newly fetched one. It also needs the view and adapter to still exist when the posted task
	 * runs.
	 */
	private Runnable refreshRun = new Runnable() {
		@Override
		public void run() {
			if (_firstJobIngLayout != null) {
				// FirstWorkJob 처리중인지 여부 판별
				int fwj = PropertyUtil.getInstance(getActivity()).getPropertyInt(
						"firstWorkJob", 0);
				if (fwj >= 8) {
					_firstJobIngLayout.setVisibility(View.GONE);
					_firstJobIngLayout = null;
				}
			}
			if (mDBCursor != null && !mDBCursor.isClosed())
				mDBCursor.close();
			mDBCursor = MoimDBAdapter.getInstance(getActivity())
					.fetchChatRooms();
			mAdapter.changeCursor(mDBCursor);
			mAdapter.notifyDataSetChanged();
			mLvChatRoom.invalidate();
		}
	};
	
	private boolean bReloadNeed = false;
	private boolean bWork = false;
	/**
	 * bWork is set only for the length of one call, so a nested call made during a refresh returns
	 * at once. A direct refresh requeries the open cursor, or fetches a new one if it is missing
	 * or closed. A deferred refresh posts refreshRun to the handler.
	 */
	private void refreshList(boolean bDriect) {
		if (bWork) return;
		bWork = true;
		if (bDriect) {
			if (_firstJobIngLayout != null) {
				// FirstWorkJob 처리중인지 여부 판별
				int fwj = PropertyUtil.getInstance(getActivity()).getPropertyInt(
						"firstWorkJob", 0);
				if (fwj >= 8) {
					_firstJobIngLayout.setVisibility(View.GONE);
					_firstJobIngLayout = null;
				}
			}
			if (mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
				mAdapter.getCursor().requery();
			}
			else{
				mDBCursor = MoimDBAdapter.getInstance(getActivity()).fetchChatRooms();
				mAdapter.changeCursor(mDBCursor);
			}
			mAdapter.notifyDataSetChanged();
			mLvChatRoom.invalidate();
		} else {
			mHandler.post(refreshRun);
		}
		
		bWork = false;
	}
	
	/*
	 * Action Update List
	 */
	@Override
	public boolean refreshUI(int type, String... strData) {
		boolean iRet = true;
		switch (type) {
			case 3: {
				// A "refreshData" request that arrives while the fragment is hidden only sets
				// bReloadNeed. Any other type 3 request posts a refresh, and only type 3 returns
				// true.
				if (strData.length > 0 && strData[0].equals("refreshData") && !this.isVisible() ) {
					bReloadNeed = true;
				} else 
					refreshList(false);
				
				break;
			}	
			default: {
				iRet = false;
				break;
			}
		}
		return iRet;
	}
	
}

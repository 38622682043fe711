/*
 * Shows a paged list of notices or FAQ entries as a two-level tree, where each title row can load
 * its body on demand as a child row. onCreate picks the mode from the "ViewType" intent extra,
 * connects the tree view to the adapter and the shared TreeStateManager, and asks for the first
 * page. Scrolling to the end calls getNextPage, which starts a DoNotiFaqTasker. The task fetches
 * in the background, and back on the UI thread processResponse turns response rows into tree nodes
 * before updateUI runs. getNextPage sets mLockListView and onPostExecute clears it, which keeps
 * onScroll from starting another page request while one is pending.
 */
package com.melrenia.nearbig.setting;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;

import com.melrenia.app.CustomDialog;
import com.melrenia.app.EzButton;
import com.melrenia.app.treeview.InMemoryTreeStateManager;
import com.melrenia.app.treeview.TreeBuilder;
import com.melrenia.app.treeview.TreeStateManager;
import com.melrenia.app.treeview.TreeViewList;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// 공지사항/FAQ 관련 Activity
public class SettingNotiFaqActivity extends EzActivity 
	implements View.OnClickListener, AbsListView.OnScrollListener {

	// Log
	private static final String TAG = SettingNotiFaqActivity.class.getSimpleName();
	// 다이얼로그 ID
	private static final int DIALOG_ID_MSGVIEW = 1014;
	// TreeView Level 수
	private static final int LEVEL_NUMBER = 2;
	// 한 페이지당 아이템 수
	public static final int LIST_PAGESIZE = 15;
	// ListView 스크롤용 잠금
	private boolean mLockListView;
	// 서버 요청 진행 표시
	private ProgressDialog _progressDlg;
	
	/**
	 * Handed to the adapter when it is built; this class adds nothing to it.
	 */
	private final Set<NotiFaqItemNodeTV> selected = new HashSet<NotiFaqItemNodeTV>();
	/**
	 * Holds the tree structure. The builder and the adapter share it, so nodes added here show up
	 * in the list.
	 */
	private final TreeStateManager<NotiFaqItemNodeTV> manager = new InMemoryTreeStateManager<NotiFaqItemNodeTV>();
	/**
	 * Appends title nodes to the manager in arrival order.
	 */
	private TreeBuilder<NotiFaqItemNodeTV> treeBuilder = new TreeBuilder<NotiFaqItemNodeTV>(manager);

	private TreeViewList treeView;
	private SettingNotiFaqAdapter mAdapter;
	/**
	 * Title row last clicked. processResponse attaches the fetched content under it, so a content
	 * response relies on this still pointing at the clicked row.
	 */
	private NotiFaqItemNodeTV selectedNode = null;
	/**
	 * Newest title node added. Its id is the paging cursor, and its isLast flag stops further
	 * paging.
	 */
	private NotiFaqItemNodeTV lastAddedNode = null;
	
	// 최근 리스트 ID (리스트 첫 아이템 ID)
	private long lastItemId = -1;
	// 최근 읽은 아이템(New로 표시할 아이템 범위를 설정하기 위함)
	private long lastItemIdFirst = -1;

	// ViewType  0 : 공지사항, 1 : FAQ
	private static final int VIEW_TYPE_NOTI = 0;
	private static final int VIEW_TYPE_FAQ = 1;
	/**
	 * Set once in onCreate; it decides which list and content request codes are sent.
	 */
	private int _viewType = VIEW_TYPE_NOTI;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Custom Title Bar
		Window win = getWindow();
		// Window features must be requested before setContentView, so this comes first.
		win.requestFeature(Window.FEATURE_CUSTOM_TITLE);
		
		// Set respective Screen mode 'Landscape' or 'Portrait'
		NMConfiguration conf = NMConfiguration.getInstance(this);
		// Screen mode 1 forces portrait, 2 forces landscape, and any other value follows the
		// sensor.
		if(conf.getScreenMode() == 1){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else if(conf.getScreenMode() == 2){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);				
		}
		// Layout & TitleBar
		super.onCreate(savedInstanceState);
		setContentView(R.layout.treeview_activity);
		// Title Bar
		win.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
		EzButton btnLeft = (EzButton)findViewById(R.id.ctbar_btnleft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
		EzButton btnRight = (EzButton)findViewById(R.id.ctbar_btnright);
		btnRight.setText(R.string.lb_close);
		// Only the left button is used; it acts as back.
		btnRight.setVisibility(View.INVISIBLE);
		
		// 공지/FAQ용에서는 안쓰임
		findViewById(R.id.button_layout).setVisibility(View.GONE);
		
		// 공지사항/FAQ View Type Check
		String strViewType = getIntent().getStringExtra("ViewType");
		// A missing or unknown extra falls back to notice mode. The stored last-seen id becomes
		// lastItemIdFirst, and items with a larger id are later marked New.
		if( (strViewType != null) && (strViewType.equals("FAQ"))){
			_viewType = VIEW_TYPE_FAQ;
			lastItemIdFirst = NMConfiguration.getInstance(this).getLastFaqID();
			btnLeft.setText(R.string.lb_setting_bitem2);
		}else{
			_viewType = VIEW_TYPE_NOTI;
			lastItemIdFirst = NMConfiguration.getInstance(this).getLastNotiID();
			btnLeft.setText(R.string.lb_common_notify);
		}
		
		// List View
		mLockListView = true;
		treeView = (TreeViewList)findViewById(R.id.mainTreeView);

		// Two levels: title rows at level 0 and content rows beneath them.
		mAdapter = new SettingNotiFaqAdapter(this, selected, manager, LEVEL_NUMBER);
		treeView.setAdapter(mAdapter);
		treeView.setCacheColorHint(Color.TRANSPARENT);
		treeView.setOnItemClickListener(mItemClickListener);
		treeView.setOnScrollListener(this);
		registerForContextMenu(treeView);

		// 공지사항/FAQ 리스트 요청
		getNextPage();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
    /**
     * Only DIALOG_ID_MSGVIEW builds a dialog, with strData[0] as its message; any other id shows
     * nothing. The builder uses the parent activity as its context.
     */
    protected void showCustomDialog(int nDialogId, String... strData) {
        Dialog dialog = null;
        switch (nDialogId) {
        case DIALOG_ID_MSGVIEW:
        	String msg = strData[0]; 
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(getParent());
			customBuilder.setTitle(R.string.lb_common_group)
				.setMessage(msg)
				.setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			// create the dialogue and return it
			dialog = customBuilder.create();
            break;
        }
        if (dialog != null) {
        	dialog.show();
        }
    }

	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			// The row tag is the node itself, set by the adapter in populateTreeItem.
			selectedNode = (NotiFaqItemNodeTV)view.getTag();
			// 제목 노드(type 0)만 처리
			if(selectedNode.getType() == NotiFaqItemNodeTV.NODE_LIST){
				// After the content has been fetched once, later clicks only expand the existing
				// child instead of asking the server again. Otherwise the command code and node id
				// are sent as strings and parsed back in doInBackground.
				if(selectedNode.isQueryChild){
					manager.expandDirectChildren(selectedNode);
				}else{
					if(_viewType == VIEW_TYPE_FAQ)
						// FAQ 상세보기 요청
						new DoNotiFaqTasker().execute(
								new String[]{Integer.toString(MoimRequest.IMODE_FAQ_CONTENT), Integer.toString(selectedNode.getId())});
					else
						// 공지사항 상세보기 요청
						new DoNotiFaqTasker().execute(
								new String[]{Integer.toString(MoimRequest.IMODE_NOTI_CONTENT), Integer.toString(selectedNode.getId())});
				}
			}
		}
	};

	/**
	 * Works out the paging cursor. With no node added yet it sends "0" for the first page; if the
	 * last node is marked last it sends nothing and unlocks at once; otherwise it sends that
	 * node's id. For example, a page ending at id 120 that is not marked last asks for the page
	 * after "120".
	 */
	private void getNextPage(){
		// 리스트 무한 스크롤링을 위해...
		mLockListView = true;
		
		String lastItemId = null;
		if(lastAddedNode == null){
			lastItemId = "0";
		}else{
			if(lastAddedNode.isLast()){
				lastItemId = null;
			}else{
				lastItemId = Integer.toString(lastAddedNode.getId());
			}
		}
		
		if(lastItemId != null){
			if(_viewType == VIEW_TYPE_FAQ){
				// FAQ 리스트 요청
				new DoNotiFaqTasker().execute(
						new String[]{Integer.toString(MoimRequest.IMODE_FAQ_LIST), lastItemId});
			}else{
				// 공지사항 리스트 요청
				new DoNotiFaqTasker().execute(
						new String[]{Integer.toString(MoimRequest.IMODE_NOTI_LIST), lastItemId});
			}
		}else{
			mLockListView = false;
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	/// EVENT HANDLER

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires when the last row is in view. For example, with 30 rows and 10 visible, endCnt is
		// 20 and firstVisibleItem 20 triggers a fetch. The zero check stops a fetch on the empty
		// list before the first page arrives.
		int endCnt = totalItemCount - visibleItemCount;
		if(firstVisibleItem >= endCnt && totalItemCount != 0 && !mLockListView) {
			getNextPage();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Nothing to do...
	}

	/**
	 * Shared by every task. doInBackground writes it and onPostExecute reads it, so each new
	 * request overwrites the previous response.
	 */
	private MoimResponse _res = null;
	/////////////////////////////////////////////////////////////////////////
	// Inner Classes
	//////////////////////////////////////////////////////////////////////////
	private class DoNotiFaqTasker extends AsyncTask<String, Integer, Long>{
		/**
		 * Parsed from strData[0]. A non-numeric value becomes 0, which matches no case, so _res
		 * keeps whatever it held before.
		 */
		private int _command;
		
		@Override
		protected void onPreExecute() {
			_progressDlg = new ProgressDialog(SettingNotiFaqActivity.this);
			_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDlg.setMessage(getString(R.string.msg_common_server_checking));
			_progressDlg.setIndeterminate(false);
			_progressDlg.show();
			super.onPreExecute();
		}
	
		@Override
		protected Long doInBackground(String... strData) {
			long lnRecvMsg = 0;
		    try{_command = Integer.parseInt(strData[0]);}catch(Exception e){_command = 0;}
			switch(_command){
			// Noti/FAQ List
			case MoimRequest.IMODE_NOTI_LIST:
			case MoimRequest.IMODE_FAQ_LIST:
				// Asks for up to LIST_PAGESIZE (15) items after the given id.
				_res = MoimProtocolHelper.getNotiFAQList(_command, Integer.parseInt(strData[1]), LIST_PAGESIZE, false);
				break;
			// Noti/FAQ Content
			case MoimRequest.IMODE_NOTI_CONTENT:
			case MoimRequest.IMODE_FAQ_CONTENT:
				_res = MoimProtocolHelper.getNotiFAQContent(_command, Integer.parseInt(strData[1]), false);
				break;
			}
			
			publishProgress(0);
			return lnRecvMsg;
		}

		/**
		 * Each param map is one row. Its output mode picks the branch: list rows become title
		 * nodes, and content rows become a child of selectedNode.
		 */
		private void processResponse(MoimResponse res){
			int szMsg = res.getSizeOfParams();
			for(int i = 0; i < szMsg; i++){
				// 출력 모드에 따른 처리 부분
				Map pMap = res.getParamMap(i);
				String outmode = (String) pMap.get(MoimResponse.KEY_OUTPUTMODE);

				if(outmode.equals("911") || outmode.equals("921")){
					// Noti/FAQ List
					int itemId = ProtocolTools.getIntValue(pMap, MoimResponse.getKey(37), -1);
					String title = ProtocolTools.getStringValue(pMap, MoimResponse.getKey(1));
					String isLast = ProtocolTools.getStringValue(pMap, MoimResponse.getKey(42));
					boolean bLast = false;
					// Only the string "Y" marks the final item, which ends paging in getNextPage.
					bLast = isLast.equals("Y") ? true : false;
					// 날짜는 milli초 단위로
					long regDate = ProtocolTools.getLongValue(pMap, "PI1", 0L) * 1000;
					// check lastItemId
					if(lastItemId == -1){
						lastItemId = itemId;
						// Last Item ID Update
						NMConfiguration conf = NMConfiguration.getInstance(SettingNotiFaqActivity.this);
						if(_command == MoimRequest.IMODE_NOTI_LIST){
							conf.setLastNotiID(itemId, true);
							//새로운 공지사항 수 Update
							conf.setNewNotiCnt(0);
						}else{
							conf.setLastFaqID(itemId, true);
						}

						// 새로운 공지사항 개수 표시(Setting Badge Number)
						if(NeMoimActivity.getInstance() != null){
							NeMoimActivity.getInstance().setBadgeInfo(10, conf.getNewNotiCnt());
						}
					}
					lastAddedNode = new NotiFaqItemNodeTV(itemId, title, regDate, bLast, NotiFaqItemNodeTV.NODE_LIST,
							itemId>lastItemIdFirst ? true : false);
					// Added at level 0, after the nodes already present.
					treeBuilder.sequentiallyAddNextNode(lastAddedNode, 0);
				}else if(outmode.equals("912") || outmode.equals("922")){
					// Noti/FAQ Content
					int itemId = ProtocolTools.getIntValue(pMap, MoimResponse.getKey(37), -1);
					// HTML String 넣어야 함
					String content = ProtocolTools.getStringValue(pMap, MoimResponse.getKey(43));
					// 날짜는 milli초 단위로
					long regDate = ProtocolTools.getLongValue(pMap, "PI1", 0L) * 1000;
					// Sets the flag first so the next click on this row expands it rather than
					// fetching again. The content node keeps its HTML in the title field.
					selectedNode.isQueryChild = true;
					manager.addAfterChild(selectedNode, new NotiFaqItemNodeTV(itemId, content, regDate, true, NotiFaqItemNodeTV.NODE_CONTENT,
								false), null);
					// Clears the New mark so the image disappears when the row is redrawn.
					selectedNode.setNew(false);
				}
			} // for end
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Do Nothing
			;
		}
	
		/**
		 * The spinner is closed first. The response is only applied on success, and updateUI
		 * runs whenever a response came back. The scroll lock is released only after that.
		 */
		@Override
		protected void onPostExecute(Long result) {
			// Dismiss Progress
			if ((_progressDlg != null) && _progressDlg.isShowing()) 
				_progressDlg.dismiss();
			// Cleared so the next task creates its own spinner.
			_progressDlg = null;

			if((_res != null) && _res.isSuccess()){
				// Do Process...
				processResponse(_res);
			}

			// Result 처리에 따른 결과 처리
			if(_res != null)
				updateUI(new String[]{Integer.toString(_command), _res.getResCode(), _res.getResMsg()});

			// Runs even when _res is null, so a failed fetch still lets the next scroll to the end
			// try again.
			mLockListView = false;

			super.onPostExecute(result);
		}

		/**
		 * Only closes the spinner; no response is processed.
		 */
		@Override
		protected void onCancelled() {
			// Dismiss Progress
			if ((_progressDlg != null) && _progressDlg.isShowing()) { 
				_progressDlg.dismiss();						
			}
			_progressDlg = null;
			super.onCancelled();
		}
	}

	/**
	 * 서버 응답 결과에 따라 UI를 갱신한다.
	 * 실패 시 알림을 띄운 후 화면을 종료한다.
	 * @param strData [0] 요청 Command, [1] 결과 코드, [2] 결과 메시지
	 */
	public boolean updateUI(String... strData){
		// Returns false when there is no data or the activity is closing, and true otherwise. A
		// result code of "0" counts as success.
		if((strData == null) || isFinishing()){
			return false;
		}
		
		String res_code = strData[1];
		String res_msg = strData[2];
		
		if(!res_code.equals("0")){
			//Alert
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder.setTitle(R.string.lb_common_useralrim)
				.setMessage(res_msg)
				.setPositiveButton(R.string.lb_common_done, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SettingNotiFaqActivity.this.finish();
					}
				});
			// create the dialogue and show it
			Dialog dialog = customBuilder.create();
			dialog.show();
		}else {
				// Redraws the tree so the newly added nodes appear.
				treeView.invalidate();			
		}
		
        return true;
	}

	@Override
	public void onClick(View view) {
		if(view instanceof Button){
		}else if(view instanceof View){
		}
	}
}

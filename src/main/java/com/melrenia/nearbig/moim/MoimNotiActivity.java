/*
 * Shows a group's notices as a two-level tree: notice rows are fetched from the server page by
 * page, and a notice's body is loaded as a child row when the notice is tapped; a title-bar button
 * offers withdrawal from the group. onCreate builds the title bar and the tree, then getNextPage
 * starts the first DoMoimNotiTasker, and scrolling to the end fetches further pages. Each task
 * runs one protocol request off the main thread. processResponse then adds nodes to the tree state
 * that the adapter also renders, and updateUI reacts to the result code. mLockListView,
 * lastAddedNode and _existNextPage gate the paging requests that scrolling starts.
 */
package com.melrenia.nearbig.moim;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import com.melrenia.nearbig.MoimListFragment;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MoimNotiActivity extends EzActivity implements View.OnClickListener, AbsListView.OnScrollListener {
	private static final String TAG = MoimNotiActivity.class.getSimpleName();
	/**
	 * Page size sent with each list request; each "391" row in the reply becomes one notice node.
	 */
	public static final int	LIST_PAGESIZE		= 15;
	
	/**
	 * The same set instance is handed to the adapter in onCreate.
	 */
	private final Set<MoimNotiItemNodeTV> 	selected = new HashSet<MoimNotiItemNodeTV>();
	private TreeViewList treeView;
	private MoimNotiAdapter mAdapter;
	/**
	 * Holds the tree that the adapter renders and processResponse changes; treeBuilder appends
	 * top-level nodes into this same manager.
	 */
	private final TreeStateManager<MoimNotiItemNodeTV> 	manager = new InMemoryTreeStateManager<MoimNotiItemNodeTV>();
		
	private TreeBuilder<MoimNotiItemNodeTV>		treeBuilder = new TreeBuilder<MoimNotiItemNodeTV>(manager);
	
	private MoimNotiItemNodeTV 		selectedNode = null;
	/**
	 * Last notice appended; its id is the cursor for the next page request, and null means no page
	 * has loaded yet.
	 */
	private MoimNotiItemNodeTV 		lastAddedNode = null;
	/**
	 * Stays -1 until the first notice with a positive group key arrives; after that the stored
	 * "last viewed" update is not repeated.
	 */
	private long 					lastItemId = -1L;
	/**
	 * Last-viewed notice sequence at launch; notices with a larger id are flagged new, e.g. with
	 * 40 stored, ids 41 and 42 get the new badge and 40 does not.
	 */
	private long 					lastItemIdFirst = -1L;
	
	/**
	 * True while a request is pending, so onScroll does not start another page; it is cleared in
	 * onPostExecute and when no page remains.
	 */
	private boolean	mLockListView;
		
	private ProgressDialog	_progressDlg;
	private MoimInfo		_moimInfo;
	
	private static final int					DIALOG_ID_MSGVIEW		= 1014;
	
	
	/**
	 * Notice rows sit at level 0 and their body rows at level 1.
	 */
	private static final int	LEVEL_NUMBER = 2;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        Window win = getWindow(); 
        // requestFeature must be called before content is set, which is why the window is set up
        // before super.onCreate and setContentView.
        win.requestFeature(Window.FEATURE_CUSTOM_TITLE);
        
		
        // set screen mode
        NMConfiguration conf = NMConfiguration.getInstance(this);
        // Screen mode 1 forces portrait, 2 forces landscape, and any other value follows the
        // sensor.
        if(conf.getScreenMode() == 1)
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if(conf.getScreenMode() == 2)
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        
        super.onCreate(savedInstanceState);

        setContentView(R.layout.treeview_activity);
        win.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
        
        EzButton	btnLeft = (EzButton) findViewById(R.id.ctbar_btnleft);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			onBackPressed();
            }
        });
        
        EzButton	btnRight = (EzButton) findViewById(R.id.ctbar_btnright);
        btnRight.setText(R.string.lb_withdraw);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MoimNotiActivity.this);
                builder.setMessage(R.string.msg_ask_withgraw_group)
                       .setNeutralButton(R.string.lb_withdraw, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               // The withdraw result is handled in updateUI under the withdraw
                               // command number.
                               new DoMoimNotiTasker().execute(new String[]{Integer.toString(MoimRequest.IMODE_MOIM_WITHDRAW_MOIM)});
                           }
                       })
                	   .setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                           }
                       });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        findViewById(R.id.button_layout).setVisibility(View.GONE);
        
        Intent	intent = getIntent();
        // The intent must carry moimInfo; later requests read its keys, and lastViewNotiSeq is
        // read on the next line.
        _moimInfo = intent.getParcelableExtra("moimInfo");
        lastItemIdFirst = _moimInfo.lastViewNotiSeq;
        
        btnLeft.setText(R.string.lb_common_notify);
        
        // Locks scrolling before the first request, so a scroll event during layout cannot start a
        // duplicate first page.
        mLockListView = true;
        
        treeView = (TreeViewList) findViewById(R.id.mainTreeView);
        mAdapter = new MoimNotiAdapter(this, selected, manager, LEVEL_NUMBER);
        treeView.setAdapter(mAdapter);
        treeView.setCacheColorHint(0x00000000);		// no color
        
        treeView.setOnItemClickListener(mItemClickListener);
        treeView.setOnScrollListener(this);
        
        // Context Menu인 경우에는 listview가 아닌, treeview 에 대해서 Context menu 를 설정한다.
        registerForContextMenu(treeView);
        
        // The first page uses cursor "0".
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
	
    protected void showCustomDialog(int nType, String... strData) {
    	switch (nType) {
    	case DIALOG_ID_MSGVIEW:
    		Dialog dialog = null;
    		String msg = strData[0];
    		// The dialog is built on the parent activity's context, not this one.
    		CustomDialog.Builder customBuilder = new CustomDialog.Builder(getParent());
    		customBuilder.setTitle(R.string.lb_common_group)
    		.setMessage(msg)
    		.setPositiveButton(getString(R.string.lb_ok), 
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						dialog.dismiss();
    					}
    				});

    		dialog = customBuilder.create();

    		if (dialog != null)	dialog.show();
    		return;
    	}
    }
	
	private void getNextPage() {
		// Locks first; the lock is released here only when no request is sent, otherwise by the
		// task.
		mLockListView = true;
		 
		String	lastId = null;
		// Cursor choice: "0" before any notice, the last node's id while more pages exist,
		// otherwise null, and then nothing is sent.
		if (lastAddedNode == null) {
			lastId = "0";
		} else if (_existNextPage) {
			lastId = Long.toString(lastAddedNode.getId());
		}
		
		if (lastId != null && _existNextPage) {
            new DoMoimNotiTasker().execute(new String[]{Integer.toString(MoimRequest.IMODE_MOIM_GET_CHANNEL_NOTI_LIST), lastId});
		} else {
			mLockListView = false;
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Proceeds only when the last item is visible: with 15 items and 8 visible,
		// firstVisibleItem must be at least 7.
		if (firstVisibleItem < (totalItemCount-visibleItemCount)) return;
		if (totalItemCount == 0) return;
		if (mLockListView) return;

		getNextPage();
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View view, int position, long id) {
        	// The adapter tags each row with its node, so the tag is the tapped notice.
        	selectedNode = (MoimNotiItemNodeTV)view.getTag();
        	
        	// Only notice rows react; body rows (type 1) do nothing here.
        	if (selectedNode.getType() == 0) {
	        	// Body already fetched once: expand the existing child instead of requesting it
	        	// again.
	        	if (selectedNode.isQueryChild) {
	        		manager.expandDirectChildren(selectedNode);
	        	} else {
                    // The first tap fetches the body, and processResponse then attaches it under
                    // selectedNode.
                    new DoMoimNotiTasker().execute(new String[]{Integer.toString(MoimRequest.IMODE_MOIM_GET_CHANNEL_NOTI_INFO), Long.toString(selectedNode.getId())});
	        	}
        	}
        }
    };

    private class DoMoimNotiTasker extends AsyncTask<String, Integer, Long> {
    	/**
    	 * Command number parsed from strData[0]; onPostExecute and processResponse use it after
    	 * the background step.
    	 */
    	private int		_command; 
    	/**
    	 * doInBackground writes it and onPostExecute of the same task reads it.
    	 */
    	private MoimResponse		_res		= null;
       
        @Override
   		protected void onPreExecute() {
			// One shared dialog field; onPostExecute and onCancelled both dismiss it and set it to
			// null.
			_progressDlg = new ProgressDialog(MoimNotiActivity.this);
			_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDlg.setMessage(getString(R.string.msg_common_server_checking));
			_progressDlg.setIndeterminate(false);
			_progressDlg.show();
			super.onPreExecute();
		}
 
   		@Override
   		protected Long doInBackground(String... strData) {
   			long lnRecvMsg = 0L;
            
            _command = 0;
            
            try {
                // An unparsable command leaves 0; if no case matches, _res stays null and
                // onPostExecute only dismisses the dialog and unlocks the list.
                _command = Integer.parseInt(strData[0]);
            } catch (Exception ignored) {
            }

            switch(_command) {
            case MoimRequest.IMODE_MOIM_WITHDRAW_MOIM:
            {
            	_res = MoimProtocolHelper.withdrawMoim(_moimInfo.getGPK(), false);
	            break;
            }
            case MoimRequest.IMODE_MOIM_GET_CHANNEL_NOTI_LIST:
            {
            	// strData[1] is the cursor from getNextPage, and the page size caps the number of
            	// rows returned.
            	_res = MoimProtocolHelper.getMoimChannelNotiList(_command, _moimInfo.moimCopk, Long.parseLong(strData[1]), LIST_PAGESIZE, false);
            	break;
            }
            case MoimRequest.IMODE_MOIM_GET_CHANNEL_NOTI_INFO:
            {
            	// strData[1] is the id of the tapped notice.
            	_res = MoimProtocolHelper.getMoimChannelNotiInfo(_command, _moimInfo.moimCopk, Long.parseLong(strData[1]), false);
            	break;
            }
            default:
            }
            
         	publishProgress(Integer.valueOf(0));	// invoke onProgressUpdate()

   			return Long.valueOf(lnRecvMsg);
   		}
   		
		/**
		 * Each param map is one row, and its output mode selects the handling.
		 */
		private void processResponse(MoimResponse res) {
			int			szMsg = res.getSizeOfParams();
			for (int i = 0; i < szMsg; i++) {
				Map<String, String> pMap = res.getParamMap(i);
				String outmode = pMap.get(MoimResponse.KEY_OUTPUTMODE);
				// "391" rows are notices in a page, appended at the top level in arrival order.
				if (outmode.equals("391")) {
					long 	copk = ProtocolTools.getLongValue(pMap, "PL1", -1);
					long	itemId = ProtocolTools.getLongValue(pMap, "PL2", -1);
					String	title  = ProtocolTools.getStringValue(pMap, "PSX1");
					// PL3 is read as seconds and scaled to milliseconds, e.g. 1000 becomes
					// 1000000.
					long	regDate  = ProtocolTools.getLongValue(pMap, "PL3", 0) * 1000;
					
					// Only the first notice handled in this activity that has a positive group key
					// updates storage. It becomes the last viewed notice and the unviewed count
					// resets to 0, both in the DB row and in _moimInfo.
					if (lastItemId == -1 && copk > 0) {
						// DB 에 존재하는 마지막 메시지로 업데이트해 준다.
						lastItemId = itemId;
						ContentValues initialValues = new ContentValues();
						initialValues.put("lastViewNotiSeq", itemId);
						initialValues.put("lastNotiTitle", title);
						initialValues.put("noViewNotiCnt", 0);
						MoimDBAdapter.getInstance(MoimNotiActivity.this).updateAnyTable("Moim", "moimCopk = ? and moimType = ? ", new String[]{String.valueOf(copk), String.valueOf(MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL)}, initialValues);

						_moimInfo.lastViewNotiSeq = itemId;
						_moimInfo.lastNotiTitle = title;
						_moimInfo.noViewNotiCnt = 0;
					} 
					
					// The new flag is compared against the value at launch, not the one just
					// updated.
					lastAddedNode = new MoimNotiItemNodeTV(itemId, title, regDate, 0, (itemId>lastItemIdFirst)?true:false);
					treeBuilder.sequentiallyAddNextNode(lastAddedNode, 0);
				} else if (outmode.equals("392")) {
					long 	copk = ProtocolTools.getLongValue(pMap, "PL1", -1);
					long	itemId = ProtocolTools.getLongValue(pMap, "PL2", -1);
					String	title  = ProtocolTools.getStringValue(pMap, "PSX1");
					String	content  = ProtocolTools.getStringValue(pMap, "PSX2");
					long	regDate  = ProtocolTools.getLongValue(pMap, "PL3", 0) * 1000;
					
					// Marking the node queried makes the next tap expand instead of refetching;
					// the body is added as a type 1 child and the new badge is cleared.
					selectedNode.isQueryChild = true;
					manager.addAfterChild(selectedNode, new MoimNotiItemNodeTV(itemId, content, regDate, 1, false), null);
					selectedNode.setNew(false);
				} else {
	    			// Any other output mode goes to the shared data manager, tagged with the
	    			// command.
	    			MoimDataManager.getInstance(MoimNotiActivity.this).parseResponse(String.valueOf(_command), outmode, pMap);
				}
			}
		}

   		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
   		
   		@Override
   		protected void onPostExecute(Long result) {
			if (_progressDlg != null && _progressDlg.isShowing()) {
       			_progressDlg.dismiss();
   			}
   			_progressDlg = null;
   			
			// Rows are applied only on success, but updateUI still runs for any non-null response,
			// so failures are shown.
			if(_res != null) {
				if (_res.isSuccess()) {
					processResponse(_res);
				}
			}
			
			if (_res != null)
				updateUI(Integer.toString(_command), _res.getResCode(), _res.getResMsg());
			
			// Paging state changes only for command 391: code "0" with existNP "N" ends paging,
			// and anything else, including errors, keeps it on.
			if (_res != null && "391".equals(Integer.toString(_command))) {
				if ("0".equals(_res.getResCode()) && "N".equals(_res.getExistNP())) {
					_existNextPage = false;
				} else { 
					_existNextPage = true;
				}
			}
			
			// Unlocks for every command, so a finished body request also re-enables scroll paging.
			mLockListView = false;
   			super.onPostExecute(result);
   		}
   		
        @Override
        protected void onCancelled() {
			// Same dialog cleanup as onPostExecute, but the list lock is left as it is.
			if (_progressDlg != null && _progressDlg.isShowing()) {
       			_progressDlg.dismiss();
   			}
			
			_progressDlg = null;
       		super.onCancelled();
       	}
    };

    /**
     * Starts true so that the first page is requested; onPostExecute updates it.
     */
    private boolean		_existNextPage		= true;
    public boolean updateUI(String... strData) {
    	// Returns false without acting when called with no data or while the activity is
    	// finishing.
    	if (strData == null || isFinishing()) return false;
    	
    	// strData holds the command, result code and message. Command 202 with code "0" reloads
    	// the group list fragment from the DB and closes this screen; any other code shows a
    	// failure dialog with the server message in parentheses.
    	if (strData[0].equals(String.valueOf(202))) {
    		if (strData[1].equals("0")) {
    			MoimListFragment	listFragment = MoimListFragment.getInstance();
    			if (listFragment != null) {
    				listFragment.loadMoimDB(true);
    			}
    			finish();
    		} else {
    			CustomDialog.Builder customBuilder = new CustomDialog.Builder(MoimNotiActivity.this);
    			customBuilder.setTitle(R.string.lb_common_useralrim)
    			.setMessage(getString(R.string.msg_group_out_fail) + "(" + strData[2] + ")")
    			.setPositiveButton(R.string.lb_common_done, 
    					new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    						}
    					});
    			customBuilder.create().show();
    		}
    	} else {
			// For other commands, a nonzero code shows the message and closes the activity when
			// acknowledged; code "0" redraws the tree with the new nodes.
			if (!strData[1].equals("0")) {
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(MoimNotiActivity.this);
				customBuilder.setTitle(R.string.lb_common_useralrim)
				.setMessage(strData[2])
				.setPositiveButton(R.string.lb_common_done, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								MoimNotiActivity.this.finish();
							}
						});
				customBuilder.create().show();
			} else {
				treeView.invalidate();
			}
    	}
    	
    	return true;
    }
    
	public void onClick(View v) {
		if (v instanceof Button) {
			
		} else if (v instanceof View) {
			
		}
	}
}

package com.melrenia.nearbig.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.melrenia.app.EzButton;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.MoimListFragment;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.PopupNotiviewActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.BoardDataManager;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.worker.DoBoardNetWorker;
import com.melrenia.nearbig.worker.DoMoimFirstTasker;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.nearbig.worker.logoutTasker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ToolTip;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;

/**
 * Board list screen. updateUI handles results from background workers by cmdType and the command
 * code in strData[0]. Each result either updates local data and the list, or chains the next
 * request.
 */
public class BoardListViewLmFragment extends EzFragment implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, CustmDialogListener, AbsListView.OnScrollListener, FileDownloadRequestListener {

	private View _layoutParentView;
	public BoardListViewLmAdapterVF mAdapter4Parent;
	public ArrayList<BoardItem> mItems;
	public ArrayList<BoardItem> mItemsClone;
	private PullToRefreshListView mLvBoardView;
	private BoardDataManager manager;
	ArrayList<BoardItem> mItems4Parent = new ArrayList<>();
	private BoardListCacheInfo mExistBNOs = new BoardListCacheInfo();
	private BoardItem _parentBoardItem = null;
	private BoardItem _selBoardItem = null;
	private boolean _bPopProfile = false;
	private boolean _isPopup = false;
	private long _targetPk = -1L;
	private Activity activityPopup_ = null;
	private LinearLayout _headerLayout = null;
	private boolean _bRefreshNeeded = false;
	private BoardItem _dummyItem = null;
	private int _searchViewType = -1;
	private int _searchMoimPageNo = 1;
	FileItem selFitem_ = null;

	private String _gpsJustFriends="0"; // sent with GPS searches

	private long firstBno=-1;
	private long lastBno=-1;
	private String listMode = "N";
	private int pageSize = 10;
	
	private boolean bFirstCall = true;

	private boolean bCheckedMoimFirst = false;

	private String _searchWord = null;
	
	private LatLng _myposLatLng = null;
	
	private String[] _groupReqTokens = null;

	public BoardListViewLmAdapterVF mAdapter;
	
	private boolean _isNearWifiTab = false;
	
	private boolean _bInitUIView = false;
	
	private String wifi_BSSID = null;
	
	private boolean isConnectedWifi = false; // whether this device is connected to the wifi
	
	private boolean _needLoadNewGroupSeach = false;
		
	/**
	 * Returns true when a follow-up request was started or the result was fully handled. Returns
	 * false otherwise, including when the fragment is detached or the activity is finishing.
	 */
	@Override
	public boolean updateUI(int cmdType, String... strData) {
		// getString and getArguments below need an attached fragment.
		if (!isAdded()) return false;

		// Runs at most once per fragment and never in popup mode, because the flag is set before
		// the task starts. It runs even when strData is null. Its result comes back through this
		// method with the "_5" command.
		if (_isPopup == false && bCheckedMoimFirst == false && DoMoimFirstTasker.isWorking() == false) {
			if (NMConfiguration.getInstance(activityPopup_).canJiinAdd()) {
				bCheckedMoimFirst = true;
		        new DoMoimFirstTasker(activityPopup_
		                , BoardListViewLmFragment.this, false).execute("_5");
			}
		}

		if (strData == null) {
			return false;
		}
		if (activityPopup_.isFinishing()) {
			return false;
		}
		if (strData.length > 1) {
			// upgrade required or authentication failed
			if (AndroidTools.checkUpgradeNAuth(activityPopup_, strData[1], strData[2])) {
				return true;
			}
		}
		// A 0 result refreshes the list, and search type 0 then chains a group search (341).
		// Inside this branch both ternaries resolve to 5 items and page 1.
		if (cmdType == 97) {
			int _cmd = ToolTip.getIntValue(strData[0], -1);
			if (_cmd == 0) {
				refreshList();
				if (_searchViewType == 0) {
					String latlng = "";
					if (_myposLatLng != null) {
						// The position is sent as "latitude%longitude", for example "37.5%127.0".
						// It is an empty string when no position is known yet.
						latlng = _myposLatLng.latitude + "%" + _myposLatLng.longitude;
					}
					// From SDK 11, execute() runs tasks one after another, so the pool executor
					// lets this request run without waiting behind other AsyncTasks.
					if (Build.VERSION.SDK_INT >= 11) {
						new DoMoimNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								Integer.toString(341)
								,_searchWord
								,latlng
								, ""
								, Integer.toString(_searchViewType == 0 ? 5 : pageSize)
								, Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo)
								, "0"
								);
					} else {
						new DoMoimNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(
								Integer.toString(341)
								,_searchWord
								,latlng
								, ""
								, Integer.toString(_searchViewType == 0 ? 5 : pageSize)
								, Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo)
								, "0"
								);
					}
					return true;
				} else if (_searchViewType == 3) {
					// "Y" in strData[4] means more results exist, so the page number advances only
					// then.
					if (strData.length > 4 && "Y".equals(strData[4])) {
						_searchMoimPageNo++;
					}
				}
			}
		} else if (cmdType == 9) {
			if (strData[1].equals("0") == true) {
				_myposLatLng = new LatLng(ToolTip.getDoubleValue(strData[2]), ToolTip.getDoubleValue(strData[3]));
				getArguments().putParcelable("_GPSInfo", _myposLatLng);
			}
			// A 0,0 position is treated the same as no position at all.
			if (_myposLatLng == null || (_myposLatLng.latitude == 0 && _myposLatLng.longitude == 0)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activityPopup_);
				builder.setMessage(getString(R.string.msg_cenw_gh_gpsinfo_noread));
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
				builder.create().show();
				if (_execMode == 214) {
					searchGPS(true, "");
				} else if (_execMode != 202 && _execMode != 215) {
					onClick(_headerLayout.findViewById(R.id.btnResetGPS));
				}
			} else {
				// Modes 214 and 215 search by the new position. Mode 202 shows the place name and
				// pulls to refresh. Other modes show the place name and trigger the search button.
				if (_execMode == 214 || _execMode == 215) {
					searchGPS(true, _myposLatLng.latitude + "%" + _myposLatLng.longitude);
				} else if (_execMode == 202) {
					ImageView ivWifiOnOff = (ImageView)_headerLayout.findViewById(R.id.ivWifiOnOff);
					TextView tvWifiName = (TextView)_headerLayout.findViewById(R.id.tvWifiName);
					Button btnWriteBoard = (Button) _headerLayout.findViewById(R.id.btnWriteBoard);
					ivWifiOnOff.setVisibility(View.GONE);
					if (strData[4] != null) tvWifiName.setText(String.format(getString(R.string.lb_common_periphery), strData[4]));
					else tvWifiName.setText("");
					btnWriteBoard.setVisibility(View.GONE);
					_refreshListner4Board.onPullDownToRefresh(mLvBoardView);
				} else {
					TextView tvGPS = (TextView)_headerLayout.findViewById(R.id.tvGPSInfo);
					tvGPS.setText(String.format(getString(R.string.lb_common_periphery), strData[4]));
					tvGPS.setOnClickListener(this);
					onClick(_headerLayout.findViewById(R.id.btnSearch));
				}
			}
		} else {
			// Popup notices open only when some exist and none is already open.
			if (strData[0].equals("_5") && NMConfiguration.getInstance(activityPopup_).getPopupNoti().size() > 0 && !NMConfiguration.getInstance(activityPopup_).isOpenPopupNoti()) {
				Intent it = new Intent(activityPopup_, PopupNotiviewActivity.class);
				startActivity(it);
				_bPopProfile = true;
			} else if (strData[0].equals("dn_longtext")) { // long texts were downloaded, reload the view
			    try {
			    	initUIView(getView(), getActivity().getIntent(), true);
				} catch (SQLiteException e) {
					new logoutTasker(activityPopup_, this).execute();
				}
				return true;
			}
			AndroidTools.checkUpgradeSel(activityPopup_);
			
			int _cmd = ToolTip.getIntValue(strData[0],-1);
			
			if (cmdType == 1) {

				// Join result. "0" is success, and 11251 shows nothing. 11103, 11203 and 11301
				// remove the local group found by _groupReqTokens[0]. _groupReqTokens[1] is the
				// name shown in the dialogs.
				if (_cmd == 201) {
					if (strData[1].equals("0"))
					{
						AndroidTools.showCustomDialog(activityPopup_, 9001, _groupReqTokens[1]
								+ getString(R.string.msg_group_join_ok));
		
						if( NeMoimActivity.getInstance() != null ) {
							NeMoimActivity.getInstance().updateBadgeInfo(4) ;
						} else {
							AndroidTools.badgeCountUpdate( activityPopup_ ) ;
						}
		
						if( MoimListFragment.getInstance() != null ) {
							MoimListFragment.getInstance().refreshUI(1) ;
						}
						
						mAdapter.notifyDataSetChanged();
					} else if (!"11251".equals(strData[1])) {
						if (!strData[1].equals("11103") && !strData[1].equals("11203") && !strData[1].equals("11301")) {
							AndroidTools.showCustomDialog(activityPopup_, 9001, _groupReqTokens[1]
		            				+ getString(R.string.msg_group_join_fail) +"(" + strData[2]+")");
						} else {
							// the group is no longer available, remove it locally
							AndroidTools.showCustomDialog(activityPopup_, 9001, strData[2]);
							long moimID = MoimDBAdapter.getInstance(activityPopup_).getMoimID(_groupReqTokens[0], false);
					        MoimDBAdapter.getInstance(activityPopup_).deleteMoim(moimID);
							if( NeMoimActivity.getInstance() != null ) {
								NeMoimActivity.getInstance().updateBadgeInfo(4) ;
							} else {
								AndroidTools.badgeCountUpdate( activityPopup_ ) ;
							}
						}
					}
					// The tokens are cleared only after a join result.
					_groupReqTokens = null;
					
				} else if (_cmd == 1121) {
					// Both "0" and 11103 count as success here.
					if (!strData[1].equals("0") && !strData[1].equals("11103")) {
						AndroidTools.showCustomDialog(activityPopup_, 9001, _groupReqTokens[1] +" "+
									getString(R.string.msg_cens_spa_newmember_add_fail) + "(" + strData[2] +")");
					} else {
						AndroidTools.showCustomDialog(activityPopup_, 9001, _groupReqTokens[1] +" " + getString(R.string.msg_cens_spa_group_add_retry_success));
					}
				} else if (_cmd == 341) {
					refreshList();
					if (_execMode == 202) {
						if (isSearchByLocationInsteadWifi()) {
							if (_searchViewType == 0) {
								String latlng = _myposLatLng.latitude + "%" + _myposLatLng.longitude;
								if (Build.VERSION.SDK_INT >= 11) {
									new DoBoardNetWorker(activityPopup_,
											BoardListViewLmFragment.this, true, -1).executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											Integer.toString(91)
												, "-1"
												, Integer.toString(_searchViewType == 0 ? 5 : pageSize)
												, listMode
			                                    , ""
			                                    , latlng
												, mExistBNOs.toString()
												, "0");
								} else {
									new DoBoardNetWorker(activityPopup_,
											BoardListViewLmFragment.this, true, -1).execute(
											Integer.toString(91)
												, "-1"
												, Integer.toString(_searchViewType == 0 ? 5 : pageSize)
												, listMode
			                                    , ""
			                                    , latlng
												, mExistBNOs.toString()
												, "0");
								}
								return true;
							} else if (_searchViewType == 1) {
								// "Y" means another page exists: enable pulling from the end to
								// load it, otherwise stop paging.
								if (strData.length > 4 ) {
									if ("Y".equals(strData[4])) {
										_searchMoimPageNo++;
										mLvBoardView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
									} else {
										mLvBoardView.setMode(PullToRefreshBase.Mode.DISABLED);
									}
								}
							}
						} else {
							if (_searchViewType == 0) {
								if (Build.VERSION.SDK_INT >= 11) {
									// The last argument is "1" when connected to the wifi and "3"
									// otherwise.
									new DoBoardNetWorker(activityPopup_,
											BoardListViewLmFragment.this, true, -1).executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											Integer.toString(93)
												, "-1"
												, Integer.toString(_searchViewType == 0 ? 5 : pageSize)
												, listMode
												, wifi_BSSID
												, mExistBNOs.toString()
												, isConnectedWifi?"1":"3");
								} else {
									new DoBoardNetWorker(activityPopup_,
											BoardListViewLmFragment.this, true, -1).execute(
											Integer.toString(93)
												, "-1"
												, Integer.toString(_searchViewType == 0 ? 5 : pageSize)
												, listMode
												, wifi_BSSID
												, mExistBNOs.toString()
												, isConnectedWifi?"1":"3");
								}
								return true;
							} else if (_searchViewType == 1) {
								if (strData.length > 4 ) {
									if ("Y".equals(strData[4])) {
										_searchMoimPageNo++;
										mLvBoardView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
									} else {
										mLvBoardView.setMode(PullToRefreshBase.Mode.DISABLED);
									}
								}
							}
						}
					} else if (_execMode == 214) {
						// Mode 214 never pages. A new group search follows only when one is
						// pending.
						mLvBoardView.setMode(PullToRefreshBase.Mode.DISABLED);
						if (_needLoadNewGroupSeach) {
							searchGPS(false, "");
						}
						return true;
					} else {
						// Mode 70 with a blank keyword stops after the group search and sends no
						// board search.
						if (_execMode == 70 && _searchViewType == 0
								&& (_searchWord == null || _searchWord.trim().length() == 0)) {
							return true;
						}
						if (_searchViewType == 0) {
							String latlng = "";
							if (_myposLatLng != null) {
								latlng = _myposLatLng.latitude + "%" + _myposLatLng.longitude;
							}
							if (Build.VERSION.SDK_INT >= 11) {
								new DoBoardNetWorker(activityPopup_,
										BoardListViewLmFragment.this, true, -1).executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										Integer.toString(91)
											, "-1"
											, Integer.toString(_searchViewType == 0 ? 5 : pageSize)
											, listMode
                                            , _searchWord
                                            , latlng
											, mExistBNOs.toString()
											, _gpsJustFriends);
							} else {
								new DoBoardNetWorker(activityPopup_,
										BoardListViewLmFragment.this, true, -1).execute(
										Integer.toString(91)
											, "-1"
											, Integer.toString(_searchViewType == 0 ? 5 : pageSize)
											, listMode
                                            , _searchWord
                                            , latlng
											, mExistBNOs.toString()
											, _gpsJustFriends);
							}
							return true;
						} else if (_searchViewType == 1 ) {
							if (strData.length > 4 ) {
								if ("Y".equals(strData[4])) {
									_searchMoimPageNo++;
								}
							}
						}
					}
				} else if( NeMoimActivity.getInstance() != null ) {
					NeMoimActivity.getInstance().updateBadgeInfo(10) ;
				} else {
					AndroidTools.badgeCountUpdate( activityPopup_ ) ;
				}
			} else if (cmdType == 3) {
				if (_cmd == 128) {
					if (strData[1].equals("0")) {
						refreshList();
					} else {
						AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_sharedfile_delete_fail) + "(" + strData[2] + ")" );
					}
				} else if (_cmd == 151) {

					if (strData[1].equals("0")) {
	
						AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_sharedfile_request));
	
					} else {
						AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_sharedfile_request_fail) +"\n("+ strData[2] + ")");

					}
					refreshList();

				} else if (_cmd == 152) {

					if (strData[1].equals("0")) {
						
						AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_sharedfile_request));
					} else {
						AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_sharedfile_request_fail) +"\n("+ strData[2] + ")");
					}
	                refreshList();
				} else if (_cmd == 157) {
					if (strData[1].equals("0")) {
						// A successful request cancel stores status 11 for the selected file. The
						// sharing relation is rechecked whatever the result.
						FileDataManager.getInstance(activityPopup_).setRequestSFileStatus(selFitem_.ownerUdpk, selFitem_.fileid, 11 );
					} else {
						AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_sharedfile_requestcancel_fail) + "(" + strData[2] + ")" );
					}
					FileDataManager.getInstance(activityPopup_).checkSharedRelation( selFitem_.ownerUdpk);
					refreshList();
				}
			} else if (_cmd != 103 && _cmd != 403 && _cmd != 90 && _cmd != 91 && _cmd != 93) {
				if (_cmd == 117) {
					// 15001 is handled like success. Deleting the parent item closes the screen
					// and returns refreshNeeded. Deleting a list item removes it and its group ids
					// and stays.
					if (!strData[1].equals("0") && !strData[1].equals("15001")) {
						ShowMessage(strData[2]);
					} else {
						MoimDBAdapter dba = MoimDBAdapter.getInstance(activityPopup_);
						if (_parentBoardItem != null) {
							dba.deleteBoardItem( _parentBoardItem.bno, true);
							String gids = dba.getSGroupIDByBNO( _parentBoardItem.bno, -1);
							if (gids != null && gids.length() > 0) {
								dba.deleteSGroups(gids);
							}
							Intent it = new Intent();
							it.putExtra("refreshNeeded", _bRefreshNeeded);
							activityPopup_.setResult(Activity.RESULT_OK, it);
							activityPopup_.finish();
						} else {
							deleteItem(_selBoardItem.bno, null);
							String gids = dba.getSGroupIDByBNO( _selBoardItem.bno, -1);
							if (gids != null && gids.length() > 0) {
								dba.deleteSGroups(gids);
							}
							refreshList();
						}
					}
				} else if (_cmd != 171 && _cmd != 177) {
					if (_cmd != 203 && _cmd != 170) {
						if (_cmd == 216) {
							if (strData[1].equals("0")) {
								refreshList();
							}
						} else if (_cmd != 217 && _cmd != 211) {
							if (_cmd != 411 && _cmd != 417) {
								// With a parent in modes 68 and 69, the parent header is redrawn.
								// The title becomes the owner's name (68, unless the profile is
								// hidden) or the like label (69).
								if (_cmd == 119 && (_execMode == 68 || _execMode == 69) && _parentBoardItem != null) {
									if (mAdapter4Parent != null) {
										mItems4Parent.clear();
										mItems4Parent.add(_parentBoardItem);
										mAdapter4Parent.notifyDataSetChanged();
										refreshParentView();
									}
									if (mAdapter != null) {
										mAdapter.setParentItem(_parentBoardItem);
									}
									EzButton tvInfo = (EzButton) getActivity().findViewById(R.id.ctbar_btnleft);
									if (_execMode == 68) {
										if (_parentBoardItem != null && _parentBoardItem.hiddenProfile == 0) {
											tvInfo.setText(MoimDBAdapter.getInstance(getActivity()).getCachedName(
													_parentBoardItem.ownerUopk, _parentBoardItem.ownerName));
										} else {
											tvInfo.setText(getString(R.string.lb_common_reply));
										}
									} else if (_execMode == 69) {
										tvInfo.setText(R.string.lb_common_like);
									}
									refreshList();
									// firstBno and lastBno keep the bno of the first and last
									// visible items. They change only when the list is non-empty,
									// so an empty reload keeps the old bounds.
									if (mItems.size() > 0) {
										firstBno = mItems.get(0).bno;
										lastBno = mItems.get(mItems.size() - 1).bno;
									}
								} else {
									refreshList();
									if (mItems.size() > 0) {
										firstBno = mItems.get(0).bno;
										lastBno = mItems.get(mItems.size() - 1).bno;
									}
								}
							} else if (strData[1].equals("0")) {
								// 411 adds a bookmark, 417 removes it
								long bno = _selBoardItem.bno;
								if (_cmd == 411) {
									manager.addBookmark(bno);
								} else {
									manager.deleteBookmark(bno);
								}
								refreshList();
							} else {
								AndroidTools.showCustomDialog(activityPopup_, 9001, strData[2]);
							}
						} else {
							// After 217 or 211 the caller is told to refresh on return. The list
							// reloads up to pageSize * 2 cached items (20 at the default 10), then
							// fetches from the top, because firstBno is reset to -1.
							_bRefreshNeeded = true;
							if (_parentBoardItem != null) {
								refreshParentView();
								firstBno = -1;
								loadCachedItem(-1, "P", pageSize * 2);
								if (_cmd == 211) {
									// 211 switches the next request to list mode "L".
									listMode = "L";
								}
								if( Build.VERSION.SDK_INT >= 11 ) {
									new DoBoardNetWorker( activityPopup_, BoardListViewLmFragment.this
					            			, true, -1 ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				            			Integer.toString(203), Long.toString(_parentBoardItem.bno)
			            				, String.valueOf(firstBno), listMode, Integer.toString(pageSize)
			            				, mExistBNOs.toString(), "0");
								} else {
									new DoBoardNetWorker( activityPopup_, BoardListViewLmFragment.this
					            			, true, -1 ).execute(Integer.toString(203), Long.toString(_parentBoardItem.bno)
			            				, String.valueOf(firstBno), listMode, Integer.toString(pageSize)
			            				, mExistBNOs.toString(), "0" );
								}
							} else {
								refreshList();
							}
						}
					} else {
						// These codes show a dialog whose result comes back to this fragment, and
						// the list is left as it is.
						if (strData[1].equals("15001") || strData[1].equals("15008")) {
							AndroidTools.showCustomDialog(activityPopup_, 9001, 999, strData[2], this);
							return false;
						}
						if (_parentBoardItem == null) {
							AndroidTools.showCustomDialog(activityPopup_, 9001, 999, getString( R.string.msg_error_unprepared ), this);
							return false;
						}

						// The view is built only once. When checkLongText() returns false,
						// building waits until the long texts arrive ("dn_longtext").
						if( _bInitUIView == false ) {
							if( checkLongText() == false )
								return true;
							try {
								initUIView( getView(), getActivity().getIntent(),false);
							} catch (SQLiteException e) {
								new logoutTasker(activityPopup_, this).execute();
							}
						}
						if (mItemsClone != null && mItemsClone.size() > 0) {
							firstBno = mItemsClone.get(0).bno;
							lastBno = mItemsClone.get(mItemsClone.size() - 1).bno;
						} else {
							// An empty reply list gets the dummy item, but only when a parent
							// layout exists.
							if( _layoutParentView != null ) {
								mItemsClone.add( _dummyItem) ;
							}
						}
						checkDeletedItem();
						refreshList();
					}
				} else {
					// 171 sets the like mark, 177 removes it
					_bRefreshNeeded = true;
					// Outside mode 69 only 171 changes the stored item. The list is refreshed for
					// both 171 and 177.
					if (_execMode != 69) {
						if (_cmd == 171) {
							_selBoardItem.isSymed = 1;
							MoimDBAdapter.getInstance(activityPopup_).updateBoardItem(
									_selBoardItem.bno, _selBoardItem.repCnt, _selBoardItem.symCnt, _selBoardItem.isSymed, _selBoardItem.ver );
						}
						refreshList();
					} else {
						// In the likes list (mode 69) the parent's mark follows the command. The
						// button label and database are updated, then the list reloads from the
						// top with pageSize * 2 items.
						_parentBoardItem.isSymed = (_cmd == 171) ? 1 : 0;
						refreshParentView();
						Button btnRight = (Button) getActivity().findViewById(R.id.ctbar_btnright);
						if (btnRight != null) {
			            	if (_parentBoardItem.isSymed == 0)
			            		btnRight.setText(R.string.lb_common_like);
			            	else
			            		btnRight.setText(R.string.lb_cancel);
			            }
						MoimDBAdapter.getInstance(activityPopup_).updateBoardItem(
								_parentBoardItem.bno, _parentBoardItem.repCnt, _parentBoardItem.symCnt, _parentBoardItem.isSymed, _parentBoardItem.ver );
						mItems.clear();
						firstBno = -1;
						listMode = "N";
						if( Build.VERSION.SDK_INT >= 11 ) {
							new DoBoardNetWorker( activityPopup_, BoardListViewLmFragment.this
			            			, true, -1 ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
		            			Integer.toString(170), Long.toString(_targetPk)
	            				, String.valueOf(firstBno), listMode, Integer.toString(pageSize*2), "0");
						} else {
							new DoBoardNetWorker( activityPopup_, BoardListViewLmFragment.this
			            			, true, -1 ).execute(Integer.toString(170), Long.toString(_targetPk)
	            				, String.valueOf(firstBno), listMode, Integer.toString(pageSize*2), "0" );
						}
					}
				}
			} else if (strData[1].equals("99998")) {
				AndroidTools.showCustomDialog(activityPopup_, 9001, strData[2]);
			} else {
				checkDeletedItem();

				// Only the first 90 result short-circuits to a plain refresh.
				if (_cmd == 90 && bFirstCall) {

					bFirstCall = false;

					refreshList();
					
				} else {

					if (_cmd == 91) {
						if (mItemsClone==null) {
							mItemsClone = new ArrayList<BoardItem>();
						}
						// An empty result gets one placeholder item, so the list shows a message
						// instead of being blank. The message depends on the near search (215),
						// the keyword, and the wifi tab.
						if (mItemsClone.size() == 0) {
							// show a placeholder item when nothing was found
							if (_execMode == 215) {
								BoardItem bi = new BoardItem(990, getString(R.string.msg_nearsearch_noresult));
								mItemsClone.add(bi);
							} else if (_searchWord != null) {
								BoardItem bi = new BoardItem(990, String.format(getString(R.string.msg_search_noresult), _searchWord));
								mItemsClone.add(bi);
							} else {
								BoardItem bi = null;
								if (_execMode == 202 && _isNearWifiTab) {
									bi = new BoardItem(980, getString(R.string.lb_common_noresult_near_tag));
								} else if (_execMode != 701 && !_isNearWifiTab) {
									bi = new BoardItem(990, getString(R.string.lb_common_noresult));
								} else {
									bi = new BoardItem(980, getString(R.string.lb_common_noresult));
								}
								mItemsClone.add(bi);
							}
						}
					} else if (_cmd == 93) {
						if (mItemsClone==null) {
							mItemsClone = new ArrayList<BoardItem>();
						}
						if (mItemsClone.size() == 0) {
							BoardItem bi = null;
							if (_execMode == 202 && _isNearWifiTab) {
								bi = new BoardItem(980, getString(R.string.lb_common_noresult_near_tag));
							} else if (_execMode != 701 && !_isNearWifiTab) {
								bi = new BoardItem(990, getString(R.string.lb_common_noresult));
							} else {
								bi = new BoardItem(980, getString(R.string.lb_common_noresult));
							}
							mItemsClone.add(bi);
						}
					}
					
					// Paging for search type 2 in modes 202 and 701 follows the "Y" flag in
					// strData[4].
					if ((_execMode == 202 || _execMode == 701) && _searchViewType == 2) {
						if (strData.length > 4) {
							if ("Y".equals(strData[4])) {
								mLvBoardView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
							} else {
								mLvBoardView.setMode(PullToRefreshBase.Mode.DISABLED);
							}
						}
					}
					refreshList();
				}

				if (mItems.size() > 0) {
					firstBno = mItems.get(0).bno;
					lastBno = mItems.get(mItems.size() - 1).bno;
				}
			}
		}
		return false;
	}
}

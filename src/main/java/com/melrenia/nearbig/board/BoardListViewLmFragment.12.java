package com.melrenia.nearbig.board;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.melrenia.app.EzButton;
import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.data.VCardInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.BoardDataManager;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoBoardNetWorker;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.NetUtils;
import com.melrenia.util.ToolTip;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class BoardListViewLmFragment extends EzFragment implements AsyncTaskerUIListener, RefreshUIListener,
		View.OnClickListener, CustmDialogListener, AbsListView.OnScrollListener, FileDownloadRequestListener {
	private PullToRefreshListView mLvBoardView;
	public ArrayList<BoardItem> mItems;
	public BoardListViewLmAdapterVF mAdapter;
	private MoimInfo _moimInfo = null;
	private long _ownerUopk = 0;
	private String _ownerName;

	/**
	 * Holds only the parent item, shown above the reply list.
	 */
	ArrayList<BoardItem> mItems4Parent = new ArrayList<BoardItem>();
	public BoardListViewLmAdapterVF mAdapter4Parent;
	private BoardListCacheInfo mExistBNOs = new BoardListCacheInfo();

	private boolean _bOpenedAddMenu = false;
	/**
	 * -1 until a first board number is known; it is sent as-is in list requests.
	 */
	private long firstBno = -1;
	private String listMode = "N";
	private int pageSize = 10;

	private BoardItem _parentBoardItem = null;
	private BoardItem _selBoardItem = null; // / 게시판 하나에 대한 액션이 발생할 경우 임시로
											// 저장.
	private VCardInfo _selVCardInfo = null;
	private boolean _quickMode = false;
	private boolean _bReloadDataWhenResumed = true;

	// statics
	private static int DLGID_REQ_GROUP_INVITE = 30;
	private static int DLGID_REQ_GROUP_ACCEPT = 31;
	private static int DLGID_REQ_GROUP_INVITE_RE = 32;

	private int _sType = -1;
	private long _targetPk = -1;

	private Activity activityPopup_ = null;
	private LinearLayout _headerLayout = null;

	private String _searchWord = null;
	private LatLng _myposLatLng = null;
	private String _myposLocname = "";
	private boolean _bRefreshNeeded = false;
	private boolean _isOnNearSearch4Keyword = false;
	FileItem selFitem_ = null;
	private String[] _groupReqTokens = null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 2001 && resultCode == Activity.RESULT_OK) {
			// 근처검색 주소위치 선택 네비게이션
			double latitude = data.getDoubleExtra("_selectLatitude", 999.);
			double longitude = data.getDoubleExtra("_selectLongitude", 999.);
			String locName = data.getStringExtra("_selectLocName");

			// Both coordinates default to 999 when the extra is missing. No real latitude (±90) or
			// longitude (±180) can be 999, so the keyword search runs only when both values came
			// back.
			if (latitude != 999. && longitude != 999.) {
				_myposLatLng = new LatLng(latitude, longitude);
				_myposLocname = locName;
				_isOnNearSearch4Keyword = true;

				searchKeyWord(false, _searchWord);
			}
		} else {
			// In quick mode the popup activity is finished on any result. The flag is cleared only
			// on RESULT_OK.
			if (_quickMode) {
				if (resultCode == Activity.RESULT_OK) {
					_quickMode = false;
				}

				activityPopup_.finish();
			} else if (resultCode == Activity.RESULT_OK) {
				_quickMode = false;

				if (requestCode == 1050) {
					// 게시판의 통화/톡 에서 되돌아 온 경우
					int action = data.getIntExtra("action", 0);
					if (action == 3) {
						// Action 3 opens an SMS to the owner's phone. Action 2 calls the URI
						// returned by the activity; ACTION_CALL needs the CALL_PHONE permission.
						Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + _selBoardItem.ownerPhone));
						startActivity(it);
					} else if (action == 2) {
						Intent i = new Intent(Intent.ACTION_CALL, data.getData());
						startActivity(i);
					}
				} else if (requestCode == 1004) {
					// 글쓰기 화면에서 되돌아 온 경우
					_refreshListner4Board.onPullDownToRefresh(mLvBoardView);
				} else if (requestCode == 1005) {
					if (Build.VERSION.SDK_INT >= 11) {
						new DoBoardNetWorker(activityPopup_, this, true, -1).execute(new String[] {
								String.valueOf(119), String.valueOf(_selBoardItem.bno) });
					} else {
						new DoBoardNetWorker(activityPopup_, this, true, -1).execute(new String[] {
								String.valueOf(119), String.valueOf(_selBoardItem.bno) });
					}
				} else if (requestCode == 1010) {
					int fileType = data.getIntExtra("fileType", 0);

					if (fileType == 0) { // MgFile
						String filePath = NMConfiguration.getInstance(activityPopup_).getNearFileSFDirPath()
								+ File.separator + BoardItem.getCacheFileName(0, 0, selFitem_.fileid, selFitem_.fileName);
						File dnFile = new File(filePath);
						// setUserRequestAction runs before the file is handed to an external app.
						setUserRequestAction();
						AndroidTools.openLinkApp(activityPopup_, dnFile, ToolTip.getFileExtention(selFitem_.fileName));
					} else if (fileType == 4) { // VCard
						_selVCardInfo.vardFile = data.getStringExtra("filePath");
						Intent i = new Intent(activityPopup_, AddrbookSelectActivity.class);
						// A reply (parentbno > 0) opened in mode 68 uses exec mode 44; everything
						// else uses 43.
						if (_selBoardItem.parentbno > 0 && _execMode == 68) {
							i.putExtra("_execMode", 44);
						} else {
							i.putExtra("_execMode", 43);
						}

						i.putExtra("_vcardinfo", _selVCardInfo);
						startActivity(i);
					} else if (fileType == 1) { // 보드리스트 갱신
						BoardItem re = data.getParcelableExtra("retBoardItem");
						// Counts are copied only when the returned item is the one still selected.
						if (re != null && _selBoardItem.bno == re.bno) {
							_selBoardItem.repCnt = re.repCnt;
							_selBoardItem.symCnt = re.symCnt;
							_selBoardItem.isSymed = re.isSymed;
							refreshList();
						}
					}
				} else if (requestCode == 1170 || requestCode == 1160) {
					boolean bChanged = data.getBooleanExtra("refreshNeeded", false);
					BoardItem re = data.getParcelableExtra("retBoardItem");
					if (bChanged) {
						if (re != null) {
							if (_selBoardItem != null && _selBoardItem.bno == re.bno) {
								_selBoardItem.isSymed = re.isSymed;
								_selBoardItem.repCnt = re.repCnt;
								_selBoardItem.symCnt = re.symCnt;
							}
						} else {
							// refreshNeeded with no returned item removes the selected item from
							// both the adapter and the backing list. The selection is then
							// dropped.
							mAdapter.remove(_selBoardItem);
							mItems.remove(_selBoardItem);
							_selBoardItem = null;
						}

						refreshList();
					}

					// The list was already patched in place, so the reload-on-resume flag is
					// cleared.
					_bReloadDataWhenResumed = false;
				} else if (requestCode == 1020 || requestCode == 1021) {
					_bRefreshNeeded = true;

					if (_execMode == 68 && _parentBoardItem != null) {
						BoardItem re = data.getParcelableExtra("retBoardItem");
						if (_parentBoardItem.bno == re.bno) {
							_parentBoardItem.repCnt = re.repCnt;
							_parentBoardItem.symCnt = re.symCnt;
							refreshParentView();
						}

						// The mode is stored in the field, so later requests also use "L" until
						// something resets it.
						listMode = "L";
						// On API 11 and later, plain execute() runs AsyncTasks one at a time on a
						// single thread. THREAD_POOL_EXECUTOR lets this request run alongside
						// other tasks.
						if (Build.VERSION.SDK_INT >= 11) {
							new DoBoardNetWorker(activityPopup_, this, true, -1).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
											Integer.toString(203),
											Long.toString(_parentBoardItem.bno), String.valueOf(firstBno), listMode,
											Integer.toString(pageSize), mExistBNOs.toString(), "0" });
						} else {
							new DoBoardNetWorker(activityPopup_, this, true, -1).execute(new String[] {
									Integer.toString(203),
									Long.toString(_parentBoardItem.bno), String.valueOf(firstBno), listMode,
									Integer.toString(pageSize), mExistBNOs.toString(), "0" });
						}
					} else {
						if (_selBoardItem != null) {
							BoardItem re = data.getParcelableExtra("retBoardItem");
							if (_selBoardItem.bno == re.bno) {
								_selBoardItem.repCnt = re.repCnt;
								_selBoardItem.symCnt = re.symCnt;
							}
						}

						refreshList();
						_bReloadDataWhenResumed = false;
					}

				} else if (requestCode == 1051) {
					if (_selBoardItem != null) {
						if (data != null) {
							_selBoardItem.targetPks = data.getStringExtra("targetPks");
							String tempWifiTags = data.getStringExtra("wifiTags");
							// wifiTags is copied only when the returned targets equal the string
							// built by getShareFileTargets(11, "-1", null). Otherwise the previous
							// tags stay.
							if (ProtocolTools.getShareFileTargets(11, "-1", null)
									.equals(_selBoardItem.targetPks)) {
								_selBoardItem.wifiTags = tempWifiTags;
							}

							int tempSDP__friendRelation = data.getIntExtra("SDP__friendRelation", 0);
							int tempSDP__hiddenProfile = data.getIntExtra("SDP__hiddenProfile", 0);
							String tempSDP__afImg = data.getStringExtra("SDP__afImg");
							String tempSDP__afThumb = data.getStringExtra("SDP__afThumb");

							// friendRelation and hiddenProfile are always overwritten and fall
							// back to 0 when the extras are missing. The image fields change only
							// when a value is returned.
							_selBoardItem.friendRelation = tempSDP__friendRelation;
							_selBoardItem.hiddenProfile = tempSDP__hiddenProfile;
							if (tempSDP__afImg != null) {
								_selBoardItem.afImg = tempSDP__afImg;
							}
							if (tempSDP__afThumb != null) {
								_selBoardItem.afThumb = tempSDP__afThumb;
							}
						}

						if (_moimInfo != null) {
							// If the group's GPK is no longer among the item's targets, the item
							// is dropped from the adapter and the list.
							if (!ProtocolTools.isInTargets4Moim(_moimInfo.getGPK(), _selBoardItem.targetPks)) {
								mAdapter.remove(_selBoardItem);
								mItems.remove(_selBoardItem);
								_selBoardItem = null;
							}
						}

						if (_execMode == 68 || _execMode == 69) {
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

							// The parent adapter always holds exactly one item, the current
							// parent.
							mItems4Parent.clear();
							mItems4Parent.add(_parentBoardItem);
							mAdapter4Parent.notifyDataSetChanged();
							refreshParentView();
						}
						refreshList();
						_bReloadDataWhenResumed = false;
					}
				} else if (requestCode == 1055) {
					ArrayList<BaseMember> members = data.getParcelableArrayListExtra("_selItems");
					if (members != null) {
						BaseMember[] membs = (BaseMember[]) members.toArray(new BaseMember[members.size()]);
						HashMap targetInfo = ProtocolTools.getShareFileTargetsInfos(-1, null, membs);
						String targetUopks4Reply2 = (String) targetInfo.get("_targetPks");
						// The share value "2" is sent with the target uopks built from the
						// selected members.
						String newIsShare = "2";

						if (Build.VERSION.SDK_INT >= 11) {
							new DoBoardNetWorker(activityPopup_, this, true, -1).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] { Integer.toString(216),
											Long.toString(_selBoardItem.parentbno), Long.toString(_selBoardItem.bno),
											newIsShare, targetUopks4Reply2 });
						} else {
							new DoBoardNetWorker(activityPopup_, this, true, -1).execute(new String[] {
									Integer.toString(216),
									Long.toString(_selBoardItem.parentbno), Long.toString(_selBoardItem.bno),
									newIsShare, targetUopks4Reply2 });
						}
					}
				}
			} else {
				setPopProfileTrue();
			}
		}

		// This is checked apart from the branch above and whatever the result code. The GPS
		// provider is queried again because the user may return without enabling it.
		if (requestCode == 2000) {
			LocationManager lm = (LocationManager) activityPopup_.getSystemService(Context.LOCATION_SERVICE);
			boolean gpsEnable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

			if (gpsEnable) {
				if (_headerLayout != null && _headerLayout.findViewById(R.id.tvGPSInfo) != null
						&& _headerLayout.findViewById(R.id.tvGPSInfo) instanceof TextView) {
					((TextView) _headerLayout.findViewById(R.id.tvGPSInfo)).setText(R.string.msg_gps_ing);
				}

				loadGPSLocation();
			} else {
				if (_execMode == 214) {
					searchGPS(true, "");
				}
			}
		}
	}

	@Override
	public void onDialogButtonClick(int id, int btnType) {
		if (id == DLGID_REQ_GROUP_ACCEPT) {
			if (btnType == 1 && _groupReqTokens != null) {
				// The pending member entry is deleted locally before the accept request is sent.
				// This happens only for button type 1 and when tokens are set.
				MoimDataManager.getInstance(activityPopup_).deletePendingMoimMembersInfo(
						ToolTip.getLongValue(_groupReqTokens[0]));

				// 수락을 보냄
				if (Build.VERSION.SDK_INT >= 11) {

					new DoMoimNetWorker(activityPopup_, this, true).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { Integer.toString(201), _groupReqTokens[0], "0" });
				} else {
					new DoMoimNetWorker(activityPopup_, this, true).execute(new String[] {
							Integer.toString(201), _groupReqTokens[0], "0" });
				}
			}
		} else if (id == DLGID_REQ_GROUP_INVITE_RE) {
			if (btnType == 1 && _groupReqTokens != null) {
				long moimID = MoimDBAdapter.getInstance(activityPopup_).getMoimID(_groupReqTokens[0], false);
				if (MoimTools.isSecertMoim(activityPopup_, moimID)) {
					MoimSecKeysItem tempMoimSecKeysItem = MoimTools.getLastMoimSecretKeysItem(activityPopup_, moimID);

					// A secret group needs a stored key longer than one byte. Without one, dialog
					// 9001 is shown and no invite is sent.
					if (tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null
							|| tempMoimSecKeysItem.getSecretKey().length <= 1) {
						AndroidTools.showCustomDialog(activityPopup_, 9001,
								getString(R.string.msg_error_notexist_secretkey_groupinvite));
						return;
					}
				}
				// 현재는 1명만 초대됨
				String targetName = _selBoardItem.ownerName;
				// A null owner name falls back to the name cached in the database for this owner.
				if (targetName == null) {
					targetName = MoimDBAdapter.getInstance(activityPopup_).getMemberName(_selBoardItem.ownerUopk,
							_selBoardItem.ownerPhone, _selBoardItem.ownerPhone);
				}

				// Each name byte becomes two hex digits, so a 3-byte name adds 6 characters
				// between ';' and the closing '%'. getBytes() uses the platform default charset.
				String addparams = _selBoardItem.ownerPhone + ";" + ByteUtils.toHexString(targetName.getBytes()) + "%";

				// 재초대를 보냄
				if (Build.VERSION.SDK_INT >= 11) {
					new DoMoimNetWorker(activityPopup_, this, true).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { Integer.toString(1121), _groupReqTokens[0], addparams,
									"1", "" });
				} else {
					new DoMoimNetWorker(activityPopup_, this, true).execute(new String[] {
							Integer.toString(1121), _groupReqTokens[0], addparams, "1", "" });
				}

			}
		} else if (id == DLGID_REQ_GROUP_INVITE) {
			if (btnType == 1 && _groupReqTokens != null) {
				long moimID = MoimDBAdapter.getInstance(activityPopup_).getMoimID(_groupReqTokens[0], false);
				if (MoimTools.isSecertMoim(activityPopup_, moimID)) {
					MoimSecKeysItem tempMoimSecKeysItem = MoimTools.getLastMoimSecretKeysItem(activityPopup_, moimID);

					if (tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null
							|| tempMoimSecKeysItem.getSecretKey().length <= 1) {
						AndroidTools.showCustomDialog(activityPopup_, 9001,
								getString(R.string.msg_error_notexist_secretkey_groupinvite));
						return;
					}
				}

				// 현재는 1명만 초대됨
				String targetName = _selBoardItem.ownerName;
				if (targetName == null) {
					targetName = MoimDBAdapter.getInstance(activityPopup_).getMemberName(_selBoardItem.ownerUopk,
							_selBoardItem.ownerPhone, _selBoardItem.ownerPhone);
				}

				String addparams = _selBoardItem.ownerPhone + ";" + ByteUtils.toHexString(targetName.getBytes()) + "%";

				// 초대을 보냄
				if (Build.VERSION.SDK_INT >= 11) {
					new DoMoimNetWorker(activityPopup_, this, true).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { Integer.toString(121), _groupReqTokens[0], addparams,
									"1", "" });
				} else {
					new DoMoimNetWorker(activityPopup_, this, true).execute(new String[] {
							Integer.toString(121), _groupReqTokens[0], addparams, "1", "" });
				}
			}
		}
	}

	@Override
	public void onDialogCancel() {

	}

	protected void showNewItemView() {
		// Nothing opens while the add menu is open. Without a network a toast is shown; a group
		// with status 50 returns silently.
		if (_bOpenedAddMenu == false) {
			// 새로운 글쓰기 발생
			if (!NetUtils.isNetworkAvailable(activityPopup_)) {
				ShowMessage(getString(R.string.msg_checknetwork));
				return;
			}

			// 상태가 50인 모임에서는 글쓰기 화면을 열지 않는다.
			if (_moimInfo != null && _moimInfo.getStatus() == 50) {
				return;
			}

			Intent i = new Intent(activityPopup_, BoardWriteActivity.class);
			// SINGLE_TOP keeps a second write screen from stacking on top if one is already at the
			// top.
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("_execMode", 80);
			// A group write passes only moimInfo. A personal write passes the owner data and the
			// quick mode flag instead.
			if (_moimInfo != null) {
				i.putExtra("moimInfo", _moimInfo);
			} else {
				i.putExtra("ownerUopk", _ownerUopk);
				i.putExtra("ownerName", _ownerName);
				i.putExtra("quickMode", _quickMode);
			}

			// Request code 1004 comes back to onActivityResult, which triggers a pull-down
			// refresh.
			startActivityForResult(i, 1004);
		}
	}

	public void ShowMessage(String msg) {
		Toast.makeText(activityPopup_, msg, Toast.LENGTH_SHORT).show();
	}

	protected void loadCachedItem(long sBno, String listMode, int limit) {
		Cursor cursor;

		if (_execMode == 68 && _parentBoardItem != null) {
			// Every branch fetches up to pageSize * 2 rows, so 20 with the default pageSize of 10.
			cursor = MoimDBAdapter.getInstance(activityPopup_).getBoardReplyListCached(_targetPk, sBno, listMode,
					pageSize * 2);
		} else if (_execMode == 60 && _sType == -3) {
			cursor = MoimDBAdapter.getInstance(activityPopup_).getBoardListCached(63,
					-1, -1, sBno, listMode, pageSize * 2,
					BoardDataManager.getInstance(activityPopup_).getBookmarkBnos(","));
		} else if (_execMode == 60 && _sType == 3) {
			cursor = MoimDBAdapter.getInstance(activityPopup_).getBoardListCached4My(
					NMConfiguration.getInstance(activityPopup_).getUOPK(), sBno, listMode, pageSize * 2);
		} else if (_execMode == 63) {
			cursor = MoimDBAdapter.getInstance(activityPopup_).getBoardListCached(_execMode, _sType, _targetPk, sBno,
					listMode, pageSize * 2, BoardDataManager.getInstance(activityPopup_).getBookmarkBnos(","));
		} else if (_ownerUopk == NMConfiguration.getInstance(activityPopup_).getUOPK()) {
			cursor = MoimDBAdapter.getInstance(activityPopup_).getBoardListCached4My(_ownerUopk, sBno, listMode,
					pageSize * 2);
		} else {
			cursor = MoimDBAdapter.getInstance(activityPopup_).getBoardListCached(_execMode, _sType, _targetPk, sBno,
					listMode, pageSize * 2, null);
		}

		// The cache map is rebuilt from scratch on every load, so it only ever holds the rows of
		// the latest query.
		mExistBNOs.clear();
		// The loop starts from the cursor's current position, so the query methods above must
		// return it already on its first row. Column 0 is read as the bno and column 1 as an int
		// value.
		while (cursor.isAfterLast() == false) {
			mExistBNOs.put(cursor.getLong(0), cursor.getInt(1));
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * Returns -1 for a null list or when bno is absent. The scan relies on list order. Example:
	 * reply mode with 10, 20, 30, looking for 25, stops at 30. Other modes with 50, 40, 30,
	 * looking for 35, also stop at 30.
	 */
	protected int findItemIndex(long bno, ArrayList<BoardItem> listTargets) {
		int len = 0;
		if (listTargets == null) {
			return -1;
		}

		len = listTargets.size();

		if (_execMode == 68) {
			// 답글 목록은 오름차순이므로 더 큰 번호가 나오면 아이템이 없다는 얘기임
			for (int i = 0; i < len; i++) {
				if (listTargets.get(i).bno > bno) {
					break;
				} else if (listTargets.get(i).bno == bno) {
					return i;
				}
			}
		} else {
			for (int i = 0; i < len; i++) {
				// Only items with searchType 0 are compared; other items are skipped without
				// ending the scan.
				if (listTargets.get(i).searchType == 0) {
					if (listTargets.get(i).bno < bno) { // 내림차순이므로 더 작은 번호가 나오면
														// 아이템이 없다는 얘기임...
						break;
					} else if (listTargets.get(i).bno == bno) {
						return i;
					}
				}
			}
		}

		return -1;
	}
}

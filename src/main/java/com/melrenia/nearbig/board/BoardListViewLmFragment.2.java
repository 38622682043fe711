package com.melrenia.nearbig.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.melrenia.app.CheckImageView;
import com.melrenia.app.CustomShareFileDialog;
import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.AddrbookViewActivity;
import com.melrenia.nearbig.AttachFileActivity;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.NewMoimInputActivity;
import com.melrenia.nearbig.PopviewProfileActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.calendar.CalendarPreviewActivity;
import com.melrenia.nearbig.chat.ChatViewActivity;
import com.melrenia.nearbig.cloud.youtube.YouTubePlayerActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BIAttachFile;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.ChatMessage;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.data.ChatRoomSecKeysItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimScheduleItem;
import com.melrenia.nearbig.data.VCardInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.gallery.ImageViewPager4BD;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.schedule.MoimScheduleUtil;
import com.melrenia.nearbig.schedule.MoimScheduleViewActivity;
import com.melrenia.nearbig.wifitag.WifiViewType1Activity;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ToolTip;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Board list fragment. It handles clicks on posts, attachments, search-type labels and embedded
 * command links, and routes each one to the matching screen.
 */
public class BoardListViewLmFragment extends EzFragment implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, CustmDialogListener,
        AbsListView.OnScrollListener, FileDownloadRequestListener {
	private PullToRefreshListView mLvBoardView;

	private BoardItem _selBoardItem = null;
	private VCardInfo _selVCardInfo = null;
	private BIAttachFile _selBIAttachFile = null;
	private boolean _bPopProfile = false;

	/**
	 * Starts true. Every branch that leaves for another screen clears it before launching, so keep
	 * that order when adding branches.
	 */
	private boolean _bReloadDataWhenResumed = true;

	/**
	 * Context for most launches and permission checks in the click handler.
	 */
	private Activity activityPopup_ = null;

	private String _searchWord = null;

	/**
	 * Search result type: 1 moim, 2 board, 3 chat, -1 before any selection.
	 */
	private int _searchViewType = -1;

	/**
	 * Page numbers start at 1 and are reset whenever the moim or chat view is chosen.
	 */
	private int _searchMoimPageNo = 1;

	/**
	 * The last clicked FileItem, kept in a field so later callbacks can reach it.
	 */
	FileItem selFitem_ = null;

	/**
	 * Dispatch checks the view id tvLabelFunc first and only then the tag type. That label's tag
	 * is a plain String, so it would fall into the command-string branch at the end if this check
	 * came later.
	 */
	private final View.OnClickListener attachFileListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.tvLabelFunc) {
				// In exec mode 202 the label switches the wifi-tag search result type. Otherwise
				// it re-runs the keyword search for the current word. The type is 2 for board, 1
				// for moim and 3 for chat, and only moim and chat reset the page to 1.
				if (_execMode == 202) {
					String link = (String) v.getTag();
					if ("board".equals(link)) {
						_searchViewType = 2;
						searchWifiTag(true, "-1");
						mLvBoardView.setOnRefreshListener(_refreshListner4Board);
					} else if ("moim".equals(link)) {
						_searchViewType = 1;
						_searchMoimPageNo = 1;
						searchWifiTag(true, "-1");
						mLvBoardView.setOnRefreshListener(_refreshListner4Board);
					}

				} else {
					String link = (String) v.getTag();

					if ("board".equals(link)) {
						_searchViewType = 2;
						searchKeyWord(false, _searchWord);
						mLvBoardView.setOnRefreshListener(_refreshListner4Board);
					} else if ("moim".equals(link)) {
						_searchViewType = 1;
						_searchMoimPageNo = 1;
						searchKeyWord(false, _searchWord);
						mLvBoardView.setOnRefreshListener(_refreshListner4Board);
					} else if ("chat".equals(link)) {
						_searchViewType = 3;
						_searchMoimPageNo = 1;
						searchKeyWord(false, _searchWord);
						mLvBoardView.setOnRefreshListener(_refreshListner4Board);
					}
				}
			} else if (v.getTag() instanceof ChatMessage) {
				ChatMessage chatMessage = (ChatMessage) v.getTag();
				ChatRoomInfo roomInfo = ChatDataManager.getInstance(getActivity()).getRoomInfo(String.valueOf(chatMessage.roomNum));
				ChatRoomSecKeysItem chatRoomSecKeysItem = roomInfo.getSecKeyItem4Ver(getActivity(), chatMessage.secKeyVer);
				// A secure room without a key for this message's key version cannot be opened. The
				// user sees an error and a key request is sent for that version.
				if (roomInfo.isSecure == 1 && chatRoomSecKeysItem == null) {
					AndroidTools.showCustomDialog(getActivity(), 9001, getActivity().getString(R.string.msg_error_securechat_hasnokey));
					ChatDataManager.getInstance(getActivity()).checkChatRoomKeyRequested(roomInfo.getRoomNum(), String.valueOf(chatMessage.secKeyVer), true);
				} else {
					Intent intentChatViewActivity = new Intent(getActivity(), ChatViewActivity.class);
					// The chat screen is reused if it is already on top, and it scrolls to the
					// selected message.
					intentChatViewActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intentChatViewActivity.putExtra("roomID", roomInfo.getID());
					intentChatViewActivity.putExtra("selectMsgID", chatMessage.getID());
					intentChatViewActivity.putExtra("backMode", 1);
					startActivity(intentChatViewActivity);
					getActivity().overridePendingTransition(0, 0);
				}
			} else if (v.getTag() instanceof VideoView) {
				VideoView vv = (VideoView) v.getTag();
				if (vv.isClickable()) {
					if (vv.isPlaying()) {
						vv.pause();
					} else {
						// A Uri tag on the VideoView means the video has not been loaded yet. In
						// that case the URI is set instead of calling start().
						if (vv.getTag() != null)
							vv.setVideoURI((Uri) vv.getTag());
						else
							vv.start();
					}
				}
			} else if (v.getTag() instanceof File) {
				File loadF = (File) v.getTag();
				// The file is already local, so it is handed straight to an external viewer.
				setUserRequestAction();

				_bReloadDataWhenResumed = false;

				AndroidTools.openLinkApp(activityPopup_, loadF,
						ToolTip.getFileExtention(loadF.getName()));
			} else if (v.getTag() instanceof MoimInfo) {
				if (v.getId() == R.id.llMoimInfo) {
					MoimInfo tempInfo = (MoimInfo) v.getTag();
					_bPopProfile = true;
					// An accepted moim opens the profile in view mode 1, and any other status uses
					// mode 11.
					if (tempInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_ACCEPTED) {
						Intent intent = new Intent(getActivity(), PopviewProfileActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("viewMODE", 1);
						intent.putExtra("moimInfo", (MoimInfo) tempInfo);
						startActivityForResult(intent, 1050);
					} else {
						Intent intent = new Intent(getActivity(), PopviewProfileActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("viewMODE", 11);
						intent.putExtra("moimInfo", (MoimInfo) tempInfo);
						startActivityForResult(intent, 1050);
					}
				} else {
					_bPopProfile = true;
					Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
					intent.putExtra("viewMODE", 1);
					intent.putExtra("moimInfo", (MoimInfo) v.getTag());
					startActivityForResult(intent, 1050);
				}
			} else if (v.getTag() instanceof FileItem) {
				// Storage permissions are read for every FileItem but are only consulted outside
				// the cType 100 path.
				boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(activityPopup_, "android.permission.READ_EXTERNAL_STORAGE");
				boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(activityPopup_, "android.permission.WRITE_EXTERNAL_STORAGE");
				selFitem_ = (FileItem) v.getTag();

				// cType 100 is a YouTube item, and its downUrl carries the video id.
				if (selFitem_.cType == 100) {
					setUserRequestAction();
					_bReloadDataWhenResumed = false;

					Intent intent = new Intent(activityPopup_, YouTubePlayerActivity.class);
					intent.putExtra(YouTubePlayerActivity.VIDEO_ID, selFitem_.downUrl);
					startActivityForResult(intent, 5000);

					// The YouTube item is reported as requested right after the player is
					// launched.
					requestedFile(selFitem_);
				} else {
					// A negative cType is a shared file and any other value is a cloud file.
					if (selFitem_.cType < 0) {
						if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
							// For status 'E' the cache file counts as complete once its length
							// reaches fileSize. A shorter or missing file is downloaded again
							// through AttachFileActivity in mode 105.
							if (selFitem_.dstatus == 'E') {
								String filePath = NMConfiguration.getInstance(activityPopup_).getNearFileSFDirPath() + File.separator +
										BoardItem.getCacheFileName(0L, 0L, selFitem_.fileid, selFitem_.fileName);
								File dnFile = new File(filePath);
								if (dnFile.exists()
										&& dnFile.length() >= selFitem_.fileSize) {
									setUserRequestAction();
									_bReloadDataWhenResumed = false;

									AndroidTools.openLinkApp(activityPopup_, dnFile,
											ToolTip.getFileExtention(selFitem_.fileName));
								} else {
									_bReloadDataWhenResumed = false;

									Intent i = new Intent(activityPopup_,
											AttachFileActivity.class);
									i.putExtra("_execMode", 105);
									i.putExtra("msgId", "0");
									i.putExtra("fileNo", Long.toString(selFitem_.fileid));
									i.putExtra("fileSize", selFitem_.fileSize);
									i.putExtra("fileName", selFitem_.fileName);
									i.putExtra("fileType", 0);
									i.putExtra("targetMoimID", selFitem_.boardTargetMoimID);
									startActivityForResult(i, 1010);
								}
							} else {
								MoimDBAdapter dbAdapter = MoimDBAdapter.getInstance(activityPopup_);
								// The share-history status is refreshed from the database before
								// the click is handled.
								selFitem_.shstatus = dbAdapter.checkSHistoryStatus(selFitem_.fileid);

								setUserRequestAction();
								_bReloadDataWhenResumed = false;

								AndroidTools.sharedFileClick(activityPopup_, -1, selFitem_, BoardListViewLmFragment.this, null, null);
							}
						} else {
							ArrayList<String> arrReqPermission = new ArrayList<String>();
							if (!bREAD_EXTERNAL_STORAGE)
								arrReqPermission.add("android.permission.READ_EXTERNAL_STORAGE");
							if (!bWRITE_EXTERNAL_STORAGE)
								arrReqPermission.add("android.permission.WRITE_EXTERNAL_STORAGE");
							// Only the missing permissions are requested, using request code 0.
							// The click is not replayed, so the user has to tap again after
							// granting.
							AppPermissionUtil.requestPermission(activityPopup_, null, arrReqPermission.toArray(new String[0]), 0);
						}
					} else {
						if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
							setUserRequestAction();
							_bReloadDataWhenResumed = false;
							// The preview image plays the video from the plain file name under the
							// shared-file dir, not from the cache name.
							if (v.getId() == R.id.ivPreview) {
								String path = NMConfiguration.getInstance(activityPopup_).getNearFileSFDirPath()
										+ File.separator + selFitem_.fileName;
								Intent i = new Intent(Intent.ACTION_VIEW);
								Uri uri = Uri.parse("file://" + path);
								i.setDataAndType(uri, "video/*");
								startActivity(i);
							} else
								AndroidTools.cloudFileClick(activityPopup_, selFitem_, BoardListViewLmFragment.this, false);
						} else {
							ArrayList<String> arrReqPermission = new ArrayList<String>();
							if (!bREAD_EXTERNAL_STORAGE)
								arrReqPermission.add("android.permission.READ_EXTERNAL_STORAGE");
							if (!bWRITE_EXTERNAL_STORAGE)
								arrReqPermission.add("android.permission.WRITE_EXTERNAL_STORAGE");
							AppPermissionUtil.requestPermission(activityPopup_, null, arrReqPermission.toArray(new String[0]), 0);
						}
					}
				}
			} else if (v.getTag() instanceof BIAttachFile) {
				_selBIAttachFile = (BIAttachFile) v.getTag();
				_selBoardItem = _selBIAttachFile.getParent();
				// fileType 11 is a bulk shared-file attachment. Free space is checked before any
				// download is offered.
				if (_selBIAttachFile.fileType == 11) {
					boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(activityPopup_, "android.permission.READ_EXTERNAL_STORAGE");
					boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(activityPopup_, "android.permission.WRITE_EXTERNAL_STORAGE");
					if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
						if (AndroidTools.checkDownloadableFileSize(activityPopup_,
								_selBIAttachFile._sfileItems.iterator())) {
							String sfileIdStr = AndroidTools.getDownloadableFiles(
									_selBIAttachFile._sfileItems.iterator(),
									MoimDBAdapter.getInstance(activityPopup_));
							// An empty id string means every file in the set has already been
							// requested.
							if (sfileIdStr.length() == 0) {
								AlertDialog.Builder builder = new AlertDialog.Builder(activityPopup_);
								builder.setMessage(getString(R.string.msg_sharefile_already_requested));
								builder.setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
								builder.show();
							} else {
								CustomShareFileDialog.Builder customBuilder = new CustomShareFileDialog.Builder(activityPopup_);
								customBuilder
										.setTitle(R.string.lb_common_sharedfile_download)
										.setMessage(getString(R.string.msg_sharefile_download_all))
										.setTransferWifiOnlyCheckBox(NMConfiguration.getInstance(activityPopup_).getSFileWifiOnly() == 1)
										.setPositiveButton(activityPopup_.getString(R.string.lb_common_yes),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, final int which) {
														dialog.dismiss();
														if (dialog instanceof CustomShareFileDialog) {
															NMConfiguration conf = NMConfiguration.getInstance(((CustomShareFileDialog) dialog).getContext());
															boolean isWifiOnly = ((CustomShareFileDialog) dialog).isWifiOnlyChecked();
															// The wifi-only choice is saved before the download
															// starts.
															conf.setSFileWifiOnly(isWifiOnly ? 1 : 0);
															conf.save();
														}

														// From API 11 AsyncTask.execute runs tasks serially,
														// so the thread pool executor is used to let this
														// worker run alongside others.
														if (Build.VERSION.SDK_INT >= 11)
															new DoChatNetWorker(activityPopup_, BoardListViewLmFragment.this, true,
																	null, !DoChatNetWorker.canWork()).executeOnExecutor(
																	AsyncTask.THREAD_POOL_EXECUTOR,
																	new String[] {
																			Integer.toString(152),
																			sfileIdStr });
														else
															new DoChatNetWorker(activityPopup_, BoardListViewLmFragment.this, true,
																	null, !DoChatNetWorker.canWork()).execute(new String[] {
																	Integer.toString(152),
																	sfileIdStr });
													}
												})
										.setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														dialog.cancel();
													}
												});
								final Dialog dialog = customBuilder.create();
								// create() is guarded in case it returns no dialog.
								if (null != dialog) {
									dialog.show();
								}
							}
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(activityPopup_);
							builder.setMessage(getString(R.string.msg_common_savespace_noenough));
							builder.setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							});
							builder.show();
						}
					} else {
						ArrayList<String> arrReqPermission = new ArrayList<String>();
						if (!bREAD_EXTERNAL_STORAGE)
							arrReqPermission.add("android.permission.READ_EXTERNAL_STORAGE");
						if (!bWRITE_EXTERNAL_STORAGE)
							arrReqPermission.add("android.permission.WRITE_EXTERNAL_STORAGE");
						AppPermissionUtil.requestPermission(activityPopup_, null, arrReqPermission.toArray(new String[0]), 0);
					}
				} else if (_selBIAttachFile.fileType == 5) {
					// The calendar text is kept in thumbData. SCT gives the schedule type, and GSI
					// holds two keys joined by a comma. When SCT is 0 or missing but GSI is longer
					// than two characters, the item is treated as type 1. For example, GSI "12,34"
					// has length 5, so it becomes type 1 with schedule seq 12 and moim key "34".
					if (_selBIAttachFile.thumbData != null) {
						_bReloadDataWhenResumed = false;

						try {
							Map<String, String> params = ProtocolTools.parseCalendar(new String(_selBIAttachFile.thumbData));
							String val = (String) params.get("SCT");
							int msType = ToolTip.getIntValue(val, 0);
							String val1 = (String) params.get("GSI");
							if (msType == 0) {
								if (val1 != null && val1.length() > 2)
									msType = 1;
							}
							if (msType == 1) {
								String[] tempKeys = val1.split(",");
								long tempMsSeq = Long.parseLong(tempKeys[0]);
								// This parse result is discarded, but a non-numeric second key
								// still throws here and lands in the empty catch below.
								Long.parseLong(tempKeys[1]);
								long tempMoimId = MoimDBAdapter.getInstance(activityPopup_).getMoimID(tempKeys[1], true);
								// getMoimID reports an unknown moim as -1, which skips to the
								// preview fallback.
								if (tempMoimId > -1) {
									MoimScheduleItem moimScheduleItem = MoimScheduleUtil.getMoimScheduleItemAndFirstDay(activityPopup_, tempMsSeq);
									if (moimScheduleItem != null && moimScheduleItem.getGpk() > -1) {
										Intent ib = new Intent(activityPopup_, MoimScheduleViewActivity.class);
										ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										ib.putExtra("_moimInfo", MoimDataManager.getInstance(activityPopup_).getMoimInfo(tempMoimId));
										ib.putExtra("_moimScheduleItem", moimScheduleItem);

										startActivityForResult(ib, 1);
										return;
									}
								}
							} else if (msType == 2) {
								String[] tempKeys = val1.split(",");
								long tempUopk = Long.parseLong(tempKeys[0]);
								long tempMoimId = Long.parseLong(tempKeys[1]);

								// A moim id of zero or less means the schedule belongs to no moim,
								// so moim id, gpk and seq are all set to -1.
								if (tempMoimId <= 0) {
									MoimScheduleItem moimScheduleItem = new MoimScheduleItem();
									moimScheduleItem.setMsType(52);
									moimScheduleItem.setStrCal(_selBIAttachFile.thumbData);
									moimScheduleItem.setMsSeq(-1L);
									moimScheduleItem.setMoimId(-1L);
									moimScheduleItem.setGpk(-1L);
									moimScheduleItem.setOwnerUopk(tempUopk);
									moimScheduleItem.setAttendYn("N");

									Intent ib = new Intent(activityPopup_, MoimScheduleViewActivity.class);
									ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									ib.putExtra("_moimScheduleItem", moimScheduleItem);

									startActivityForResult(ib, 1);
									return;
								}

								// The second key is mapped to a local moim id, which is -1 when
								// that moim is not found here.
								tempMoimId = MoimDBAdapter.getInstance(activityPopup_).getMoimID(tempKeys[1], true);
								if (tempMoimId > -1) {
									// A moim found by id is expected to have its info loaded here.
									MoimInfo tempMoimInfo = MoimDataManager.getInstance(activityPopup_).getMoimInfo(tempMoimId);
									MoimScheduleItem moimScheduleItem = new MoimScheduleItem();
									moimScheduleItem.setMsType(52);
									moimScheduleItem.setStrCal(_selBIAttachFile.thumbData);
									moimScheduleItem.setMsSeq(-1L);
									moimScheduleItem.setMoimId(tempMoimInfo.getId());
									moimScheduleItem.setGpk(tempMoimInfo.getGPKLong());
									moimScheduleItem.setOwnerUopk(tempUopk);
									moimScheduleItem.setAttendYn("N");

									Intent ib = new Intent(activityPopup_, MoimScheduleViewActivity.class);
									ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									ib.putExtra("_moimInfo", tempMoimInfo);
									ib.putExtra("_moimScheduleItem", moimScheduleItem);

									startActivityForResult(ib, 1);
									return;
								}
							}
						} catch (Exception e) {
						}
						// Every path above that does not return ends here, including any parse or
						// lookup exception. The raw calendar text is then shown in the preview
						// screen.
						Intent intent = new Intent(activityPopup_, CalendarPreviewActivity.class);
						intent.putExtra("ezCal", new String(_selBIAttachFile.thumbData));
						intent.putExtra("requestCode", -1);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivityForResult(intent, 1);
					}
				} else if (_selBIAttachFile.fileType == 1) {
					_bReloadDataWhenResumed = false;
					Intent i = new Intent(activityPopup_, ImageViewPager4BD.class);
					i.putExtra("_itemPos", _selBIAttachFile.itemPos);
					i.putExtra("_boardItem", _selBIAttachFile.getParent());
					startActivityForResult(i, 1010);
				} else {
					File dnAttfile;
					String filePath = "";
					// A child board item opened in exec mode 68 uses cache slot 1L and the 106/44
					// modes. Every other item uses 0L and 105/43.
					if (_selBoardItem.parentbno > 0
							&& _execMode == 68) {
						filePath = NMConfiguration.getInstance(activityPopup_).getNearFileTmpPath() + File.separator +
								BoardItem.getCacheFileName(
										_selBoardItem.bno,
										1L,
										_selBIAttachFile.fileId, null);
					} else {
						filePath = NMConfiguration.getInstance(activityPopup_).getNearFileTmpPath() + File.separator +
								BoardItem.getCacheFileName(
										_selBoardItem.bno,
										0L,
										_selBIAttachFile.fileId, null);
					}

					dnAttfile = new File(filePath);
					if (dnAttfile.exists()) {
						// fileType 4 is a vCard. A cached one is opened in the address-book picker
						// with its file path attached.
						if (_selBIAttachFile.fileType == 4) {
							_bReloadDataWhenResumed = false;

							_selVCardInfo = ProtocolTools
									.getVCardInfo_ConatctToken(
											5,
											_selBIAttachFile.thumbData);
							_selVCardInfo.vardFile = filePath;
							Intent i = new Intent(activityPopup_, AddrbookSelectActivity.class);
							if (_selBoardItem.parentbno > 0
									&& _execMode == 68)
								i.putExtra("_execMode", 44);
							else
								i.putExtra("_execMode", 43);
							i.putExtra("_vcardinfo", _selVCardInfo);
							// The picker runs in mode 44 for child items and 43 otherwise.
							startActivity(i);
						} else {
							setUserRequestAction();
							_bReloadDataWhenResumed = false;

							AndroidTools.openLinkApp(activityPopup_, dnAttfile,
									ToolTip.getFileExtention(selFitem_.fileName));
						}
					} else {
						_bReloadDataWhenResumed = false;
						Intent i = new Intent(activityPopup_, AttachFileActivity.class);
						if (_selBoardItem.parentbno > 0
								&& _execMode == 68)
							i.putExtra("_execMode", 106);
						else
							i.putExtra("_execMode", 105);
						i.putExtra("msgId", Long.toString(_selBoardItem.bno));
						i.putExtra("fileNo", Long.toString(_selBIAttachFile.fileId));
						i.putExtra("targetMoimID", _selBoardItem.targetMoimID);

						if (_selBIAttachFile.fileType == 4) {
							_selVCardInfo = ProtocolTools
									.getVCardInfo_ConatctToken(
											5,
											_selBIAttachFile.thumbData);
							// A vCard holding at most one contact is shown directly from its
							// token, and the download is never started. Contact permissions are
							// requested with code 60001.
							if (_selVCardInfo.cnt <= 1) {
								boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(activityPopup_, "android.permission.WRITE_CONTACTS");
								boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(activityPopup_, "android.permission.READ_CONTACTS");
								if (bWRITE_CONTACTS && bREAD_CONTACTS) {
									Intent it = new Intent(activityPopup_, AddrbookViewActivity.class);
									it.putExtra("contactToken", _selVCardInfo.rcinfo);
									startActivity(it);
								} else {
									ArrayList<String> arrReqPermission = new ArrayList<String>();
									if (!bWRITE_CONTACTS)
										arrReqPermission.add("android.permission.WRITE_CONTACTS");
									if (!bREAD_CONTACTS)
										arrReqPermission.add("android.permission.READ_CONTACTS");
									AppPermissionUtil.requestPermission(activityPopup_, null, arrReqPermission.toArray(new String[0]), 60001);
								}
								return;
							}
							_selVCardInfo.msgid = _selBIAttachFile.fileId;
							_selVCardInfo.rctype = 1;
							// A vCard with several contacts is downloaded as fileType 4.
							i.putExtra("fileType", 4);
						} else {
							i.putExtra("fileType", _selBIAttachFile.fileType);
						}
						startActivityForResult(i, 1010);

					}
				}
			} else if (v.getTag() instanceof BoardItem) {
				_selBoardItem = (BoardItem) v.getTag();
				if (v instanceof CheckImageView) {
					_bPopProfile = true;
					long vid = -1;
					// This placeholder member is only filled in for other users' posts. For the
					// user's own post it keeps its constructed type, and viewID stays -1.
					BaseMember bmOwner = new BaseMember("", "");
					if (_selBoardItem.ownerUopk != NMConfiguration.getInstance(activityPopup_).getUOPK()) {
						vid = MoimDBAdapter.getInstance(activityPopup_).getMemberID(_selBoardItem.ownerUopk, bmOwner);
					}
					// A profile opens only when the member type is 0.
					if (bmOwner.getType() == 0) {
						Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
						if (_selBoardItem.ownerUopk != NMConfiguration.getInstance(activityPopup_).getUOPK()) {
							intent.putExtra("viewMODE", 4);
							intent.putExtra("viewID", vid);
						} else {
							intent.putExtra("viewID", vid);
						}
						startActivityForResult(intent, 1050);
					}
				} else if (v instanceof TextView
						&& (v.getId() == R.id.tvOwner || v.getId() == R.id.tvTime)) {
					_bPopProfile = true;
					long vid = -1;

					if (_selBoardItem.ownerUopk != NMConfiguration.getInstance(activityPopup_).getUOPK()) {
						vid = MoimDBAdapter.getInstance(activityPopup_).getMemberID(_selBoardItem.ownerUopk, null);
					}
					Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
					intent.putExtra("viewMODE", 4);
					intent.putExtra("viewID", vid);
					startActivityForResult(intent, 1050);
				}
			} else {
				// Any other tag must be a String of the form "COMMAND:argument". A tag without a
				// colon makes cmdparams[1] fail.
				String[] cmdparams = ((String) v.getTag()).split(":");
				if (cmdparams != null) {
					if (cmdparams[0].equals("_LINKPV")) {
						setUserRequestAction();

						_bReloadDataWhenResumed = false;
						// The argument is a hex-encoded URI, which is decoded with the platform
						// charset before it is opened.
						Uri uri = Uri.parse(new String(ByteUtils.toBytesFromHexString(cmdparams[1])));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} else if (cmdparams[0].equals("_VCARD")) {
						_bReloadDataWhenResumed = false;
						boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(activityPopup_, "android.permission.WRITE_CONTACTS");
						boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(activityPopup_, "android.permission.READ_CONTACTS");
						if (bWRITE_CONTACTS && bREAD_CONTACTS) {
							Intent it = new Intent(activityPopup_, AddrbookViewActivity.class);
							it.putExtra("contactToken", cmdparams[1]);
							startActivity(it);
						} else {
							ArrayList<String> arrReqPermission = new ArrayList<String>();
							if (!bWRITE_CONTACTS)
								arrReqPermission.add("android.permission.WRITE_CONTACTS");
							if (!bREAD_CONTACTS)
								arrReqPermission.add("android.permission.READ_CONTACTS");
							AppPermissionUtil.requestPermission(activityPopup_, null, arrReqPermission.toArray(new String[0]), 60001);
						}
					} else if (cmdparams[0].equals("_MOIM")) {
						MoimInfo moimInfo = MoimDataManager.getInstance(activityPopup_)
								.getMoimInfo(cmdparams[1]);
						if (moimInfo != null) {
							Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
							intent.putExtra("viewMODE", 1);
							intent.putExtra("moimInfo", (MoimInfo) moimInfo);
							startActivityForResult(intent, 1050);
						}
					} else if (cmdparams[0].equals("_MOIMVW")) {
						MoimInfo moimInfo = MoimDataManager.getInstance(activityPopup_)
								.getMoimInfo(cmdparams[1]);
						if (moimInfo != null) {
							_bReloadDataWhenResumed = false;

							Intent it = new Intent(activityPopup_, BoardListViewLmActivity.class);
							it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							it.putExtra("moimInfo", (MoimInfo) moimInfo);
							it.putExtra("_isPopup", true);
							startActivity(it);
						}
					} else if (cmdparams[0].equals("_MKMOIM")) {
						_bReloadDataWhenResumed = false;
						// Target members are rebuilt from the argument to prefill a new moim.
						ArrayList<BaseMember> membs = BoardTools.getTargetMembers(
								activityPopup_,
								cmdparams[1]);
						Intent it = new Intent(activityPopup_, NewMoimInputActivity.class);
						it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						it.putExtra("_moimMembers", membs);
						startActivity(it);
					} else if (cmdparams[0].equals("_MORE")) {
						// _MORE reads its board item from the long-click tag key, not from the
						// main tag.
						_selBoardItem = (BoardItem) v.getTag(R.id.LongClick_TagKey);
						// A child item opens the full attachment (fileType 9). A top-level item
						// opens in a new task in mode 68, keyed by board number.
						if (_selBoardItem.parentbno > 0) {
							Intent it = new Intent(activityPopup_, AttachFileActivity.class);
							it.putExtra("_execMode", 106);
							it.putExtra("msgId", Long.toString(_selBoardItem.bno));
							it.putExtra("fileNo", cmdparams[1]);
							it.putExtra("fileType", 9);
							it.putExtra("targetMoimID", _selBoardItem.targetMoimID);
							startActivity(it);
						} else {
							Intent it = new Intent(activityPopup_, BoardListViewLmActivity.class);
							it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							it.putExtra("_execMode", 68);
							it.putExtra("notiBNO", cmdparams[1]);
							startActivity(it);
						}
					} else if (cmdparams[0].equals("_USERPRO")) {
						long vid = -1;
						// A non-numeric user key throws here and is not caught.
						long tarUopk = Long.parseLong(cmdparams[1]);
						BaseMember bmOwner = new BaseMember("", "");
						if (tarUopk != NMConfiguration.getInstance(activityPopup_).getUOPK()) {
							vid = MoimDBAdapter.getInstance(activityPopup_).getMemberID(tarUopk, bmOwner);
						}
						if (bmOwner.getType() == 0) {
							Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
							if (tarUopk != NMConfiguration.getInstance(activityPopup_).getUOPK()) {
								intent.putExtra("viewMODE", 4);
								intent.putExtra("viewID", vid);
							} else {
								intent.putExtra("viewID", vid);
							}
							startActivityForResult(intent, 1050);
						}
					} else if (cmdparams[0].equals("_WVT1WIFI")) {
						// _WVT1WIFI needs ssid, bssid and name, all hex-encoded. Fewer fields or
						// bad hex are silently ignored.
						if (cmdparams.length > 3) {
							try {
								String tempWifiSsid = new String(
										ByteUtils.toBytesFromHexString(
												cmdparams[1].trim()));
								String tempWifiBSsid = new String(
										ByteUtils.toBytesFromHexString(
												cmdparams[2].trim()));
								String tempWifiName = new String(
										ByteUtils.toBytesFromHexString(
												cmdparams[3].trim()));
								Intent it = new Intent(activityPopup_,
										WifiViewType1Activity.class);
								it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								it.putExtra("_execMode", 701);
								it.putExtra("wifi_SSID", tempWifiSsid);
								it.putExtra("wifi_BSSID", tempWifiBSsid);
								it.putExtra("wifi_NAME", tempWifiName);
								it.putExtra("_isPopup", true);
								startActivity(it);
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}
	};
}

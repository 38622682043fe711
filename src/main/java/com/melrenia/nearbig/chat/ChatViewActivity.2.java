package com.melrenia.nearbig.chat;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.AddrbookViewActivity;
import com.melrenia.nearbig.AttachFileActivity;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.calendar.CalendarPreviewActivity;
import com.melrenia.nearbig.cloud.youtube.YouTubePlayerActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.AttachFileInfo;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.VCardInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.gallery.ImageViewPager4CT;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ToolTip;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

public class ChatViewActivity extends EzActivity implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, FileDownloadRequestListener {

	private ChatRoomInfo _roomInfo;
	private PullToRefreshListView mLvChatView;
	
	private FileItem _selFileItem = null;
	private Hashtable<Long, FileItem>_dnallFileItems = null;
	private AttachFileInfo _attachedFileInfo = null;
	private File _attachedFile = null;
	
	private int _contextMenuOpenType = 0;	//for attached files.
	private class _longClickParams {
		public String data = null;
		public long msgId = 0;
		public long id = 0;
		public long secKeyVer = 0;
		public long	memID = 0;
		public int type = 0;
	}
	private _longClickParams _lcParams = null;

	// 이미지 및 파일 다운로드 리스너
	private final View.OnClickListener btnAttachFileListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both storage permissions are read up front for every tag, though only the file
			// branches use them.
			boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(ChatViewActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
			boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(ChatViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (v.getTag() instanceof FileItem) {
				
				_selFileItem = (FileItem)v.getTag();
				// A negative cType with ownerUopk 0 opens the list's context menu without checking
				// permissions. Any other owner needs both storage permissions first.
				if (_selFileItem.cType < 0) {
					if (_selFileItem.ownerUopk == 0) {
						// Set just before the menu opens, so that attachment case can be told
						// apart; the field starts at 0.
						_contextMenuOpenType = 1;
						openContextMenu(mLvChatView);
					} else {
						
						if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {

							setUserRequestAction();
							AndroidTools.sharedFileClick(ChatViewActivity.this, 0, _selFileItem, ChatViewActivity.this, _roomInfo, null);
						} else {
							ArrayList<String> arrReqPermission = new ArrayList<String>();
							if (!bREAD_EXTERNAL_STORAGE)
								arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
							if (!bWRITE_EXTERNAL_STORAGE)
								arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

							// Only the missing storage permissions are requested, with request
							// code 0.
							AppPermissionUtil.requestPermission(ChatViewActivity.this, null, arrReqPermission.toArray(new String[0]), 0);
						}
					}
				} else if (_selFileItem.cType == 100) {
					setUserRequestAction();
					
					Intent intent = new Intent(ChatViewActivity.this, YouTubePlayerActivity.class);
					intent.putExtra(YouTubePlayerActivity.VIDEO_ID, _selFileItem.downUrl);
					startActivityForResult(intent, 5000);
					
					requestedFile(_selFileItem);
				} else {
					
					if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
						
						AndroidTools.cloudFileClick(ChatViewActivity.this, _selFileItem, ChatViewActivity.this, false);
					} else {
						ArrayList<String> arrReqPermission = new ArrayList<String>();
						if (!bREAD_EXTERNAL_STORAGE)
							arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
						if (!bWRITE_EXTERNAL_STORAGE)
							arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

						AppPermissionUtil.requestPermission(ChatViewActivity.this, null, arrReqPermission.toArray(new String[0]), 0);
					}
				}
			}
			else if (v.getTag() instanceof Hashtable) {
				if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {

					// The tag is taken as Hashtable<Long, FileItem>, and it is stored only once
					// both storage permissions are held.
					_dnallFileItems = (Hashtable<Long, FileItem>) v.getTag();

					// Free space is checked before the id list is built. An empty fileIds string
					// means nothing is left to fetch, so only the "already requested" notice is
					// shown.
					if (AndroidTools.checkDownloadableFileSize(
							ChatViewActivity.this, _dnallFileItems.values().iterator())) {
						String fileIds = AndroidTools
								.getDownloadableFiles(
										_dnallFileItems.values().iterator(),
										MoimDBAdapter
												.getInstance(ChatViewActivity.this));
						if (fileIds.length() == 0) {

							AlertDialog.Builder builder = new AlertDialog.Builder(ChatViewActivity.this);

							builder.setMessage(R.string.msg_sharefile_already_requested);
							builder.setPositiveButton(
									R.string.lb_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
										}
									});
							builder.show();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(ChatViewActivity.this);

							builder.setMessage(R.string.msg_sharefile_download_all);
							builder.setPositiveButton(
									R.string.lb_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
											// On Honeycomb and later, AsyncTask.execute runs tasks
											// one at a time on a shared serial executor. The
											// thread pool lets this download-all request run
											// alongside other workers. Older releases already run
											// execute in parallel.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
												new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, true, null, !DoChatNetWorker.canWork()).executeOnExecutor(
														AsyncTask.THREAD_POOL_EXECUTOR,
														Integer.toString(152),
														fileIds);
											} else {
												new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, true, null, !DoChatNetWorker.canWork()).execute(
														Integer.toString(152),
														fileIds);
											}
										}
									}).setNegativeButton(
									R.string.lb_cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.cancel();
										}
									});
							builder.show();
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(ChatViewActivity.this);

						builder.setMessage(R.string.msg_common_savespace_noenough);
						builder.setPositiveButton(R.string.lb_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
						builder.show();
					}
				} else {
					ArrayList<String> arrReqPermission = new ArrayList<String>();
					if (!bREAD_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					if (!bWRITE_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

					AppPermissionUtil.requestPermission(ChatViewActivity.this, null, arrReqPermission.toArray(new String[0]), 0);
				}

			} else if (v.getTag() instanceof String) {
				// Command parse
				String[] cmdparams = ((String) v.getTag()).split(":");

				/*  
				protocol text = "_SHOWTAB:MainTabIndex:SubTabIndex"
				    ex] _SHOWTAB:0:0
				*/
				if (cmdparams != null) {
					if (cmdparams[0].equals("_SHOWTAB")) {
						Intent i = new Intent(ChatViewActivity.this, NeMoimActivity.class);
						i.putExtra("_boot", "SHOWTAB");
						i.putExtra("SHOWTAB_MAIN", ToolTip.getIntValue(cmdparams[1]));
						i.putExtra("SHOWTAB_SUB", ToolTip.getIntValue(cmdparams[2]));
						// CLEAR_TOP plus finish() takes this chat screen off the stack, so
						// NeMoimActivity returns showing the requested tab.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ChatViewActivity.this.startActivity(i);
						finish();
					} else if (cmdparams[0].equals("_VCARD")) {
						boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(ChatViewActivity.this, Manifest.permission.WRITE_CONTACTS);
						boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(ChatViewActivity.this, Manifest.permission.READ_CONTACTS);

						if (bWRITE_CONTACTS && bREAD_CONTACTS) {
							Intent i = new Intent(ChatViewActivity.this, AddrbookViewActivity.class);
							i.putExtra("contactToken", cmdparams[1]);

							startActivityForResult(i, 17);
						} else {
							ArrayList<String> arrReqPermission = new ArrayList<String>();
							if (!bWRITE_CONTACTS)
								arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
							if (!bREAD_CONTACTS)
								arrReqPermission.add(Manifest.permission.READ_CONTACTS);

							// Contacts permissions use request code 60001, separate from the
							// storage requests.
							AppPermissionUtil.requestPermission(ChatViewActivity.this, null, arrReqPermission.toArray(new String[0]), 60001);
						}

					}
				}
			} else if(v.getTag() instanceof File) {
				File loadF = (File)v.getTag();

				setUserRequestAction();
				AndroidTools.openLinkApp(ChatViewActivity.this, loadF, ToolTip.getFileExtention(loadF.getName()));
			} else if(v.getTag() instanceof AttachFileInfo) {
				_attachedFileInfo = (AttachFileInfo)v.getTag();
				
				Log.w("ChatView", "type:"+_attachedFileInfo.type + " uri:"+_attachedFileInfo.uri);
				// Type 5 with at most one contact opens the viewer and needs both contacts
				// permissions. Larger counts go to the selection screen, request 16, with no
				// permission check.
				if(_attachedFileInfo.type == 5) {
					VCardInfo vi = ProtocolTools.getVCardInfo_ConatctToken(_attachedFileInfo.type,
								_attachedFileInfo.uri);
					
					if(vi.cnt <= 1) {
						boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(ChatViewActivity.this, Manifest.permission.WRITE_CONTACTS);
						boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(ChatViewActivity.this, Manifest.permission.READ_CONTACTS);

						if(bWRITE_CONTACTS && bREAD_CONTACTS) {

							Intent i = new Intent(ChatViewActivity.this, AddrbookViewActivity.class);
							i.putExtra("contactToken", _attachedFileInfo.uri);
							// Request code 17 is shared with the _VCARD command path, so both end
							// in the same result handling.
							startActivityForResult(i, 17);
						} else {
							ArrayList<String> arrReqPermission = new ArrayList<String>();
							if (!bWRITE_CONTACTS)
								arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
							if (!bREAD_CONTACTS)
								arrReqPermission.add(Manifest.permission.READ_CONTACTS);

							AppPermissionUtil.requestPermission(ChatViewActivity.this, null, arrReqPermission.toArray(new String[0]), 60001);
						}
					} else {
					
						Intent i = new Intent(ChatViewActivity.this, AddrbookSelectActivity.class);
						i.putExtra("_execMode", 42);
						i.putExtra("_vcardinfo", vi);
						startActivityForResult(i, 16);
					}
				} else if(_attachedFileInfo.type == 6) {
					Intent intent = new Intent(ChatViewActivity.this, CalendarPreviewActivity.class);
					intent.putExtra("ezCal", _attachedFileInfo.uri);

					intent.putExtra("requestCode", -1);
					// SINGLE_TOP keeps an existing preview on top from being stacked again.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else {
					
					if(_attachedFileInfo.type == 1) {
						Intent i = new Intent(ChatViewActivity.this, ImageViewPager4CT.class);
						i.putExtra("_chatRoomInfo", _roomInfo);
						i.putExtra("_selectedID", _attachedFileInfo.msgId);
						
						startActivity(i);
					} else {
										
						// The saved path is built from the temp directory, the room number and the
						// attachment. If no file exists there, AttachFileActivity is started with
						// request 10. msgId and fileNo are passed as strings.
						String filepath = AttachFileInfo.getSavedFilePath(NMConfiguration.getInstance(ChatViewActivity.this).getNearFileTmpPath(),
								_roomInfo.getRoomNum(), _attachedFileInfo,
								100);
						_attachedFile = new File(filepath);
						if(!_attachedFile.exists()) {
	
							Intent i = new Intent(ChatViewActivity.this, AttachFileActivity.class);
							i.putExtra("roomNum", _roomInfo.getRoomNum());
							i.putExtra("msgId", Long.toString(_attachedFileInfo.msgId));
							i.putExtra("fileUri", _attachedFileInfo.uri);
							i.putExtra("fileType", _attachedFileInfo.type);
							i.putExtra("fileDate", _attachedFileInfo.fileDate);
							i.putExtra("fileNo", String.valueOf(_attachedFileInfo.fileNo));
							i.putExtra("fileName", _attachedFileInfo.fileName);
							startActivityForResult(i, 10);
						} else {
							
							// For a sent attachment, file lines are stored under msgId only when
							// isParsedSendVCards reports nothing stored yet. This keeps repeat
							// taps from adding the same rows twice. Any read error is only
							// printed, and the selection screen opens anyway.
							if(!_attachedFileInfo.isRecv) {
								MoimDBAdapter dba = MoimDBAdapter
										.getInstance(ChatViewActivity.this);
								
								if (!dba.isParsedSendVCards(0, _attachedFileInfo.msgId)) {
									try {
										FileInputStream fileInputStream = new FileInputStream(_attachedFile);
										
										BufferedReader reader = new BufferedReader(new InputStreamReader(
												fileInputStream));
										// The first line is a header. An empty or header-only file
										// adds no rows.
										reader.readLine(); // Skip header line.
										String line;
										
										while ((line = reader.readLine()) != null) {
											dba.addSendVCard(0, _attachedFileInfo.msgId, line);
										}
										
										fileInputStream.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
								Intent i = new Intent(ChatViewActivity.this,
										AddrbookSelectActivity.class);
								i.putExtra("_execMode", 41);
								i.putExtra("_msgid", _attachedFileInfo.msgId);
								startActivityForResult(i, 15);
								
							} else {
								 // Received attachments are parsed as type 7, not as the
								 // attachment's own type. The message id is set on the result
								 // before it is handed to the selection screen.
								 VCardInfo vi = ProtocolTools.getVCardInfo_ConatctToken(
										 7, _attachedFileInfo.uri);
								 vi.msgid = _attachedFileInfo.msgId;
		
								 Intent it = new Intent(ChatViewActivity.this, AddrbookSelectActivity.class);
								 it.putExtra("_execMode", 42);
								 it.putExtra("_vcardinfo", vi);
								 startActivityForResult(it, 16);
							}
						}
					}
				}
			}
		}
	};

	private final View.OnClickListener newmsgInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	((ListView)mLvChatView.getRefreshableView()).setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        	resetDBAdapter(true, -1);
    	}
    };

}

/*
 * Shows one of several file lists in a single Android activity: shared files from the server,
 * share groups, transfer histories, a local directory and a nearby-file search. The integer view
 * mode held in _flvMode picks the list. Each mode fills the shared mItems list in one of two ways:
 * the inner MySharedFileLoader task reads the local database or a directory, while DoChatNetWorker
 * requests deliver one item per response to processResponse and report completion through
 * updateUI. Both paths end by re-attaching mAdapter to the pull-to-refresh list. changeViewUI
 * switches mode or group, adjusts the title and header views, and calls reloadData, which the
 * bWorking flag keeps from overlapping. A banner area shows ads and file-transfer progress, which
 * BannerManager notifications post through a Handler.
 */
package com.melrenia.nearbig.board;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.app.CustomDialog;
import com.melrenia.app.CustomShareFileDialog;
import com.melrenia.app.EzButton;
import com.melrenia.app.badge.BadgeButton;
import com.melrenia.app.badge.BadgeTabManager;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.NearFriendActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.ad.AdViewManager;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BannerItem;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.BannerManager;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.manager.PresenceManager;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.protocol.ChatResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.nearbig.worker.DoAuthTasker;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.punch.PunchClient;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.NetUtils;
import com.melrenia.util.ToolTip;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syravio.androidfilebrowser.FileBrowserActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import net.daum.adam.publisher.AdView;
import com.melrenia.nearbig.protocol.ChatRequest;

public class FileListViewActivity extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener, RefreshUIListener,
		BannerManager.BannerNotifyListener, CustmDialogListener
{
	/**
	 * Swaps the banner bitmap for the new orientation, but only while the banner layout is
	 * visible. The BannerItem that initBannerConf stored as the image view's tag supplies the
	 * portrait (_h) or landscape (_w) bitmap; with no tag, the bundled default drawables are used
	 * instead.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		ViewGroup bnVG = (ViewGroup) findViewById(R.id.layout_fbanner);
		if (bnVG != null && bnVG.getVisibility() == View.VISIBLE)
		{
			ImageView ivBanner = (ImageView) findViewById(R.id.ivBanner);
			BannerItem bi = null;
			if (ivBanner.getTag() != null)
				bi = (BannerItem)ivBanner.getTag();

			if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				if (bi != null)
					ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
				else
					ivBanner.setImageResource(R.drawable.banner_h);
			}
			else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				if (bi != null)
					ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
				else
					ivBanner.setImageResource(R.drawable.banner_w);
			}
		}
	}

	/**
	 * Plain holder pairing a result kind code with a message text.
	 */
	public static class DnReqStatus
	{
		public int retKind;
		public String retMsg;
	}

	/**
	 * Set in onCreate and again in onResume, so it refers to whichever instance most recently came
	 * to the front.
	 */
	static private FileListViewActivity _instance = null;
	static public FileListViewActivity getInstance()
	{
		return _instance;
	}

	/**
	 * Background task for every locally sourced list. Its single argument is either a bulk command
	 * token sent from attachFileListener or the current _sgroupId as text. A command token first
	 * runs its bulk action, and then mItems is rebuilt from the database or the shared-file
	 * directory according to _flvMode.
	 */
	class MySharedFileLoader extends AsyncTask<String, Void, Integer>
	{
		public MySharedFileLoader()
		{
		}

		@Override
		protected void onPreExecute()
		{
			// Registering itself here lets canWorkShareFileLoader refuse a second load while this
			// one runs. preExecute detaches the adapter so the list never draws mItems while the
			// background thread is changing it.
			_fileLoader = this;
			FileListViewActivity.this.preExecute(0);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			MoimDBAdapter dba = MoimDBAdapter.getInstance(FileListViewActivity.this);
			String sharedId = null;
			if (params.length > 0)
				sharedId = params[0];

			// A command token runs its bulk action first. Any other value, such as a group id,
			// skips straight to the reload below. The argument is expected to be non-null here.
			if (sharedId.equals("_DELDNDONE"))
			{
				// _DELDNDONE: file ids of items with shstatus 7 and a positive owner key are sent
				// to the server in '%'-joined batches. A batch is flushed as soon as the counter
				// passes 20, so one request carries at most 21 ids; 45 matching items produce
				// requests of 21, 21 and 3 ids.
				int nCount = 0;
				StringBuilder sbFids = new StringBuilder();
				for (FileItem fi : mItems)
				{
					if (fi.shstatus == 7 && fi.ownerUopk > 0)
					{
						nCount ++;
						sbFids.append(fi.fileid).append("%");
					}

					if (nCount > 20)
					{
						ChatProtocolHelper.delSharedFileInfo(sbFids.toString(), true, false);
						nCount = 0;
						sbFids = new StringBuilder();
					}
				}

				// Sends the last partial batch, if any ids are left after the loop.
				if (nCount > 0)
					ChatProtocolHelper.delSharedFileInfo(sbFids.toString(),  true, false);

				// The in-memory list and every status-7 history row are cleared, including rows
				// whose items were not reported above. The reload that follows rebuilds the list
				// from whatever rows remain.
				mItems.clear();
				dba.deleteAnyTable("SHistory", "status=7", null);
			}
			else if (sharedId.equals("_DELUPDONE"))
			{
				mItems.clear();
				dba.deleteAnyTable("SHistory", "status=6", null);
			}
			else if (sharedId.equals("_DELFAILNOMORE"))
			{
				mItems.clear();
				String qryW;
				if (_flvMode == FLV_MYDOWNLOAD)
					qryW = "updown=1";
				else
					qryW = "updown=0";

				qryW += " AND status>7";

				dba.deleteAnyTable("SHistory", qryW, null);
			}
			else if (sharedId.equals("_CANCELALL"))
			{
				// _CANCELALL: each item with shstatus from 0 to 5 loses its history row, and any
				// running transfer for it is halted. Its entry goes into sbParams, and each
				// distinct owner goes into chkUser. PunchClient may have no instance yet, in which
				// case only the local rows are removed.
				StringBuilder sbParams = new StringBuilder();
				StringBuilder sbParamsNRU = new StringBuilder();
				PunchClient _punchC = PunchClient.getInstance(null);
				ArrayList<Long> chkUser = new ArrayList<Long>();
				if (_flvMode == FLV_MYDOWNLOAD)
				{
					// The download view sends bare file ids to requestCancelSharedFile. The other
					// branch sends '0;fileid;fileuid;ownerUdpk%' entries to requestDenySharedFile.
					// For example, file 42 with uid 7 from owner 1001 becomes '0;42;7;1001%'.
					for (FileItem fi : mItems)
					{
						if (fi.shstatus >= 0 && fi.shstatus < 6)
						{
							dba.deleteSHistory(fi.ownerUdpk, fi.fileid);
							if (_punchC != null)
								_punchC.halt(fi.ownerUdpk, fi.fileid);

							sbParams.append(fi.fileid).append("%");
							if (!chkUser.contains(fi.ownerUdpk))
								chkUser.add(fi.ownerUdpk);
						}
					}

					// This check runs after the deletions above. An owner whose only jobs were the
					// ones just cancelled therefore counts zero under codes 99 and 97, and is
					// listed in sbParamsNRU, the second request argument.
					for (int i = 0; i < chkUser.size(); i++)
					{
						int nSHJob = dba.getCountSHJob(99, chkUser.get(i));
						int nAskedSHJob = dba.getCountSHJob(97, chkUser.get(i));
						if (nSHJob == 0 && nAskedSHJob == 0)
							sbParamsNRU.append(chkUser.get(i)).append("%");
					}

					ChatProtocolHelper.requestCancelSharedFile(sbParams.toString(), sbParamsNRU.toString(), true, false);
				}
				else
				{
					for (FileItem fi : mItems)
					{
						if (fi.shstatus >= 0 && fi.shstatus < 6)
						{
							dba.deleteSHistory(fi.ownerUdpk, fi.fileid);
							if (_punchC != null)
								_punchC.halt(fi.ownerUdpk, fi.fileid);

							sbParams.append("0;").append(fi.fileid).append(";").append(fi.fileuid).append(";")
									.append(fi.ownerUdpk).append("%");
							if (!chkUser.contains(fi.ownerUdpk))
								chkUser.add(fi.ownerUdpk);
						}
					}

					for (int i = 0; i < chkUser.size(); i++)
					{
						int nSHJob = dba.getCountSHJob(99, chkUser.get(i));
						int nAskedSHJob = dba.getCountSHJob(97, chkUser.get(i));
						if (nSHJob == 0 && nAskedSHJob == 0)
							sbParamsNRU.append(chkUser.get(i)).append("%");
					}

					ChatProtocolHelper.requestDenySharedFile(sbParams.toString(), sbParamsNRU.toString(), true, false);
				}

				mItems.clear();
			}
			else if (sharedId.equals("_CANCELALLREQ"))
			{
				// _CANCELALLREQ works the same way as _CANCELALL, but selects items with a
				// negative shstatus instead of the 0 to 5 range.
				StringBuilder sbParams = new StringBuilder();
				PunchClient _punchC = PunchClient.getInstance(null);
				StringBuilder sbParamsNRU = new StringBuilder();
				ArrayList<Long> chkUser = new ArrayList<Long>();
				if (_flvMode == FLV_MYDOWNLOAD)
				{
					for (FileItem fi : mItems)
					{
						if (fi.shstatus < 0)
						{
							dba.deleteSHistory(fi.ownerUdpk, fi.fileid);
							if (_punchC != null)
								_punchC.halt(fi.ownerUdpk, fi.fileid);

							sbParams.append(fi.fileid).append("%");
							if (!chkUser.contains(fi.ownerUdpk))
								chkUser.add(fi.ownerUdpk);
						}
					}

					for (int i = 0; i < chkUser.size(); i++)
					{
						int nSHJob = dba.getCountSHJob(99, chkUser.get(i));
						int nAskedSHJob = dba.getCountSHJob(97, chkUser.get(i));
						if (nSHJob == 0 && nAskedSHJob == 0)
							sbParamsNRU.append(chkUser.get(i)).append("%");
					}

					ChatProtocolHelper.requestCancelSharedFile(sbParams.toString(), sbParamsNRU.toString(), true, false);
				}
				else
				{
					for (FileItem fi : mItems)
					{
						if (fi.shstatus < 0)
						{
							dba.deleteSHistory(fi.ownerUdpk, fi.fileid);
							if (_punchC != null)
								_punchC.halt(fi.ownerUdpk, fi.fileid);

							sbParams.append("0;").append(fi.fileid).append(";").append(fi.fileuid).append(";")
									.append(fi.ownerUdpk).append("%");
							if (!chkUser.contains(fi.ownerUdpk))
								chkUser.add(fi.ownerUdpk);
						}
					}

					for (int i = 0; i < chkUser.size(); i++)
					{
						int nSHJob = dba.getCountSHJob(99, chkUser.get(i));
						int nAskedSHJob = dba.getCountSHJob(97, chkUser.get(i));
						if (nSHJob == 0 && nAskedSHJob == 0)
							sbParamsNRU.append(chkUser.get(i)).append("%");
					}

					ChatProtocolHelper.requestDenySharedFile(sbParams.toString(), sbParamsNRU.toString(), true, false);
				}

				mItems.clear();
			}

			// After any command, FLV_MYDIR lists the shared-file directory from disk and resets
			// the restored scroll position to the top.
			if (_flvMode == FLV_MYDIR)
			{
				File dnDir = new File(NMConfiguration.getInstance(FileListViewActivity.this).getNearFileSFDirPath());
				loadFileList(dnDir);

				mFirstVisiblePos = 0;
			}
			else
			{
				// Management modes with the argument '-1' list the user's share groups. Every
				// other mode, or a management mode with a chosen group, lists files. Command
				// tokens never equal '-1', so they always reach the file branch.
				if (_flvMode != FLV_TABMYMGMT && _flvMode != FLV_MYMGMT ||
						sharedId != null && !sharedId.equals("-1"))
				{
					Cursor c;
					if (_flvMode == FLV_MYDOWNLOAD)
					{
						// Columns are read by position, so fetchSHistory must return them in this
						// order; only alternateProfileCode is looked up by name. Column 12 is a
						// level that indexes bTitle and sTitle, so it must lie from 0 to 4.
						c = dba.fetchSHistory(-17, _notiSID);
						if (c != null && c.getCount() > 0)
						{
							c.moveToFirst();
							boolean[] bTitle = {false, false, false, false, false};
							String[] sTitle = new String[5];
							sTitle[0] = getString(R.string.msg_common_filetrans_sending);
							sTitle[1] = getString(R.string.msg_common_filetrans_accerpwait);
							sTitle[2] = getString(R.string.msg_common_filetrans_sendstop);
							sTitle[3] = getString(R.string.msg_common_filetrans_sendcomplite);
							sTitle[4] = getString(R.string.msg_common_filetrans_cloud);
							int status, level, downtype;
							int icidAlternateProfileCode = c.getColumnIndex("alternateProfileCode");

							// Before the first row of each level, a header FileItem is inserted
							// with owner key -9 and that level's title. AddItem appends headers as
							// they are, without replacing anything. A null status column becomes
							// -7.
							while (!c.isAfterLast())
							{
								if (c.isNull(10))
									status = -7;
								else
									status = c.getInt(10);


								level = c.getInt(12);
								downtype = c.getInt(13);

								FileItem fi = new FileItem(c.getLong(5), c.getLong(6), c.getLong(1), c.getLong(2), c.getString(3),
										-1, c.getString(7), c.getLong(8), c.getLong(11), status, 'N');
								fi.sgseq = c.getLong(4);
								fi._id = c.getLong(0);
								fi.checkCloudType(downtype);
								if (!c.isNull(14))
									fi.filePath = c.getString(14);

								fi.alternateProfileCode = c.getInt(icidAlternateProfileCode);

								if (!bTitle[level])
								{
									bTitle[level] = true;
									AddItem(new FileItem(fi.fileid, fi.fileuid, -9, -9, "phonenum", -1, sTitle[level],  0, 0, status, 'N'));
								}

								AddItem(fi);

								c.moveToNext();
							}
						}
						c.close();

					}
					else if (_flvMode == FLV_MYUPLOAD)
					{
						// Uploads use the same cursor layout, but their level titles come in a
						// different order. A null status becomes -6.
						c = dba.fetchSHistory(-16, 0);
						if (c != null && c.getCount() > 0)
						{
							c.moveToFirst();
							boolean[] bTitle = {false, false, false, false, false};
							String[] sTitle = new String[5];
							sTitle[0] = getString(R.string.msg_common_filetrans_sending);
							sTitle[1] = getString(R.string.msg_common_filetrans_accerpwait);
							sTitle[2] = getString(R.string.msg_common_filetrans_sendcomplite);
							sTitle[3] = getString(R.string.msg_common_filetrans_sendstop);
							sTitle[4] = getString(R.string.msg_common_filetrans_sendsublinker);
							int status, level;
							int icidAlternateProfileCode = c.getColumnIndex("alternateProfileCode");

							while (!c.isAfterLast())
							{
								if (c.isNull(10))
									status = -6;
								else
									status = c.getInt(10);

								level = c.getInt(12);

								FileItem fi;
								// Level-4 rows become 'S' items and take their size from column 13
								// instead of column 8. Their header is also an 'S' item.
								if (level == 4)
								{
									fi = new FileItem(c.getLong(5), c.getLong(6), c.getLong(1), c.getLong(2), c.getString(3),
											-1, c.getString(7), c.getLong(13), c.getLong(11), status, 'S');
								}
								else
								{
									fi = new FileItem(c.getLong(5), c.getLong(6), c.getLong(1), c.getLong(2), c.getString(3),
											-1, c.getString(7), c.getLong(8), c.getLong(11), status, 'N');
								}

								fi.alternateProfileCode = c.getInt(icidAlternateProfileCode);

								if (!bTitle[level])
								{
									bTitle[level] = true;
									if (level == 4)
										AddItem(new FileItem(fi.fileid, fi.fileuid, -9, -9, "phonenum", -1, sTitle[level],  0, 0, status, 'S'));
									else
										AddItem(new FileItem(fi.fileid, fi.fileuid, -9, -9, "phonenum", -1, sTitle[level],  0, 0, status, 'N'));
								}

								AddItem(fi);

								c.moveToNext();
							}
						}
						c.close();
					}
					else
					{
						// Lists the files of _sgroupId that match _fileFilterType. A file whose
						// path no longer exists is dropped from the group locally and its id
						// collected. The collected ids go to the server in one delSharedFile call
						// after the cursor closes, and the response is fed to processResponse
						// below.
						c = dba.getSGroupFiles(_sgroupId, Integer.toString(_fileFilterType));
						StringBuilder sbDF = new StringBuilder();
						if (c != null && c.getCount() > 0)
						{
							int idxId = c.getColumnIndex("_id");
							int idxType = c.getColumnIndex("type");
							int idxName = c.getColumnIndex("name");
							int idxPath = c.getColumnIndex("path");
							int idxRegT = c.getColumnIndex("regTime");
							int status = -8;
							while (!c.isAfterLast())
							{
								String path = c.getString(idxPath);
								File file = new File(path);
								if (file.exists())
								{
									AddItem(new FileItem(c.getLong(idxId), _myUOPK, _myUDPK, _myPhone, c.getInt(idxType),
											c.getString(idxName), file.length(), c.getLong(idxRegT), path, status));
								}
								else
								{
									// 원본 파일이 없으면 공유 그룹에서 삭제한다.
									long fid = c.getLong(idxId);
									sbDF.append(fid + "%");
									dba.delSGroupFile(fid);
								}
								c.moveToNext();
							}
						}
						c.close();

						String delFiles = sbDF.toString();
						if (delFiles.length() > 0)
						{
							ChatResponse _res = ChatProtocolHelper.delSharedFile(_sgroupGPK, delFiles, true, false);
							processResponse(_res);
						}
					}
				}
				else // 내 계정의 그룹정보
				{
					// Group list. A type of 0 or below shows the label for everyone, 3 shows the
					// private label, and any other type is spelled out by getSharedTargets.
					Cursor c = dba.getSGroups();
					if (c != null && c.getCount() > 0)
					{
						int idxId = c.getColumnIndex("_id");
						int idxSGPK = c.getColumnIndex("sgpk");
						int idxName = c.getColumnIndex("name");
						int idxNameAuto = c.getColumnIndex("autoname");
						int idxRegT = c.getColumnIndex("regTime");
						int idxType = c.getColumnIndex("type");
						long id;
						int type;
						while (!c.isAfterLast())
						{
							id = c.getLong(idxId);
							type = c.getInt(idxType);
							String targets;
							if (type <= 0)
								targets = getString(R.string.lb_targetshare_all);
							else if (type == 3)
								targets = getString(R.string.lb_targetshare_private);
							else
								targets = getSharedTargets(id);

							// Each group becomes an fType 9 item. The group's sgpk goes into
							// fileid, its row id into fileuid and its autoname flag into the
							// status slot. The fType 9 branch of attachFileListener reads these
							// fields back when a group is opened.
							AddItem(new FileItem(c.getLong(idxSGPK), id, _myUOPK, _myUDPK, targets, 9,
									c.getString(idxName), 0, c.getLong(idxRegT), c.getInt(idxNameAuto), 'N'));

							c.moveToNext();
						}
					}
					c.close();
				}
			}

			return 0;
		}

		/**
		 * Passes each parameter map of the delete response to ChatDataManager under command code
		 * 127. updateUI also handles code 127, alongside 128, for shared-file deletes.
		 */
		private void processResponse(ChatResponse res)
		{
			int szMsg = res.getSizeOfParams();
			ChatDataManager manager = ChatDataManager.getInstance(FileListViewActivity.this);
			Map pMap;
			String outmode;
			for (int i = 0; i < szMsg; i++)
			{
				pMap = res.getParamMap(i);
				outmode = (String)pMap.get(ChatResponse.KEY_OUTPUTMODE);

				manager.parseResponse(Integer.toString(127), outmode, pMap, null, null);
			}
		}

		/**
		 * Adds every readable, non-empty regular file in path that passes the type filter, then
		 * sorts mItems by lower-cased name. Filter 6, 2, 3 or 1 keeps only its own extension list
		 * (documents, video, audio or images). Filter 0 keeps files outside all four lists. Filter
		 * -1, or any other value, keeps every readable file. With filter 0, 'a.PDF' is rejected in
		 * the first block while 'notes.md' passes all four blocks.
		 */
		private void loadFileList(File path)
		{
			if (path.exists() && path.canRead())
			{
				FilenameFilter filter = new FilenameFilter()
				{
					@Override
					public boolean accept(final File dir, final String filename)
					{
						final File sel = new File(dir, filename);

						// Unreadable entries, empty files and directories are all rejected before
						// any extension check.
						boolean showReadableFile = sel.canRead();
						if (sel.isFile())
						{
							if (sel.length() == 0)
								showReadableFile = false;
						}

						if (sel.isDirectory())
						{
							showReadableFile = false;
						}
						else if (showReadableFile)
						{
							// 기타(0)는 아래 확장자를 모두 제외한다.
							String extn = ToolTip.getFileExtention(sel.getName());
							// For filters 6, 2 and 3, a matching extension returns true at once
							// and a non-matching one returns false. Filter 0 rejects a match and
							// lets a non-match fall through to the next block.
							if (_fileFilterType == 6 || _fileFilterType == 0)
							{
								if (extn.equalsIgnoreCase("txt") || extn.equalsIgnoreCase("doc")
										|| extn.equalsIgnoreCase("docx") || extn.equalsIgnoreCase("xls")
										|| extn.equalsIgnoreCase("xlsx") || extn.equalsIgnoreCase("ppt")
										|| extn.equalsIgnoreCase("pptx") || extn.equalsIgnoreCase("pdf")
										|| extn.equalsIgnoreCase("hwp"))
									return _fileFilterType != 0;

								if (_fileFilterType != 0)
									return false;
							}

							if (_fileFilterType == 2 || _fileFilterType == 0)
							{
								if (extn.equalsIgnoreCase("avi") || extn.equalsIgnoreCase("mov")
										|| extn.equalsIgnoreCase("mp4") || extn.equalsIgnoreCase("wmv")
										|| extn.equalsIgnoreCase("rm") || extn.equalsIgnoreCase("asf"))
									return _fileFilterType != 0;

								if (_fileFilterType != 0)
									return false;
							}
							if (_fileFilterType == 3 || _fileFilterType == 0)
							{
								if (extn.equalsIgnoreCase("mp3") || extn.equalsIgnoreCase("wma")
										|| extn.equalsIgnoreCase("wav") || extn.equalsIgnoreCase("ra"))
									return _fileFilterType != 0;

								if (_fileFilterType != 0)
									return false;
							}
							// The image block decides through showReadableFile instead of
							// returning. Filter 1 keeps only images, and filter 0 drops them.
							if (_fileFilterType == 1 || _fileFilterType == 0)
							{
								if (extn.equalsIgnoreCase("jpg") || extn.equalsIgnoreCase("jpeg")
										|| extn.equalsIgnoreCase("png") || extn.equalsIgnoreCase("tiff")
										|| extn.equalsIgnoreCase("gif") || extn.equalsIgnoreCase("bmp"))
								{
									if (_fileFilterType == 0)
										showReadableFile = false;
									else
										showReadableFile = true;
								}
								else if (_fileFilterType != 0)
									showReadableFile = false;

							}
						}
						return showReadableFile;
					}
				};

				String[] fList = path.list(filter);

				for (int i = 0; i < fList.length; i++)
				{
					File sel = new File(path, fList[i]);
					boolean canRead = sel.canRead();
					if (canRead)
					{
						if (sel.isFile())
						{
							FileItem fi = new FileItem(fList[i], sel.length(), sel.lastModified());
							fi.filePath = sel.getAbsolutePath();
							AddItem(fi);
						}
					}
				}
				// mItems holds only these directory files here, because reloadData cleared it
				// before this task started.
				if (mItems.size() == 0)
				{

					Log.d(LOG_TAG, "This directory is empty");
				}
				else
				{
					Collections.sort(mItems, new ItemFileNameComparator());
				}
			} // path does not exist or cannot be read
			else
			{
				Log.e(LOG_TAG, "path does not exist or cannot be read");
			}

		}

		@Override
		protected void onPostExecute(Integer val)
		{
			// Clears the loader slot and both busy flags so the next reload can start. refreshList
			// then re-attaches the adapter that onPreExecute detached and restores the saved
			// scroll position.
			_fileLoader = null;
			if (_progressDlg != null && _progressDlg.isShowing())
				_progressDlg.dismiss();

			_progressDlg = null;

			if (isCancelled())
			{
			}
			refreshList();
			bRefreshWork = false;
			bWorking = false;
		}

		@Override
		protected void onCancelled()
		{
			// Releases the same slot and flags as onPostExecute but leaves the adapter detached,
			// so the list stays empty until another load finishes.
			_fileLoader = null;
			if (_progressDlg != null && _progressDlg.isShowing())
				_progressDlg.dismiss();

			_progressDlg = null;
			bRefreshWork = false;
			bWorking = false;
			super.onCancelled();
		}

		/**
		 * Case-insensitive ordering by file name; each item's fileName must be non-null.
		 */
		private class ItemFileNameComparator implements Comparator<FileItem>
		{
			@Override
			public int compare(FileItem lhs, FileItem rhs)
			{
				return lhs.fileName.toLowerCase().compareTo(rhs.fileName.toLowerCase());
			}
		}

	}

	/**
	 * View modes stored in _flvMode. Several checks compare them by range, so their numeric order
	 * matters. Values above FLV_TABMYMGMT get the custom title bar. Values 1 to 5 reload through
	 * MySharedFileLoader. Values above FLV_MYMGMT hide the up-directory button.
	 */
	public static final int FLV_TABSHARELIST = 0;
	public static final int FLV_TABMYMGMT = 1;
	public static final int FLV_MYDOWNLOAD = 2;
	public static final int FLV_MYUPLOAD = 3;
	public static final int FLV_MYDIR = 4;
	public static final int FLV_MYMGMT = 5;
	public static final int FLV_LISTFRNDS = 6;
	public static final int FLV_LISTMOIM = 7;
	public static final int FLV_LISTADDRGROUP = 8;
	public static final int FLV_NEARFILES = 20;
	public static final int FLV_POPSHARELIST = 10;

	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on all but
	 * SYSTEM_SETTING.
	 */
	public static final int SHARE_NEWFILE = 1004;
	public static final int SHARE_NEWGROUP = 1003;
	public static final int SHARE_EDITGROUP = 1005;
	public static final int SYSTEM_SETTING = 1010;

	/**
	 * Option menu ids offset from Menu.FIRST. onPrepareOptionsMenu also adds items 4444 and 5555,
	 * which lie outside this range.
	 */
	public static final int MENU_ID_REFRESH = Menu.FIRST + 1;
	public static final int MENU_ID_MGMT_FILE = Menu.FIRST + 2;
	public static final int MENU_ID_MGMT_GROUP = Menu.FIRST + 3;
	public static final int MENU_ID_DELETE_FILE = Menu.FIRST + 4;
	public static final int MENU_ID_SHARE_FILE = Menu.FIRST + 5;

	private static final String LOG_TAG = "file";

	private int _flvMode = FLV_TABSHARELIST;
	/**
	 * Share scope sent as the second argument of list requests: '0' for the public lists, '1' or
	 * '4' for a group depending on its status, and '2' for a friend. It is null in other modes and
	 * after viewTabMyMgmt.
	 */
	private String _sType = null;
	/**
	 * Key of the list's target sent with list requests. initTitle compares it with the user's own
	 * key to choose between the owner's name and the shared-folder title.
	 */
	private long _targetPk = 0;
	private long _ownerUopk = 0;
	private String _ownerName;
	private MoimInfo _moimInfo = null;

	/**
	 * Local id of the selected share group, or -1 for none. The management views and onBackPressed
	 * treat any positive value as being inside a group.
	 */
	private long _sgroupId = -1;
	private String _sgroupName = "";
	private int _sgroupNameAuto = 0;
	/**
	 * Server-side group key as text, used by the file-add and file-delete requests.
	 */
	private String _sgroupGPK = null;
	/**
	 * History selector passed to fetchSHistory and to the adapter; 0 when the intent has none.
	 */
	private long _notiSID = 0;
	/**
	 * -1 means no filter. The values 0, 1, 2, 3 and 6 are the type codes shared by loadFileList,
	 * getFilterDisplayMenu and the near-search spinner.
	 */
	private int _fileFilterType = -1;

	private ProgressDialog _progressDlg;
	public boolean isTopActivity = false;

	/**
	 * List position that refreshList restores after each rebind. AddItem adds one for each newer
	 * item inserted above the remembered item, so that item stays in view.
	 */
	private int mFirstVisiblePos = 1;

	private boolean _customTitleSupported = false;

	private boolean _bOpenedAddMenu = false;

	/**
	 * File id of the item at mFirstVisiblePos. -1 means unset, and the next item added then claims
	 * it.
	 */
	private long mFirstVisibleFid = -1;

	private String searchWord_ = null;

	/**
	 * Paging direction sent with the anchor file id: 'P' after a pull-down, 'N' after a pull-up
	 * and at start.
	 */
	private String listMode = "N";

	/**
	 * Item last clicked. Dialog callbacks and updateUI codes 154, 156 and 157 read it later, so it
	 * must be set before those requests go out.
	 */
	private FileItem _selFileItem = null;

	/**
	 * Shared with mAdapter by reference, and changed both on the UI thread and inside
	 * MySharedFileLoader's background step.
	 */
	public ArrayList<FileItem> mItems;
	public FileListViewAdapter mAdapter;
	private PullToRefreshListView mListView;
	/**
	 * Context for dialogs and worker progress. It is this activity when it has its own title bar;
	 * otherwise it is the parent activity that embeds it, or this activity if there is no parent.
	 */
	private Context context4Popup_ = null;
	private LinearLayout _headerLayout = null;

	private long _myUOPK = -1;
	private long _myUDPK = -1;
	private String _myPhone = "";
	/**
	 * Set by setPopProfileTrue in share-list mode; the next refreshData consumes it and skips
	 * exactly one reload.
	 */
	private boolean bPopProfile = false;

	/**
	 * Mode and group in effect before the last mode switch, recorded by changeViewUI.
	 */
	int _fromFlvMode;
	long _prevGroupId;
	boolean bCheckLock;

	/**
	 * Inserts into mItems while keeping one entry per file. Header rows (owner key -9) and
	 * directory files are appended as they are. In the upload and download views, the first row
	 * with negative cType, the same owner and the same file id is removed and the new item takes
	 * its index; with no match, the item is appended. Other views keep ids in descending order:
	 * adding id 7 to [9, 5] gives [9, 7, 5], and an equal id is replaced in place.
	 */
	protected void AddItem(FileItem it)
	{
		if (it == null)
			return;

		int i=0;
		if (it.ownerUopk == -9 || _flvMode == FLV_MYDIR)
			mItems.add(it);
		else
		{
			FileItem fitem;
			int addIdx = mItems.size();

			if (_flvMode == FLV_MYUPLOAD || _flvMode == FLV_MYDOWNLOAD)
			{
				for (i=0; i < addIdx; i++)
				{
					fitem = mItems.get(i);
					if (fitem.cType < 0 && fitem.ownerUopk == it.ownerUopk && fitem.fileid == it.fileid)
						break;
				}

				if (i < addIdx)
					mItems.remove(i);
			}
			else
			{
				for (i=0; i < addIdx; i++)
				{
					fitem = mItems.get(i);
					if (fitem.fileid < it.fileid)
						break;

					if (fitem.fileid == it.fileid)
					{
						mItems.remove(i);
						break;
					}
				}
			}

			// Scroll tracking applies only to the id-ordered views. An item newer than the
			// remembered one is inserted above it, so the remembered position moves down by one.
			if (_flvMode != FLV_MYUPLOAD && _flvMode != FLV_MYDOWNLOAD)
			{
				if (mFirstVisibleFid == -1)
					mFirstVisibleFid = it.fileid;

				if (mFirstVisibleFid < it.fileid)
					mFirstVisiblePos++;
			}

			mItems.add(i, it);
		}
	}

	/**
	 * Label for a filter code shown on the popup list's right button. -1 and unknown codes both
	 * show the 'all' label.
	 */
	private String getFilterDisplayMenu(int type)
	{
		String ret = getString(R.string.lb_common_all);
		switch (type)
		{
		case -1:
			ret = getString(R.string.lb_common_all);
			break;
		case 0:
			ret = getString(R.string.lb_common_etc);
			break;
		case 1:
			ret = getString(R.string.lb_common_photo);
			break;
		case 2:
			ret = getString(R.string.lb_common_video);
			break;
		case 3:
			ret = getString(R.string.lb_common_music);
			break;
		case 6:
			ret = getString(R.string.lb_common_document);
			break;
		default:
			ret = getString(R.string.lb_common_all);
			break;
		}

		return ret;
	}

	/**
	 * Reads the mode and its targets from the intent and picks the window style before
	 * super.onCreate. requestWindowFeature must run before setContentView. It then builds the
	 * list, header, listeners and banner, and the first load starts through changeViewUI.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		_instance = this;
		NMConfiguration conf = NMConfiguration.getInstance(this);
		if (conf.getScreenMode() == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (conf.getScreenMode() == 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		_myUOPK = conf.getUOPK();
		_myUDPK = conf.getUDPK();
		_myPhone = conf.getPhoneNum();

		listMode = "N";

		Intent it = getIntent();
		_flvMode = it.getIntExtra("flvMode", FLV_TABSHARELIST);

		_notiSID = it.getLongExtra("notiSID", 0);
		_ownerUopk = it.getLongExtra("ownerUopk", 0);
		_ownerName = it.getStringExtra("ownerName");
		_moimInfo = (MoimInfo)it.getParcelableExtra("moimInfo");
		_sgroupId = -1;

		// A SHOWTAB extra overrides flvMode. onResume reads the same extra again and removes it.
		int showTab = it.getIntExtra("SHOWTAB", -1);
		if (showTab >= 0)
			_flvMode = showTab;

		if (_flvMode == FLV_TABSHARELIST || _flvMode == FLV_POPSHARELIST)
		{
			_sType = "0";
			_targetPk = 0;
		}
		else if (_flvMode == FLV_TABMYMGMT || _flvMode == FLV_MYMGMT)
		{
			_ownerUopk = NMConfiguration.getInstance(this).getUOPK();
			_ownerName = NMConfiguration.getInstance(this).getUserName();

			_sgroupId = it.getLongExtra("sgroupId", -1);
			_sgroupGPK = it.getStringExtra("sgroupSeq");

			_targetPk = _ownerUopk;
		}
		else if ((_flvMode == FLV_LISTMOIM || _flvMode == FLV_LISTADDRGROUP) && _moimInfo != null)
		{
			// A moim with status 50 is listed with scope '4' and no group lookup. Otherwise the
			// moim's share-group ids are fetched: index 0 is the local id, which becomes -1 if not
			// positive, and index 1 is the server key. The local id is copied into _moimInfo.sgid,
			// which addNewSharedFile checks.
			if (_moimInfo.getStatus() == 50)
				_sType = "4";
			else
			{
				_sType = "1";

				long[] groupIds = MoimDBAdapter.getInstance(this).getMoimSGroupID(_moimInfo.getId());
				_sgroupId = groupIds[0] > 0 ? groupIds[0] : -1;
				_sgroupGPK = Long.toString(groupIds[1]);
				_moimInfo.sgid = _sgroupId;
			}

			_targetPk = _moimInfo.getGPKLong();
		}
		else if (_flvMode == FLV_LISTFRNDS)
		{
			_sType = "2";
			_targetPk = _ownerUopk;
		}
		else if (_flvMode == FLV_MYDIR)
		{
			_fileFilterType = it.getIntExtra("filterType", -1);
		}

		// Modes above FLV_TABMYMGMT run as standalone screens with a custom title bar. Modes 0 and
		// 1 are embedded in a parent and use its context for popups.
		if (_flvMode > FLV_TABMYMGMT)
		{
			setTheme(R.style.custom_titlebar);
			_customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.file_list_pullmore);
		if (_customTitleSupported)
		{
			context4Popup_ = this;
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
			initTitle(it);

			EzButton btnLeft = (EzButton)findViewById(R.id.ctbar_btnleft);
			EzButton btnRight = (EzButton) findViewById(R.id.ctbar_btnright);

			if (_flvMode == FLV_NEARFILES)
			{
				btnRight.setText(R.string.lb_setting_subt3);
				btnRight.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(Settings.ACTION_SETTINGS);
						startActivityForResult(intent, SYSTEM_SETTING);
					}
				});
			}
			else if (_flvMode == FLV_MYDOWNLOAD || _flvMode == FLV_MYUPLOAD)
			{
				btnRight.setText(R.string.lb_reqretry);
				btnRight.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The retry button sends the P2P login command with argument "99" to the
						// running MoimService, then shows a notice dialog. MoimService must
						// already have an instance here.
						MoimService.getInstance()._ncbinder.handleCommand(
								getString(R.string.BCMSG_P2PLOGIN), "99");
						AndroidTools.showCustomDialog(FileListViewActivity.this,
								9001, 0,
								getString(R.string.msg_punch_retry), null);
					}
				});
			}
			else if (_flvMode == FLV_LISTFRNDS || _flvMode == FLV_LISTMOIM)
			{
				btnRight.setVisibility(View.GONE);
			}

			btnLeft.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Starts NeMoimActivity when none is running, so that finishing this screen
					// still leaves the main screen behind it.
					if (NeMoimActivity.getInstance() == null)
					{
						Intent it = new Intent(FileListViewActivity.this,
								NeMoimActivity.class);
						startActivity(it);
					}

					finish();
				}
			});
		}
		else
		{
			// Embedded modes show popups on the parent activity and hide the banner layout
			// entirely.
			context4Popup_ = this.getParent();
			if (context4Popup_ == null)
				context4Popup_ = this;

			findViewById(R.id.layout_fbanner).setVisibility(View.GONE);
		}

		mItems = new ArrayList<FileItem>();
		// The adapter holds mItems itself, so in-place changes show up after notifyDataSetChanged
		// without passing a new list.
		mAdapter = new FileListViewAdapter(this, R.layout.file_item_row, _flvMode, _notiSID, 
				mItems, attachFileListener, null, mBtnListener);

		mListView = (PullToRefreshListView)findViewById(R.id.listview_board);
		mListView.setSelected(true);
		mListView.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Pulling down in the near view repeats the search with the current filter and
				// search word.
				if (_flvMode == FLV_NEARFILES)
				{
					new DoChatNetWorker(context4Popup_, FileListViewActivity.this, true,
							null, !DoChatNetWorker.canWork())
							.execute(new String[] { Integer.toString(ChatRequest.IMODE_SFILE_NEARSEARCH),
									Integer.toString(_fileFilterType), searchWord_ });
				}
				else
				{
					// Remembers the first visible row and its file id so refreshList can return
					// there after the list is rebuilt.
					mFirstVisiblePos = mListView.getRefreshableView().getFirstVisiblePosition();
					if (mFirstVisiblePos < mItems.size())
						mFirstVisibleFid = mItems.get(mFirstVisiblePos).fileid;

					listMode = "P";
					// Modes 1 to 5 clear and rebuild the whole list through the local loader,
					// whatever the pull direction.
					if (_flvMode > FLV_TABSHARELIST && _flvMode <= FLV_MYMGMT)
					{
						mItems.clear();
						new MySharedFileLoader().execute(new String[] { Long.toString(_sgroupId) });
					}
					else
					{
						// Server lists ask for 50 items anchored at the first item's id, or -1
						// when the list is empty. Friend, moim and address-group lists send "1" as
						// the last argument; other lists send "0".
						String addClude = "0";
						if (_flvMode == FLV_LISTFRNDS || _flvMode == FLV_LISTMOIM
								|| _flvMode == FLV_LISTADDRGROUP)
							addClude = "1";

						long firstFid = -1;
						if (mItems.size() > 0)
							firstFid = mItems.get(0).fileid;

						// On Honeycomb and later, AsyncTask.execute runs tasks one at a time.
						// executeOnExecutor with the thread pool lets this request run alongside
						// other workers.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						{
							new DoChatNetWorker(context4Popup_, FileListViewActivity.this, true,
									null, !DoChatNetWorker.canWork())
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new String[] { Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW), _sType,
													Long.toString(_targetPk),
													Integer.toString(_fileFilterType), searchWord_,
													Long.toString(firstFid), listMode, "50", addClude });
						}
						else
						{
							new DoChatNetWorker(context4Popup_, FileListViewActivity.this, true,
									null, !DoChatNetWorker.canWork())
									.execute(new String[] { Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW), _sType,
											Long.toString(_targetPk),
											Integer.toString(_fileFilterType), searchWord_,
											Long.toString(firstFid), listMode, "50", addClude });
						}
					}
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Pulling up uses the same position bookkeeping but anchors at the last item's id
				// with mode 'N'.
				mFirstVisiblePos = mListView.getRefreshableView().getFirstVisiblePosition();
				if (mFirstVisiblePos < mItems.size())
					mFirstVisibleFid = mItems.get(mFirstVisiblePos).fileid;

				listMode = "N";
				if (_flvMode > FLV_TABSHARELIST && _flvMode <= FLV_MYMGMT)
				{
					mItems.clear();
					new MySharedFileLoader().execute(new String[] { Long.toString(_sgroupId) });
				}
				else
				{
					String addClude = "0";
					if (_flvMode == FLV_LISTFRNDS || _flvMode == FLV_LISTMOIM
							|| _flvMode == FLV_LISTADDRGROUP)
						addClude = "1";

					long lastFid = -1;
					if (mItems.size() > 0)
						lastFid = mItems.get(mItems.size()-1).fileid;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						new DoChatNetWorker(context4Popup_, FileListViewActivity.this, true,
								null, !DoChatNetWorker.canWork())
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										new String[]
										{
												Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW), _sType, Long.toString(_targetPk),
												Integer.toString(_fileFilterType), searchWord_, Long.toString(lastFid),
												listMode, "50", addClude
										});
					}
					else
					{
						new DoChatNetWorker(context4Popup_, FileListViewActivity.this, true,
								null, !DoChatNetWorker.canWork())
								.execute(new String[]
										{
												Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW), _sType, Long.toString(_targetPk),
												Integer.toString(_fileFilterType), searchWord_, Long.toString(lastFid),
												listMode, "50", addClude
										});
					}
				}

			}
		});

		// 스크롤 이벤트 리스너
		mListView.setOnScrollListener(new AbsListView.OnScrollListener(){
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
			public void onScrollStateChanged(AbsListView view, int scrollState){
			}
		});

		registerForContextMenu(mListView);

		if (_customTitleSupported)
		{
			// The popup share list gets a search header. The download and upload screens hide the
			// subtab row.
			if (_flvMode == FLV_POPSHARELIST)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				_headerLayout = (LinearLayout)inflater.inflate(R.layout.search_layout, null);
				mListView.getRefreshableView().addHeaderView(_headerLayout);

				Button btnSearch = (Button)_headerLayout.findViewById(R.id.btnSearch);
				btnSearch.setOnClickListener(this);
			}
			else if (_flvMode == FLV_MYDOWNLOAD || _flvMode == FLV_MYUPLOAD)
			{
				findViewById(R.id.layoutSubtab).setVisibility(View.GONE);
			}
			else if (_flvMode == FLV_NEARFILES)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				_headerLayout = (LinearLayout)inflater.inflate(R.layout.nearsearch_layout, null);
				mListView.getRefreshableView().addHeaderView(_headerLayout);
				// The near view refreshes only from the top, because a search result has no next
				// page to pull.
				mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

				Spinner spFileType = (Spinner) _headerLayout.findViewById(R.id.spFileType);
				spFileType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
					{
						// Spinner positions 0 to 5 map to filter codes -1, 0, 1, 2, 3 and 6. The
						// choice takes effect at the next search or pull, not immediately.
						if (position == 0)
							_fileFilterType = -1;
						else if (position == 1)
							_fileFilterType = 0;
						else if (position == 2)
							_fileFilterType = 1;
						else if (position == 3)
							_fileFilterType = 2;
						else if (position == 4)
							_fileFilterType = 3;
						else if (position == 5)
							_fileFilterType = 6;
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView)
					{

					}
				});

				Button btnSearch = (Button)_headerLayout.findViewById(R.id.btnSearch);
				btnSearch.setOnClickListener(this);

				// Until location use is allowed, a dialog asks for consent. Both buttons start the
				// first load, and the return below skips the later changeViewUI; it also skips the
				// up-button, banner and ad setup that follows.
				if (!NMConfiguration.getInstance(this).allowSearchGPS())
				{
					AlertDialog.Builder ab = new AlertDialog.Builder(this);

					ab.setMessage(R.string.lb_cenb_flva_locationinfo_use)
							.setPositiveButton(getString(R.string.lb_ok),
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int whichButton)
										{
											dialog.dismiss();
											// Sends the consent to the server with "Y" hex-encoded
											// and stores it locally, so allowSearchGPS is true on
											// later visits and the prompt is not shown again.
											new DoAuthTasker(FileListViewActivity.this,
													FileListViewActivity.this, false).execute(new String[] { Integer.toString(15),
													"7", ByteUtils.toHexString("Y".getBytes()) });

											NMConfiguration.getInstance(
													FileListViewActivity.this).setAllowSearchGPS("Y",
													true);

											changeViewUI(_flvMode, _sgroupId, true);
										}
									}
							)
							.setNegativeButton(R.string.lb_common_no,
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int whichButton)
										{
											dialog.cancel();
											changeViewUI(_flvMode, _sgroupId, true);
										}
									}
							);

					AlertDialog alert = ab.create();
					alert.show();
					return;
				}
			}

			changeViewUI(_flvMode, _sgroupId, true);
		}
		else
		{
			// Embedded modes get a header with three badge buttons that open the upload, download
			// and recommendation screens. updateBadgeInfo fills in their counts.
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_headerLayout = (LinearLayout)inflater.inflate(R.layout.header_button_layout, null);
			mListView.getRefreshableView().addHeaderView(_headerLayout);

			Button btnSearch = (Button)_headerLayout.findViewById(R.id.btnSearch);
			btnSearch.setOnClickListener(this);

			_headerLayout.findViewById(R.id.btnTF2).setVisibility(View.GONE);
			_headerLayout.findViewById(R.id.btnTFDiv2).setVisibility(View.GONE);

			BadgeButton btnF0 = (BadgeButton)_headerLayout.findViewById(R.id.btnTF0);
			BadgeButton btnF1 = (BadgeButton)_headerLayout.findViewById(R.id.btnTF1);
			BadgeButton btnF3 = (BadgeButton)_headerLayout.findViewById(R.id.btnTF3);

			btnF0.setText(getString(R.string.lb_sm_upload));
			btnF0.setOnClickListener(this);
			btnF1.setText(getString(R.string.lb_sm_download));
			btnF1.setOnClickListener(this);
			btnF3.setText(getString(R.string.lb_common_recommendation));
			btnF3.setOnClickListener(this);
		}

		Button up = (Button)findViewById(R.id.upDirectoryButton);
		up.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		initBannerConf();

		// Only the download and upload screens request an ad at start. In other modes the banner
		// stays invisible until a transfer notice shows it.
		if (_flvMode == FLV_MYDOWNLOAD || _flvMode == FLV_MYUPLOAD)
			requestAdView();
		else
			findViewById(R.id.layout_fbanner).setVisibility(View.INVISIBLE);

		if (NeMoimActivity.getInstance() != null)
			NeMoimActivity.getInstance().closePopviewBanner();
	}

	/**
	 * Loads an ad only when the second ad view exists and is not already shown, so repeated
	 * notices do not reload it.
	 */
	public void requestAdView()
	{
		if (adMob != null && !adMob.isShown())
			adMob.loadAd(NMConfiguration.ADMOB_REQUEST);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		// Re-publishes this instance, because another instance may have replaced it while this one
		// was in the background.
		_instance = this;
		super.onResume();

		isTopActivity = true;
		Intent intThis = getIntent();

		if (adView != null)
			adView.resume();
		if (adMob != null)
			adMob.resume();

		int showTab = intThis.getIntExtra("SHOWTAB", -1);
		if (showTab >= 0)
		{
			// The extra is removed so the tab switch happens once and is not repeated on later
			// resumes.
			intThis.removeExtra("SHOWTAB");

			if (showTab == 0)
				changeViewUI(0, _sgroupId, true);
			else if (showTab == 1)
				changeViewUI(1, _sgroupId, true);

			NMConfiguration.getInstance(this).setRefreshListener(this);
		}
		else
		{
			// A result forwarded through the intent extras is replayed into onActivityResult once,
			// then its marker is removed.
			int _hasRetFromCheckSess = intThis.getIntExtra("_callActivityResult", 0);
			if (_hasRetFromCheckSess == 1)
			{
				intThis.removeExtra("_callActivityResult");

				int requestCode = intThis.getIntExtra("requestCode", -1);
				int resultCode = intThis.getIntExtra("resultCode", 0);
				onActivityResult(requestCode, resultCode, intThis);
			}
			else
			{
				// The public share list reloads on every resume. The management tab reloads only
				// when the configuration reports key "2:3" as needing a refresh; other modes do
				// not reload here.
				if (_flvMode == FLV_TABSHARELIST)
					refreshData();
				else
				{
					boolean bRefresh = false;
					if (_flvMode == FLV_TABMYMGMT)
						bRefresh = NMConfiguration.getInstance(this).isRefreshNeed("2:3");

					if (bRefresh)
						refreshData();
				}
			}

			NMConfiguration.getInstance(this).setRefreshListener(this);
		}
	}

	@Override
	protected void onPause()
	{
		isTopActivity = false;

		// Resets bFristCall so the first list result after returning is treated as the first call
		// again.
		bFristCall = true;
		NMConfiguration.getInstance(this).setRefreshListener(this, true);

		if (adView != null)
			adView.pause();
		if (adMob != null)
			adMob.pause();

		super.onPause();
	}

	@Override
	protected void onStop()
	{
		isTopActivity = false;
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		isTopActivity = false;
		// Each ad view is removed from llBanner before being destroyed and released.
		if (adView != null)
		{
			LinearLayout relativeLayout = (LinearLayout) findViewById(R.id.llBanner);
			relativeLayout.removeView(adView);
			adView.destroy();
			adView = null;
		}

		if (adMob != null)
		{
			LinearLayout relativeLayout = (LinearLayout) findViewById(R.id.llBanner);
			relativeLayout.removeView(adMob);
			adMob.destroy();
			adMob = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// The new intent is not passed to setIntent, so onResume keeps reading the extras of the
		// intent that created the activity.
		setQuickMenuMgmt();
		if (NeMoimActivity.getInstance() != null)
			NeMoimActivity.getInstance().closePopviewBanner();
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is rebuilt on every opening. The group-edit item appears when inside a group,
		// or moim management when a moim is set. FLV_MYDIR adds delete and share. Two diagnostic
		// items, 4444 and 5555, are always added.
		menu.clear();

		if (_sgroupId > 0)
		{
			menu.add(0, MENU_ID_MGMT_GROUP, 0, getString(R.string.lb_common_sharedgroup_modify))
				.setIcon(android.R.drawable.ic_menu_edit);
		}
		else if (_moimInfo != null)
		{
			menu.add(0, MENU_ID_MGMT_FILE, 0, getString(R.string.lb_common_sharedgroup_management))
			.setIcon(android.R.drawable.ic_menu_manage);
		}

		if (_flvMode == FLV_MYDIR)
		{
			menu.add(0, MENU_ID_DELETE_FILE, 0, getString(R.string.lb_common_delete))
				.setIcon(android.R.drawable.ic_menu_delete);
			menu.add(0, MENU_ID_SHARE_FILE, 0, getString(R.string.lb_common_shared))
				.setIcon(R.drawable.share);
		}
		
		MenuItem mi = menu.add(0, 4444, 0, "디버깅");
		mi.setIcon(android.R.drawable.ic_menu_agenda);

		menu.add(0,  5555, 0,  "실패정보삭제").setIcon(android.R.drawable.ic_menu_agenda);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Cursor c;
		// Item 4444 writes every row of eight local tables to the debug output through
		// ToolTip.debugCursor, closing each cursor after use.
		if (item.getItemId() == 4444)
		{
			c = MoimDBAdapter.getInstance(this).queryAnyTable("SELECT * FROM SHistory", null);
			ToolTip.debugCursor("SHistoryColumns", c, true);
			c.close();

			c = MoimDBAdapter.getInstance(this).queryAnyTable("SELECT * FROM SFile", null);
			ToolTip.debugCursor("SFileColumns", c, true);
			c.close();
			
			c = MoimDBAdapter.getInstance(this).queryAnyTable("SELECT * FROM SGroup", null);
			ToolTip.debugCursor("SGroupColumns", c, true);
			c.close();
			
			c = MoimDBAdapter.getInstance(this).queryAnyTable("SELECT * FROM SGFMap", null);
			ToolTip.debugCursor("SGFMapColumns", c, true);
			c.close();

			c = MoimDBAdapter.getInstance(this).queryAnyTable("SELECT * FROM SGUMap", null);
			ToolTip.debugCursor("SGUMapColumns", c, true);
			c.close();
			
			c = MoimDBAdapter.getInstance(this).queryAnyTable("SELECT * FROM RelayRequest", null);
			ToolTip.debugCursor("RelayRequestColumns", c, true);
			c.close();

			c = MoimDBAdapter.getInstance(this).queryAnyTable("SELECT * FROM PunchIDHistory", null);
			ToolTip.debugCursor("PunchIDHistColumns", c, true);
			c.close();

			c = MoimDBAdapter.getInstance(this).queryAnyTable("SELECT * FROM PunchFailedHistory", null);
			ToolTip.debugCursor("PunchFailedHistColumns", c, true);
			c.close();

		}

		// Item 5555 empties the two punch history tables. Neither diagnostic id matches a case
		// below, so both fall through to the superclass.
		if (item.getItemId() == 5555)
		{
			MoimDBAdapter.getInstance(this).deleteAnyTable("PunchIDHistory", null, null);
			MoimDBAdapter.getInstance(this).deleteAnyTable("PunchFailedHistory", null, null);
		}

		switch (item.getItemId())
		{
			case MENU_ID_MGMT_FILE:
			{
				// Switches to the group list of the management view.
				changeViewUI(FLV_MYMGMT, -1);
				break;
			}
			case MENU_ID_DELETE_FILE:
			{
				// Delete and share both put the adapter into checkbox mode and relabel the right
				// title button. onDialogButtonClick performs the delete for the checked items.
				EzButton btnRight = (EzButton)findViewById(R.id.ctbar_btnright);
				btnRight.setText(R.string.lb_common_delete);
				btnRight.setVisibility(View.VISIBLE);
				mAdapter.showCheckBox(true);
				mAdapter.notifyDataSetChanged();
				break;
			}
			case MENU_ID_SHARE_FILE:
			{
				EzButton btnRight = (EzButton)findViewById(R.id.ctbar_btnright);
				btnRight.setText(R.string.lb_common_shared);
				btnRight.setVisibility(View.VISIBLE);
				mAdapter.showCheckBox(true);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void	onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(LOG_TAG, "onActivityResult:request:" + requestCode + " result:" + resultCode);
		if (resultCode == RESULT_OK)
		{
			// A file-picker result goes to addNewSharedFile with the popup context. Group creation
			// and group edits just reload, and an edit first takes the new group name from the
			// result.
			if (requestCode == SHARE_NEWFILE)
				addNewSharedFile(context4Popup_, data, null);
			else if (requestCode == SHARE_NEWGROUP)
				refreshData();
			else if (requestCode == SHARE_EDITGROUP)
			{
				_sgroupName = data.getStringExtra("gName");
				refreshData();
			}
		}
		// Reset after any result, including cancellation, so showNewItemView can open the picker
		// again.
		_bOpenedAddMenu = false;
	}


	@Override
	public void onBackPressed()
	{
		Log.d(LOG_TAG, "onBackPressed:" + this.getParent());
		// Inside one of the user's own groups, Back returns to the group list instead of leaving.
		// The server group key is cleared first.
		if (_myUOPK == _ownerUopk && _sgroupId > 0)
		{
			_sgroupGPK = null;
			changeViewUI(_flvMode, -1);
		}
		else if (!_customTitleSupported)
		{
			// Embedded screens ask before closing, because Back here would leave the parent
			// activity.
			AlertDialog.Builder ab = new AlertDialog.Builder(context4Popup_);
			ab.setMessage(R.string.msg_appclose).setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
					FileListViewActivity.super.onBackPressed();
				}
			}).setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.cancel();
				}
			});
			AlertDialog alert = ab.create();
			alert.show();
		}
		else if (_flvMode == FLV_MYDIR && mAdapter.isShowCheckBox())
		{
			// In FLV_MYDIR, Back first leaves checkbox mode and hides the action button before it
			// leaves the screen.
			findViewById(R.id.ctbar_btnright).setVisibility(View.INVISIBLE);
			mAdapter.showCheckBox(false);
			mAdapter.notifyDataSetChanged();
		}
		else
		{
			// Standalone screens finish with RESULT_OK. Embedded ones defer to the parent through
			// super.onBackPressed. Both start NeMoimActivity first if it is not running.
			if (!isChild())
			{
				if (NeMoimActivity.getInstance() == null)
				{
					Intent it = new Intent(this, NeMoimActivity.class);
					startActivity(it);
				}

				setResult(RESULT_OK);
				finish();
			}
			else
			{
				if (NeMoimActivity.getInstance() == null)
				{
					Intent it = new Intent(this, NeMoimActivity.class);
					startActivity(it);
				}

				super.onBackPressed();
			}
		}
	}
	
	/**
	 * Registers the picked paths locally under one rollback key, then sends a single server
	 * request. An existing group of the moim, or _sgroupId when positive, gets an add-file request
	 * to _sgroupGPK. A moim without a group gets a new group named after the moim, with its key as
	 * the target. Otherwise a new auto-named group with no targets is created. popListener is told
	 * of success once, in updateUI code 121.
	 */
	public void addNewSharedFile(Context context, Intent data, AsyncTaskerUIListener popListener)
	{
		_newSFListener = popListener;

		ArrayList<String> sfileList = data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
		if (sfileList.size() > 0)
		{
			FileDataManager fm = FileDataManager.getInstance(this);

			StringBuilder sbF = new StringBuilder();
			// The key is the current time in milliseconds negated, so it is always negative. It is
			// passed with the request, and updateUI hands it back to rollbackSFids if the server
			// rejects the add.
			String sfKey = String.valueOf(-System.currentTimeMillis());
			// Local inserts between the two setRollbackIds calls are tagged with sfKey, so a
			// failed request can undo exactly this batch.
			fm.setRollbackIds(sfKey, true);
			for (int i=0; i<sfileList.size(); i++)
			{
				// Concatenates element 1 of each addSharedFile result, in picker order, into the
				// file list the request sends.
				sbF.append(fm.addSharedFile(sfKey, _sgroupId, sfileList.get(i), null, false, 0, null)[1]);
			}
			fm.setRollbackIds(sfKey, false);

			if (_moimInfo != null)
			{
				_sgroupName = _moimInfo.getTitle();
				_sgroupNameAuto = 0;

				if (_moimInfo.sgid > 0)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						new DoChatNetWorker(context, FileListViewActivity.this, true,
								null, !DoChatNetWorker.canWork())
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new String[] {
												Integer.toString(ChatRequest.IMODE_SFILE_ADD), _sgroupGPK, sbF.toString(),
												sfKey });
					}
					else
					{
						new DoChatNetWorker(context, FileListViewActivity.this, true,
								null, !DoChatNetWorker.canWork())
								.execute(new String[] {
										Integer.toString(ChatRequest.IMODE_SFILE_ADD), _sgroupGPK, sbF.toString(),
										sfKey });
					}
				}
				else
				{
					String targetPks = ProtocolTools.getShareFileTargets(1, _moimInfo.getGPK(), null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						new DoChatNetWorker(context, FileListViewActivity.this, true,
								null, !DoChatNetWorker.canWork())
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new String[] { Integer.toString(ChatRequest.IMODE_SFILE_ADDSGROUP), _sgroupName,
												targetPks, sbF.toString(),
												"1", "0", sfKey});
					}
					else
					{
						new DoChatNetWorker(context, FileListViewActivity.this, true,
								null, !DoChatNetWorker.canWork())
								.execute(new String[] { Integer.toString(ChatRequest.IMODE_SFILE_ADDSGROUP), _sgroupName,
										targetPks, sbF.toString(),
										"1", "0", sfKey });

					}
				}
			}
			else if (_sgroupId > 0)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					new DoChatNetWorker(context, FileListViewActivity.this, true,
							null, !DoChatNetWorker.canWork())
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] {
											Integer.toString(ChatRequest.IMODE_SFILE_ADD), _sgroupGPK,
											sbF.toString(), sfKey  });
				}
				else
				{
					new DoChatNetWorker(context, FileListViewActivity.this, true,
							null, !DoChatNetWorker.canWork())
							.execute(new String[] {
									Integer.toString(ChatRequest.IMODE_SFILE_ADD), _sgroupGPK,
									sbF.toString(), sfKey });
				}
			}
			else
			{
				// An auto-named group takes its name from the picked files, and the flag is set to
				// 1 to mark the name as generated.
				_sgroupName = AndroidTools.getAutoSharedGroupName(this, ChatTools.getSharedGroupName(sfileList));
				_sgroupNameAuto = 1;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					new DoChatNetWorker(context4Popup_, FileListViewActivity.this, true,
							null, !DoChatNetWorker.canWork())
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] { Integer.toString(ChatRequest.IMODE_SFILE_ADDSGROUP), _sgroupName, "",
											sbF.toString(), "1", "0", sfKey});
				}
				else
				{
					new DoChatNetWorker(context4Popup_, FileListViewActivity.this, true,
							null, !DoChatNetWorker.canWork())
							.execute(new String[] { Integer.toString(ChatRequest.IMODE_SFILE_ADDSGROUP), _sgroupName, "",
									sbF.toString(), "1", "0", sfKey });
				}
			}
		}
	}


	/**
	 * True from the start of reloadData until the loader finishes or updateUI runs. While set,
	 * reloadData returns without doing anything.
	 */
	boolean bWorking = false;
	boolean bRecursive = false;
	AsyncTaskerUIListener _newSFListener = null;

	/**
	 * Created with the activity on the main thread. The runnables posted here can therefore touch
	 * the adapter and views even when refreshUI is called from another thread.
	 */
	private Handler mHandler = new Handler();
	private Runnable reloadRun = new Runnable()
	{
		@Override
		public void run()
		{
			mAdapter.notifyDataSetChanged();
		}
	};
	private Runnable reloadDataRun = new Runnable()
	{
		@Override
		public void run()
		{
			changeViewUI(_flvMode, _sgroupId, true);
		}
	};
	/**
	 * True while a reload requested through refreshUI is pending; updateUI and the loader clear
	 * it.
	 */
	private boolean bRefreshWork = false;
	private long refreshFItemId = 0;
	/**
	 * Start of the current two-second window during which refreshUI ignores requests.
	 */
	private long refreshIgnoreTime = 0;
	private MySharedFileLoader _fileLoader = null;
	
	/**
	 * Returns at once while a reload is running. Otherwise it detaches the adapter, empties
	 * mItems, resets both scroll anchors and starts the source for the mode: a near search, the
	 * public list, the local loader for modes 1 to 5, or a friend, moim or address-group request.
	 * If a loader is already running, none is started, and bWorking stays set until that loader
	 * ends.
	 */
	private void reloadData()
	{
		if (bWorking)
			return;

		bWorking = true;
		mListView.getRefreshableView().setAdapter(null);

		mItems.clear();
		mFirstVisibleFid = -1;
		mFirstVisiblePos = 0;

		// The adapter renders rows differently per mode, so it must learn the mode before any data
		// arrives.
		mAdapter.setMode(_flvMode);

		boolean bShowProgress = true;

		if (_flvMode == FLV_NEARFILES)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				new DoChatNetWorker(context4Popup_, FileListViewActivity.this, bShowProgress,
						null, !DoChatNetWorker.canWork())
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[]
								{
										Integer.toString(ChatRequest.IMODE_SFILE_NEARSEARCH),
										Integer.toString(_fileFilterType), searchWord_
								});
			}
			else
			{
				new DoChatNetWorker(context4Popup_, FileListViewActivity.this, bShowProgress,
						null, !DoChatNetWorker.canWork())
						.execute(new String[]
								{
										Integer.toString(ChatRequest.IMODE_SFILE_NEARSEARCH),
										Integer.toString(_fileFilterType), searchWord_
								});
			}
		}
		else if (_flvMode == FLV_TABSHARELIST)
		{
			// The public list is a single level, so the up-directory button is hidden.
			findViewById(R.id.upDirectoryButton).setVisibility(View.GONE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				new DoChatNetWorker(context4Popup_, FileListViewActivity.this, bShowProgress,
						null, !DoChatNetWorker.canWork())
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[]
								{
										Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW), _sType,
										Long.toString(_targetPk),
										Integer.toString(_fileFilterType), searchWord_,
										Long.toString(mFirstVisibleFid), listMode, "50", "0"
								});
			}
			else
			{
				new DoChatNetWorker(context4Popup_, FileListViewActivity.this, bShowProgress,
						null, !DoChatNetWorker.canWork())
						.execute(new String[]
								{
										Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW), _sType, Long.toString(_targetPk),
										Integer.toString(_fileFilterType), searchWord_,
										Long.toString(mFirstVisibleFid), listMode, "50", "0"
								});
			}
		}
		else if (_flvMode == FLV_MYMGMT || _flvMode <= FLV_MYDIR)
		{
			if (canWorkShareFileLoader())
				new MySharedFileLoader().execute(new String[] { Long.toString(_sgroupId) });
		}
		else
		{
			String addClude = "0";
			if (_flvMode == FLV_LISTFRNDS || _flvMode == FLV_LISTMOIM
					|| _flvMode == FLV_LISTADDRGROUP)
				addClude = "1";

			// Reset again so full reloads of these lists always start from the top, with anchor
			// -1.
			mFirstVisibleFid = -1;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				new DoChatNetWorker(context4Popup_, FileListViewActivity.this, bShowProgress,
						null, !DoChatNetWorker.canWork())
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[]
								{
										Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW), _sType, Long.toString(_targetPk),
										Integer.toString(_fileFilterType), searchWord_,
										Long.toString(mFirstVisibleFid), listMode, "50", addClude
								});
			}
			else
			{
				new DoChatNetWorker(context4Popup_, FileListViewActivity.this, bShowProgress,
						null, !DoChatNetWorker.canWork())
						.execute(new String[]
								{
										Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW), _sType, Long.toString(_targetPk),
										Integer.toString(_fileFilterType), searchWord_,
										Long.toString(mFirstVisibleFid), listMode, "50", addClude
								});
			}

		}
	}

	/**
	 * Opens the file picker for new shared files after checking the network. _bOpenedAddMenu stops
	 * taps from stacking pickers until onActivityResult clears it.
	 */
	public void showNewItemView()
	{
		if (!_bOpenedAddMenu)
		{
			if (!NetUtils.isNetworkAvailable(this))
			{
				ShowMessage(getString(R.string.msg_checknetwork));
				return;
			}

			_bOpenedAddMenu = true;


			Intent i = new Intent("com.syravio.androidfilebrowser.SELECT_FILE_ACTION", null,
					context4Popup_, FileBrowserActivity.class);

			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("com.syravio.androidfilebrowser.selectType", 1);
			// In the embedded management tab, the parent starts the picker, so the result is
			// delivered to the parent activity rather than to this one.
			if (_flvMode == FLV_TABMYMGMT)
				getParent().startActivityForResult(i, SHARE_NEWFILE);
			else
				startActivityForResult(i, SHARE_NEWFILE);
		}
	}

	public void ShowMessage(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Dispatches on the clicked view's tag. A String is a bulk command that runs in
	 * MySharedFileLoader after confirmation. A CustomShareFileDialog opens a chat with the
	 * selected file's owner. Any other tag is a view whose own tag holds the row's FileItem.
	 */
	private final View.OnClickListener attachFileListener = new View.OnClickListener()
	{
		public void onClick(final View v)
		{
			if (v.getTag() instanceof String)
			{
				final String _cmd = (String)v.getTag();
				if (_cmd != null)
				{
					int msgContentID = 0;
					if (_cmd.equals("_DELDNDONE"))
						msgContentID = R.string.lb_cenb_flva_complitelist_alldelelete_filebox;
					else if (_cmd.equals("_DELUPDONE"))
						msgContentID = R.string.lb_cenb_flva_complitelist_alldelelete;
					else if (_cmd.equals("_DELFAILNOMORE"))
						msgContentID = R.string.lb_cenb_flva_failedlist_alldelelete_filebox;
					else if (_cmd.equals("_CANCELALL"))
						msgContentID = R.string.lb_cenb_flva_sharedfile_cancel_all;
					else if (_cmd.equals("_CANCELALLREQ"))
					{
						if (_flvMode == FLV_MYDOWNLOAD)
							msgContentID = R.string.lb_cenb_flva_sharedfile_cancel_allreqsnd;
						else
							msgContentID = R.string.lb_cenb_flva_sharedfile_cancel_allreqrcv;
					}

					// Tokens without a message resource leave msgContentID at 0 and do nothing.
					if (msgContentID > 0)
					{
						CustomDialog.Builder customBuilder = new CustomDialog.Builder(context4Popup_);
						customBuilder
								.setTitle(R.string.app_name)
								.setMessage(msgContentID)
								.setPositiveButton(R.string.lb_ok,
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.dismiss();

												new MySharedFileLoader().execute(new String[] { _cmd });
											}
										})
								.setNegativeButton(R.string.lb_cancel,
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.cancel();
											}
										});

						Dialog dialog = customBuilder.create();
						if (dialog != null)
							dialog.show();
					}
				}
			}
			else if (v.getTag() instanceof CustomShareFileDialog)
			{
				// 파일 소유자와의 채팅 진입.
				((Dialog)v.getTag()).dismiss();


				// Builds a single-member chat from the owner's phone and name, resolves the local
				// member id and room, and opens the chat. _selFileItem was set by the row click
				// that opened the dialog.
				BaseMember bm = new BaseMember(_selFileItem.ownerPhone, _selFileItem.ownerName);
				bm.setUOPK(_selFileItem.ownerUopk);

				MoimDBAdapter dba = MoimDBAdapter.getInstance(FileListViewActivity.this);
				bm.setId(dba.getMemberID(_selFileItem.ownerUopk, bm));

				ArrayList<BaseMember> mChatMemberList = new ArrayList<BaseMember>();
				mChatMemberList.add(bm);

				long roomID = ChatDataManager.getInstance(FileListViewActivity.this).getRoomID(
						mChatMemberList, true, false);
				ChatTools.startChatView(FileListViewActivity.this, roomID, "", mChatMemberList,
						1, 0, false);
			}
			else
			{
				_selFileItem = (FileItem) ((View)v.getTag()).getTag();
				// A non-negative cType marks a cloud-style item. In friend, moim and address-group
				// lists, an item with a download URL needs both storage permissions. Without them
				// only the permission request is made, and the user must tap again after granting.
				if (_selFileItem.cType >= 0)
				{
					// 클라우드 파일인 경우 저장소 권한을 체크한다.
					if (_selFileItem.downUrl != null &&
							(_flvMode == FLV_LISTFRNDS ||
									_flvMode == FLV_LISTMOIM ||
									_flvMode == FLV_LISTADDRGROUP))
					{
						boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(FileListViewActivity.this,
								Manifest.permission.READ_EXTERNAL_STORAGE);
						boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(FileListViewActivity.this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE);

						if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE)
						{
							AndroidTools.cloudFileClick(FileListViewActivity.this, _selFileItem, null,
									false);
						}
						else
						{
							ArrayList<String> arrReqPermission = new ArrayList<>();
							if (!bREAD_EXTERNAL_STORAGE)
								arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);

							if (!bWRITE_EXTERNAL_STORAGE)
								arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

							AppPermissionUtil.requestPermission(FileListViewActivity.this, null, arrReqPermission.toArray(new String[0]),
									0);
						}
					}
					else
					{
						CustomShareFileDialog.Builder customBuilder;

						// History statuses are offset by 20 here: 28 gives 8 and offers Open, 36
						// gives 16 and shows the DownloadManager failure reason, and any other
						// value gets a different negative-button label.
						int downstatus = _selFileItem.shstatus - 20;

						customBuilder = new CustomShareFileDialog.Builder(FileListViewActivity.this);
						customBuilder
								.setTitle(R.string.lb_common_sharedfile)
								.setShareFileInfo(_selFileItem.ownerUopk, _selFileItem.fileName, attachFileListener);

						int ngbutton_title_rc;

						if (_selFileItem.alternateProfileCode != -1)
						{
							// Inside this branch the argument always evaluates to false, so the
							// file details are hidden and only the name is shown as the message.
							customBuilder.setShowFileInfo(_selFileItem.alternateProfileCode == -1);
							customBuilder.setMessage(_selFileItem.fileName);
						}

						if (downstatus == 8)
						{
							customBuilder.setPositiveButton(R.string.lb_common_open,
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
											Uri uriFile = Uri.parse(_selFileItem.filePath);
											File file = new File(uriFile.getPath());
											AndroidTools.openLinkApp(FileListViewActivity.this, file);
										}
									});

							ngbutton_title_rc = R.string.lb_dellist;
						}
						else if (downstatus == 16)
						{
							ngbutton_title_rc = R.string.lb_dellist;

							int reason = -1;

							DownloadManager _downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
							DownloadManager.Query query = new DownloadManager.Query();

							// sgseq is used as the DownloadManager id. When no download row
							// matches, the reason shown stays -1.
							query.setFilterById(_selFileItem.sgseq);

							Cursor cursor = _downloadManager.query(query);
							if (cursor.getCount() > 0)
							{
								cursor.moveToFirst();

								reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
							}
							cursor.close();

							String errMsg = String.format(getString(R.string.msg_error_downlaodmanager), reason);
							customBuilder.setMessage(errMsg);
						}
						else
						{
							ngbutton_title_rc = R.string.menu_cfcm_m4;
						}

						customBuilder
								.setNegativeButton(ngbutton_title_rc,
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.cancel();

												// Unless the download is in the Open state, it is
												// removed from DownloadManager before the history
												// row is deleted by _id. updateUI(-9) then rebinds
												// the list and reloads.
												if (_selFileItem.shstatus - 20 != 8)
												{
													DownloadManager _downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
													_downloadManager.remove(_selFileItem.sgseq);
												}

												MoimDBAdapter.getInstance(FileListViewActivity.this).deleteSHistory(_selFileItem._id);
												FileListViewActivity.this.updateUI(-9);
											}
										});

						Dialog dialog = customBuilder.create();
						if (dialog != null)
							dialog.show();
					}
				}
				else if (_selFileItem.fType == 9)
				{
					_sgroupName = _selFileItem.fileName;
					_sgroupNameAuto = _selFileItem.shstatus;
					_sgroupGPK = Long.toString(_selFileItem.fileid);
					_targetPk = _selFileItem.sgseq;
					changeViewUI(_flvMode, _selFileItem.fileuid);
				}
				else if (_flvMode == FLV_MYDIR)
					openContextMenu(mListView);
				else
				{
					// Items with status -2 ignore the click. Otherwise sharedFileClick handles the
					// item once storage permissions are granted, and a return value of 9 opens the
					// row's context menu.
					if (_selFileItem.shstatus != -2)
					{
						boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(FileListViewActivity.this,
								Manifest.permission.READ_EXTERNAL_STORAGE);
						boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(FileListViewActivity.this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE);

						if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE)
						{
							if (AndroidTools.sharedFileClick(context4Popup_, _flvMode, _selFileItem, FileListViewActivity.this, null, attachFileListener) == 9)
								openContextMenu(mListView);
						}
						else
						{
							ArrayList<String> arrReqPermission = new ArrayList<>();
							if (!bREAD_EXTERNAL_STORAGE)
								arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);

							if (!bWRITE_EXTERNAL_STORAGE)
								arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

							AppPermissionUtil.requestPermission(FileListViewActivity.this, null, arrReqPermission.toArray(new String[0]),
									0);
						}
					}
				}
			}
		}
	};

	public void refreshData()
	{
		refreshData(false);
	}
	
	/**
	 * A pending profile popup swallows exactly one refresh. Otherwise the tab badges are
	 * optionally updated, through the main screen when it exists, and a forced reload of the
	 * current mode and group follows.
	 */
	public void refreshData(boolean bRefreshTab)
	{
		Log.e(LOG_TAG, "refreshData called:" + bRefreshTab + " bPopProfile:" + bPopProfile);
		if (bPopProfile)
		{
			bPopProfile = false;
		}
		else
		{
			if (bRefreshTab)
			{
				if (NeMoimActivity.getInstance() != null)
					NeMoimActivity.getInstance().updateBadgeInfoByThread(5);
				else
					AndroidTools.badgeCountUpdate(this);
			}

			changeViewUI(_flvMode, _sgroupId, true);
		}
	}

	/**
	 * Re-attaches the adapter, ends the pull indicator and scrolls back to mFirstVisiblePos, which
	 * AddItem has kept pointing at the same item.
	 */
	public void refreshList()
	{
		if (mAdapter != null)
		{
			mListView.setAdapter(mAdapter);
			mListView.onRefreshComplete();
			mAdapter.notifyDataSetChanged();
			mListView.getRefreshableView().setSelection(mFirstVisiblePos);
			mListView.invalidate();
		}
	}

	/**
	 * Handles refresh types 20 to 22 only. While a reload is pending, the first request opens a
	 * 2000 ms window; with the first at t=0, one at t=1500 is dropped and one at t=2100 restarts
	 * the window and goes through. strData[0] read as an id decides what happens: a positive id
	 * redraws, -1 posts a full reload when none is pending, and anything else clears bRefreshWork.
	 */
	@Override
	public boolean refreshUI(int type, String... strData)
	{
		boolean bRet = false;
		if (type == 20 || type == 21 || type == 22)
		{
			// 갱신 작업 중에는 2초 이내의 요청을 무시한다.
			if (bRefreshWork)
			{
				if (refreshIgnoreTime == 0)
					refreshIgnoreTime = System.currentTimeMillis();

				long ctime = System.currentTimeMillis();
				if (ctime - refreshIgnoreTime < 2000)
					return true;

				refreshIgnoreTime = ctime;
			}

			refreshFItemId = 0;
			if (mItems != null && strData != null && strData.length > 0)
				refreshFItemId = ToolTip.getLongValue(strData[0]);

			if (refreshFItemId > 0)
				mHandler.post(reloadRun);
			else if (refreshFItemId == -1)
			{
				if (!bRefreshWork)
				{
					bRefreshWork = true;
					mHandler.post(reloadDataRun);
				}
			}
			else
				bRefreshWork = false;

			bRet = true;
		}

		return bRet;
	}

	/**
	 * Each worker or loader start detaches the adapter. The list stays empty until updateUI or
	 * refreshList attaches it again.
	 */
	@Override
	public void preExecute(int cmdType, String... strData)
	{
		mListView.setAdapter(null);
	}

	/**
	 * Set on pause and cleared by the first list result afterwards.
	 */
	private boolean bFristCall = true;

	/**
	 * Per-item callback from DoChatNetWorker. A -1004 answer to a file request marks the selected
	 * item -1 and re-requests the file through FileDataManager. Outmodes 146 and 148 each carry
	 * one file, which is merged into mItems through AddItem. Returns true when the response was
	 * consumed, including items deliberately skipped, and false for any other outmode.
	 */
	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map resParams)
	{
		if (_command.equals(String.valueOf(ChatRequest.IMODE_SFILE_REQUEST)) && outmode.equals("-1004"))
		{
			_selFileItem.shstatus = -1;
			FileDataManager.getInstance(this).requestSFile(1, _selFileItem);
		}
		else if (outmode.equals("146") || outmode.equals("148"))
		{
			long fileId = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(21), 0);
			long fileUId = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(22), 0);
			long uopk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(25), 0);
			long udpk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(31), 0);
			int fType = ProtocolTools.getIntValue(resParams, ChatResponse.getKey(19), 0);
			String fileName = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(11));
			int fileSize = ProtocolTools.getIntValue(resParams, ChatResponse.getKey(24), 0);
			String sname = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(7));
			// The date arrives in seconds and is stored in milliseconds, so 1000 becomes 1000000.
			long fileDate = ProtocolTools.getLongValue(resParams, "PI3", 0) * 1000L;
			int existThumb = ProtocolTools.getIntValue(resParams, "PI4", 0);
			int isCloud = ProtocolTools.getIntValue(resParams, "PI11", 0); // 0: 일반, 1: 클라우드
			int cloudKind = ProtocolTools.getIntValue(resParams, "PI12", 0);
			String cloudUrl = ProtocolTools.getStringValue(resParams, "PSX11");
			String cloudKey = ProtocolTools.getStringValue(resParams, "PSX12");
			String isSecret = ProtocolTools.getStringValue(resParams, "PS1");
			long secKeyVer = ProtocolTools.getLongValue(resParams, "PL1", 0);
			int alternateProfileCode = ProtocolTools.getIntValue(resParams, "PI5", -1);

			// Secret files are shown only in an accepted moim's list with a key matching their key
			// version; name, URL and key are then decoded with that key. Any other secret file is
			// dropped.
			if ("Y".equals(isSecret))
			{
				MoimSecKeysItem moimSecKeysItem = null;
				if (_moimInfo != null)
					moimSecKeysItem = MoimTools.getMoimSecretKeysItem(this, -1, _moimInfo.getId(), secKeyVer);
				if (_flvMode == FLV_LISTMOIM && _sType == "1" && _moimInfo != null
						&& _moimInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_ACCEPTED
						&& moimSecKeysItem != null && moimSecKeysItem.getSecretKey() != null)
				{
					fileName = MoimTools.decodeMsg(fileName, moimSecKeysItem.getSecretKey());
					if (isCloud == 1)
					{
						cloudUrl = MoimTools.decodeMsg(cloudUrl, moimSecKeysItem.getSecretKey());
						cloudKey = MoimTools.decodeMsg(cloudKey, moimSecKeysItem.getSecretKey());
					}
				}
				else
					// 상세정보를 조회할 수 없는 비밀모임 파일은 표시하지 않는다.
					return true;
			}

			// Cloud files are matched to local history by download URL and get fileuid -1. Other
			// files are matched by owner and file id. A missing history row leaves status -9 and
			// no path.
			if (isCloud == 1)
			{
				Cursor c = MoimDBAdapter.getInstance(this).getSHistoryByDownurl(uopk, cloudUrl);

				int shstatus = -9;
				String filePath = null;
				if (c.getCount() > 0)
				{
					int idxS = c.getColumnIndex("status");
					if (!c.isNull(idxS))
						shstatus = c.getInt(idxS);

					filePath = c.getString(c.getColumnIndex("fileName"));
				}
				c.close();

				// Outmode 148 leaves out files whose local history status is 7, and sets the
				// sender's name as the owner name for those it shows.
				if (outmode.equals("148") && shstatus == 7)
					return true;


				FileItem fi = new FileItem(fileId, -1, uopk, udpk, MoimDBAdapter.getInstance(this).getCachedPhone(uopk), fType, fileName, fileSize, fileDate, shstatus, 'N');
				fi.filePath = filePath;
				fi.cType = cloudKind;
				fi.downUrl = cloudUrl;
				fi.cFileKey = cloudKey;
				if (outmode.equals("148"))
					fi.ownerName = sname;

				AddItem(fi);
			}
			else
			{
				Cursor c = MoimDBAdapter.getInstance(this).getSHistory(uopk, fileId);

				int shstatus = -9;
				String filePath = null;
				if (c.getCount() > 0)
				{
					int idxS = c.getColumnIndex("status");
					if (!c.isNull(idxS))
						shstatus = c.getInt(idxS);

					filePath = c.getString(c.getColumnIndex("fileName"));
				}
				c.close();

				if (outmode.equals("148") && shstatus == 7)
					return true;

				FileItem fi = new FileItem(fileId, fileUId, uopk, udpk, MoimDBAdapter.getInstance(this).getCachedPhone(uopk), fType, fileName, fileSize, fileDate, shstatus, 'N');
				fi.filePath = filePath;
				fi.existThumb = existThumb;
				fi.alternateProfileCode = alternateProfileCode;
				if (outmode.equals("148"))
					fi.ownerName = sname;

				AddItem(fi);
			}

			return true;
		}

		return false;
	}

	/**
	 * Completion callback for workers. It always clears both busy flags and re-attaches the
	 * adapter. -9 only reloads. Otherwise strData[0] is the command code (-1 if it does not
	 * parse), strData[1] is "0" on success and strData[2] is the error shown in parentheses. Every
	 * branch past the null check returns false.
	 */
	@Override
	public boolean updateUI(int cmdType, String... strData)
	{
		boolean bRet = true;

		bRefreshWork = false;
		bWorking = false;

		mListView.setAdapter(mAdapter);
		mListView.onRefreshComplete();
		mAdapter.notifyDataSetChanged();

		if (cmdType == -9)
		{
			refreshData();
		}
		else if (strData == null)
		{
			bRet = false;
		}
		else
		{
			int _cmd = -1;
			try
			{
				_cmd = Integer.parseInt(strData[0]);
			}
			catch(Exception e){}

			// Code 146, the list fetch, ends with refreshList so the saved scroll position is
			// restored.
			if (_cmd == 146)
			{
				refreshList();
				if (_cmd == 146 && bFristCall)
				{
					bFristCall = false;
				}
			}
			else if (_cmd == 107)
			{
				// After the group is deleted, the moim's sgroupID column is set to NULL so the
				// moim no longer points at it, and the list is rebuilt.
				if (strData[1].equals("0"))
				{
					if (_moimInfo != null)
					{
						ContentValues initialValues = new ContentValues();
						initialValues.putNull("sgroupID");
						MoimDBAdapter.getInstance(this).updateAnyTable("Moim", "_id="+_moimInfo.getId(), null, initialValues);
					}
					
					mItems.clear();

					refreshData();
				}
				else
					AndroidTools.showCustomDialog(context4Popup_, 9001, getString(R.string.lb_cenb_flva_filesharedgroup_delete_fail)+"("+strData[2]+")");
			}
			else if (_cmd == 101)
			{
			}
			else if (_cmd == 121)
			{
				// Code 121 is the file-add result. Success reloads and notifies the popup listener
				// once, then drops it. Failure rolls back the locally added ids with the key in
				// strData[4], when present, and reports the error.
				if (strData[1].equals("0"))
				{
					refreshData();
					if (_newSFListener != null)
					{
						_newSFListener.updateUI(cmdType, strData);
						_newSFListener = null;
					}
				}
				else
				{
					if (strData.length > 4)
						FileDataManager.getInstance(this).rollbackSFids(strData[4], _sgroupId);

					AndroidTools.showCustomDialog(context4Popup_, 9001, getString(R.string.lb_filesharedgroup_add_fail)+"("+strData[2]+")");
				}
			}
			else if (_cmd == 127 || _cmd == 128)
			{
				if (strData[1].equals("0"))
					refreshData();
				else
					AndroidTools.showCustomDialog(context4Popup_, 9001, getString(R.string.msg_sharedfile_delete_fail)+"("+strData[2]+")");
			}
			else if (_cmd == 151)
			{
				if (strData[1].equals("0"))
				{
					AndroidTools.showCustomDialog(context4Popup_, 9001, getString(R.string.msg_sharedfile_request));
					refreshData();
				}
				else
				{
					AndroidTools.showCustomDialog(context4Popup_, 9001, getString(R.string.msg_sharedfile_request_fail)+"("+strData[2]+")");
				}
			}
			else if (_cmd == 157)
			{
				// Code 157 sets the file's request status to 11 on success. Whatever the result,
				// the shared relation with the owner is rechecked afterwards.
				if (strData[1].equals("0"))
				{
					FileDataManager.getInstance(context4Popup_).setRequestSFileStatus(_selFileItem.ownerUdpk, _selFileItem.fileid, 11);
					refreshData();
				}
				else
				{
					AndroidTools.showCustomDialog(context4Popup_, 9001, getString(R.string.msg_sharedfile_requestcancel_fail)+"("+strData[2]+")");
				}

				FileDataManager.getInstance(this).checkSharedRelation(_selFileItem.ownerUdpk);
			}
			else if (_cmd == 156)
			{
				if (strData[1].equals("0"))
				{
					// Code 156 sets the request status back to 0 on success.
					FileDataManager.getInstance(context4Popup_).setRequestSFileStatus(_selFileItem.ownerUdpk, _selFileItem.fileid, 0);
					refreshData();
				}
				else
				{
					AndroidTools.showCustomDialog(context4Popup_, 9001, getString(R.string.lb_cenb_flva_sharedfile_request_accept_fail)+"("+strData[2]+")");
				}
			}
			else if (_cmd == 154)
			{
				if (strData[1].equals("0"))
				{
					refreshData();
				}
				else
				{
					AndroidTools.showCustomDialog(context4Popup_, 9001, getString(R.string.lb_cenb_flva_sharedfile_request_reject_fail)+"("+strData[2]+")");
				}


				// As with 157, the owner relation is rechecked after a 154 result, success or not.
				FileDataManager.getInstance(this).checkSharedRelation(_selFileItem.ownerUdpk);
			}

			bRet = false;
		}

		return bRet;
	}


	/**
	 * Accept or reject dialog for a share request on the tapped row. The row's tag must be its
	 * FileItem.
	 */
	private final View.OnClickListener mBtnListener = new View.OnClickListener()
	{
		public void onClick(final View v)
		{
			_selFileItem = (FileItem)v.getTag();

			CustomDialog.Builder customBuilder = new CustomDialog.Builder(context4Popup_);
			customBuilder
					.setTitle(R.string.lb_common_shared)
					.setMessage(R.string.lb_cenb_flva_sharedfile_accept)
					.setPositiveButton(R.string.lb_common_accept,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// Accept sends 'fileid;' followed by the owner's failed punch
									// ids, then alternateProfileCode and a closing '%'.
									String failedInfo = String.valueOf(_selFileItem.fileid) + ";"
											+ PresenceManager.getInstance(FileListViewActivity.this).getFailedPunchIDs(_selFileItem.ownerUdpk)
											+ _selFileItem.alternateProfileCode +"%";

									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									{
										new DoChatNetWorker(context4Popup_, FileListViewActivity.this, true,
												null, !DoChatNetWorker.canWork())
												.executeOnExecutor(
														AsyncTask.THREAD_POOL_EXECUTOR,
														new String[] { Integer.toString(ChatRequest.IMODE_SFILE_REQUEST_ACCEPT), failedInfo });
									}
									else
									{
										new DoChatNetWorker(context4Popup_, FileListViewActivity.this, true,
												null, !DoChatNetWorker.canWork())
												.execute(new String[] { Integer.toString(ChatRequest.IMODE_SFILE_REQUEST_ACCEPT), failedInfo });
									}

									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.lb_common_reject,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									MoimDBAdapter dba = MoimDBAdapter.getInstance(context4Popup_);
									// Reject deletes the local history row before counting jobs.
									// An owner left with none under codes 99 and 97 is sent as
									// 'udpk%' in the third argument, and an empty string is sent
									// otherwise.
									dba.deleteSHistory(_selFileItem.ownerUdpk, _selFileItem.fileid);

									int nSHJob = dba.getCountSHJob(99, _selFileItem.ownerUdpk);
									int nAskedSHJob = dba.getCountSHJob(97, _selFileItem.ownerUdpk);
									String noRelatedUser = "";
									if (nSHJob == 0 && nAskedSHJob == 0)
										noRelatedUser = _selFileItem.ownerUdpk + "%";

									// For file 42, uid 7 and owner 1001, this produces
									// '0;42;7;1001%', the same entry format the bulk deny uses.
									String rejectInfos = "0;"+_selFileItem.fileid+";"+_selFileItem.fileuid+";"+_selFileItem.ownerUdpk+"%";

									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									{
										new DoChatNetWorker(context4Popup_, FileListViewActivity.this, true,
												null, !DoChatNetWorker.canWork())
												.executeOnExecutor(
														AsyncTask.THREAD_POOL_EXECUTOR,
														new String[] { Integer.toString(ChatRequest.IMODE_SFILE_REQUEST_DENY), rejectInfos, noRelatedUser });
									}
									else
									{
										new DoChatNetWorker(context4Popup_, FileListViewActivity.this, true,
												null, !DoChatNetWorker.canWork())
												.execute(new String[] { Integer.toString(ChatRequest.IMODE_SFILE_REQUEST_DENY), rejectInfos, noRelatedUser });
									}


									dialog.dismiss();
								}
							});

			Dialog dialog = customBuilder.create();
			if (dialog != null)
				dialog.show();
		}
	};

	/**
	 * Switches the state to the management tab and detaches the adapter without starting a load;
	 * the caller must trigger one.
	 */
	public void viewTabMyMgmt()
	{
		mListView.getRefreshableView().setAdapter(null);
		_ownerUopk = NMConfiguration.getInstance(this).getUOPK();
		_ownerName = NMConfiguration.getInstance(this).getUserName();
		_sType = null;
		_sgroupId = -1;
		_flvMode = FLV_TABMYMGMT;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// View.OnClickListener Interface
	@Override
	public void onClick(View v)
	{
		// The STF subtab buttons switch modes in place. Search reads edtSearch and forces a
		// reload. TF0 and TF1 start a new instance of this activity in upload or download mode for
		// the user's own key. TF3 opens NearFriendActivity.
		if (v.getId() == R.id.btnSTF0)
		{
			if (_flvMode != FLV_MYDOWNLOAD)
				changeViewUI(FLV_MYDOWNLOAD, -1);
		}
		else if (v.getId() == R.id.btnSTF1)
		{
			if (_flvMode != FLV_MYUPLOAD)
				changeViewUI(FLV_MYUPLOAD, -1);
		}
		else if(v.getId() == R.id.btnSearch)
		{
			EditText edtSearch = (EditText)findViewById(R.id.edtSearch);
			searchWord_ = edtSearch.getText().toString();
			changeViewUI(_flvMode, _sgroupId, true);
		}
		else if (v.getId() == R.id.btnTF0)
		{
			Intent intent = new Intent(this, FileListViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			intent.putExtra("flvMode", FLV_MYUPLOAD);
			intent.putExtra("ownerUopk", NMConfiguration.getInstance(this).getUOPK());
			intent.putExtra("ownerName", NMConfiguration.getInstance(this).getUserName());
			startActivity(intent);
		}
		else if (v.getId() == R.id.btnTF1)
		{
			Intent intent = new Intent(this, FileListViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			intent.putExtra("flvMode", FLV_MYDOWNLOAD);
			intent.putExtra("ownerUopk", NMConfiguration.getInstance(this).getUOPK());
			intent.putExtra("ownerName", NMConfiguration.getInstance(this).getUserName());
			startActivity(intent);
		}
		else if (v.getId() == R.id.btnTF3)
		{
			Intent intent = new Intent(this, NearFriendActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);
		}
	}

	/**
	 * True when no loader exists or the last one is no longer running.
	 */
	public boolean canWorkShareFileLoader()
	{
		return (_fileLoader == null || _fileLoader.getStatus() != AsyncTask.Status.RUNNING);
	}

	public void setQuickMenuMgmt()
	{
	}

	public void setPopProfileTrue()
	{
		if (_flvMode == FLV_TABSHARELIST)
			bPopProfile = true;
	}
	
	private void checkPresenceNfo()
	{
		// The visible positions are shifted down by one and clamped to mItems; the loop excludes
		// lpos.
		int fpos = mListView.getRefreshableView().getFirstVisiblePosition() - 1;
		if (fpos < 0)
			fpos = 0;

		int lpos = mListView.getRefreshableView().getLastVisiblePosition() - 1;
		if (lpos > mItems.size())
			lpos = mItems.size();

		if (lpos < 0)
			lpos = mItems.size()-1;

		ArrayList<Long> qryKey = new ArrayList<Long>();

		long myudpk = NMConfiguration.getInstance(this).getUDPK();
		StringBuilder sbPRSUser = new StringBuilder();

		int uc = 0;
		FileItem fitem;

		PresenceManager prm = PresenceManager.getInstance(this);
		while (fpos < lpos)
		{
			fitem = mItems.get(fpos);
			// Collects each distinct owner other than the user, with a positive key and no cached
			// presence info. Their udpk values are written in upper-case hex and joined by ';', so
			// 255 and 4096 give 'FF;1000'. A single broadcast with command 402 then requests their
			// presence.
			if (fitem.ownerUopk > 0 && fitem.ownerUdpk != myudpk && !qryKey.contains(fitem.ownerUdpk))
			{
				if (prm.getPRSInfo(fitem.ownerUdpk) == null)
				{
					if (uc > 0)
						sbPRSUser.append(";");
					uc++;

					sbPRSUser.append(Long.toHexString(mItems.get(fpos).ownerUdpk).toUpperCase());
					qryKey.add(Long.valueOf(fitem.ownerUdpk));
				}
			}

			fpos++;
		}

		if (qryKey.size() > 0)
		{
			Intent it = new Intent(getString(R.string.BCMSG_PRS_ACTION));
			it.putExtra("_PRS_CMD_", 402);
			it.putExtra("_PRS_PARAMS_", sbPRSUser.toString());
			sendBroadcast(it);
		}

		qryKey.clear();
	}

	/**
	 * An explicit cbTitle extra wins. Otherwise the title follows the mode, then the moim title,
	 * then the owner's name when the target is not the user, and finally the shared-folder label.
	 */
	private void initTitle(Intent it)
	{
		String title = it.getStringExtra("cbTitle");
		if (title == null)
		{
			if (_flvMode == FLV_MYDOWNLOAD)
				title = getString(R.string.lb_sm_download);
			else if (_flvMode == FLV_MYUPLOAD)
				title = getString(R.string.lb_sm_upload);
			else if (_flvMode == FLV_MYDIR)
				title = getString(R.string.lb_sm_myfile);
			else if (_moimInfo != null)
			{
				title = _moimInfo.getTitle();
			}
			else if (NMConfiguration.getInstance(this).getUOPK() != _targetPk)
				title = _ownerName;
			else
				title = getString(R.string.lb_common_sharedfolder);
		}

		EzButton btnLeft = (EzButton) findViewById(R.id.ctbar_btnleft);
		btnLeft.setText(title);
	}

	/**
	 * Adjusts the chrome for the current mode. Inside a group, the up button is shown and the
	 * right button reads modify. FLV_MYDIR labels the right button after the mode it came from.
	 * The search layer shows only in the public list, except in the near and popup views, which
	 * keep theirs. The popup list shows the current filter's label. Every branch hides
	 * layoutSubtab.
	 */
	private void resetViewUI()
	{
		if (_flvMode > FLV_MYMGMT)
			findViewById(R.id.upDirectoryButton).setVisibility(View.GONE);
		else
		{
			if ((_flvMode == FLV_TABMYMGMT || _flvMode == FLV_MYMGMT) && _sgroupId > 0)
			{
				findViewById(R.id.upDirectoryButton).setVisibility(View.VISIBLE);

				if (_customTitleSupported)
					((EzButton) findViewById(R.id.ctbar_btnright)).setText(R.string.lb_common_modify);
			}
			else
			{
				findViewById(R.id.upDirectoryButton).setVisibility(View.GONE);
				if (_customTitleSupported)
				{
					if (_flvMode > FLV_MYDIR)
					{
						EzButton btnRight = (EzButton) findViewById(R.id.ctbar_btnright);
						btnRight.setText("추가");
					}
					else if (_flvMode == FLV_MYDIR)
					{
						if (_fromFlvMode == FLV_MYDOWNLOAD)
						{
							EzButton btnRight = (EzButton) findViewById(R.id.ctbar_btnright);
							btnRight.setText(R.string.lb_sm_download);
						}
						else if (_fromFlvMode == FLV_MYUPLOAD)
						{
							EzButton btnRight = (EzButton) findViewById(R.id.ctbar_btnright);
							btnRight.setText(R.string.lb_sm_upload);
						}
					}
				}
			}
		}

		if (_flvMode == FLV_TABSHARELIST && _headerLayout != null)
		{
			View view = _headerLayout.findViewById(R.id.layerSearch);
			if (view != null)
				view.setVisibility(View.VISIBLE);
		}
		else
		{
			if (_headerLayout != null)
			{
				if (_flvMode != FLV_NEARFILES && _flvMode != FLV_POPSHARELIST)
					_headerLayout.findViewById(R.id.layerSearch).setVisibility(View.GONE);
			}
		}

		if (_flvMode == FLV_POPSHARELIST)
		{
			EzButton btnRight = (EzButton) findViewById(R.id.ctbar_btnright);
			btnRight.setText(getFilterDisplayMenu(_fileFilterType));
		}

		if (_flvMode == FLV_MYDOWNLOAD)
		{
			findViewById(R.id.layoutSubtab).setVisibility(View.GONE);
		}
		else if (_flvMode == FLV_MYUPLOAD)
		{
			findViewById(R.id.layoutSubtab).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.layoutSubtab).setVisibility(View.GONE);
		}
	}

	private void changeViewUI(int toFlvMode, long groupId)
	{
		changeViewUI(toFlvMode, groupId, false);
	}

	/**
	 * Records the previous mode and group only when the mode actually changes, then applies the
	 * new mode and group and refreshes the chrome. A reload follows when the recorded mode or
	 * group differs or when one is forced. _fromFlvMode keeps the mode from before the last
	 * switch, so after switching 0 to 2, another call with mode 2 still sees a difference and
	 * reloads.
	 */
	private void changeViewUI(int toFlvMode, long groupId, boolean bForceReload)
	{
		if (_flvMode != toFlvMode)
		{
			_fromFlvMode = _flvMode;
			_prevGroupId = _sgroupId;
		}

		_flvMode = toFlvMode;
		_sgroupId = groupId;

		resetViewUI();

		if (_fromFlvMode != toFlvMode || _prevGroupId != _sgroupId || bForceReload)
			reloadData();
	}

	/**
	 * The recommendation badge shows the sum of badge indexes 7 and 8. Upload and download show
	 * indexes 5 and 6. The near and popup views have no such buttons, so they are skipped.
	 */
	public void updateBadgeInfo()
	{
		if (_headerLayout != null && _flvMode != FLV_NEARFILES && _flvMode != FLV_POPSHARELIST)
		{
			int nearCnt = BadgeTabManager.getInstance().getBadgeNumAtIndex(7)
					+ BadgeTabManager.getInstance().getBadgeNumAtIndex(8);
			BadgeButton btnF3 = (BadgeButton)_headerLayout.findViewById(R.id.btnTF3);
			btnF3.setCount(nearCnt);

			BadgeButton btnF0 = (BadgeButton)_headerLayout.findViewById(R.id.btnTF0);
			btnF0.setCount(BadgeTabManager.getInstance().getBadgeNumAtIndex(5));

			BadgeButton btnF1 = (BadgeButton)_headerLayout.findViewById(R.id.btnTF1);
			btnF1.setCount(BadgeTabManager.getInstance().getBadgeNumAtIndex(6));
		}
	}

	/**
	 * Joins the group's moim names, each in brackets, and then its member names, all separated by
	 * commas, for example '[A],B,C'. A member whose third column is "-1" adds the friends label
	 * and ends the member list there.
	 */
	private String getSharedTargets(long groupId)
	{
		StringBuilder sbTarget = new StringBuilder();
		MoimDBAdapter dba = MoimDBAdapter.getInstance(this);

		int ncount = 0;
		Cursor c = dba.getSGroupMoims(groupId);
		while (!c.isAfterLast())
		{
			if (ncount > 0)
				sbTarget.append(",");
			ncount++;

			sbTarget.append("[").append(c.getString(1)).append("]");

			c.moveToNext();
		}

		c.close();

		c = dba.getSGroupMembers(groupId);
		while (!c.isAfterLast())
		{
			if (ncount > 0)
				sbTarget.append(",");
			ncount++;

			if ("-1".equals(c.getString(2)))
			{
				sbTarget.append(getString(R.string.lb_targetshare_friends));
				break;
			}

			sbTarget.append(c.getString(1));

			c.moveToNext();
		}
		c.close();

		return sbTarget.toString();
	}

	// 배너관련 변수

	private AdView adView = null;
	/**
	 * The two ad views returned by AdViewManager.makeAdView; either may be null, so every use
	 * checks first.
	 */
	private com.google.android.gms.ads.AdView adMob = null;

	/**
	 * The banner's close button hides the banner area. Tapping the banner image opens the
	 * BannerItem's link with ACTION_VIEW.
	 */
	View.OnClickListener _bannerClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v instanceof Button)
			{
				findViewById(R.id.layout_fbanner).setVisibility(View.INVISIBLE);
			}
			else if (v.getTag() != null && v.getTag() instanceof BannerItem)
			{
				BannerItem bi = (BannerItem)v.getTag();
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri u = Uri.parse(bi.getLink());
				i.setData(u);

				FileListViewActivity.this.startActivity(i);
			}
		}
	};

	/**
	 * Creates the ad views and registers for banner notices. The close button is hidden in
	 * download and upload views. Today's banner is stored as the image's tag, where
	 * onConfigurationChanged finds it, and drawn for the current orientation.
	 */
	private void initBannerConf()
	{
		Object[] objAd = AdViewManager.makeAdView(this);
		adView = (AdView)objAd[0];
		adMob = (com.google.android.gms.ads.AdView)objAd[1];



		BannerManager.getInstance(this).setBannerListener(this);

		Button btnBClose = (Button)findViewById(R.id.btnBClose);
		btnBClose.setOnClickListener(_bannerClick);
		if (_flvMode == FLV_MYDOWNLOAD || _flvMode == FLV_MYUPLOAD)
			btnBClose.setVisibility(View.GONE);
		else
			btnBClose.setVisibility(View.VISIBLE);

		ImageView ivBanner = (ImageView)findViewById(R.id.ivBanner);
		ivBanner.setOnClickListener(_bannerClick);

		BannerItem bi;

		bi = BannerManager.getInstance(this).getTodayBanner();
		if (bi != null)
		{
			ivBanner.setTag(bi);
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			Configuration mConfig = getResources().getConfiguration();

			if(mConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
				ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
			else if(mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
				ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
		}
	}

	/**
	 * Values of the latest notice, written and read only inside runnables on handlerBanner, so
	 * bannerNotifyRun sees one consistent set.
	 */
	private int _BNnotiType;
	private String _BNnotiInfo;
	private int _BNnotiFileTransRate;

	@Override
	public void notify(final int notiType, final long owner, final String notiInfo, final int notiFileTransRate)
	{
		// Each notice posts its own values, which are stored and shown on the handler's thread.
		handlerBanner.post(new Runnable() {
			@Override
			public void run() {
				_BNnotiType = notiType;
				_BNnotiInfo = notiInfo;
				_BNnotiFileTransRate = notiFileTransRate;
				bannerNotifyRun.run();
			}
		});
	}

	/**
	 * Bit 1 hides transfer channel 1 and bit 2 hides channel 2, so a notice type of 3 hides both.
	 * The close button's visibility is then restored for the current mode.
	 */
	@Override
	public void cancel(final int notiType)
	{
		handlerBanner.post(new Runnable()
		{

			@Override
			public void run()
			{
				if ((notiType & 1) > 0)
				{
					ViewGroup bnVG = (ViewGroup) findViewById(R.id.ll_filetrans_ch1);
					bnVG.setVisibility(View.GONE);
					if (_flvMode == FLV_MYDOWNLOAD || _flvMode == FLV_MYUPLOAD)
						findViewById(R.id.btnBClose).setVisibility(View.GONE);
					else
						findViewById(R.id.btnBClose).setVisibility(View.VISIBLE);
				}
				if ((notiType & 2) > 0)
				{
					ViewGroup bnVG = (ViewGroup) findViewById(R.id.ll_filetrans_ch2);
					bnVG.setVisibility(View.GONE);
					if (_flvMode == FLV_MYDOWNLOAD || _flvMode == FLV_MYUPLOAD)
						findViewById(R.id.btnBClose).setVisibility(View.GONE);
					else
						findViewById(R.id.btnBClose).setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Created with the activity, so notify and cancel update views on the main thread whatever
	 * thread BannerManager calls from.
	 */
	Handler handlerBanner = new Handler();
	/**
	 * Shows the banner area, requests an ad and fills each channel selected by the notice bits.
	 * With type 3 and rate 40, both channels show the same text at 40. A rate of 0 also resets the
	 * bar's maximum to 100 before the progress is set.
	 */
	private Runnable bannerNotifyRun = new Runnable()
	{
		@Override
		public void run()
		{
			ViewGroup bnVG = (ViewGroup) findViewById(R.id.layout_fbanner);
			if (bnVG != null)
			{
				bnVG.setVisibility(View.VISIBLE);
				requestAdView();

				ViewGroup vgFCH1 = (ViewGroup) findViewById(R.id.ll_filetrans_ch1);
				ViewGroup vgFCH2 = (ViewGroup) findViewById(R.id.ll_filetrans_ch2);

				if ((_BNnotiType & 1) > 0)
				{
					ImageView ivIcon = (ImageView) findViewById(R.id.status_icon_ch1);
					ivIcon.setVisibility(View.GONE);

					TextView tvInfo = (TextView) bnVG.findViewById(R.id.status_text_ch1);
					tvInfo.setText(_BNnotiInfo);

					ProgressBar pbar = (ProgressBar)bnVG.findViewById(R.id.status_progress_ch1);
					if (_BNnotiFileTransRate == 0)
						pbar.setMax(100);

					pbar.setProgress(_BNnotiFileTransRate);

					vgFCH1.setVisibility(View.VISIBLE);
				}

				if ((_BNnotiType & 2) > 0)
				{
					ImageView ivIcon = (ImageView) findViewById(R.id.status_icon_ch2);
					ivIcon.setVisibility(View.GONE);

					TextView tvInfo = (TextView) bnVG.findViewById(R.id.status_text_ch2);
					tvInfo.setText(_BNnotiInfo);

					ProgressBar pbar = (ProgressBar)bnVG.findViewById(R.id.status_progress_ch2);
					if (_BNnotiFileTransRate == 0)
						pbar.setMax(100);

					pbar.setProgress(_BNnotiFileTransRate);

					vgFCH2.setVisibility(View.VISIBLE);
				}

				if (_flvMode == FLV_MYDOWNLOAD || _flvMode == FLV_MYUPLOAD)
					findViewById(R.id.btnBClose).setVisibility(View.GONE);
				else
					findViewById(R.id.btnBClose).setVisibility(View.VISIBLE);

				findViewById(R.id.layout_banner).setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Dialog id 5 with button 1 deletes each checked file by name from the shared-file directory.
	 * It then leaves checkbox mode and reloads, so the list reflects what remains on disk.
	 */
	@Override
	public void onDialogButtonClick(int id, int btnType)
	{
		if (id == 5 && btnType == 1)
		{
			ArrayList<FileItem> items = mAdapter.getCheckedItems();
			for (FileItem fi:items)
			{
				File file = new File(NMConfiguration.getInstance(this).getNearFileSFDirPath(), fi.fileName);
				file.delete();
			}

			findViewById(R.id.ctbar_btnright).setVisibility(View.INVISIBLE);
			mAdapter.showCheckBox(false);
			refreshData();
		}
	}

	@Override
	public void onDialogCancel()
	{

	}
}

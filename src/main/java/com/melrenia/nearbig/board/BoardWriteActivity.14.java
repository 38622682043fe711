package com.melrenia.nearbig.board;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import com.melrenia.app.controls.MultiTagsTextView;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.glide.BIAttachFileFetcher;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.protocol.AttachFileRequest;
import com.melrenia.nearbig.protocol.BoardProtocolHelper;
import com.melrenia.nearbig.protocol.BoardResponse;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ContactUtils;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.ToolTip;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import net.londatiga.android.OnActionItemClickListener;

public class BoardWriteActivity extends EzActivity implements
		AsyncTaskerUIListener, View.OnClickListener,
		OnActionItemClickListener, CustmDialogListener, MultiTagsTextView.URLTokenListener {

	private BoardItem _boardItemParent = null;
	private BoardItem _boardItemMody = null;
	private long _addedItemNo = 0;
	private String [] _firstImgInfo = null;
	private long _timerSet = 0;
	private String _linkPreview;
	private String _memo4sending = null;
	/**
	 * Sent as three separate fields, in index order 0, 1, 2.
	 */
	private String [] _gpsLocation = {"", "", ""};
	private int	_useGPS = 0;
	private String _targetPks = null;
	private String _wifiTags = null;
	/**
	 * "" means no group change, "-1" a new group, "-2" is set when an edited item's group gets no
	 * new files, and otherwise it is the edited item's group seq.
	 */
	private String _sg_seq = "";
	private String _FNames = "";
	private String _CLDFiles = "";
	private String _gName = "";
	//For REPLYADD2/MODIFYADD2
	private String _targetUopks4Reply2 = null;
	/**
	 * Keys are attachment type numbers for labels and previews, plus 9000 to 9003 for shared and
	 * cloud file counts and sizes.
	 */
	private HashMap<Integer, String> _contentsInfo = new HashMap<Integer, String>();	
	private ArrayList<BWAttachData> _attachFiles = new ArrayList<BWAttachData>();
	private Hashtable<String, Bitmap> _useThumbSFileList = new Hashtable<String, Bitmap>();
	private String _isSecret = "N";
	private long _targetMoimID = 0;
	private MoimSecKeysItem _targetMoimSecKeysItem = null;

	//FOR MODIFY MODE - 동기화 할 공유파일
	private Hashtable<String , FileItem> _sfileMody = new Hashtable<String, FileItem>();
	
	/**
	 * Sends attachments in _attachFiles order, builds "fileId;order%" entries in sbFileIds, then
	 * sends the add, modify or reply call chosen by _execMode.
	 */
	class _boardAttachFileUploader extends AsyncTask<String, Integer, Integer> {
		private ProgressDialog _progressDlg;
		private String _errMsg = null;
		private int _errCode = 0;
		private BoardResponse _res = null;
		
        @Override
        protected Integer doInBackground(String... params) {
            StringBuilder sbFileIds = new StringBuilder();
            AttachFileRequest fileReq = null;
            String fileName = "";
    		int imgW = 0, imgH = 0;
    		long fileSize = 0;
    		File delFile = null;
            int order = 0;
    		// One key per run. Every shared file registered in this run is tagged with it, and
    		// setGroupIdSFids later binds all of them to the group id returned by the server.
    		String sfKey = String.valueOf(System.currentTimeMillis());
    		StringBuilder sbSFDeletedFileIds = new StringBuilder();
    		String tempDirPath = NMConfiguration.getInstance(BoardWriteActivity.this).getNearFileTmpPath();
    		// Cleared so a new run cannot keep the first image of an earlier run.
    		_firstImgInfo = null;
    		try {
    			for (int idx = 0; idx < _attachFiles.size(); idx++) {
    				BWAttachData bwatData = _attachFiles.get(idx);
    				if (idx > 0) {
    					// Example: with 4 attachments, idx 1 gives 25 and idx 3 gives 75. 100 is
    					// never published here.
    					int nProgress = (idx * 100) / _attachFiles.size();
    					this.publishProgress(nProgress);
    				}
    				else {
    					this.publishProgress(0);
    				}
    				
    				// Edit path for a post that already has shared files. Paths still selected are
    				// taken out of the clone, and new paths are registered and recorded with "A;".
    				// Whatever is left in the clone was deselected and becomes "D;" entries.
    				// Working on a clone leaves _sfileMody itself unchanged.
    				if (bwatData.type == 11 && _sfileMody.size() > 0) { 
        				Hashtable<String , FileItem> sfileModyClone = (Hashtable<String, FileItem>) _sfileMody.clone();
    					if (bwatData.type == 11) {
    						_sg_seq = String.valueOf(_boardItemMody.sgroup_seqno);
    						int sfileSizePrev = sfileModyClone.size();
    						ArrayList<String> sharedPaths = bwatData.data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");						
    						if (sharedPaths != null && sharedPaths.size() > 0) {									
    							FileItem existFileItem = null;
    							FileDataManager fm = FileDataManager.getInstance(BoardWriteActivity.this);
    							String [] sfile = null;
    							StringBuilder sbF = new StringBuilder();
    							StringBuilder ivMsg = new StringBuilder();
    							int infoCnt = 0;
    							long sizeShareFile = 0;
    							fm.setRollbackIds(sfKey, true);
    							for (int i = 0 ; i < sharedPaths.size() ; i++) {
    								if (sfileModyClone.containsKey(sharedPaths.get(i))) {
    									existFileItem = sfileModyClone.remove(sharedPaths.get(i));
    									sizeShareFile += existFileItem.fileSize;
    								}
    								else {
    									sfile = fm.addSharedFile(sfKey, -1, 
    											sharedPaths.get(i), 
    											_useThumbSFileList.get(sharedPaths.get(i)), false, 0, null);
    									sbF.append("A" + ";" + sfile[1]);
    									sizeShareFile += ToolTip.getLongValue(sfile[3]);
    								}

    		                    	// At most five file descriptions go into the preview,
    		                    	// separated by blank lines. The count and total size still
    		                    	// cover every path.
    		                    	if (infoCnt < 5) {
        		                    	++infoCnt;
        		                    	if (infoCnt > 1) ivMsg.append("\n\n");
        		                    	ivMsg.append(BoardTools.getShareFileInfo(sharedPaths.get(i), -1, true));
    		                    	}
    	                    	
    							}
    							fm.setRollbackIds(sfKey, false);
    							
    							// files that are no longer selected are marked as deleted
    							if (sfileModyClone.size() > 0) {
    								Enumeration<FileItem> removedFile = sfileModyClone.elements();
    								int cnt = 0;
    								while(removedFile.hasMoreElements()) {
    									FileItem fitem = removedFile.nextElement();
    									if (cnt++ > 0) sbSFDeletedFileIds.append(",");
    									sbSFDeletedFileIds.append(fitem._id);
    					    			sbF.append("D" + ";" + fitem.getFileUploadInfo());
    								}							
    							}
    							
    							// Key 9000 holds the shared-file count and 9001 the total size as
    							// display text. Key 11 holds the preview text.
    							_contentsInfo.put(9000, String.valueOf(sharedPaths.size()));
    							_contentsInfo.put(9001, AndroidTools.getFileSizeDisplayed(sizeShareFile));
    							_contentsInfo.put(11, ivMsg.toString());	
    							_gName = AndroidTools.getAutoSharedGroupName(BoardWriteActivity.this, ChatTools.getSharedGroupName(sharedPaths));
    							_FNames = sbF.toString();
    						}
    						else if( sfileSizePrev > 0 ) {
    							// The post had shared files and none are selected now, so "-2" is
    							// sent.
    							_sg_seq = "-2";
    						}
    						sfileModyClone.clear();
    					}
    					else {
    						sbFileIds.append(bwatData.baf.fileId).append(";").append(order++).append("%");
    						// Any failure reading the thumbnail leaves _firstImgInfo null, so a
    						// later image can still fill it.
    						if (_firstImgInfo == null && bwatData.type == 1) {
    							try {
    								Bitmap bitmapThumb = BitmapFactory.decodeFile((new BIAttachFileFetcher(BoardWriteActivity.this, bwatData.baf, true, _targetMoimID)).getId());
    								if (bitmapThumb.getWidth() > 0 && bitmapThumb.getHeight() > 0) {
    									_firstImgInfo = new String[]{String.valueOf(bwatData.baf.fileId), String.valueOf(bitmapThumb.getWidth()), String.valueOf(bitmapThumb.getHeight())};
    								}
    							} catch (Exception e) {
    							}
    						}
    					}
    				}
    				else {
    					InputStream inputStream = null;
    					if (bwatData.type == 9) {
    						// A non-null baf means the file is already on the server from an
    						// earlier save. Only its id and order are sent again and nothing is
    						// uploaded.
    						if (bwatData.baf != null) {
    							sbFileIds.append(bwatData.baf.fileId).append(";").append(order++).append("%");
    							continue;
    						}
    						String sdata = bwatData.data.getStringExtra("_longTextSRC");
    						// The long text is written to a temp file so it can be uploaded as a
    						// stream and later moved into the cache.
    						delFile = new File(tempDirPath, "SDA_" + System.currentTimeMillis());
    						FileOutputStream fos = new FileOutputStream(delFile);
    						fos.write(sdata.getBytes());
    						fos.flush();
    						fos.close();
    						fileSize = delFile.length();
    						inputStream = new FileInputStream(delFile);
    					}
    					else if (bwatData.type == 1) {
    						if (bwatData.baf != null) {
    							sbFileIds.append(bwatData.baf.fileId).append(";").append(order++).append("%");
    							// Any failure reading the thumbnail leaves _firstImgInfo null, so
    							// a later image can still fill it.
    							if (_firstImgInfo == null) {
    								try {
    									Bitmap bitmapThumb = BitmapFactory.decodeFile((new BIAttachFileFetcher(BoardWriteActivity.this, bwatData.baf, true, _targetMoimID)).getId());
    									if (bitmapThumb.getWidth() > 0 && bitmapThumb.getHeight() > 0) {
    										_firstImgInfo = new String[]{String.valueOf(bwatData.baf.fileId), String.valueOf(bitmapThumb.getWidth()), String.valueOf(bitmapThumb.getHeight())};
    									}
    								} catch (Exception e) {
    								}
    							}
    							_contentsInfo.put(1, getString(R.string.lb_common_image));
    							continue;
    						}
    						File imgFile = new File(Uri.parse(bwatData.data.getAction()).getPath());
    						imgFile.length();
    						fileName = imgFile.getName();
    						// The index is in the name so several images in one run get separate
    						// temp files.
    						String tmpPath = "_tmpUp" + idx + ".jpg";
    						delFile = new File(tempDirPath, tmpPath);
    						// re-encode the image as JPEG before uploading
    						FileOutputStream fout = new FileOutputStream(delFile);
    						// The width and height sent come from the re-encoded JPEG, not from
    						// the source file.
    						ImageUtils.UploadImageInfo uploadImageInfo = ImageUtils.makeJPEGUploadDecodeBitmapFile(imgFile.getAbsolutePath(), fout);
    						imgW = uploadImageInfo.imgWidth;
    						imgH = uploadImageInfo.imgHeight;
    						fout.flush();
    						fout.close();
    						fileSize = delFile.length();
    						inputStream = new FileInputStream(delFile);
    						_contentsInfo.put(1, getString(R.string.lb_common_image));
    					}
    					else if (bwatData.type == 2) {
    						if (bwatData.baf != null) {
    							sbFileIds.append(bwatData.baf.fileId).append(";").append(order++).append("%");
    							_contentsInfo.put(2, getString(R.string.lb_common_video));
    							continue;
    						}
    						AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(bwatData.data.getData(), "r");
    						inputStream = afd.createInputStream();
    						int mid = bwatData.data.getIntExtra("_mediaID", 0);
    						String [] mediaColumns = {"_display_name", "title"};
    						Cursor ic = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaColumns, "_id=" + mid, null, null);
    						if (ic.getCount() > 0) {
    							ic.moveToFirst();
    							fileName = ic.getString(0);
    						}
    						ic.close();
    						imgW = imgH = 0;
    						fileSize = afd.getLength();
    						_contentsInfo.put(2, getString(R.string.lb_common_video));
    					}
    					else if (bwatData.type == 4) {
    						if (bwatData.baf != null) {
    							sbFileIds.append(bwatData.baf.fileId).append(";").append(order++).append("%");
    							_contentsInfo.put(4, getString(R.string.lb_attach_addrbook));
    							continue;
    						}
    						HashMap<Long, BaseMember> contactItems = (HashMap<Long, BaseMember>) bwatData.data.getSerializableExtra("_contactItems");
    						String groupType = bwatData.data.getStringExtra("_groupType");
    						if (contactItems != null && contactItems.size() > 0) {
    							String sendMsg = bwatData.data.getStringExtra("_retMsg");
    							ContactUtils cu = new ContactUtils(BoardWriteActivity.this, null, null, false);
    							StringBuilder sb = new StringBuilder();
    							sb.append("CNT=").append(Integer.toString(contactItems.size()))
    									.append(ContactUtils.SEP_SENDADDR).append(groupType)
    									.append(ContactUtils.SEP_SENDADDR).append(sendMsg)
    									.append(ContactUtils.SEP_LINE_SENDADDR);
    							String header = sb.toString();
    							Iterator<BaseMember> itr = contactItems.values().iterator();
    							String addrTmpFile = "SDA_" + System.currentTimeMillis();
    							// Mode 0 creates the file in the app's private files directory.
    							// delFile points to the same file through getFileStreamPath, so
    							// the shared cleanup can delete it.
    							FileOutputStream fos = openFileOutput(addrTmpFile, 0);
    							// the header line is written only for more than one contact
    							if (contactItems.size() > 1) fos.write(header.getBytes());
    							int cnt = 0;
    							while (itr.hasNext()) {
    								BaseMember bm = itr.next();
    								String tmp;
    								// A contact with a negative id and thumbData is written from
    								// its raw data, not built from id and name.
    								if (bm.getId() < 0 && bm.thumbData != null) {
    									tmp = new String(bm.thumbData) + ContactUtils.SEP_LINE_SENDADDR;
    								}
    								else {
    									tmp = cu.makeAddrViewInChat(Long.toString(bm.getId()), bm.getName(), null) + ContactUtils.SEP_LINE_SENDADDR;
    								}
    								fos.write(tmp.getBytes());
    								// The stream is flushed after every tenth contact.
    								if ((cnt + 1) % 10 == 0) fos.flush();
    								cnt++;
    							}
    							fos.flush();
    							fos.close();
    							delFile = getFileStreamPath(addrTmpFile);
    							fileSize = delFile.length();
    							inputStream = openFileInput(addrTmpFile);
    							_contentsInfo.put(4, getString(R.string.lb_attach_addrbook));
    						}
    					}
    					else if (bwatData.type == 5) {
    						if (bwatData.baf != null) {
    							sbFileIds.append(bwatData.baf.fileId).append(";").append(order++).append("%");
    							_contentsInfo.put(5, getString(R.string.lb_common_schedule));
    							continue;
    						}
    						// The calendar text is uploaded from memory, so no temp file is made
    						// and delFile stays null.
    						byte [] bData = bwatData.data.getStringExtra("iCalendar").getBytes();
    						inputStream = new ByteArrayInputStream(bData);
    						fileSize = bData.length;
    						_contentsInfo.put(5, getString(R.string.lb_common_schedule));
    					}
    					else if (bwatData.type == 11) {
    						ArrayList<String> sharedPaths = bwatData.data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
    						if (sharedPaths != null && sharedPaths.size() > 0) {
    							// "-1" asks the server for a new shared group. Type 11 never
    							// uploads a file itself; its paths travel in _FNames with the
    							// post.
    							_sg_seq = "-1";
    							FileDataManager fm = FileDataManager.getInstance(BoardWriteActivity.this);
    							StringBuilder sbF = new StringBuilder();
    							StringBuilder ivMsg = new StringBuilder();
    							int infoCnt = 0;
    							long sizeShareFile = 0;
    							fm.setRollbackIds(sfKey, true);
    							for (int i = 0 ; i < sharedPaths.size() ; i++) {
    								String [] sfile = fm.addSharedFile(sfKey, -1, 
    										sharedPaths.get(i), 
    										_useThumbSFileList.get(sharedPaths.get(i)), false, 0, null);
    								// Modes 81 and 86 edit an existing item and need the "A;" add
    								// marker. Modes 80 and 85 send bare entries.
    								if (_execMode != 81 && _execMode != 86) {
    									sbF.append(sfile[1]);
    								}
    								else {
    									sbF.append("A" + ";" + sfile[1]);
    								}
    								sizeShareFile += ToolTip.getLongValue(sfile[3]);
    								if (infoCnt < 5) {
    									++infoCnt;
    									if (infoCnt > 1) ivMsg.append("\n\n");
    									ivMsg.append(BoardTools.getShareFileInfo(sharedPaths.get(i), -1, true));
    								}
    							}
    							fm.setRollbackIds(sfKey, false);
    							_contentsInfo.put(9000, String.valueOf(sharedPaths.size()));
    							_contentsInfo.put(9001, AndroidTools.getFileSizeDisplayed(sizeShareFile));
    							_contentsInfo.put(11, ivMsg.toString());
    							_gName = AndroidTools.getAutoSharedGroupName(BoardWriteActivity.this, ChatTools.getSharedGroupName(sharedPaths));
    							_FNames = sbF.toString();
    						}
    						continue;
    					}
    					else if (bwatData.type == 21) {
    						if (bwatData.baf != null) {
    							sbFileIds.append(bwatData.baf.fileId).append(";").append(order++).append("%");
    							if (_boardItemMody != null && bwatData.baf.thumbData != null) {
    								// Each line of thumbData names one cloud file of the edited
    								// item. The count covers every line, but at most five are
    								// described.
    								String [] line = bwatData.baf.thumbData.split("\n");
    								if (line.length > 0) {
    									StringBuilder sbMsg = new StringBuilder();
    									long sizeShareFile = 0;
    									int cldCnt;
    									for (cldCnt = 0; cldCnt < line.length; cldCnt++) {
    										FileItem fitem = BoardItem.getCloudFileItem(_boardItemMody, line[cldCnt]);
    										if (cldCnt < 5) {
    											if (cldCnt > 0) sbMsg.append("\n\n");
    											sbMsg.append(BoardTools.getShareFileInfo(fitem.fileName, fitem.fileSize, false));
    										}
    										sizeShareFile += fitem.fileSize;
    									}
    									_contentsInfo.put(9002, String.valueOf(cldCnt));
    									_contentsInfo.put(9003, AndroidTools.getFileSizeDisplayed(sizeShareFile));
    									_contentsInfo.put(21, sbMsg.toString());
    								}
    							}
    							continue;
    						}
    						ArrayList<FileItem> cldList = bwatData.data.getParcelableArrayListExtra("_cloudFileItem");
    						if (cldList != null) {
    							StringBuilder sbC = new StringBuilder();
    							StringBuilder ivMsg = new StringBuilder();
    							int infoCnt = 0;
    							long sizeShareFile = 0;
    							for (FileItem fitem : cldList) {
    								// Items with a negative cType are left out of _CLDFiles and
    								// the size total, but 9002 still counts the whole list.
    								if (fitem.cType >= 0) {
    									// One record per cloud file, in the form
    									// "cType;fType;size;hexName;hexUrl;hexKey%". Name, URL and
    									// key are hex-encoded so a ';' or '%' inside them cannot
    									// split the record. A null cFileKey gives an empty last
    									// field.
    									sbC.append(fitem.cType).append(";")
    											.append(fitem.fType).append(";")
    											.append(fitem.fileSize).append(";")
    											.append(ByteUtils.toHexString(fitem.fileName.getBytes())).append(";")
    											.append(ByteUtils.toHexString(fitem.downUrl.getBytes())).append(";")
    											.append(fitem.cFileKey == null ? "" : ByteUtils.toHexString(fitem.cFileKey.getBytes()))
    											.append("%");
    									sizeShareFile += fitem.fileSize;
    									if (infoCnt < 5) {
    										++infoCnt;
    										if (infoCnt > 1) ivMsg.append("\n");
    										ivMsg.append(BoardTools.getShareFileInfo(fitem.fileName, fitem.fileSize, false));
    									}
    								}
    							}
    							_CLDFiles = sbC.toString();
    							_contentsInfo.put(9002, String.valueOf(cldList.size()));
    							_contentsInfo.put(9003, AndroidTools.getFileSizeDisplayed(sizeShareFile));
    							_contentsInfo.put(21, ivMsg.toString());
    						}
    						continue;
    					}
    					else if (bwatData.type == 0) {
    						if (bwatData.baf != null) {
    							sbFileIds.append(bwatData.baf.fileId).append(";").append(order++).append("%");
    							continue;
    						}
    						ArrayList<String> sfileList = bwatData.data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
    						if (sfileList == null || sfileList.size() <= 0) {
    							continue;
    						}
    						imgW = imgH = 0;
    						// all files of one attachment share the same order
    						for (int i = 0; i < sfileList.size(); i++) {
    							File file = new File(sfileList.get(i));
    							fileSize = file.length();
    							InputStream fileStream = new FileInputStream(file);
    							fileReq = uploadData(file.getName(), fileSize, bwatData.type, imgW, imgH, fileStream);
    							fileStream.close();
    							if (fileReq.getResCode() != 0) {
    								throw new Exception(_errMsg);
    							}
    							sbFileIds.append(fileReq.getFileNo()).append(";").append(order).append("%");
    						}
    						order++;
    						continue;
    					}

    					fileReq = uploadData(fileName, fileSize, bwatData.type, imgW, imgH, inputStream);
    					inputStream.close();
    					// a failed upload stops the loop; the post is sent with the files uploaded so far
    					if (fileReq.getResCode() != 0) {
    						break;
    					}
    					sbFileIds.append(fileReq.getFileNo()).append(";").append(order++).append("%");
    					// Only the first image uploaded in this run is recorded, with its new file
    					// number and re-encoded size.
    					if (bwatData.type == 1 && _firstImgInfo == null) {
    						_firstImgInfo = new String[]{String.valueOf(fileReq.getFileNo()), String.valueOf(imgW), String.valueOf(imgH)};
    					}
    				}

    				// uploaded images and long texts are kept as cache files
    				if (delFile != null && delFile.exists()) {
    					if (bwatData.type == 9 || bwatData.type == 1) {
    						String cachedPath;
    						if (_boardItemParent != null) {
    							cachedPath = BoardItem.getCacheFileName(String.valueOf(_boardItemParent.getRealBNO()), true, String.valueOf(fileReq.getFileNo()), null);
    						}
    						else {
    							cachedPath = BoardItem.getCacheFileName("0", false, String.valueOf(fileReq.getFileNo()), null);
    						}
    						File cf = new File(NMConfiguration.getInstance(BoardWriteActivity.this).getNearFileTmpPath(), cachedPath);
    						delFile.renameTo(cf);
    					}
    					delFile.delete();
    					delFile = null;
    				}
    			}

    			if (0 == _errCode) {
    				String command = null;
    				String contents = _memo4sending;
					if (_execMode == 80) {
						if (contents.length() > 0) _contentsInfo.put(0, ToolTip.cut1(contents, 100, true));
						if (_linkPreview.length() > 0) _contentsInfo.put(31, getString(R.string.msg_shareurl));
						String title = ToolTip.cut2(contents, 20);
						command = String.valueOf(111);
						// With no moim key item, version "0" and the hex of a null key are sent.
						_res = BoardProtocolHelper.add(title, contents, String.valueOf(_useGPS), _gpsLocation[0], _gpsLocation[1], _gpsLocation[2], sbFileIds.toString(), _targetPks, _sg_seq, _gName, _FNames, _CLDFiles, _linkPreview, String.valueOf(_timerSet), _wifiTags, _isSecret, _targetMoimSecKeysItem != null ? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0", ByteUtils.toHexString(_targetMoimSecKeysItem != null ? _targetMoimSecKeysItem.getSecretKey() : null), false);
					}
					else if (_execMode == 81) {
						if (contents.length() > 0) _contentsInfo.put(0, ToolTip.cut1(contents, 100, true));
						if (_linkPreview.length() > 0) _contentsInfo.put(31, getString(R.string.msg_shareurl));
						String title = ToolTip.cut2(contents, 20);
			    		// "-2" is sent when the edited post has a shared group and no shared-file
			    		// attachment set _sg_seq in this run.
			    		if (_boardItemMody.sgroup_seqno > 0 && (_sg_seq == null || _sg_seq.length() == 0))  _sg_seq = "-2";
						command = String.valueOf(115);
						_res = BoardProtocolHelper.modify(String.valueOf(_boardItemMody.getRealBNO()), title, contents, String.valueOf(_useGPS), _gpsLocation[0], _gpsLocation[1], _gpsLocation[2], sbFileIds.toString(), _targetPks, _sg_seq, _gName, _FNames, _CLDFiles, _linkPreview, String.valueOf(_timerSet), _wifiTags, _isSecret, _targetMoimSecKeysItem != null ? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0", ByteUtils.toHexString(_targetMoimSecKeysItem != null ? _targetMoimSecKeysItem.getSecretKey() : null), false);						
					}
					else if (_execMode == 85) {
						command = String.valueOf(211);
						_res = BoardProtocolHelper.addReplyExt(String.valueOf(_boardItemParent.getRealBNO()), contents, sbFileIds.toString(), _targetPks, _sg_seq, _gName, _FNames, _CLDFiles, _linkPreview, String.valueOf(_timerSet), _targetUopks4Reply2, _isSecret, _targetMoimSecKeysItem != null ? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0", ByteUtils.toHexString(_targetMoimSecKeysItem != null ? _targetMoimSecKeysItem.getSecretKey() : null), false);
					}
					else if (_execMode == 86) {
						command = String.valueOf(215);
						
						if (_boardItemMody.sgroup_seqno > 0 && (_sg_seq == null || _sg_seq.length() == 0))  _sg_seq = "-2";
						
						_res = BoardProtocolHelper.modifyReplyExt(String.valueOf(_boardItemParent.getRealBNO()), String.valueOf(_boardItemMody.getRealBNO()),
								contents, sbFileIds.toString(), _targetPks, _sg_seq, _gName, _FNames, _CLDFiles, _linkPreview, String.valueOf(_timerSet), _targetUopks4Reply2, _isSecret, _targetMoimSecKeysItem != null ? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0", ByteUtils.toHexString(_targetMoimSecKeysItem != null ? _targetMoimSecKeysItem.getSecretKey() : null), false);		
					}
	                
					if ( _res != null ) {
                        // Called for any non-null response, whether it succeeded or not.
                        NMConfiguration.getInstance(NeMoimActivity.getContext()).setPunchLogoutOK();
                        if ( _res.isSuccess() ) {
                           int szMsg = _res.getSizeOfParams();
                           Map tokenMap = null;
                           String outmode = null;
                           MoimDBAdapter dba = MoimDBAdapter.getInstance(BoardWriteActivity.this);
                           FileDataManager fm = FileDataManager.getInstance(BoardWriteActivity.this);
                           long sg_seq = 0;
                           for ( int i = 0; i < szMsg; i++ ) {
                        	   	tokenMap = _res.getParamMap(i);
                        	   	outmode = (String) tokenMap.get(MoimResponse.KEY_OUTPUTMODE);
                        	   	// For "211" (reply) and "111" (add), the local shared-group record
                        	   	// is matched to the server's sg_seq. If the seq differs, the group
                        	   	// is deleted and recreated. If it is the same, members and
                        	   	// deselected file mappings are cleared, then the files and targets
                        	   	// are rebound. If no group exists, a new one is created.
                        	   	if (outmode.equals("211")) {
                        	   		//REPLY
                        	   		_addedItemNo = ProtocolTools.getLongValue(tokenMap, "PL1", 0);
                        	   		sg_seq = ProtocolTools.getLongValue(tokenMap, "PL2", 0);
    								long [] idseq = dba.getSGroupIDSEQByBNO(_boardItemParent.getRealBNO(), _addedItemNo);
    								if (idseq[0] > 0) {
    									if (idseq[1] != sg_seq) {
    										dba.deleteSGroup(idseq[0]);	
    										long sgroupId = 0;
    										// With _targetPks "0" the reply group is made with
    										// type 0 and no targets. Otherwise it is made with
    										// type 9 and targeted at the parent's owner as
    										// "4;uopk%".
    										if (_targetPks.equals("0")) {											
    											sgroupId = dba.addSGroup(0, sg_seq, _gName, 0, 0, 0, _boardItemParent.getRealBNO(), _addedItemNo);
    										}
    										else {
	    										sgroupId = dba.addSGroup(9, sg_seq, _gName, 0, 0, 0, _boardItemParent.getRealBNO(), _addedItemNo);
	    										fm.setTargets4SGroup(sgroupId, "4" + ";" + _boardItemParent.ownerUopk + "%", dba);
    										}
											fm.setGroupIdSFids(sfKey, -1, sgroupId);
    									}
    									else {
    										dba.delSGroupMembers(idseq[0]);
    										dba.deleteAnyTable("SGFMap", "gid" + "=" + idseq[0] + " AND " + "fid" + " IN (" + sbSFDeletedFileIds.toString() +")", null);
    										fm.setGroupIdSFids(sfKey, -1, idseq[0]);
    					                    if (_targetPks.equals("0")) {											
    											fm.setTargets4SGroup(idseq[0], "0" + ";%", dba);
    					                    }
    					                    else {
    		                                    fm.setTargets4SGroup(idseq[0], "4" + ";" + _boardItemParent.ownerUopk + "%", dba);
    					                    }
    									}
    								}
    								else {
    									long sgroupId = 0;
    									if (_targetPks.equals("0")) {											
    										sgroupId = dba.addSGroup(0, sg_seq, _gName, 0, 0, 0, _boardItemParent.getRealBNO(), _addedItemNo);
    									}
    									else {
    										sgroupId = dba.addSGroup(9, sg_seq, _gName, 0, 0, 0, _boardItemParent.getRealBNO(), _addedItemNo);
    										fm.setTargets4SGroup(sgroupId, "4" + ";" + _boardItemParent.ownerUopk + "%", dba);
    									}
    									fm.setGroupIdSFids(sfKey, -1, sgroupId);
    								}
                        	   	}
                        	   	else if (outmode.equals("111")) {
	                        		_addedItemNo = ProtocolTools.getLongValue(tokenMap, BoardResponse.getKey(3), 0);
	                        		sg_seq = ProtocolTools.getLongValue(tokenMap, BoardResponse.getKey(48), 0);	
	                        		long [] idseq = dba.getSGroupIDSEQByBNO(_addedItemNo, 0);
									if (idseq[0] > 0) {
										if (idseq[1] != sg_seq) {
											dba.deleteSGroup(idseq[0]);	
											long sgroupId = dba.addSGroup(9, sg_seq, _gName, 0, 0, 0, _addedItemNo, 0);
											fm.setGroupIdSFids(sfKey, -1, sgroupId);
											fm.setTargets4SGroup(sgroupId, _targetPks, dba);
										}
										else {
											dba.delSGroupMembers(idseq[0]);
											dba.deleteAnyTable("SGFMap", "gid" + "=" + idseq[0] + " AND " + "fid" + " IN (" + sbSFDeletedFileIds.toString() +")", null);
											fm.setGroupIdSFids(sfKey, -1, idseq[0]);
											fm.setTargets4SGroup(idseq[0], _targetPks, dba);
										}
									}
									else {
										long sgroupId = dba.addSGroup(9, sg_seq, _gName, 0, 0, 0, _addedItemNo, 0);
										fm.setGroupIdSFids(sfKey, -1, sgroupId);
										fm.setTargets4SGroup(sgroupId, _targetPks, dba);
										
									}
                        		}
                               	else {
                            		// Output modes other than "211" and "111" are passed on to
                            		// processResponse.
                            		processResponse(4, command, outmode, tokenMap);
                               	}
                           }

                        }

                     }
	             }
    		} catch (FileNotFoundException fe) {
    			Log.d("BoardNet", "Exception:"+fe);
    			fe.printStackTrace();
    			_errMsg = getString(R.string.msg_error_filenotfound);
    			_errCode = 1;
    		} catch (Exception e) {
    			Log.d("BoardNet", "Exception:"+e);
    			e.printStackTrace();
    			_errMsg = getString(R.string.msg_error_sendfile);
    			_errCode = 2;
    		} finally {
    			// Runs on every exit. It drops the last upload connection and removes a temp file
    			// left behind when an exception hit mid-attachment.
    			if (fileReq != null) fileReq.forceDisconnect();
    			if (delFile != null) delFile.delete();
			}
            // Always 0. The outcome is read from _res, _errCode and _errMsg.
            return 0;
      }
  
        @Override
        protected void onPostExecute(Integer val) {
           super.onPostExecute(val);
        	if (_progressDlg != null && _progressDlg.isShowing()) {
        		try { _progressDlg.dismiss(); _progressDlg = null; } catch (Exception e) {}
        	}
        	_progressDlg = null;        	
        	// A null _res is reported as code "555" with _errMsg. Every mode other than 80 and 81,
        	// including 86, is reported under 211.
        	if (_execMode == 80) {
				if (_res != null ) updateUI(4, Integer.toString(111), _res.getResCode(), _res.getResMsg(), "0");
				else updateUI(4, Integer.toString(111), "555", _errMsg, "0");								
			}
			else if (_execMode == 81) {
				if (_res != null ) updateUI(4, Integer.toString(115), _res.getResCode(), _res.getResMsg(), "0");
				else updateUI(4, Integer.toString(115), "555", _errMsg, "0");								
			}
			else {
				if (_res != null ) updateUI(4, Integer.toString(211), _res.getResCode(), _res.getResMsg(), "0");
				else updateUI(4, Integer.toString(211), "555", _errMsg, "0");								
			}
        }
        @Override
        protected void onCancelled() {
        	if (_progressDlg != null && _progressDlg.isShowing()) {
        		try { _progressDlg.cancel(); _progressDlg = null;} catch (Exception e) {}
        	}
        	super.onCancelled();
        }        
     }
}

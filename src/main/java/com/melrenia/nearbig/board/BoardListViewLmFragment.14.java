package com.melrenia.nearbig.board;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BIAttachFile;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.ChatMessage;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.data.MoreItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.BoardDataManager;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.protocol.BoardResponse;
import com.melrenia.nearbig.protocol.ChatResponse;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.StringUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Fragment that lists board posts, replies and search results. It builds list items from server
 * responses passed to processResponse.
 */
public class BoardListViewLmFragment extends EzFragment implements
		AsyncTaskerUIListener, RefreshUIListener,
		View.OnClickListener, CustmDialogListener, AbsListView.OnScrollListener,
		FileDownloadRequestListener {

	private BoardDataManager manager;
	private BoardItem _parentBoardItem = null;
	private BoardItem _selBoardItem = null;	
	private BIAttachFile _selBIAttachFile = null;
	private long _targetPk = -1;
	private Activity activityPopup_ = null;
	private String _searchWord = null;
	private boolean _bRefreshNeeded = false;

	private int _searchViewType = -1;
	/**
	 * Header rows added above each kind of search result.
	 */
	private BoardItem _moreItemBoard = new BoardItem(new MoreItem("게시글", "board"), 1);
	private BoardItem _moreItemMoim = new BoardItem(new MoreItem("그룹", "moim"), 3);
	private BoardItem _moreItemChat = new BoardItem(new MoreItem("채팅", "chat"), 5);	
	private BoardItem _moreItemShareMoim = new BoardItem(new MoreItem("공개그룹", "moim"), 3);
	private BoardItem _moreItemShareMoimNew = new BoardItem(new MoreItem("New", "moim"), 3);
	private BoardItem _moreItemShareMoimVicinity = new BoardItem(new MoreItem("인근", "moim"), 3);

	FileItem selFitem_ = null;
	
	/**
	 * Items keyed by bno. A bno found here is used instead of the manager's cached item.
	 */
	Hashtable<Long, BoardItem> _checkDeleted = null;
	private boolean _needLoadNewGroupSeach = false;	

	/**
	 * Read by the exec mode 214 group branch to skip groups that are already listed.
	 */
	public ArrayList<BoardItem> mItemsClone;
	
	/**
	 * Turns one server response into list changes, dispatching on cmdType and outmode. Returns
	 * true only for the cases that end in an explicit return true.
	 */
	@Override
	public boolean processResponse(final int cmdType, final String _command,
			final String outmode, Map resParams) {
		if (cmdType == 97) {
			if (outmode.equals(Integer.toString(0))) {
				ChatMessage chatMessage = (ChatMessage) resParams.get("0");
				if(chatMessage != null) {
					BoardItem bi = new BoardItem(chatMessage);
					// In search view type 0, the chat header is added before each result item.
					if(_searchViewType==0)
						AddItem(_moreItemChat, false);
					AddItem(bi, false);
				}					
				return true;
			}				
		} else if(cmdType == 1){
			if(outmode.equals("341")){
				String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(0));
				MoimInfo tempMoimInfo = MoimDataManager.getInstance(activityPopup_).getMoimInfo(moimKey);
				if(tempMoimInfo==null){
					// A group not found locally is built from the response with id -1. A locally
					// known group is listed as stored, and these response fields are not applied.
					tempMoimInfo = new MoimInfo(moimKey, -1);
					tempMoimInfo.setTitle(ProtocolTools.getStringValue(resParams, MoimResponse.getKey(1)));
					tempMoimInfo.setMemo(ProtocolTools.getStringValue(resParams, MoimResponse.getKey(2)));
					tempMoimInfo.setOwnerUOPK(ProtocolTools.getLongValue(resParams, MoimResponse.getKey(32), 0));
					tempMoimInfo.setOwnerName(ProtocolTools.getStringValue(resParams, MoimResponse.getKey(3)));
					tempMoimInfo.setOwnerPhone(ProtocolTools.getStringValue(resParams, MoimResponse.getKey(4)));
					tempMoimInfo.setMemberCount(ProtocolTools.getIntValue(resParams, MoimResponse.getKey(5), 0));
					tempMoimInfo.setAcceptMemberCount(ProtocolTools.getIntValue(resParams, MoimResponse.getKey(6), 0));
					
					tempMoimInfo.allowSearch = ProtocolTools.getIntValue(resParams, "PI3", 0);
					tempMoimInfo.shareJoinType = ProtocolTools.getIntValue(resParams, "PI4", 0);
					tempMoimInfo.sharePasswordHint = ProtocolTools.getStringValue(resParams, "PSX2");
					tempMoimInfo.hasGPS = ProtocolTools.getIntValue(resParams, "PI5", 0);
					// PS1 is only read when hasGPS is 1. A malformed value leaves latitude and
					// longitude at their defaults.
					if(tempMoimInfo.hasGPS == 1) {
						// location is sent as "latitude;longitude"
						String geom = ProtocolTools.getStringValue(resParams, "PS1");
						try {
							String[] tempGeom = geom.split(";");
							tempMoimInfo.latitude =  Double.parseDouble(tempGeom[0]);
							tempMoimInfo.longitude = Double.parseDouble(tempGeom[1]);
						} catch (Exception e) {
						}
						tempMoimInfo.locName = ProtocolTools.getStringValue(resParams, "PSX3");
					}
					tempMoimInfo.wifiSsid = ProtocolTools.getStringValue(resParams, "PSX4");
					tempMoimInfo.wifiMac = ProtocolTools.getStringValue(resParams, "PSX5");
					tempMoimInfo.createTime = ProtocolTools.getLongValue(resParams, "PL2", 0);
					
					tempMoimInfo.moimType = ProtocolTools.getIntValue(resParams, "PI6", 0);
					tempMoimInfo.moimCopk = ProtocolTools.getLongValue(resParams, "PL3", -1);
					tempMoimInfo.cgsType = ProtocolTools.getIntValue(resParams, "PI7", 0);
					tempMoimInfo.isSecret = ProtocolTools.getStringValue(resParams, "PS2");
					tempMoimInfo.linkedCompanyName = ProtocolTools.getStringValue(resParams, "PSX6");
					
					// The thumbnail is decoded only when key 61 is 1. Otherwise hasImsiThumb keeps
					// its default.
					if(ProtocolTools.getIntValue(resParams, MoimResponse.getKey(61) , 0) == 1){
						byte[] pdata = ByteUtils.toBytesFromHexString( ProtocolTools.getStringValue(resParams, MoimResponse.KEY_THUMBIMG[0]) );				    		
						tempMoimInfo.hasImsiThumb = true;
			    	    tempMoimInfo.imsiThumb = ProtocolTools.convertThumbImage(pdata);
					}				    	    
				}
				
				BoardItem bi  = new BoardItem(tempMoimInfo);
				// Which section header goes above the group depends on exec mode. Mode 70 gets the
				// shared-group header only when the search word is empty. Mode 214 gets the
				// vicinity or the new header.
				if(_execMode == 70 && _searchViewType==0 && (_searchWord==null || _searchWord.trim().length()==0))
					AddItem(_moreItemShareMoim, false);
				else if(_execMode == 214) {
					if(_needLoadNewGroupSeach) {
						bi.qsExists = 1;
						AddItem(_moreItemShareMoimVicinity, false);
					} else {
						bi.qsExists = 0;
						// skip groups that are already listed
						boolean bAlreadyList = false;
						// The duplicate test matches both bno and searchType. A null mItemsClone
						// counts as "not listed".
						for(int i=0;mItemsClone != null && i<mItemsClone.size();i++) {
							if(mItemsClone.get(i).bno == bi.bno && mItemsClone.get(i).searchType == bi.searchType) {
								bAlreadyList = true;
								break;
							}
						}							
						
						// For an already listed group, neither the header nor the item is added.
						if(!bAlreadyList)
							AddItem(_moreItemShareMoimNew, false);							
						else
							return true;
					}
				}
				else if(_searchViewType==0)
					AddItem(_moreItemMoim, false);	
				AddItem(bi, false);
				return true;
			}
		} else if(cmdType == 3){
			if(_command.equals(String.valueOf(151)) 
				&& outmode.equals("-1004")){
				// For command 151 with outmode -1004, the previously selected file is reset and
				// requested again. selFitem_ must be set beforehand.
				selFitem_.shstatus = -1;
				FileDataManager.getInstance(activityPopup_).requestSFile(1, selFitem_);
			} else if(outmode.equals("151")){
				long fileId = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(21), 0);
				int clientIsDel = ProtocolTools.getIntValue(resParams,ChatResponse.getKey(26) , 0);
				// Files are re-requested only when clientIsDel is 0.
				if(clientIsDel == 0){
					// There is no break here, so every attachment with a matching fileid is reset
					// to shstatus -1 and requested again.
					for(int i=0;i<_selBIAttachFile._sfileItems.size();i++){
						FileItem fItem = _selBIAttachFile._sfileItems.get(i);
						if(_selBIAttachFile._sfileItems.get(i).fileid == fileId){
							fItem.shstatus = -1;
							FileDataManager.getInstance(activityPopup_).requestSFile(1, fItem);
						}
					}
				}
				// The "rc.download" property is reset to 0 after every 151 result, whatever
				// clientIsDel is.
				PropertyUtil.getInstance(activityPopup_).setPropertyInt("rc.download", 0);
			}					
		} else {
			
			if(outmode.equals("161")){
				long bno = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(3), 0);
				int repCnt = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(15), 0);
				int symCnt = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(16), 0);
				// A count update for the parent also sets _bRefreshNeeded. An update for the
				// selected item does not.
				if(_parentBoardItem!=null && _parentBoardItem.bno == bno){
					_parentBoardItem.repCnt = repCnt;
					_parentBoardItem.symCnt = symCnt;
					_bRefreshNeeded = true;						
				} else if(_selBoardItem!=null && _selBoardItem.bno == bno){
					_selBoardItem.repCnt = repCnt;
					_selBoardItem.symCnt = symCnt;
				}
			} else if(outmode.equals("170")){
				long bno = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(8), 0);
				long oUopk = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(11), 0);
				String oPhone = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(12));
				String oName = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(13));
				// The server time is in seconds. For example, 1,700,000,000 s becomes
				// 1,700,000,000,000 ms, and the multiplication is done in long.
				long wTime = ProtocolTools.getLongValue(resParams, "PI1", 0)*1000;
				// The return value is discarded.
				ProtocolTools.getExistNP(resParams);
				int friendRelation = ProtocolTools.getIntValue(resParams, "PI2", 0);
				String alternateProfileInfo = ProtocolTools.getStringValue(resParams, "PS1");					
				
				// Counts are copied from _parentBoardItem, so outmodes 170, 205 and 203/204
				// require a parent item to be set.
				BoardItem bi = new BoardItem(bno, null, oUopk,
						-1L, oName, oPhone, wTime, _parentBoardItem.repCnt, _parentBoardItem.symCnt, 
						0, null, null, -1, -1.0, 
						-1.0, -1, 
						-1, -1, null);
				// Every entry built from outmode 170 gets the fixed type 999 and is attached under
				// _targetPk.
				bi.bType = 999;
				bi.parentbno = _targetPk;
				bi.friendRelation = friendRelation;
				bi.parentHiddenProfile = _parentBoardItem.hiddenProfile;
				if(alternateProfileInfo != null) {
					// "hiddenProfile;hex(afImg);hex(afThumb)"
					try {
						String[] apInfos = alternateProfileInfo.split(";");
						int hiddenProfile = Integer.parseInt(apInfos[0]);
						String afImg = new String(ByteUtils.toBytesFromHexString(apInfos[1]));
						String afThumb = new String(ByteUtils.toBytesFromHexString(apInfos[2]));
						
						bi.hiddenProfile = hiddenProfile;
						bi.afImg = afImg;
						bi.afThumb = afThumb;
					} catch (Exception e) {}
				}
				
				// Only the user's own entry flips the parent to "sympathised" and relabels the
				// right button. The isSymed == 0 check means a repeated entry doesn't redo it.
				if(oUopk == NMConfiguration.getInstance(activityPopup_).getUOPK() && _parentBoardItem != null && _parentBoardItem.isSymed == 0){
					_parentBoardItem.isSymed = 1;
					Button btnRight = (Button)getView().findViewById(R.id.ctbar_btnright);
					if(btnRight!=null)
						btnRight.setText(R.string.lb_cancel);
				}
				AddItem(bi, false);
			} else if(outmode.equals("206")){
				long bno = ProtocolTools.getLongValue(resParams, "PL1", 0);
				deleteItem(bno, null);
			} else if(outmode.equals("205")){
				long bno = ProtocolTools.getLongValue(resParams, "PL1", 0);
				String sfileDnInfo = ProtocolTools.getStringValue(resParams, "PS4");
				int friendRelation = ProtocolTools.getIntValue(resParams, "PI9", 0);
				String alternateProfileInfo = ProtocolTools.getStringValue(resParams, "PS7");
				BoardItem bi = null;
				// An item held in _checkDeleted is used in preference to the manager cache. In
				// this branch the cache result is used without a null check.
				if(_checkDeleted != null && _checkDeleted.containsKey(bno)) {
					bi = _checkDeleted.get(bno);
				} else { 
					bi = manager.getCachedReplyItem(bno);
					bi.repCnt = _parentBoardItem.repCnt;
					bi.symCnt = _parentBoardItem.symCnt;
					bi.parentHiddenProfile = _parentBoardItem.hiddenProfile;
				}					
				// Items still marked encoded are neither updated nor listed. The response still
				// counts as handled.
				if(bi.encoded == 0) {
					bi.friendRelation = friendRelation;
					if("Y".equals(bi.isSecret)) {							
						try {
							MoimSecKeysItem moimSecKeysItem = MoimTools.getMoimSecretKeysItem(activityPopup_, -1, bi.targetMoimID, bi.secKeyVer);
							if(moimSecKeysItem == null || moimSecKeysItem.getSecretKey() == null) {
								MoimTools.requestMoimSecureKey(activityPopup_, bi.targetMoimID, String.valueOf(bi.secKeyVer), false);
							}								 
							
							if(sfileDnInfo != null)
								sfileDnInfo = BoardTools.decodeSFileDnInfo(activityPopup_, moimSecKeysItem.getSecretKey(), sfileDnInfo);
						} catch(Exception e) {
							// Without a usable key, the reply is not re-added, but the response
							// still counts as handled.
							return true;
						}							 
					}		
					
					// If this check holds, sfileDNInfo is always written, together with any
					// changed profile fields. Otherwise only changed profile fields are written,
					// and only when at least one differs (316).
					if(StringUtil.equalsIgnoreCase(bi.sfileDnInfo, sfileDnInfo, true)) {
						bi.sfileDnInfo = sfileDnInfo;
						ContentValues setValues = new ContentValues();
						if(sfileDnInfo != null)
						    setValues.put("sfileDNInfo", bi.sfileDnInfo);
						else
							setValues.putNull("sfileDNInfo");						
						if(alternateProfileInfo != null) {
							try {
								String[] apInfos = alternateProfileInfo.split(";",10);
								int hiddenProfile = Integer.parseInt(apInfos[0]);
								String afImg = new String(ByteUtils.toBytesFromHexString(apInfos[1]));
								String afThumb = new String(ByteUtils.toBytesFromHexString(apInfos[2]));
								
								if(bi.hiddenProfile != hiddenProfile) {
									bi.hiddenProfile = hiddenProfile;
									setValues.put("hiddenProfile", bi.hiddenProfile);
								}										
								
								if(!afImg.equals(bi.afImg)) {
									bi.afImg = afImg;
									setValues.put("afImg", bi.afImg);
								}
								
								if(!afThumb.equals(bi.afThumb)) {
									bi.afThumb = afThumb;
									setValues.put("afThumb", bi.afThumb);
								}
							} catch (Exception e) {}
						}						
						// The row is matched by the item's bno in the BoardReply table.
						MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("BoardReply", "_id=?", new String[]{Long.toString(bi.bno)}, setValues);	
					} else if(alternateProfileInfo != null) {
						try {
							ContentValues setValues = new ContentValues();
							String[] apInfos = alternateProfileInfo.split(";",10);
							int hiddenProfile = Integer.parseInt(apInfos[0]);
							String afImg = new String(ByteUtils.toBytesFromHexString(apInfos[1]));
							String afThumb = new String(ByteUtils.toBytesFromHexString(apInfos[2]));
							
							if(bi.hiddenProfile != hiddenProfile) {
								bi.hiddenProfile = hiddenProfile;
								setValues.put("hiddenProfile", bi.hiddenProfile);
							}										
							
							if(!afImg.equals(bi.afImg)) {
								bi.afImg = afImg;
								setValues.put("afImg", bi.afImg);
							}
							
							if(!afThumb.equals(bi.afThumb)) {
								bi.afThumb = afThumb;
								setValues.put("afThumb", bi.afThumb);
							}
							if(setValues.size()>0)
								MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("BoardReply", "_id=?", new String[]{Long.toString(bi.bno)}, setValues);	
							
						} catch (Exception e) {}
					}
					
					AddItem(bi, true);	
				}
				return true;			
				
			} else if(outmode.equals("203") || outmode.equals("204")){
				long bno = ProtocolTools.getLongValue(resParams, "PL1", 0);
				int mver = ProtocolTools.getIntValue(resParams, "PI2", 0);
				// mver -1 marks a deleted reply, which is only removed from the list.
				if(mver == -1){
					deleteItem(bno, null);
				} else {
					String contents = ProtocolTools.getStringValue(resParams, "PSX1");
					long oUopk = ProtocolTools.getLongValue(resParams, "PL2", 0);
					long oUdpk = ProtocolTools.getLongValue(resParams, "PL3", 0);
					String oPhone = ProtocolTools.getStringValue(resParams, "PS1");
					String oName = ProtocolTools.getStringValue(resParams, "PSX2");
					long wTime = ProtocolTools.getLongValue(resParams, "PI4", 0)*1000;
					String fileIds = ProtocolTools.getStringValue(resParams, "PS3");
					int isShare = ProtocolTools.getIntValue(resParams, "PI1", 0);
					int existThumbnail = ProtocolTools.getIntValue(resParams, "PI3", 0);
					String sfileDnInfo = ProtocolTools.getStringValue(resParams, "PS4");
					// An empty download info is stored as null, so the comparisons and the null
					// column writes treat empty and missing the same.
					if(sfileDnInfo != null && sfileDnInfo.length() == 0)
						sfileDnInfo = null;
					long mTime = ProtocolTools.getLongValue(resParams, "PI5", 0)*1000;
					int timerSet = ProtocolTools.getIntValue(resParams, "PI6", 0);
					String targetPks = ProtocolTools.getStringValue(resParams, "PS5");
					int ownerOnly = ProtocolTools.getIntValue(resParams, "PI7", 0);
					int qsexists = ProtocolTools.getIntValue(resParams, "PI8", 0);
					String isSecret = ProtocolTools.getStringValue(resParams, "PS6");	
					String encContents = ProtocolTools.getStringValue(resParams, "PBX1");
					long secKeyVer = ProtocolTools.getLongValue(resParams, "PL4", 0);
					int friendRelation = ProtocolTools.getIntValue(resParams, "PI9", 0);
					String alternateProfileInfo = ProtocolTools.getStringValue(resParams, "PS7");
					// Both arrays are sized from the server count, so BoardResponse.KEY_THUMB must
					// have at least existThumbnail keys.
					String[] thumbData =  new String[existThumbnail];
					 byte[][] byteThumbData =  new byte[existThumbnail][];
					
			    	if(existThumbnail > 0){
			    		for(int i=0; i < existThumbnail; i++) {
			    	        byte[] pdata = ByteUtils.toBytesFromHexString( ProtocolTools.getStringValue(resParams, BoardResponse.KEY_THUMB[i]) );
			    	        byteThumbData[i] = ProtocolTools.convertThumbImage(pdata);
			    	        // Each thumbnail is converted twice, once kept as bytes for decryption
			    	        // and once as a String for the item.
			    	        thumbData[i] = new String(ProtocolTools.convertThumbImage(pdata));
			    		}
			    	}
			    	
			    	// secret replies arrive encrypted with the key of the parent's target moim
			    	long targetMoimID = 0;
			    	int encoded = 0;
			    	if("Y".equals(isSecret)) {
			    		
			    		contents = encContents;
			    		// Replies are decrypted with the moim found from the parent's targetPks.
			    		// Posts at 650 use their own targetPks instead.
			    		targetMoimID = BoardTools.getTargetMoimID4TargetPks(activityPopup_,  _parentBoardItem.targetPks );
			    		if(targetMoimID > 0) {
			    			try {
				    			MoimSecKeysItem moimSecKeysItem = MoimTools.getMoimSecretKeysItem(activityPopup_, -1, targetMoimID, secKeyVer);
				    			if(moimSecKeysItem == null || moimSecKeysItem.getSecretKey() == null) {
									MoimTools.requestMoimSecureKey(activityPopup_, targetMoimID, String.valueOf(secKeyVer), false);
								}	
				    			
			    				String decContents = MoimTools.decodeMsg(encContents, moimSecKeysItem.getSecretKey());
				    			
			    				if(existThumbnail > 0) {			    				
				    				BoardTools.decodeThumbInfos(activityPopup_, moimSecKeysItem.getSecretKey(), fileIds, thumbData, byteThumbData);
				    			}	
			    				
			    				if(sfileDnInfo != null)
									sfileDnInfo = BoardTools.decodeSFileDnInfo(activityPopup_, moimSecKeysItem.getSecretKey(), sfileDnInfo);
			    				
				    			// A null decode result is handled like a failure below, with one
				    			// difference: targetMoimID keeps the looked-up moim instead of
				    			// being reset to 0.
				    			if(decContents == null) {
				    				encoded = 1;
				    				mver = 0; fileIds = ""; existThumbnail=0; thumbData =  new String[existThumbnail];
				    			} else {
				    				encoded = 0;
				    				contents = decContents;
			    				}		
			    			}catch(Exception e){
			    				targetMoimID = 0;
			    				encoded = 1;
								mver = 0; fileIds = ""; existThumbnail=0; thumbData =  new String[existThumbnail];
			    			}
			    		} else {
			    			targetMoimID = 0;
							encoded = 1;
							mver = 0; fileIds = ""; existThumbnail=0; thumbData =  new String[existThumbnail];
						}
			    	}
			    	
			    	// Non-secret items reach here with targetMoimID 0. Items that failed
			    	// decryption have an empty thumbData and skip this call.
			    	if(thumbData!=null && thumbData.length>0) {
			    		BoardTools.decodeThumbSchedule(activityPopup_, targetMoimID, fileIds, thumbData);	
			    	}
			    	
					BoardItem bi = new BoardItem(bno, contents, oUopk, oUdpk, oName, oPhone,
							wTime, _parentBoardItem.repCnt, _parentBoardItem.symCnt, existThumbnail,
							fileIds, thumbData, -1, -1.0, 
							-1.0, isShare, -1, mver, null);
					bi.parentbno = _targetPk;
					bi.sfileDnInfo = sfileDnInfo;
					bi.modifyTime = mTime;
					bi.timerSet = timerSet;
					bi.targetPks = targetPks;
					bi.ownerOnly = ownerOnly;
					bi.qsExists = qsexists;
					bi.isSecret = isSecret;
					bi.targetMoimID = targetMoimID;
					bi.encoded = encoded;
					bi.secKeyVer = secKeyVer;
					bi.friendRelation = friendRelation;
					bi.parentHiddenProfile = _parentBoardItem.hiddenProfile;
					if(alternateProfileInfo != null) {
						try {
							String[] apInfos = alternateProfileInfo.split(";", 10);
							int hiddenProfile = Integer.parseInt(apInfos[0]);
							String afImg = new String(ByteUtils.toBytesFromHexString(apInfos[1]));
							String afThumb = new String(ByteUtils.toBytesFromHexString(apInfos[2]));
							
							bi.hiddenProfile = hiddenProfile;
							bi.afImg = afImg;
							bi.afThumb = afThumb;
						} catch (Exception e) {}
					}
					
					// For 204, the old copy is removed first, so the updated reply replaces it.
					// For 203, the reply is only added.
					if(outmode.equals("204")){
						deleteItem(bi.bno, null);
					}
					
					AddItem(bi, false);						
				}
			} else if(outmode.equals("106")){	
				long bno = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(3), 0);
				deleteItem(bno, null);
			} else if(outmode.equals("1105")){
				long bno = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(3), 0);
				BoardItem bi = null;
				if(_checkDeleted != null && _checkDeleted.containsKey(bno)) {
					bi = _checkDeleted.get(bno);
				} else { 
					bi = manager.getCachedItem(bno);
				}
				// In search view type 0, the board header goes above the cached item.
				if(_searchViewType==0)
					AddItem(_moreItemBoard, false);
				AddItem(bi, true);
			} else if(outmode.equals("105")){
				long bno = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(3), 0);
				int repCnt = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(15), 0);
				int symCnt = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(16), 0);
				int isSym = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(38), 0);
				String sfileDnInfo = ProtocolTools.getStringValue(resParams, "PS1");
				int friendRelation = ProtocolTools.getIntValue(resParams, "PI6", 0);
				String alternateProfileInfo = ProtocolTools.getStringValue(resParams, "PS4");	
				
				if(sfileDnInfo != null && sfileDnInfo.length() == 0)
					sfileDnInfo = null;
				BoardItem bi = null;
				if(_checkDeleted != null && _checkDeleted.containsKey(bno)) {
					bi = _checkDeleted.get(bno);
				} else { 
					bi = manager.getCachedItem(bno);
				}					
				// An item missing from both sources is ignored.
				if(bi != null) {
					if(bi.encoded == 0) {
						bi.friendRelation = friendRelation;
						if("Y".equals(bi.isSecret)) {							
							try {
								MoimSecKeysItem moimSecKeysItem = MoimTools.getMoimSecretKeysItem(activityPopup_, -1, bi.targetMoimID, bi.secKeyVer);
								if(moimSecKeysItem == null || moimSecKeysItem.getSecretKey() == null) {
									MoimTools.requestMoimSecureKey(activityPopup_, bi.targetMoimID, String.valueOf(bi.secKeyVer), false);
								}								 
								
								if(sfileDnInfo != null)
									sfileDnInfo = BoardTools.decodeSFileDnInfo(activityPopup_, moimSecKeysItem.getSecretKey(), sfileDnInfo);
							} catch(Exception e) {
								// A key failure leaves the post out of the list for this response.
								return true;
							}							 
						}
						// If the counts, the sympathy flag and the file info all match the stored
						// item, only changed profile fields are written. Otherwise the full row is
						// rewritten.
						if(bi.repCnt == repCnt && bi.symCnt == symCnt &&
								bi.isSymed == isSym && StringUtil.equalsIgnoreCase(bi.sfileDnInfo, sfileDnInfo, true)){
							if(alternateProfileInfo != null) {
								try {
									ContentValues setValues = new ContentValues();
									String[] apInfos = alternateProfileInfo.split(";", 10);
									int hiddenProfile = Integer.parseInt(apInfos[0]);
									String afImg = new String(ByteUtils.toBytesFromHexString(apInfos[1]));
									String afThumb = new String(ByteUtils.toBytesFromHexString(apInfos[2]));
									
									if(bi.hiddenProfile != hiddenProfile) {
										bi.hiddenProfile = hiddenProfile;
										setValues.put("hiddenProfile", bi.hiddenProfile);
									}	
									
									if(!afImg.equals(bi.afImg)) {
										bi.afImg = afImg;
										setValues.put("afImg", bi.afImg);
									}
									
									if(!afThumb.equals(bi.afThumb)) {
										bi.afThumb = afThumb;
										setValues.put("afThumb", bi.afThumb);
									}
									if(setValues.size()>0)
										MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("Board", "_id=?", new String[]{Long.toString(bi.bno)}, setValues);
								} catch (Exception e) {}
							} 
						} else {
							bi.repCnt = repCnt;
							bi.symCnt = symCnt;
							bi.isSymed = isSym;
							bi.sfileDnInfo = sfileDnInfo;
							ContentValues setValues = new ContentValues();
							setValues.put("symCnt", bi.symCnt);
							setValues.put("repCnt", bi.repCnt);
							setValues.put("isSymed", bi.isSymed);
							if(sfileDnInfo != null)
							    setValues.put("sfileDNInfo", bi.sfileDnInfo);
							else
								setValues.putNull("sfileDNInfo");
							
							if(alternateProfileInfo != null) {
								try {
									String[] apInfos = alternateProfileInfo.split(";", 10);
									int hiddenProfile = Integer.parseInt(apInfos[0]);
									String afImg = new String(ByteUtils.toBytesFromHexString(apInfos[1]));
									String afThumb = new String(ByteUtils.toBytesFromHexString(apInfos[2]));
									
									if(bi.hiddenProfile != hiddenProfile) {
										bi.hiddenProfile = hiddenProfile;
										setValues.put("hiddenProfile", bi.hiddenProfile);
									}										
									
									if(!afImg.equals(bi.afImg)) {
										bi.afImg = afImg;
										setValues.put("afImg", bi.afImg);
									}
									
									if(!afThumb.equals(bi.afThumb)) {
										bi.afThumb = afThumb;
										setValues.put("afThumb", bi.afThumb);
									}
								} catch (Exception e) {}
							}
							
							// This full update always writes the counts, the sympathy flag and the
							// file column, even when only one of them changed.
							MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("Board", "_id=?", new String[]{Long.toString(bi.bno)}, setValues);
						}							
						if(_searchViewType==0)
							AddItem(_moreItemBoard, false);
						AddItem(bi, true);
					}							
				}					
				return true;
			} else if(outmode.equals("103") ||
					outmode.equals("104")){
				long bno = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(3), 0);
				int repCnt = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(15), 0);
				int symCnt = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(16), 0);
				int isSym = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(38), 0);
				int mver = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(41), 0);
				// mver -1 marks a deleted post, which is only removed from the list.
				if(mver == -1)
					deleteItem(bno, null);
				else {
					String contents = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(2));
					long oUopk = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(11), 0);
					long oUdpk = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(52), 0);
					String oPhone = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(12));
					String oName = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(13));
					long wTime = ProtocolTools.getLongValue(resParams, "PI1", 0)*1000;
					String fileIds = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(25));
					int existThumbnail = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(19), 0);
					int existGPS = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(26), 0);						
					String lat = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(27));
					String lng = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(28));
			    	int bType = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(36), 0);
			    	int isShare = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(37), 0);	
					
			    	String locName = null;
			    	if(existGPS == 1)
			    		locName = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(45));
			    	
			    	String targetPks = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(51));
			    	long bnoAD = -1;
			    	
			    	// Only bType 90 and above carries bnoAD in PL1. Other posts keep -1.
			    	if(bType >= 90) {
			    		bnoAD = ProtocolTools.getLongValue(resParams, "PL1", -1);
			    	}
			    		
			    	String sfileDnInfo = ProtocolTools.getStringValue(resParams, "PS1");
					if(sfileDnInfo != null && sfileDnInfo.length() == 0)
						sfileDnInfo = null;
			    	
					long mTime = ProtocolTools.getLongValue(resParams, "PI2", 0)*1000;
			    	int timerSet = ProtocolTools.getIntValue(resParams, "PI3", 0);		    	
			    	int qsexists = ProtocolTools.getIntValue(resParams, "PI4", 0);
			    	String wifiTags = ProtocolTools.getStringValue(resParams, "PS2");
			    	String isSecret = ProtocolTools.getStringValue(resParams, "PS3");	
			    	// The value is read and discarded.
			    	ProtocolTools.getStringValue(resParams, "PBX1");	
			    	String encContents = ProtocolTools.getStringValue(resParams, "PBX2");
			    	long secKeyVer = ProtocolTools.getLongValue(resParams, "PL2", 0);
			    	int friendRelation = ProtocolTools.getIntValue(resParams, "PI6", 0);
			    	String alternateProfileInfo = ProtocolTools.getStringValue(resParams, "PS4");
			    	
					// A coordinate that fails to parse leaves both values at 0.0.
					double latitude = 0.0;
					double longitude = 0.0;
					if(existGPS == 1) {
						try {
							latitude = Double.parseDouble(lat);
				    	    longitude = Double.parseDouble(lng);							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
			    	String[] thumbData =  new String[existThumbnail];
			    	byte[][] byteThumbData =  new byte[existThumbnail][];
			    	if(existThumbnail > 0){
			    		for(int i=0; i < existThumbnail; i++) {
			    	        byte[] pdata = ByteUtils.toBytesFromHexString( ProtocolTools.getStringValue(resParams, BoardResponse.KEY_THUMB[i]) );
			    	        byteThumbData[i] = ProtocolTools.convertThumbImage(pdata);
			    	        thumbData[i] = new String(ProtocolTools.convertThumbImage(pdata));
			    		}
			    	}
			    	
			    	// If the post carries this device's phone number under a different UOPK, the
			    	// phone number is shown as the name. oPhone must be non-null here.
			    	if(oPhone.equals(NMConfiguration.getInstance(activityPopup_).getPhoneNum()) && 
			    			oUopk != NMConfiguration.getInstance(activityPopup_).getUOPK()){
			    		oName = oPhone;
			    	}
			    	
			    	// secret posts arrive encrypted with the key of their target moim
			    	long targetMoimID = 0;
			    	int encoded = 0;
			    	if("Y".equals(isSecret)) {
			    		
			    		contents = encContents;
			    		targetMoimID = BoardTools.getTargetMoimID4TargetPks(activityPopup_,  targetPks );
			    		if(targetMoimID > 0) {
			    			try {
				    			MoimSecKeysItem moimSecKeysItem = MoimTools.getMoimSecretKeysItem(activityPopup_, -1, targetMoimID, secKeyVer);
				    			if(moimSecKeysItem == null || moimSecKeysItem.getSecretKey() == null) {
									MoimTools.requestMoimSecureKey(activityPopup_, targetMoimID, String.valueOf(secKeyVer), false);
								}	
				    			
			    				String decContents = MoimTools.decodeMsg(encContents, moimSecKeysItem.getSecretKey());
				    			
			    				if(existThumbnail > 0) {			    				
				    				BoardTools.decodeThumbInfos(activityPopup_, moimSecKeysItem.getSecretKey(), fileIds, thumbData, byteThumbData);
				    			}	
			    				
			    				if(sfileDnInfo != null)
									sfileDnInfo = BoardTools.decodeSFileDnInfo(activityPopup_, moimSecKeysItem.getSecretKey(), sfileDnInfo);
			    				
				    			if(decContents == null) {
				    				encoded = 1;
				    				mver = 0; fileIds = ""; existThumbnail=0; thumbData =  new String[existThumbnail];
				    			} else {
				    				encoded = 0;
				    				contents = decContents;
			    				}		
			    			}catch(Exception e){
			    				targetMoimID = 0;
			    				encoded = 1;
								mver = 0; fileIds = ""; existThumbnail=0; thumbData =  new String[existThumbnail];
			    			}
			    		} else {
			    			targetMoimID = 0;
							encoded = 1;
							mver = 0; fileIds = ""; existThumbnail=0; thumbData =  new String[existThumbnail];
						}
			    	}
			    	
			    	if(thumbData!=null && thumbData.length>0) {
			    		BoardTools.decodeThumbSchedule(activityPopup_, targetMoimID, fileIds, thumbData);	
			    	}
			    	
					BoardItem bi = new BoardItem(bno, contents, oUopk, oUdpk, oName, oPhone,
							wTime, repCnt, symCnt, existThumbnail,
							fileIds, thumbData, existGPS, latitude, longitude, isShare, isSym, mver, locName);
					bi.targetPks = targetPks;
					bi.bType = bType;
					bi.bnoAD = bnoAD;
					bi.sfileDnInfo = sfileDnInfo;
					bi.modifyTime = mTime;
					bi.timerSet = timerSet;
					bi.qsExists = qsexists;
					bi.wifiTags = wifiTags;
					bi.isSecret = isSecret;
					bi.targetMoimID = targetMoimID;
					bi.encoded = encoded;
					bi.secKeyVer = secKeyVer;
					bi.friendRelation = friendRelation;
					if(alternateProfileInfo != null) {
						try {
							String[] apInfos = alternateProfileInfo.split(";", 10);
							int hiddenProfile = Integer.parseInt(apInfos[0]);
							String afImg = new String(ByteUtils.toBytesFromHexString(apInfos[1]));
							String afThumb = new String(ByteUtils.toBytesFromHexString(apInfos[2]));
							
							bi.hiddenProfile = hiddenProfile;
							bi.afImg = afImg;
							bi.afThumb = afThumb;
						} catch (Exception e) {}
					}
					
					// In exec modes 68 and 69 the received post becomes the parent of the screen
					// and is not added to the list.
					if(_execMode == 68 || _execMode == 69){
						_parentBoardItem = bi;
					} else {
						
						// For 104, an earlier copy of a normal post is removed before re-adding,
						// so the new version replaces it. Posts with bType 90 and above are only
						// added.
						if(outmode.equals("104") && bType < 90)
							deleteItem(bi.bno, bi);
						
						if(_searchViewType==0)
							AddItem(_moreItemBoard, false);
						AddItem(bi, false);						
					}
				}					
				return true;
			} else 
				return false;
		}
		// Reached after the cmdType 3 branch and after outmodes 161, 170, 206, 203/204, 106 and
		// 1105 are processed, so those report false as well. Only 97/0, 1/341, 205, 105 and
		// 103/104 return true.
		return false;
	}

}

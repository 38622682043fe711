package com.melrenia.nearbig.board;
import android.view.View;
import com.melrenia.app.controls.MultiTagsTextView;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.protocol.BoardResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.ByteUtils;
import java.util.Map;
import net.londatiga.android.OnActionItemClickListener;

/**
 * Screen for writing posts and replies. Server responses update the parent item, the last reply
 * built and the local board database.
 */
public class BoardWriteActivity extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener, OnActionItemClickListener, CustmDialogListener, MultiTagsTextView.URLTokenListener{
	private BoardItem _boardItemParent = null;
	private BoardItem _boardItemMody = null;

	private long _addedItemNo = 0;
	
    /**
     * Dispatches on outmode. 161 refreshes the parent's counts, 111/211 record the added item
     * number, 103/104 store a post, and 203/204 store a reply. Always returns false.
     */
    @Override
    public boolean processResponse(int cmdType, String _command, String outmode, Map _resParams) {
    	
    	boolean isShow = false;
    	if(outmode.equals("161")) {
    		long parent_bno = ProtocolTools.getLongValue(_resParams, BoardResponse.getKey(3), 0);
    		int newReplyCount = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(15), 0);
    		int newSymCount = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(16), 0);

    		// Counts are applied only when the response refers to the parent currently held; a
    		// response for any other post is ignored.
    		if(_boardItemParent != null && _boardItemParent.getRealBNO() == parent_bno) {
    			_boardItemParent.repCnt = newReplyCount;
    			_boardItemParent.symCnt = newSymCount;
    		}
    		
    	}else if(outmode.equals("211")) {
			// Outmode 211 carries the new item number in PL1, while 111 uses BoardResponse key 3.
			_addedItemNo = ProtocolTools.getLongValue(_resParams, "PL1", 0);
		} else if(outmode.equals("111")){
    		_addedItemNo = ProtocolTools.getLongValue(_resParams, BoardResponse.getKey(3), 0);
		} else if(outmode.equals("103")
    			|| outmode.equals("104")){
			
			long bno = ProtocolTools.getLongValue(_resParams, BoardResponse.getKey(3), 0);
			int newReplyCount = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(15), 0);
			int newSymCount = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(16), 0);
			
			int issym = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(38), 0);
			int mver = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(41), 0);	
			
			String tmpScreen = ProtocolTools.getStringValue(_resParams, BoardResponse.getKey(2));
			long uopk = ProtocolTools.getLongValue(_resParams, BoardResponse.getKey(11), 0);
			long udpk = ProtocolTools.getLongValue(_resParams, BoardResponse.getKey(52), 0);
			String phoneNum = ProtocolTools.getStringValue(_resParams, BoardResponse.getKey(12));
			String uname = ProtocolTools.getStringValue(_resParams, BoardResponse.getKey(13));
			long cTime = ProtocolTools.getLongValue(_resParams, "PI1", 0);
			// The server value is scaled by 1000; e.g. 1500 becomes 1500000.
			cTime = cTime*1000;
			String postImgKeys = ProtocolTools.getStringValue(_resParams, BoardResponse.getKey(25));
			int ithumbs = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(19), 0);
			// Clamps the server's thumbnail count to 0..KEY_THUMB.length. A negative count would
			// make the array allocations below throw, and a larger one would index past KEY_THUMB.
			ithumbs = Math.max(0, Math.min(ithumbs, BoardResponse.KEY_THUMB.length));
			int hasLocation = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(26), 0);
    		String lat = ProtocolTools.getStringValue(_resParams, BoardResponse.getKey(27));
    		String lon = ProtocolTools.getStringValue(_resParams, BoardResponse.getKey(28));
    		
    		int bType = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(36), 0);
    		int isShare = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(37), 0);
    		
			String locName = null;
    		if(hasLocation == 1) {//현재 좌표
    			locName = ProtocolTools.getStringValue(_resParams, BoardResponse.getKey(45));
    		}
    		
    		String targetPks = ProtocolTools.getStringValue(_resParams, BoardResponse.getKey(51));
    		
			long bnoAD = -1;
			// bnoAD is read only for bType 90 and above; all other posts keep -1.
			if(bType >= 90) {
				//추가적인 정보
				bnoAD = ProtocolTools.getLongValue(_resParams, "PL1", -1);
			}
			String sfileDnInfo = ProtocolTools.getStringValue(_resParams, "PS1");
			// An empty PS1 is normalised to null so the secret-file decode further down is skipped
			// for it.
			if(sfileDnInfo != null && sfileDnInfo.length() == 0)
				sfileDnInfo = null;
			
			
			long mTime = ProtocolTools.getLongValue(_resParams, "PI2", 0);
			mTime *= 1000;
			int timerSet = ProtocolTools.getIntValue(_resParams, "PI3", 0);
			
			int qsexists = ProtocolTools.getIntValue(_resParams, "PI4", 0);

			String isWifi = ProtocolTools.getStringValue(_resParams, "PS2");
			String isSecret = ProtocolTools.getStringValue(_resParams, "PS3");
			
			ProtocolTools.getStringValue(_resParams, "PBX1");
			String contents2 = ProtocolTools.getStringValue(_resParams, "PBX2");
			
			long secKeyVer = ProtocolTools.getLongValue(_resParams, "PL2", 0);
			int friendRelation = ProtocolTools.getIntValue(_resParams, "PI6", 0);
			
			String afInfo = ProtocolTools.getStringValue(_resParams, "PS4");
			double latitude = 0.0d;
			double longitude = 0.0d;
			// If either coordinate fails to parse, both stay 0.0, or whichever was already parsed
			// remains, while hasLocation still says 1.
			if(hasLocation == 1) {
        			try {
    				latitude = Double.parseDouble(lat);
    				longitude = Double.parseDouble(lon);
    			}catch(Exception e) {
    				e.printStackTrace();
    			}
			}
			
			String[] thumbData = new String[ithumbs];
			byte[][] byteThumbData = new byte[ithumbs][];
			if(ithumbs > 0) {
				for(int i = 0; i < ithumbs; i++) {
					byte[] pdata = ByteUtils.toBytesFromHexString(ProtocolTools.getStringValue(_resParams, BoardResponse.KEY_THUMB[i]));
					byteThumbData[i] = ProtocolTools.convertThumbImage(pdata);
					// Each thumbnail is converted twice, once kept as bytes for secret decoding
					// and once as a String for display and storage.
					thumbData[i] = new String(ProtocolTools.convertThumbImage(pdata));
				}
			}
			
			String finalMsg = tmpScreen;
			
			
			// When the poster's phone number equals this device's number but the UOPK differs, the
			// phone number is shown as the name instead of the server's name.
			if(phoneNum.equals(NMConfiguration.getInstance(this).getPhoneNum()) &&
					uopk != NMConfiguration.getInstance(this).getUOPK()) {
				uname = phoneNum;
			}
			
			
			long targetMoimID=0;//타겟 모임ID
			int encoded=0;
			
			// For secret posts the stored text defaults to the raw PBX2 payload. It is replaced
			// only when decoding returns non-null; otherwise the item is stored with encoded = 1
			// and its thumbnails dropped.
			if("Y".equals(isSecret) ) {//시크릿 룸
				finalMsg = contents2;
				targetMoimID = BoardTools.getTargetMoimID4TargetPks(this, targetPks);//타겟 pks를 이용해 타겟 모임id를 추출한다.
				if(targetMoimID > 0) {
					try {
						// 현재 키의 형태를 가져온다.
						MoimSecKeysItem moimSecKeysItem = MoimTools.getMoimSecretKeysItem(this, -1, targetMoimID, secKeyVer);
						String decMsg = MoimTools.decodeMsg(contents2, moimSecKeysItem.getSecretKey());
						if(ithumbs > 0) {
							BoardTools.decodeThumbInfos(this, moimSecKeysItem.getSecretKey(), postImgKeys, thumbData, byteThumbData);
						}
						
						if(sfileDnInfo != null) {
							sfileDnInfo = BoardTools.decodeSFileDnInfo(this, moimSecKeysItem.getSecretKey(), sfileDnInfo);
						}
						
						
						if(decMsg != null) {//해독 성공
							finalMsg = decMsg;
							encoded = 0;
						} else {
							encoded = 1;
							
							mver = 0;
							postImgKeys = "";
							ithumbs= 0;
							// A zero-length thumbData makes the decodeThumbSchedule check below
							// skip, so nothing is scheduled for an undecoded post.
							thumbData = new String[ithumbs];
						}
						
					}catch(Exception e) {
						encoded = 1;
						// A thrown exception also clears targetMoimID, while a null decode result
						// keeps it.
						targetMoimID = 0;
						
						mver = 0;
						postImgKeys = "";
						ithumbs = 0;
						thumbData = new String[ithumbs];
					}
				} else {
					encoded = 1;
					targetMoimID = 0;
					
					mver = 0;
					postImgKeys = "";
					ithumbs = 0;
					thumbData = new String[ithumbs];
				}
			}
			
			
			if(thumbData != null && thumbData.length > 0) {
				BoardTools.decodeThumbSchedule(this, targetMoimID, postImgKeys, thumbData);
			}
			
			BoardItem bi = new BoardItem(
					bno,finalMsg, 
					uopk,udpk, uname, phoneNum,
					cTime, newReplyCount, newSymCount,
					ithumbs,postImgKeys,thumbData,
					hasLocation,latitude,
					longitude,isShare,
					issym,
					mver,locName);
			bi.targetPks = targetPks;
			bi.bType = bType;
			bi.bnoAD = bnoAD;
			bi.sfileDnInfo = sfileDnInfo;
			
			bi.modifyTime = mTime;
			bi.timerSet = timerSet;
			bi.qsExists = qsexists;
			
			bi.wifiTags = isWifi;
			bi.isSecret = isSecret;
			bi.targetMoimID = targetMoimID;
			bi.encoded = encoded;
			bi.secKeyVer = secKeyVer;
			bi.friendRelation = friendRelation;
			// All three afInfo fields are parsed before any is assigned. A missing field or bad
			// hex or number leaves hiddenProfile, afImg and afThumb untouched rather than half
			// set.
			if(afInfo != null) {
				try {
					String[] afInfos = afInfo.split(";",10);
					
					int __hiddenProfile = Integer.parseInt(afInfos[0]);
					String __afImg = new String(ByteUtils.toBytesFromHexString(afInfos[1]));
					String __afThumb = new String(ByteUtils.toBytesFromHexString(afInfos[2]));
					
					bi.hiddenProfile = __hiddenProfile;
					bi.afImg = __afImg;
					bi.afThumb = __afThumb;		
				}catch(Exception e) {
					
				}
			}
			// Delete-then-insert replaces any stored copy of this post. A negative
			// isExistBoardItem result means no row remains, and only then is the new item written.
			MoimDBAdapter.getInstance(this).deleteBoardItem(bno, false);//먼저 지우고 
            if(MoimDBAdapter.getInstance(this).isExistBoardItem(bi.bno) < 0) {
                MoimDBAdapter.getInstance(this).insertBoardItem(bi);
            }
		} else if(outmode.equals("203")
    			|| outmode.equals("204")){
		
			long bno = ProtocolTools.getLongValue(_resParams, "PL1", 0);
			int mver = ProtocolTools.getIntValue(_resParams, "PI2", 0);
			String msg = ProtocolTools.getStringValue(_resParams, "PSX1");
			long uopk = ProtocolTools.getLongValue(_resParams, "PL2", 0);
			long udpk = ProtocolTools.getLongValue(_resParams, "PL3", 0);
			String phoneNum = ProtocolTools.getStringValue(_resParams, "PS1");
			String uname = ProtocolTools.getStringValue(_resParams, "PSX2");
			long cTime = ProtocolTools.getLongValue(_resParams, "PI4", 0);
			cTime = cTime*1000;
			String postImgKeys = ProtocolTools.getStringValue(_resParams, "PS3");
			int share = ProtocolTools.getIntValue(_resParams, "PI1", 0);
			int ithumbs = ProtocolTools.getIntValue(_resParams, "PI3", 0);
			// Same clamp as the 103/104 branch, so the thumbnail arrays and KEY_THUMB[i] stay in
			// range.
			ithumbs = Math.max(0, Math.min(ithumbs, BoardResponse.KEY_THUMB.length));
			
			String sfileDnInfo = ProtocolTools.getStringValue(_resParams, "PS4");
			
			long mTime = ProtocolTools.getLongValue(_resParams, "PI5", 0);
			mTime *= 1000;
			int timerSet = ProtocolTools.getIntValue(_resParams, "PI6", 0);
			int ownerOnly = ProtocolTools.getIntValue(_resParams, "PI7", 0);
			int qsexists = ProtocolTools.getIntValue(_resParams, "PI8", 0);
			
			String isSecret = ProtocolTools.getStringValue(_resParams, "PS6");
			String origContents = ProtocolTools.getStringValue(_resParams, "PBX1");
			long secKeyVer = ProtocolTools.getLongValue(_resParams, "PL4", 0);
			
			int friendRelation = ProtocolTools.getIntValue(_resParams, "PI9", 0);
			String afInfo = ProtocolTools.getStringValue(_resParams, "PS7");
			
			String[] thumbData = new String[ithumbs];
			byte[][] byteThumbData = new byte[ithumbs][];
			if(ithumbs > 0) {
				for(int i = 0; i < ithumbs; i++) {
					String thumbImg = ProtocolTools.getStringValue(_resParams, BoardResponse.KEY_THUMB[i]);
					
					byte[] pdata = ByteUtils.toBytesFromHexString(thumbImg);
					byteThumbData[i] = ProtocolTools.convertThumbImage(pdata);
					thumbData[i] = new String(ProtocolTools.convertThumbImage(pdata));
					
				}
				
			}
			String finalMsg = msg;
			// The 203/204 branch requires _boardItemParent to be set: it is dereferenced here and
			// at the parentbno assignment without a null check, unlike the 161 branch.
			long targetMoimID=_boardItemParent.targetMoimID;//타겟 모임ID
			int encoded=0;
			
			if("Y".equals(isSecret) ) {//시크릿 룸
				finalMsg = origContents;
				if(targetMoimID > 0) {
					try {
						// 현재 키의 형태를 가져온다.
						MoimSecKeysItem moimSecKeysItem = MoimTools.getMoimSecretKeysItem(this, -1, targetMoimID, secKeyVer);
						String decMsg = MoimTools.decodeMsg(origContents, moimSecKeysItem.getSecretKey());
						if(ithumbs > 0) {
							BoardTools.decodeThumbInfos(this, moimSecKeysItem.getSecretKey(), postImgKeys, thumbData, byteThumbData);
						}
						
						if(sfileDnInfo != null) {
							sfileDnInfo = BoardTools.decodeSFileDnInfo(this, moimSecKeysItem.getSecretKey(), sfileDnInfo);
						}
						
						if(decMsg != null) {//해독 성공
							finalMsg = decMsg;
							encoded = 0;
						} else {
							encoded = 1;
							mver = 0;
							postImgKeys = "";
							ithumbs= 0;
							thumbData = new String[ithumbs];
						}
						
					}catch(Exception e) {
						encoded = 1;
						targetMoimID = 0;
						mver = 0;
						postImgKeys = "";
						ithumbs = 0;
						thumbData = new String[ithumbs];
					}
				} else {
					encoded = 1;
					targetMoimID = 0;
					mver = 0;
					postImgKeys = "";
					ithumbs = 0;
					thumbData = new String[ithumbs];
				}
			}
			
			if(thumbData != null && thumbData.length > 0) {
				BoardTools.decodeThumbSchedule(this, targetMoimID, postImgKeys, thumbData);
			}
			
			// Replies carry no location, sympathy flag or counts, so -1 and 0 placeholders are
			// passed for those positions.
			_boardItemMody = new BoardItem(
					bno,finalMsg, 
					uopk,udpk, uname, phoneNum,
					cTime, 0, 0,
					ithumbs,postImgKeys,thumbData,
					-1,-1.0, 
					-1.0,share, 
					-1, 
					mver,null);
			_boardItemMody.parentbno = _boardItemParent.getRealBNO();
			_boardItemMody.sfileDnInfo = sfileDnInfo;
			_boardItemMody.modifyTime = mTime;
			_boardItemMody.timerSet = timerSet;
			_boardItemMody.ownerOnly = ownerOnly;
			_boardItemMody.qsExists = qsexists;
			
			_boardItemMody.isSecret = isSecret;
			_boardItemMody.targetMoimID = targetMoimID;
			_boardItemMody.encoded = encoded;
			_boardItemMody.secKeyVer = secKeyVer;
			_boardItemMody.friendRelation = friendRelation;
			if(afInfo != null) {
				try {
					String[] afInfos = afInfo.split(";",10);
					
					int __hiddenProfile = Integer.parseInt(afInfos[0]);
					String __afImg = new String(ByteUtils.toBytesFromHexString(afInfos[1]));
					String __afThumb = new String(ByteUtils.toBytesFromHexString(afInfos[2]));
					
					_boardItemMody.hiddenProfile = __hiddenProfile;
					_boardItemMody.afImg = __afImg;
					_boardItemMody.afThumb = __afThumb;		
				}catch(Exception e) {
					
				}
			}
		    // For 204 the existing reply row with this _id is removed first so the insert replaces
		    // it; 203 inserts without deleting.
		    if(outmode.equals("204")) {//수정된 댓글은 삭제하고 다시 넣어준다.
		        MoimDBAdapter.getInstance(this).deleteAnyTable("BoardReply", "_id=?", new String[] {Long.toString(bno)});
		    }
            
            MoimDBAdapter.getInstance(this).insertBoardReplyItem(_boardItemMody);
		}
		
    	return isShow;
    }
    
}

/*
 * BoardDataManager is a singleton that keeps board state in memory and in local storage. It
 * applies server responses to the currently selected board item and to the bookmark list. It
 * rebuilds board posts and replies from the local Board and BoardReply tables as BoardItem
 * objects, and decodes owners' photos from stored blobs. The bookmark list is an in-memory list of
 * board numbers mirrored to the "bookmark.boardlist" property as a "%"-joined string. The
 * constructor loads that list, addBookmark and deleteBookmark write it back, and output mode "419"
 * replaces the property and rebuilds the list from it.
 */
package com.melrenia.nearbig.manager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.protocol.BoardParams;
import com.melrenia.nearbig.protocol.BoardResponse;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.ToolTip;

import java.util.ArrayList;
import java.util.Map;

public class BoardDataManager extends BaseManager {
	private static final String TAG = "BoardDataManager";
	
	/**
	 * Created on the first getInstance call and reused after that, so the context passed on that
	 * first call is the one every later caller shares.
	 */
	private static BoardDataManager _instance = null;
	
    MoimDBAdapter mDBAdapter = null;
	
	/**
	 * The item whose counts output mode "161" refreshes; it stays null until setSeletedItem is
	 * called, and while null those updates are dropped.
	 */
	private BoardItem _selBoardItem = null;
	
	/**
	 * Holds only positive board numbers with no repeats, because loadBookmark and addBookmark both
	 * check for that; insertion order is kept and is the order written to the property.
	 */
	private ArrayList<Long> _bookmarkList = new ArrayList<Long>();
	
    /**
     * The first call constructs the manager, which also loads bookmarks; later calls ignore their
     * context argument.
     */
    public static BoardDataManager getInstance(Context context) {
      if (_instance == null) {
        _instance = new BoardDataManager(context);
      }
      return _instance;
    }
	
    public BoardDataManager(Context context) 
    { 
    	_context = context; 
    	mDBAdapter = MoimDBAdapter.getInstance(_context);
    	
    	// Runs after _context is set because loadBookmark reads the property through that context.
    	loadBookmark();
    }

    /**
     * For each parameter map in the response, reads that map's own output mode and hands it to the
     * three-argument overload; the boolean each call returns is discarded.
     */
    public synchronized void parseResponse(String inmode, BoardResponse res)
    {
    	int szMsg = res.getSizeOfParams();
    	
    	for (int i = 0; i < szMsg; i++) {
    		Map pMap = res.getParamMap(i);
    	
    		String outmode = (String)pMap.get(MoimResponse.KEY_OUTPUTMODE);
    	
    		parseResponse(inmode, outmode, pMap);
    	}
    }
    
    /**
     * Mode "161" updates counts on the selected item and mode "419" replaces the stored bookmarks;
     * every mode, handled here or not, is then passed to the base class, whose result is returned.
     */
    @Override
    public synchronized boolean parseResponse(String inmode, String outmode, Map resParams) {
            if(outmode != null && outmode.length() > 0) {
                    if(outmode.equals("161")) {
                            long bno = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(BoardParams.KEY_BNO), 0L);
                            int repCnt = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(BoardParams.KEY_REPCNT), 0);
                            int symCnt = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(BoardParams.KEY_SYMCNT), 0);

                            // Missing keys default to 0, so the update applies only when the bno
                            // matches. For example, a selected item with bno 42 and a response
                            // with bno 42, repCnt 3 and symCnt 5 gets those counts, while a
                            // response with bno 43 changes nothing.
                            if(_selBoardItem != null && _selBoardItem.bno == bno) {
                                    _selBoardItem.repCnt = repCnt;
                                    _selBoardItem.symCnt = symCnt;
                            }
                    } else if(outmode.equals("419")) {
                            // The stored property is replaced and _bookmarkList is reloaded
                            // from it.
                            String bnos = ProtocolTools.getStringValue(resParams, "PS1");
                            // When PS1 is absent, the stored property and the in-memory list are
                            // both left as they were.
                            if(bnos != null) {
                                    PropertyUtil.getInstance(_context).setProperty("bookmark.boardlist", bnos);
                                    // Clearing first is required because loadBookmark only appends
                                    // numbers not already present, so without it bookmarks dropped
                                    // by the server would remain in the list.
                                    _bookmarkList.clear();
                                    loadBookmark();
                            }

                    }
            }

            return super.parseResponse(inmode, outmode, resParams);
    }
    
    public void setSeletedItem(BoardItem item) {
      _selBoardItem = item;
    }
    
    
    /**
     * Returns a member carrying the given uopk; its photo is set only when a blob is found,
     * otherwise the member is returned without one.
     */
    public BaseMember getOwnerInfo(long uopk)
    {
    	BaseMember bm = new BaseMember("", "");
    	bm.setUOPK(uopk);
    	
    	MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
    	
    	byte[] blob = null;
		// For the signed-in user the photo comes from the configured profile photo id; any other
		// uopk first has its record looked up through getMemberID, and that record's photo id is
		// then used.
		if (NMConfiguration.getInstance(_context).getUOPK() == uopk) {
			blob = dba.getPhoto(NMConfiguration.getInstance(_context).getProfilePhoto(), "9");
		} else {
    		dba.getMemberID(uopk, bm);
    		blob = dba.getPhoto(bm.getPhotoid(), "9");
    	}
    	
    	if ( blob != null ) {
    		bm.setPhoto(ImageUtils.SafeDecodeBitmapArray(blob, 100, 100));
    	}
    	
    	return bm;
    }
    
    /**
     * Same lookup as getOwnerInfo but returns only the decoded bitmap, or null when no blob
     * exists; phone only seeds the temporary member used for the lookup.
     */
    public Bitmap getOwnerPhoto(long uopk, String phone)
    {
    	MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
    	
    	byte[] blob = null;
		if (NMConfiguration.getInstance(_context).getUOPK() == uopk) {
    		blob = dba.getPhoto(NMConfiguration.getInstance(_context).getProfilePhoto(), "9");
    	} else {
    		BaseMember bm = new BaseMember(phone, "");
    		dba.getMemberID(uopk, bm);
    		blob = dba.getPhoto(bm.getPhotoid(), "9");
    	}
    	
    	if ( blob != null ) {
    		return ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
    	}
    	
    	return null;
    }

    /**
     * Looks up a post by its _id and returns null when no row matches; bno is a long concatenated
     * into the SQL, and only the first row is read.
     */
    public BoardItem getCachedItem(long bno) {
      BoardItem bi = null;
      
      String query = "SELECT * FROM Board WHERE _id=" + bno;
      Cursor cursor = MoimDBAdapter.getInstance(_context).queryAnyTable(query, null);
      
      if (cursor.getCount() > 0) {
		cursor.moveToFirst();
		
		int cidxBNO = cursor.getColumnIndex("_id");
		int cidxUOPK = cursor.getColumnIndex("uopk");
		int cidxUDPK = cursor.getColumnIndex("writerUdpk");
		int cidxOWName = cursor.getColumnIndex("writerName");
		int cidxOWPhone = cursor.getColumnIndex("writerPhone");
		int cidxExistThumb = cursor.getColumnIndex("existThumb");
		int cidxFileId = cursor.getColumnIndex("fileID");
		int cidxFileType = cursor.getColumnIndex("fileType");
		int cidxFileW = cursor.getColumnIndex("fileWidth");
		int cidxFileH = cursor.getColumnIndex("fileHeight");
		int cidxThumbData = cursor.getColumnIndex("thumbData");
		int cidxExtraData = cursor.getColumnIndex("extraData");
		int cidxMessage = cursor.getColumnIndex("message");
		int cidxRepCnt = cursor.getColumnIndex("repCnt");
		int cidxSymCnt = cursor.getColumnIndex("symCnt");
		int cidxIsShare = cursor.getColumnIndex("isShare");
		int cidxHasGPS = cursor.getColumnIndex("hasGPS");
		int cidxLat = cursor.getColumnIndex("latitude");
		int cidxLng = cursor.getColumnIndex("longitude");
		int cidxIsSymed = cursor.getColumnIndex("isSymed");
		int cidxIsCtime = cursor.getColumnIndex("createdTime");
		int cidxIsVer = cursor.getColumnIndex("ver");
		int cidxHasShareFile = cursor.getColumnIndex("hasShareFile");
		int cidxLocName = cursor.getColumnIndex("locName");
		
		int cidxTargetPks = cursor.getColumnIndex("targetPks");
		int cidxBType = cursor.getColumnIndex("bType");
		int cidxSFDN = cursor.getColumnIndex("sfileDNInfo");
		int cidxMTime = cursor.getColumnIndex("modifiedTime");
		int cidxTimerSet = cursor.getColumnIndex("timerSet");
		int cidxQSExists = cursor.getColumnIndex("qsExists");
		int cidxWifiTags = cursor.getColumnIndex("wifiTags");
		int cidxIsSecret = cursor.getColumnIndex("isSecret");
		int cidxTargetMoimID = cursor.getColumnIndex("targetMoimID");
		int cidxEncoded = cursor.getColumnIndex("encoded");
		
		int cidxSecKeyVer = cursor.getColumnIndex("secretKeyVer");
		int cidHiddenProfile = cursor.getColumnIndex("hiddenProfile");
		int cidFriendRelation = cursor.getColumnIndex("friendRelation");
		
    	int cidAfImg = cursor.getColumnIndex("afImg");
    	int cidAfThumb = cursor.getColumnIndex("afThumb");
    	
		// A NULL fileID selects the constructor without file fields, so a post with no attachment
		// gets no file id, type, size, thumbnail or extra data.
		if ( cursor.isNull(cidxFileId) ) 
		{
			bi =  new BoardItem(
						cursor.getLong(cidxBNO),
						cursor.getString(cidxMessage),
						cursor.getLong(cidxUOPK),
						cursor.getLong(cidxUDPK),
						cursor.getString(cidxOWName),
						cursor.getString(cidxOWPhone),
						cursor.getLong(cidxIsCtime),
						cursor.getInt(cidxRepCnt),
						cursor.getInt(cidxSymCnt),
						cursor.getInt(cidxExistThumb),
						cursor.getInt(cidxHasGPS),
						cursor.getDouble(cidxLat),
						cursor.getDouble(cidxLng),
						cursor.getInt(cidxIsShare),
						cursor.getInt(cidxIsSymed),
						cursor.getInt(cidxIsVer),
						cursor.getInt(cidxHasShareFile), 
						cursor.getString(cidxLocName)
                        );
		} 
		else
		{
			bi =  new BoardItem(
						cursor.getLong(cidxBNO),
						cursor.getString(cidxMessage),
						cursor.getLong(cidxUOPK),
						cursor.getLong(cidxUDPK),
						cursor.getString(cidxOWName),
						cursor.getString(cidxOWPhone),
						cursor.getLong(cidxIsCtime),
						cursor.getInt(cidxRepCnt),
						cursor.getInt(cidxSymCnt),
						cursor.getInt(cidxExistThumb),
						cursor.getLong(cidxFileId),
						cursor.getInt(cidxFileType),
						cursor.getInt(cidxFileW),
						cursor.getInt(cidxFileH),
						cursor.getString(cidxThumbData),
						cursor.getString(cidxExtraData),
						cursor.getInt(cidxHasGPS),
						cursor.getDouble(cidxLat),
						cursor.getDouble(cidxLng),
						cursor.getInt(cidxIsShare),
						cursor.getInt(cidxIsSymed),
						cursor.getInt(cidxIsVer),
						cursor.getInt(cidxHasShareFile), 
						cursor.getString(cidxLocName)
                        );
		}
		
		// A NULL targetPks leaves the item's own default value in place rather than overwriting it
		// with null.
		if ( !cursor.isNull(cidxTargetPks) )
			bi.targetPks = cursor.getString(cidxTargetPks);
		bi.bType = cursor.getInt(cidxBType);
		// getColumnIndex returns -1 when a column is missing from the result, so this guard skips
		// sfileDNInfo instead of reading an invalid index.
		if ( cidxSFDN > 0 && !cursor.isNull(cidxSFDN))
			bi.sfileDnInfo = cursor.getString(cidxSFDN);
		bi.modifyTime = cursor.getLong(cidxMTime);
		bi.timerSet = cursor.getLong(cidxTimerSet);
		bi.qsExists = cursor.getInt(cidxQSExists);
		
		bi.wifiTags = cursor.getString(cidxWifiTags);
		bi.isSecret = cursor.getString(cidxIsSecret);
		bi.targetMoimID = cursor.getLong(cidxTargetMoimID);
		bi.encoded = cursor.getInt(cidxEncoded);
		
		bi.secKeyVer = cursor.getLong(cidxSecKeyVer);
		bi.hiddenProfile = cursor.getInt(cidHiddenProfile);
		bi.friendRelation = cursor.getInt(cidFriendRelation);
		
		bi.afImg = cursor.getString(cidAfImg);
		bi.afThumb = cursor.getString(cidAfThumb);
      }
      
      // Closed on both paths, including when no row matched.
      cursor.close();
      return bi;
    }
    
    /**
     * Builds a reply from BoardReply the same way as getCachedItem, but also reads parentBNO and
     * ownerOnly; returns null when no row matches.
     */
    public BoardItem getCachedReplyItem(long bno) {
      BoardItem bi = null;
      
      String query = "SELECT * FROM BoardReply WHERE _id=" + bno;
      Cursor cursor = MoimDBAdapter.getInstance(_context).queryAnyTable(query, null);
      
      if (cursor.getCount() > 0) {
		cursor.moveToFirst();
		
		int cidxBNO = cursor.getColumnIndex("_id");
		int cidxUOPK = cursor.getColumnIndex("uopk");
		int cidxUDPK = cursor.getColumnIndex("writerUdpk");
		int cidxOWName = cursor.getColumnIndex("writerName");
		int cidxOWPhone = cursor.getColumnIndex("writerPhone");
		int cidxExistThumb = cursor.getColumnIndex("existThumb");
		int cidxFileId = cursor.getColumnIndex("fileID");
		int cidxFileType = cursor.getColumnIndex("fileType");
		int cidxFileW = cursor.getColumnIndex("fileWidth");
		int cidxFileH = cursor.getColumnIndex("fileHeight");
		int cidxThumbData = cursor.getColumnIndex("thumbData");
		int cidxExtraData = cursor.getColumnIndex("extraData");
		int cidxMessage = cursor.getColumnIndex("message");
		int cidxIsShare = cursor.getColumnIndex("isShare");
		int cidxIsCtime = cursor.getColumnIndex("createdTime");
		int cidxIsVer = cursor.getColumnIndex("ver");
		int cidxHasShareFile = cursor.getColumnIndex("hasShareFile");
		
		int cidxParent = cursor.getColumnIndex("parentBNO");
		int cidxSFDN = cursor.getColumnIndex("sfileDNInfo");
		int cidxMTime = cursor.getColumnIndex("modifiedTime");
		int cidxTimerSet = cursor.getColumnIndex("timerSet");
		int cidxTargetPks = cursor.getColumnIndex("targetPks");
		int cidxOwnerOnly = cursor.getColumnIndex("ownerOnly");
		int cidxQSExists = cursor.getColumnIndex("qsExists");
		int cidxIsSecret = cursor.getColumnIndex("isSecret");
		int cidxTargetMoimID = cursor.getColumnIndex("targetMoimID");
		int cidxEncoded = cursor.getColumnIndex("encoded");
		
		int cidxSecKeyVer = cursor.getColumnIndex("secretKeyVer");
		int cidHiddenProfile = cursor.getColumnIndex("hiddenProfile");
		int cidFriendRelation = cursor.getColumnIndex("friendRelation");
		
    	int cidAfImg = cursor.getColumnIndex("afImg");
    	int cidAfThumb = cursor.getColumnIndex("afThumb");
    	
		if ( cursor.isNull(cidxFileId) ) {
			// repCnt, symCnt, hasGPS, latitude, longitude, isSymed and locName are not read from
			// BoardReply, so fixed values go in their place. Here those are -1, -1, -1, -1.0,
			// -2.0, -2 and null, while the file branch below passes -1 for every numeric slot.
			bi =  new BoardItem(
						cursor.getLong(cidxBNO),
						cursor.getString(cidxMessage),
						cursor.getLong(cidxUOPK),
						cursor.getLong(cidxUDPK),
						cursor.getString(cidxOWName),
						cursor.getString(cidxOWPhone),
						cursor.getLong(cidxIsCtime),
						-1,
						-1,
						cursor.getInt(cidxExistThumb),
						-1,
						-1.0,
						-2.0,
						cursor.getInt(cidxIsShare),
						-2,
						cursor.getInt(cidxIsVer),
						cursor.getInt(cidxHasShareFile), 
						null
						);
		} else {
			bi =  new BoardItem(
						cursor.getLong(cidxBNO),
						cursor.getString(cidxMessage),
						cursor.getLong(cidxUOPK),
						cursor.getLong(cidxUDPK),
						cursor.getString(cidxOWName),
						cursor.getString(cidxOWPhone),
						cursor.getLong(cidxIsCtime),
						-1,
						-1,
						cursor.getInt(cidxExistThumb),
						cursor.getLong(cidxFileId),
						cursor.getInt(cidxFileType),
						cursor.getInt(cidxFileW),
						cursor.getInt(cidxFileH),
						cursor.getString(cidxThumbData),
						cursor.getString(cidxExtraData),
						-1,
						-1.0,
						-1.0,
						cursor.getInt(cidxIsShare),
						-1,
						cursor.getInt(cidxIsVer),
						cursor.getInt(cidxHasShareFile), 
						null
						);
		}
		
		// parentbno links the reply to the post it belongs to.
		bi.parentbno = cursor.getLong(cidxParent);
		if ( cidxSFDN > 0 && !cursor.isNull(cidxSFDN))
			bi.sfileDnInfo = cursor.getString(cidxSFDN);
		bi.modifyTime = cursor.getLong(cidxMTime);
		bi.timerSet = cursor.getLong(cidxTimerSet);
		if ( !cursor.isNull(cidxTargetPks) )
			bi.targetPks = cursor.getString(cidxTargetPks);
		bi.ownerOnly = cursor.getInt(cidxOwnerOnly);
		bi.qsExists = cursor.getInt(cidxQSExists);
		bi.isSecret = cursor.getString(cidxIsSecret);
		bi.targetMoimID = cursor.getLong(cidxTargetMoimID);
		bi.encoded = cursor.getInt(cidxEncoded);
		
		bi.secKeyVer = cursor.getLong(cidxSecKeyVer);
		bi.hiddenProfile = cursor.getInt(cidHiddenProfile);
		bi.friendRelation = cursor.getInt(cidFriendRelation);
		
		bi.afImg = cursor.getString(cidAfImg);
		bi.afThumb = cursor.getString(cidAfThumb);
      }
      
      cursor.close();
      return bi;
    }
    
    /**
     * Splits the stored string on "%", drops entries that are not positive or are already listed,
     * and appends the rest to the current list. For example, "12%12%0%7" adds 12 and 7: the second
     * 12 is a repeat and 0 fails the bno > 0 check.
     */
    private void loadBookmark() {
    	String sbookmark = PropertyUtil.getInstance(_context).getProperty("bookmark.boardlist");
    	if(sbookmark != null) {
    		String[] bnos = sbookmark.split("%");
    		for(String sbno : bnos) {
    			long bno = ToolTip.getLongValue(sbno, 0L);
    			if(bno > 0 && !_bookmarkList.contains(bno))
    				_bookmarkList.add(bno);
    		}
    	}
    }
    
    /**
     * Uses "%" as the separator because loadBookmark splits on exactly that character.
     */
    private void saveBookmark() {
    	PropertyUtil.getInstance(_context).setProperty("bookmark.boardlist", TextUtils.join("%", _bookmarkList));
    }
    
    /**
     * Joins the bookmarks in insertion order using the caller's separator; the stored form is not
     * changed.
     */
    public String getBookmarkBnos(String sep) {
    	return TextUtils.join(sep, _bookmarkList);
    }
    
    /**
     * Non-positive numbers return false right away, since the list never holds them.
     */
    public boolean isBookmark(long bno) {
    	if(bno <= 0)
    		return false;
    	return _bookmarkList.contains(bno);
    }
    
    /**
     * Each successful add persists the whole list at once; repeated or non-positive numbers cause
     * neither a change nor a save.
     */
    public void addBookmark(long bno) {
    	if(bno > 0 && !_bookmarkList.contains(bno)) {
    		_bookmarkList.add(bno);
    		saveBookmark();
    	}
    }
    
    public void deleteBookmark(long bno) {
    	if(bno > 0) {
    		if(_bookmarkList.contains(bno)) {
    			// Boxing with Long.valueOf makes this call remove(Object), which removes by value;
    			// the int overload would instead treat the number as a list position.
    			_bookmarkList.remove(Long.valueOf(bno));
    			saveBookmark();
    		}
    	}
    }
    
    
}

/*
 * Binds rows of a contact or group cursor to list item views, where an integer mode (_execType)
 * and a group flag choose which columns are read, which widgets are shown and which actions are
 * wired. The constructor calls setMode, checkFieldIndex and checkNodeCount in that order: column
 * indices depend on the mode, and the per-label counts depend on the id and name indices. Each
 * bind builds a ContactItem from the current row, tags the row's views with it, and then lays the
 * row out either as a section label or as a contact entry. The selection lives in hashDataInfos,
 * keyed by the id as a string. bindView reads it to set check states, onClick toggles entries, and
 * checkAll and setPrevTargetPks fill it in bulk. An OrderTagIndexer over the order column backs
 * the SectionIndexer methods used for fast scrolling.
 */
package com.melrenia.nearbig;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melrenia.app.CheckImageView;
import com.melrenia.nearbig.data.ContactItem;
import com.melrenia.nearbig.data.MoimMember;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ContactUtils;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.ToolTip;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as its own click listener for row checkboxes, thumbnails and, in mode 21, whole rows, so
 * every selection change goes through onClick.
 */
public class AddrbookAdapter extends CursorAdapter implements OnClickListener, SectionIndexer{
    /**
     * When the mode is 40, _dbType takes this value, and checkFieldIndex then reads id and name
     * from fixed column positions instead of looking them up by name.
     */
    public static final int DB_OEMADDR = 1;

    /**
     * Used for strings, resources and the photo database, both in bindView and in getCotactItem.
     */
    private Context mContext;
    
    /**
     * Layout resource inflated for each row in newView, and in bindView when it is given no view.
     */
    private int mResource;
    /**
     * The fields in this line that have no initializer start at 0, not -1, so they point at column
     * 0 until checkFieldIndex assigns them.
     */
    private int mIdIdx, mNameIdx, mPhoneIdx, mOrderIdx, mPhotoIdx, mUOPKIdx, mInfoIdx, mJoinStatusIdx=-1;
    /**
     * An index of -1 means the column is absent, and the readers test for it before each read;
     * mRFTimeIdx is tested with > 0, so column 0 is never read as the time.
     */
    private int mStatusIdx=-1, mFStatusIdx=-1, mBookmarkIdx=-1, mFollowIdx=-1, mBirthdayIdx=-1, mLevelIdx=-1, mRFTimeIdx=-1;
    private int mOEMRawIDIdx=-1, mOEMPhoneIDIdx=-1;
    /**
     * Set only in the default contact mapping; both readers test them with > 0 before copying into
     * the item.
     */
    private int 	mSecKeyIdx=-1, mKeyExpIdx=-1;
    /**
     * Resolved only when _execType is 7 and used only for that mode's date and member-count line.
     */
    private int mCreateTimeIdx = -1, mJoinedMemberCntIdx= -1;
    /**
     * Fetched in the constructor and used only when bindView is called with a null view.
     */
    private LayoutInflater mInflater;
    /**
     * Created on the first mapping that sections by order tag and then reused through setCursor,
     * so later cursors keep the same alphabet; it stays null if only the group or mode-40 mapping
     * has run.
     */
    private AlphabetIndexer mIndexer;
    
    /**
     * Mode selector tested throughout as a plain integer; checkNodeCount and the label styling act
     * only when it is 0.
     */
    private int _execType=0;
    private int _dbType = 0;
    private boolean mIsGroup = false;
    /**
     * Only when true can the ll_securekey indicator become visible on a contact row.
     */
    private boolean _showSecureChatAvail = false;
    
    /**
     * Set by showCheckBox, but bindView also sets it to true for modes 12, 20, 21, 45, 50 and 51.
     * Once set, it stays true for every later bind until showCheckBox(false) is called.
     */
    private boolean _bForceShowCheckBox = false;
    /**
     * Current selection, keyed by String.valueOf of the item id; it is public, so callers read and
     * modify it directly.
     */
    public HashMap<String,ContactItem> hashDataInfos = new HashMap<String, ContactItem>();

    /**
     * Attached to btnFrnds and btnGroupInfo; _chkListener is only called from onClick, after a
     * selection change in modes 0 and 45.
     */
    private OnClickListener _listener = null;
    private OnClickListener _chkListener = null;    
    
    /**
     * Section search that compares ToolTip.getOrderTag keys of the first character instead of
     * comparing strings, so rows fall into sections by whatever key getOrderTag assigns.
     */
    class OrderTagIndexer extends AlphabetIndexer{

		public OrderTagIndexer(Cursor cursor, int sortedColumnIndex, CharSequence alphabet) {			
			super(cursor, sortedColumnIndex, alphabet);			
		}

		@Override
		protected int compare(String word, String letter) {
			// Returns 0 when both keys are equal, which places the word inside that letter's
			// section during AlphabetIndexer's search; an empty word would throw at charAt(0).
			int i=0;
			int letterKey = ToolTip.getOrderTag(letter);
			int wordKey =  ToolTip.getOrderTag(String.valueOf(word.charAt(0)));			
			if( wordKey > letterKey)
				i = 1;
			else if( wordKey < letterKey)
				i = -1;
			return i;			
		}
    	
    }
    
    /**
     * The cursor's columns must match the mapping that execType and isGroup choose, because
     * checkFieldIndex resolves the indices once here.
     */
    public AddrbookAdapter(Context context, int layout, Cursor c, int execType, boolean isGroup, boolean showSecureChatAvail, OnClickListener listener, OnClickListener chkListener) {
        super(context, c);
        mContext = context;
        mResource = layout;
        // Must run before checkFieldIndex, which branches on _execType, _dbType and mIsGroup.
        setMode(execType, isGroup);
        _showSecureChatAvail = showSecureChatAvail;
        // checkNodeCount depends on mIdIdx and mNameIdx, so it has to follow the index lookup.
        checkFieldIndex(c);
        checkNodeCount(c);
        _listener = listener;
        _chkListener = chkListener;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * notifyDataSetChanged rebinds the visible rows so the checkboxes appear or disappear. Passing
     * false is overridden again on the next bind in the modes that bindView forces.
     */
    public void showCheckBox(boolean bShow){
       	_bForceShowCheckBox = bShow;
       	notifyDataSetChanged();
    }
    
    /**
     * Maps each label row's name to the number of rows with a positive id that follow it before
     * the next label; only mode 0 fills it.
     */
    public HashMap<String, Integer> hashDataNodeCount = null;  
    /**
     * Walks the whole cursor. Example: ids [-2 "A", 5, 7, 0 "B", 9, -1] give A=2 and B=1, because
     * id -1 is not counted. On an empty cursor the map is left empty.
     */
    public void checkNodeCount(Cursor c){
    	if( _execType == 0 ){
    		if( this.hashDataNodeCount == null ) 
    			this.hashDataNodeCount = new HashMap<String, Integer>();
    		else
    			this.hashDataNodeCount.clear();
    		
    		// Leaves the cursor after the last row; CursorAdapter moves to each position before
    		// binding, so the scan does not disturb the rows.
    		c.moveToFirst();
    		int nCount = 0;
    		String label = null;
    		while(!c.isAfterLast()){
	    		long id = c.getLong(mIdIdx);
	    		// ids -2 and 0 mark label rows that start a new section
	    		if( id == -2L || id == 0L){
	    			// nCount is not reset when the first label is reached, so positive-id rows
	    			// that appear before any label are added to the first label's count.
	    			if(label != null ){
	    				this.hashDataNodeCount.put(label, nCount);
	    				nCount = 0;
	    			}
	    			label = c.getString(mNameIdx);
	    		}else if( id > 0 )
	    			nCount++;
	    		
	    		c.moveToNext();
    		}
    		// Stores the final section, which has no label after it to trigger the put inside the
    		// loop.
    		if(label != null )
			this.hashDataNodeCount.put(label, nCount);
    	}
    }

    /**
     * Counts are recomputed before the swap so the next bind sees them; column indices from the
     * earlier cursor are kept, since checkFieldIndex is not called here.
     */
    @Override public void changeCursor(Cursor cursor) {
    	checkNodeCount(cursor);
    	super.changeCursor(cursor);
    }
    
    /**
     * Only mode 40 selects DB_OEMADDR. Indices are not recomputed here; setIsGroup or a new
     * adapter has to do that.
     */
    public void setMode(int execType, boolean isGroup){
        _execType = execType;
        _dbType = execType == 40 ? DB_OEMADDR : 0;        
        mIsGroup = isGroup;
    }
    
    /**
     * Picks one of three mappings: modes 41–44, groups, or contacts. The contact mapping splits
     * again into fixed positions for DB_OEMADDR or lookups by column name. The overrides for modes
     * 20, 21 and 7 then apply on top.
     */
    private void checkFieldIndex(Cursor c){
        // These modes use the vcard column as info and build the section index on ordertag.
        if( _execType == 42 || _execType == 41 || _execType == 43 || _execType == 44 ){
        	mIdIdx = c.getColumnIndex("_id");
            mNameIdx = c.getColumnIndex("name");
            mOrderIdx = c.getColumnIndex("ordertag");
            mInfoIdx = c.getColumnIndex("vcard");
            mPhoneIdx = c.getColumnIndex("phone");
            if( mIndexer != null )
                mIndexer.setCursor(c);
            else
                mIndexer = new OrderTagIndexer( c, mOrderIdx, mContext.getString(R.string.lb_indexbar) );
        }else if(mIsGroup){                  
            // Group rows reuse the name and info slots for title and summ_count. bindView later
            // formats summ_count as the count of people.
            mIdIdx = c.getColumnIndex("_id");
            mNameIdx = c.getColumnIndex("title");
            mInfoIdx = c.getColumnIndex("summ_count");
            mOrderIdx = -1;
            mLevelIdx = -1;
        } else {
            if(_dbType == DB_OEMADDR ){
                // Fixed positions, so the cursor's projection must have the name at column 1 and
                // the id at column 2.
                mIdIdx = 2;
                mNameIdx = 1;
            }else{
                mIdIdx = c.getColumnIndex("_id");
                mNameIdx = c.getColumnIndex("name");
                mPhotoIdx = c.getColumnIndex("photoID");
                mPhoneIdx = c.getColumnIndex("phone");
                mInfoIdx = c.getColumnIndex("smallTalk");
                mUOPKIdx = c.getColumnIndex("uopk");
                // Contacts are sectioned by the name column itself, so the indexer looks up the
                // order tag of each name's first character.
                mOrderIdx = mNameIdx;
                mFStatusIdx = c.getColumnIndex("fstatus");
                mBookmarkIdx = c.getColumnIndex("bookmark"); 
                mFollowIdx = c.getColumnIndex("follow");  
                mBirthdayIdx = c.getColumnIndex("birthday"); 
                mOEMRawIDIdx = c.getColumnIndex("recordID");
                mOEMPhoneIDIdx = c.getColumnIndex("recordPID");
                mStatusIdx = c.getColumnIndex("status"); 
                mLevelIdx = c.getColumnIndex("level");  
                mRFTimeIdx = c.getColumnIndex("frndsTime");   
                
	            if( mIndexer != null )
	                mIndexer.setCursor(c);
	            else
	                mIndexer = new OrderTagIndexer( c, mOrderIdx, mContext.getString(R.string.lb_indexbar) );
                
                mSecKeyIdx = c.getColumnIndex("secKey");
                mKeyExpIdx = c.getColumnIndex("keyExpire");   
            }            
        }        
        
        // Runs after the mapping above, so for modes 20 and 21 these fixed positions replace any
        // status index found by name.
        if( _execType == 20 || _execType == 21){
        	mStatusIdx = 1;
        	mJoinStatusIdx = 2;
        }
        
        // Extra columns for mode 7, used to build its "date, joined count" line.
        if( this._execType == 7){
        	mCreateTimeIdx = c.getColumnIndex("createTime");
        	mJoinedMemberCntIdx = c.getColumnIndex("joinedMemberCnt"); 
        }        
    }        
           
    /**
     * Recomputes indices for the given cursor but does not swap it in; the caller must also change
     * the cursor if the columns differ.
     */
    public void setIsGroup(boolean isGroup, Cursor c){
        mIsGroup = isGroup;
    	checkFieldIndex(c);
    }

    /**
     * Pre-selects rows whose key occurs in targets as "type;key%". For example, type 2 with uopk
     * "15" looks for "2;15%". Type 2 reads the uopk column and type 20 the phone column, and each
     * needs an index above 0. It does not notify, and it leaves the cursor after the last row.
     */
    public void setPrevTargetPks(String targets, int type){
    	if( (type == 2 && mUOPKIdx > 0)
    			|| (type == 20 && mPhoneIdx > 0) ){
    		int i = (type == 2) ? mUOPKIdx:mPhoneIdx;
            Cursor c = getCursor();    		
    		c.moveToFirst();    		
    		while(! c.isAfterLast()){
        		String key = c.getString(i);
        		// A plain substring search: targets can list many keys in any order.
        		if( targets.indexOf((type + ";" + key + "%") ) >= 0 ){
        			// Builds the item the same way a bind would and stores it under the same
        			// string id key that bindView checks.
        			ContactItem citem = getCotactItem(c);
        			this.hashDataInfos.put(String.valueOf(citem.getId()), citem);
    			}
        		
    			c.moveToNext();
    		}
    	}    	
    }
            
    /**
     * Inflates with the parent so layout parameters apply, but does not attach the view (false);
     * the ListView adds it itself.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	  final LayoutInflater inflater = LayoutInflater.from(context);
          final View view = inflater.inflate(mResource, parent, false);
          bindView(view, context, cursor);
          return view;
    }    
    
    /**
     * Reads the default contact columns into a ContactItem, so phone, info, name, uopk, photo and
     * id must all be mapped. Optional columns are read only when their index was found, and the
     * birthday only in mode 0.
     */
    public ContactItem getCotactItem(Cursor cursor){
        String phone = cursor.getString(mPhoneIdx);
        String info = cursor.getString(mInfoIdx);
        String name = cursor.getString(mNameIdx);
        // A null uopk or photo id becomes -1, which later code tests as "no account" and "no
        // photo".
        long uopk = cursor.isNull(mUOPKIdx) ? -1 : cursor.getLong(mUOPKIdx);
        // The id is read as text and parsed by Long.parseLong below, so a non-numeric id throws
        // NumberFormatException.
        String id = cursor.getString (mIdIdx);
        long l = cursor.isNull(mPhotoIdx) ? -1 : cursor.getLong(mPhotoIdx);
        int fstatus = -1;
        if( this.mFStatusIdx >= 0 )
            fstatus = cursor.getInt(mFStatusIdx);
        int status = 0;
        if( this.mStatusIdx >= 0 )
            status = cursor.getInt(mStatusIdx);

        int level = 0;
        if( this.mLevelIdx >= 0 )
            level = cursor.getInt(mLevelIdx);
        
        long mdTime = 0L;
        if( this.mRFTimeIdx > 0 )
            mdTime = cursor.getLong(mRFTimeIdx);
        
        String birthday = null;
        if( this._execType == 0 )
            birthday = cursor.getString(mBirthdayIdx);
        
        // In modes 2 and 3 the info line becomes the frndsTime value formatted by DateTimeUtil; a
        // missing column gives Date(0).
        if( _execType == 2 || _execType == 3){
        	Date dtAt = new Date(mdTime);      
        	info = DateTimeUtil.getFormatStr4List(mContext, dtAt); 
        }        
        
        ContactItem c = new ContactItem(Long.parseLong(id),name, phone, uopk, l, info);        
        c.setFrndStatus(fstatus);
        c.setStatus(status);
        c.level = level;
        c.setBirthday(birthday);
        
        if( this.mOEMRawIDIdx >= 0 )
        		c.setOemRawID( cursor.getLong(mOEMRawIDIdx) );
        if( this.mOEMPhoneIDIdx >= 0 )
        		c.setOemPhoneID( cursor.getLong(mOEMPhoneIDIdx) );
        
         if( this.mSecKeyIdx > 0 )
        		c._secureKey = cursor.getString(this.mSecKeyIdx);
        if( this.mKeyExpIdx > 0 )	
        		c._keyExpire = cursor.getLong(this.mKeyExpIdx);

    	return c;
    }

    /**
     * Builds a ContactItem for the row according to the mode and tags the view with it. Ids -2 and
     * 0 are drawn as a section label; all other ids are drawn as a contact entry whose checkbox,
     * thumbnail, text lines and buttons depend on the mode. Each widget's visibility is set in
     * both branches, because row views are recycled.
     */
    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
    	View v = convertView;
    	// Inflated without a parent when called directly with null.
    	if ( v == null ) {      
            v = mInflater.inflate(mResource, null);              
       	}
    	
    	String id;
    	String phone, info, name;
    	int fstatus = -1;
    	int group_jstatus = -1;
    	int bgcolor = -1;
    	long l, mdTime=0L;
    	long createTime = 0L;
    	int joinedMemberCnt = 0;
    	long uopk;
    	int order = 0;
    	TextView tvName = null;
    	TextView tvPhone = null;
    	Button btnFrnds = null;
    	ContactItem c;
    	// Filled only in mode 7; the mode-7 text branch shows it only when it is non-empty.
    	String strCreateTimeAndJoinedMemberCnt = "";
    	
    	// Mode 22 needs only id, name and phone.
    	if(_execType == 22 ){    		
    		id = cursor.getString (mIdIdx);
    		name = cursor.getString(mNameIdx);
        	phone = cursor.getString(mPhoneIdx);
        	c = new ContactItem(Long.parseLong(id), name, phone, -1, -1, null);        	
        }else if( _execType == 42 || _execType == 41 || _execType == 43 || _execType == 44 ){
			id = cursor.getString (mIdIdx);
			name = cursor.getString(mNameIdx);
        	info = cursor.getString(mInfoIdx);
	    	phone = cursor.getString(mPhoneIdx);
	    	c = new ContactItem(Long.parseLong(id), name, phone, -1, -1, info);	           	        
        }else if( mIsGroup ){
        	id = cursor.getString (mIdIdx);
       	    name = ContactUtils.getGroupName( cursor.getString(mNameIdx) );
       	    phone = cursor.getString(mInfoIdx);
       	    l = cursor.isNull(mPhotoIdx) ? -1 : cursor.getLong(mPhotoIdx);
       	    c = new ContactItem(Long.parseLong(id),name, phone, -1, l, "");
        }else if( _dbType == DB_OEMADDR ){
            id = cursor.getString (mIdIdx);
            name = cursor.getString(mNameIdx);
            c = new ContactItem(Long.parseLong(id), name, null, -1, -1, null);
        }else{
        	phone = cursor.getString(mPhoneIdx);
	        info = cursor.getString(mInfoIdx);
	        name = cursor.getString(mNameIdx);
	        uopk = cursor.isNull(mUOPKIdx) ? -1 : cursor.getLong(mUOPKIdx);   
	        id = cursor.getString (mIdIdx);
	        l = cursor.isNull(mPhotoIdx) ? -1 : cursor.getLong(mPhotoIdx);
	        
	        if( this.mOrderIdx >= 0)
	            order = cursor.getInt(mOrderIdx);
	        if( this.mFStatusIdx >= 0 )
	            fstatus = cursor.getInt(mFStatusIdx);
	        
	        int status = 0;
	        if( this.mStatusIdx >= 0 )
	            status = cursor.getInt(mStatusIdx);
	        
	        int level = 0;
	        if( this.mLevelIdx >= 0 )
	            level = cursor.getInt(mLevelIdx);
	        
	        if( this.mRFTimeIdx > 0 )
	            mdTime = cursor.getLong(mRFTimeIdx);	        
	        
	        String birthday = null;
	        // bgcolor stays -1 here; mode 0 applies it as the row background below.
	        if( this._execType == 0 ){
	            bgcolor = -1;
	            birthday = cursor.getString(mBirthdayIdx);
	        }
	        
	        if( _execType == 2 || _execType == 3){
	        	Date dtAt = new Date(mdTime );      
	        	info = DateTimeUtil.getFormatStr4List(context, dtAt);  
            }        
            
            c = new ContactItem(Long.parseLong(id),name, phone, uopk, l, info);
            c.setFrndStatus(fstatus);
            c.setStatus(status);
            c.level = level;
            c.setBirthday(birthday);
                        
	        if( this.mOEMRawIDIdx >= 0 )
	        		c.setOemRawID( cursor.getLong(mOEMRawIDIdx) );	        
 
	        if( this.mSecKeyIdx > 0 )
	        		c._secureKey = cursor.getString(this.mSecKeyIdx);
	        if( this.mKeyExpIdx > 0 )	
	        		c._keyExpire = cursor.getLong(this.mKeyExpIdx);
	        
	        if( this.mOEMPhoneIDIdx >= 0 )
        			c.setOemPhoneID( cursor.getLong(mOEMPhoneIDIdx) );
	        
	        // Set only for modes 20 and 21, where checkFieldIndex assigns column 2; MoimMember
	        // combines it with status for the mode-20 text and invite button.
	        if( this.mJoinStatusIdx >= 0 )
	        	group_jstatus = cursor.getInt(mJoinStatusIdx);
	        	
	        if( this._execType == 7){
	        	if( this.mCreateTimeIdx >= 0)
	        		createTime = cursor.getLong(mCreateTimeIdx);
	        	if( mJoinedMemberCntIdx >= 0 )
	        		joinedMemberCnt = cursor.getInt(mJoinedMemberCntIdx);
	        	
	        	// A missing createTime column leaves 0, so the date shown is the epoch.
	        	Date dtAt = new Date(createTime );      
	        	String strAt = DateTimeUtil.getFormatString("yyyy.MM.dd", dtAt); 
	        	String strJoinedCnt = context.getString(R.string.msg_group_joined_cnt, joinedMemberCnt+"");
	        	
	        	strCreateTimeAndJoinedMemberCnt = strAt + ", " + strJoinedCnt;
	        }
        }             
        // onClick and the external listeners get the row's item back through getTag, so the tag
        // must be set before any listener is attached.
        v.setTag(c);
        
        // In mode 21 the whole row is a selection target, handled by the mode-21 branch of
        // onClick.
        if(_execType == 21 ){
        	v.setOnClickListener(this);
        	v.setClickable(true);
        }
        
        
        // ids -2 and 0 are section label rows
        if( c.getId() != -2L && c.getId() != 0L ){        	
        	// Shows the entry layout and hides the label layout, undoing whatever a recycled label
        	// row left behind.
        	LinearLayout lytLayout = (LinearLayout)v.findViewById(R.id.layout_addr);
        	if(  this._execType == 0 )
        		lytLayout.setBackgroundColor(bgcolor);
        	lytLayout.setVisibility(View.VISIBLE);
        	v.findViewById(R.id.layout_Label).setVisibility(View.GONE);
        	         
            CheckBox cBox = (CheckBox)v.findViewById(R.id.cbAddrbook);
            CheckImageView iv = (CheckImageView)v.findViewById(R.id.ivAddrbookThumbnail);
       	    
            // These modes always show checkboxes, and the flag is kept, so it also affects the
            // thumbnail rules below and later binds in other modes.
            if( this._execType == 12 
            		|| this._execType == 45
            		|| this._execType == 46
            		|| this._execType == 50
            		|| this._execType == 51
                    || this._execType == 20 
                    || this._execType == 21 )
               _bForceShowCheckBox = true;   
            
            // The check state comes from hashDataInfos, not from the view, so recycled rows show
            // the right state. The thumbnail is made unselectable so that the checkbox is the only
            // toggle.
            if( _bForceShowCheckBox ){
            	cBox.setVisibility(View.VISIBLE);        	       
    			cBox.setTag(c);
            	if( this.hashDataInfos.containsKey(id) )
            		cBox.setChecked(true);
            	else
            		cBox.setChecked(false);
            	cBox.setOnClickListener(this);
            	
            	iv.setSelectable(false);
            }else if( this._execType > 5 
            		&& this._execType != 6 
            		&& this._execType != 7 
            		&& this._execType != 22
            		&& this._execType <= 45 
            		&& this._execType != 50  
            		&& this._execType != 51
            		){
                // Rows with id -1 cannot be selected, so no checkbox is shown.
                if( c.getId() == -1L ){ 
    				cBox.setVisibility(View.GONE);                   
                }else{
                	cBox.setVisibility(View.VISIBLE);        	       
        			cBox.setTag(c);
                	if( this.hashDataInfos.containsKey(id) )
                		cBox.setChecked(true);
                	else
                		cBox.setChecked(false);
                	cBox.setOnClickListener(this);
                }
              
            }else{
            	cBox.setVisibility(View.GONE);
            }
            
            // These modes, group rows and DB_OEMADDR rows have no thumbnail at all.
            if( this.mIsGroup || _dbType == DB_OEMADDR 
                    || _execType == 10
            		|| _execType == 30 
                    || _execType == 42
                    || _execType == 43
                    || _execType == 44
                    || _execType == 41){
            	iv.setVisibility(View.GONE);          
            }else{            	
               // In mode 21 the background marks whether the row is selected. In the other listed
               // modes it marks whether order is -1, and the thumbnail's check state mirrors
               // hashDataInfos.
               if( _execType <= 5 ||  _execType == 21 ||  _execType == 22
            		|| _execType == 6 
            		|| _execType == 7
            		|| this._execType > 45
            		|| this._execType == 50 
            		|| this._execType == 51
            		){
	        		if( _execType == 21){	        			
	        			// Uses convertView, which is the view passed in; when bindView is called
	        			// from newView this is the freshly inflated row.
	        			if( this.hashDataInfos.containsKey(id) )
	        				convertView.setBackgroundColor(0xffffc63d);
	        			else
	        				convertView.setBackgroundColor(0xfff7f7f7);
	        		}else{
	        			if( order == -1 )
	        				convertView.setBackgroundColor(0xffeef8ff);
	        			else
	        				convertView.setBackgroundColor(0xfff7f7f7);	   
	        			// Rows with id -1 have a thumbnail that does not react to clicks.
	        			if( c.getId() == -1L  ){       			
	       				 iv.setClickable(false);
	        			}else{
		        			iv.setClickable(true);
		        			if( this.hashDataInfos.containsKey(id ) ){
		               		 iv.setChecked(true);
		        			}else
		        				iv.setChecked(false);
	        			}
	        		}
	            }

                 iv.setVisibility(View.VISIBLE);
                 iv.setTag(c);
                
                 // A positive photo id loads the stored image from MoimDBAdapter, decodes it
                 // bounded by 100x100 through ImageUtils, and caches the bitmap on the item. If
                 // the blob is missing, the default photo is shown.
                 if( c.getPhotoid() > 0){                   
                    byte[] blob = MoimDBAdapter.getInstance(mContext).getPhoto(c.getPhotoid(), "9");
                    if( blob != null ){
                    	Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
                        c.setPhoto(bmp);
                    
                        iv.setImageBitmap(bmp);
                    }else
                    	iv.setImageResource(R.drawable.photo);
                 }else if( c.level == 50 || fstatus == -5 || fstatus == -17 )
                	 iv.setImageResource(R.drawable.icon_moim2);
                 else if( c.getStatus() == 1){                	 
                	 iv.setImageResource(R.drawable.photo);
                 }else
                    iv.setImageResource(R.drawable.photo_off);
                
                // The thumbnail becomes a selection toggle routed to onClick only when the mode is
                // none of those listed, the uopk is known and checkboxes are not forced.
                if( _execType == 6
                		|| _execType == 4 
                		|| _execType == 7 
                		|| _execType == 20
                		|| _execType == 45
                		|| _execType == 2 
                		|| _execType == 3
                		|| c.getUOPK() == -1 
                		|| _bForceShowCheckBox ){
                	iv.setSelectable(false);      
	                iv.setClickable(false);
                }else{
	                iv.setSelectable(true);      
                	iv.setClickable(true);
                   	iv.setOnClickListener(this);
                }
    
            }
            
            tvName = ((TextView)v.findViewById(R.id.tvAddrbookName));
            tvPhone = ((TextView)v.findViewById(R.id.tvAddrbookPhone));	            
            btnFrnds = ((Button)v.findViewById(R.id.btnFRNDS));   
            
            // Group rows show the name followed by the member count formatted with lb_unitpeople,
            // and they hide both text lines and the friend button.
            if( mIsGroup ){
            	tvName.setText( c.getName() + String.format(mContext.getString(R.string.lb_unitpeople), c.getPhoneNum() ));
            	tvPhone.setVisibility(View.GONE);
            	v.findViewById(R.id.tvAddrbookPhone2).setVisibility(View.GONE);
            	btnFrnds.setVisibility(View.GONE);
            }else{

            	// In mode 20 the name carries the member's join status text from MoimMember.
            	if( this._execType == 20 )
            		tvName.setText( c.getName() + MoimMember.getMemberStatus(context, group_jstatus, c.getStatus()) );
            	else
            			tvName.setText( c.getName() );
            	
            	// Modes outside this list use the second line for birthday and profile text. Modes
            	// 2, 3, 4, 6, 7 and 900 go to the else branch, which shows the profile or date
            	// text together with the action buttons.
            	if( this._execType != 2 
            		 && this._execType != 3 
            		 && this._execType != 4
            		 && this._execType != 6
            		 && this._execType != 7
            		 && _execType != 900
            		 ){   
            		// These modes show the phone number in the alternate text view and have no
            		// friend button.
            		if( this._execType == 42 || this._execType == 43 || this._execType == 44
            				|| this._execType == 41 || this._execType == 10){
            			tvPhone.setVisibility(View.GONE);
            			btnFrnds.setVisibility(View.GONE);
            			
            			TextView tvPhone2 = (TextView)v.findViewById(R.id.tvAddrbookPhone2);
            			tvPhone2.setText( c.getPhoneNum() );
            			tvPhone2.setVisibility(View.VISIBLE);                 
            			
            		}else{
            			// _keyExpire is compared in seconds since the epoch. The secure-key marker
            			// needs the feature flag, an unexpired key and a non-null key.
            			long curNow4Sec = System.currentTimeMillis()/1000;
            			if( _showSecureChatAvail ) {
            				if( c._keyExpire > curNow4Sec &&  c._secureKey != null) {                		
            					v.findViewById(R.id.ll_securekey).setVisibility(View.VISIBLE);  
            				}else
            					v.findViewById(R.id.ll_securekey).setVisibility(View.GONE);
            			}else{                		
            				v.findViewById(R.id.ll_securekey).setVisibility(View.GONE);
            			}

            			if( c.getBirthday() == null && 
            			( c.getProfileInfo() == null ||  c.getProfileInfo().length() == 0) ){
                			// INVISIBLE rather than GONE keeps the row's height the same as rows
                			// that have a second line.
                			tvPhone.setVisibility(View.INVISIBLE);
            			}else{
            				String birthday = "";
            				// The birthday is shown only when AndroidTools.canDisplayBirthday
            				// allows it; otherwise only the profile text appears.
            				if( AndroidTools.canDisplayBirthday(9, c.getBirthday()) )
            					birthday = AndroidTools.getBirthdayDisplay(context, c.getBirthday());    	    	             
            				
            				SpannableStringBuilder ssb;
            				// Only the birthday prefix is colored. For a birthday of length 4, the
            				// span covers characters 0 to 4, and the following space and profile
            				// text keep the default color.
            				if( birthday.length() > 0 ){ 
            					ssb = new SpannableStringBuilder(birthday + " " + c.getProfileInfo(""));                							
            					ssb.setSpan(new ForegroundColorSpan(0xff1665ab),0, birthday.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);                			
            				}else
            					ssb = new SpannableStringBuilder(c.getProfileInfo(""));	                	
    	                	                	
                			tvPhone.setText( ssb  );
                			tvPhone.setVisibility(View.VISIBLE);
            			}	                	
            			
                		// In mode 20 the invite button appears only for members that MoimMember
                		// reports as not joined; otherwise it is hidden.
                		if( this._execType == 20 && !MoimMember.isMemberJoinsInGroup( group_jstatus, c.getStatus())){
           					btnFrnds.setTag(c);
           					btnFrnds.setText(R.string.lb_invite);
           					if( _listener != null )
           							btnFrnds.setOnClickListener( _listener );
           					btnFrnds.setVisibility(View.VISIBLE);
           				}else
           					btnFrnds.setVisibility(View.GONE);
            		}
                	                	
            	}else{
            		// For modes 2 and 3 the profile info already holds the formatted friend time
            		// set when the item was built.
            		if( this._execType == 2 || this._execType == 3 ){
            			tvPhone.setVisibility(View.VISIBLE);                        
            			tvPhone.setText( c.getProfileInfo() );
            		}else if( this._execType == 7 && strCreateTimeAndJoinedMemberCnt != null && strCreateTimeAndJoinedMemberCnt.length() > 0 ){
                		tvPhone.setText( strCreateTimeAndJoinedMemberCnt );                        
                		tvPhone.setVisibility(View.VISIBLE);                        
            		}else if( c.getProfileInfo() != null && c.getProfileInfo().length() > 0){
                		tvPhone.setVisibility(View.VISIBLE);                        
                		tvPhone.setText( c.getProfileInfo() );
            		}else
            			tvPhone.setVisibility(View.INVISIBLE);   
            		
                	// The detail button appears only in modes 4 and 7 and goes to the external
                	// listener with the item as its tag.
                	Button btnGroupInfo = (Button)v.findViewById(R.id.btnGroupInfo);
                	if(   this._execType == 4
                			|| this._execType == 7){
                        btnGroupInfo.setTag(c);
                        btnGroupInfo.setText(R.string.lb_common_detailview);
                    	if( this._listener != null )
                    			btnGroupInfo.setOnClickListener( this._listener );
                    	
                        btnGroupInfo.setVisibility(View.VISIBLE);
                	}else
                		btnGroupInfo.setVisibility(View.GONE);
                        
                    // In this branch the friend button is always visible and always goes to the
                    // external listener, which reads the item from its tag.
                    btnFrnds.setTag(c);          
                    btnFrnds.setVisibility(View.VISIBLE);
                    if( this._listener != null )
                		btnFrnds.setOnClickListener( this._listener );
                    
                    // The label is chosen in this order: fstatus 1, -5, -17, then level 50, then
                    // fstatus 0, 5 and 8. Any other value sets no label, so the button keeps the
                    // text of whatever row last used the view.
                    if( fstatus == 1 ){
                        btnFrnds.setText( mContext.getString(R.string.lb_cancel));
                    }else if( fstatus == -5 ){
                        btnFrnds.setText( mContext.getString(R.string.lb_common_join) );
                    }else if( fstatus == -17 ){
                        btnFrnds.setText( mContext.getString(R.string.lb_cancel) );
                    }else if( c.level == 50 ){
                        btnFrnds.setText( mContext.getString(R.string.lb_moiminvite) );
                    }else if( fstatus == 0 ){
                        // With fstatus 0, a known account (uopk > 0) gets a friend-request label
                        // and an unknown one gets an invite label.
                        if( c.getUOPK() > 0 )
                            btnFrnds.setText( mContext.getString(R.string.lb_frndsreq_short) );
                        else
                            btnFrnds.setText( mContext.getString(R.string.lb_frndsinvite) );
                    }else if( fstatus == 5 ){
                        btnFrnds.setText( mContext.getString(R.string.lb_common_accept) );	
                    }else if( fstatus == 8 ){
                        btnFrnds.setText( mContext.getString(R.string.lb_release) );
                    }
            	}
            }
        }else{
        	((LinearLayout)v.findViewById(R.id.layout_addr)).setVisibility(View.GONE);
        	((LinearLayout)v.findViewById(R.id.layout_Label)).setVisibility(View.VISIBLE);
        	// A label row shows only a title and an optional count taken from hashDataNodeCount.
        	tvName = ((TextView)v.findViewById(R.id.tvLabelTitle));
        	TextView tvLabelCount = ((TextView)v.findViewById(R.id.tvLabelCount));        	
        
        	// Labels matching these two strings never show a count, even if the map has an entry
        	// for them.
        	String mypf = mContext.getString(R.string.lb_setting_pitem1);
        	String bookmarklb = mContext.getString(R.string.lb_common_bookmark);
        	int memCount = 0;
            if( hashDataNodeCount != null && !mypf.equals(c.getName()) && ! bookmarklb.equals(c.getName())&& hashDataNodeCount.containsKey(c.getName()) )            	
            	memCount = this.hashDataNodeCount.get(c.getName()).intValue();
            
        	// In mode 0, label rows with id 0, other than the profile label, get their title
        	// height from the label height dimension.
        	if( _execType == 0 &&  c.getId() == 0L  && !mypf.equals(c.getName())) {
        		int px = context.getResources().getDimensionPixelSize(R.dimen.nearbig_listview_label_height);
        		tvName.getLayoutParams().height = px;
        	}       	
        	
        	tvName.setText(c.getName());
        	
        	// The count is shown only when it is above zero, but the text is set either way, so a
        	// recycled view holds "(0)" while invisible.
        	if( _execType == 0 ) {
	        	if( memCount > 0)
	        		tvLabelCount.setVisibility(View.VISIBLE); 
	        	else
	        		tvLabelCount.setVisibility(View.INVISIBLE);
	        	tvLabelCount.setText("(" + memCount + ")");
        	}
        }
    }
    
	/**
	 * Number of selected items, counted once per distinct string id.
	 */
	public int getCheckedItemCount(){
		if(this.hashDataInfos == null )
			return 0;
		return this.hashDataInfos.size();
	}
 
	/**
	 * Returns null rather than an empty array when nothing is selected, and the array follows
	 * HashMap order, not list order.
	 */
	public ContactItem[] getCheckedItem(){
		if(this.hashDataInfos == null || this.hashDataInfos.size() == 0 )
			return null;
		return this.hashDataInfos.values().toArray(new ContactItem[this.hashDataInfos.size()]);
	}

	public void clearChoices(){
		clearChoices(true);
	}
	
	private boolean _bCheckAll = false;
	/**
	 * Requerying a cursor that is still open makes the list rebind, so check marks disappear; a
	 * closed cursor is left alone.
	 */
	public void clearChoices(boolean bRequery){
		this.hashDataInfos.clear();
		if( bRequery && this.getCursor() != null && getCursor().isClosed() == false )
		    this.getCursor().requery();
	}
	
	/**
	 * The thumbnail checked last in mode 21, unchecked when another row is picked so only one
	 * stays selected.
	 */
	private CheckImageView _prevCheckedIV = null;

	/**
	 * Finds the new checked state from a CheckBox, a thumbnail, or a whole row in mode 21, and
	 * then updates hashDataInfos. Any other view leaves isChecked false, which removes the item.
	 */
	@Override
	public void onClick(View v) {
		boolean isChecked=false;
		ContactItem c = (ContactItem)v.getTag();
		CheckImageView curCIV = null;
		
		if( v instanceof CheckBox ){
			// The checkbox has already changed state when this runs, so isChecked is the new
			// value.
			isChecked = ((CheckBox)v).isChecked();
		}else if( v instanceof CheckImageView ){
			curCIV = (CheckImageView)v;
			isChecked = curCIV.isChecked();
		}else if( this._execType == 21 ){
			// A row click in mode 21 flips the state of the row's thumbnail itself; a row without
			// a thumbnail is ignored.
			curCIV = (CheckImageView)v.findViewById(R.id.ivAddrbookThumbnail);
			if( curCIV == null ) return;
			
			if( !curCIV.isChecked() )
				isChecked = true;
			else
				isChecked = false;
			curCIV.setChecked(isChecked);
		}
		
		String sId = String.valueOf(c.getId());
		if( isChecked ){			
			// Mode 21 keeps a single selection: a different thumbnail clears the map and the
			// earlier thumbnail before the new item is added.
			if( this._execType == 21 ){
				// single selection: drop the previously checked item
				if( this._prevCheckedIV != null && !this._prevCheckedIV.equals(curCIV)){
					this.hashDataInfos.clear();
					this._prevCheckedIV.setChecked(false);
				}
				this._prevCheckedIV = curCIV;
				this.hashDataInfos.put(sId, c);				
				notifyDataSetChanged();
			}else{
				// Multi-select adds only missing ids, so a repeated check does not rebind the
				// list.
				if( !this.hashDataInfos.containsKey(sId) ){
					this.hashDataInfos.put(sId, c);				
					notifyDataSetChanged();
				}
			}
		}else{
			if( this.hashDataInfos.containsKey( sId ) )
			this.hashDataInfos.remove( sId );	
			// Unchecking always rebinds, even when the id was not in the map.
			notifyDataSetChanged();
		}
		
		// Forwarded after the map is updated, so the listener sees the new selection; only modes 0
		// and 45 get this callback.
		if( this._execType == 0 
				|| this._execType == 45
				){
			if( this._chkListener != null )
				this._chkListener.onClick(v);
		}
	}	

	/**
	 * Each call with no argument flips between selecting all rows and clearing the selection.
	 */
	public void checkAll(){
		checkAll( !_bCheckAll ) ;
	}
	
	/**
	 * false clears the selection. true adds every cursor row: modes 50 and 51 store full items,
	 * the other modes store only id, name and info. Entries already selected are kept as they are.
	 */
	public void checkAll(boolean bcheck){
		_bCheckAll = bcheck;
		
		if( !_bCheckAll )
			this.hashDataInfos.clear();
		else{
			int count = getCount();
			String id, name, info, phone;
			long uopk;
			long photoid;
			// Moves the adapter's cursor and leaves it on the last row.
			Cursor cursor = getCursor();
	        if( _execType == 50 || _execType == 51 ){
	            for( int i = 0; i < count; i++ ){
	        		cursor.moveToPosition(i);
	        		phone = cursor.getString(this.mPhoneIdx);
	        		info = cursor.getString(this.mInfoIdx);
	        		name = cursor.getString(this.mNameIdx);
	        		uopk = cursor.isNull(this.mUOPKIdx) ? -1 : cursor.getLong(this.mUOPKIdx);
	        		id = cursor.getString (this.mIdIdx);
	        		photoid = cursor.isNull(this.mPhotoIdx) ? -1 : cursor.getLong(this.mPhotoIdx);
	        		            		
	        		ContactItem c = new ContactItem(Long.parseLong(id),name, phone, uopk, photoid, info);  
	            	if( ! this.hashDataInfos.containsKey(id) )
	            		this.hashDataInfos.put(id, c);       				
	    		}  
	        }else{
	        	for( int i = 0; i < count; i++ ){
	        		cursor.moveToPosition(i);
	        		id = cursor.getString (this.mIdIdx);
	        		name = cursor.getString(this.mNameIdx);
	        		info = cursor.getString(this.mInfoIdx);
	            		
	        		if( !this.hashDataInfos.containsKey(id) ){
	        			this.hashDataInfos.put(id, new ContactItem(Long.parseLong(id),name,null, -1,-1, info));
	        		}
	    		}  
	        }        
		}
		
		notifyDataSetChanged();
	}	
    
    /**
     * Builds items for every row like checkAll(true) but into a fresh map, leaving the selection
     * untouched. Rows with the same id collapse into one, and the array follows HashMap order.
     */
    public ContactItem[] getAllItems(){
    	HashMap<String,ContactItem> hashData = new HashMap<String, ContactItem>();
		int count = getCount();
		String id, name, info, phone;
		long uopk;
		long photoid;
		Cursor cursor = getCursor();
        if( _execType == 50 ||  _execType == 51){
            for( int i = 0; i < count; i++ ){
        		cursor.moveToPosition(i);
        		phone = cursor.getString(this.mPhoneIdx);
        		info = cursor.getString(this.mInfoIdx);
        		name = cursor.getString(this.mNameIdx);
        		uopk = cursor.isNull(this.mUOPKIdx) ? -1 : cursor.getLong(this.mUOPKIdx);
        		id = cursor.getString (this.mIdIdx);
        		photoid = cursor.isNull(this.mPhotoIdx) ? -1 : cursor.getLong(this.mPhotoIdx);
        		            		
        		ContactItem c = new ContactItem(Long.parseLong(id),name, phone, uopk, photoid, info);  
            	if( ! hashData.containsKey(id) ) {
            		hashData.put(id, c); 
            	}
    		}  
        }else{
        	for( int i = 0; i < count; i++ ){
        		cursor.moveToPosition(i);
        		id = cursor.getString (this.mIdIdx);
        		name = cursor.getString(this.mNameIdx);
        		info = cursor.getString(this.mInfoIdx);
            		
        		if( !hashData.containsKey(id) ){
        			hashData.put(id, new ContactItem(Long.parseLong(id), name, null, -1,-1, info));
        		}
    		}  
        }        
        
        return hashData.values().toArray(new ContactItem[hashData.size()]);
    }    
 
    /**
     * Reads a photo from the Contacts provider by contact id. A contact without a photo yields the
     * app icon, and the stream is closed in every case. BitmapFactory.decodeStream returns null
     * when the data cannot be decoded.
     */
    public Bitmap loadContactPhoto(ContentResolver cr, long id) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        if (input == null) {
            return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon);
        }
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Delegates to the OrderTagIndexer, which is created only by the order-tag mappings in
     * checkFieldIndex.
     */
    @Override
    public Object[] getSections() {
        return mIndexer.getSections();
    }
  
    /**
     * Any exception from the indexer is printed and turned into -1.
     */
    @Override
    public int getPositionForSection(int section) {
    	int pos = -1;
    	try{
    		pos = mIndexer.getPositionForSection(section);
    	}catch(Exception e ){
    		e.printStackTrace();
    	}
    	
        return pos;
    }
    
    /**
     * Always reports section 0, so fast-scroll treats every position as belonging to the first
     * section.
     */
    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }      
}

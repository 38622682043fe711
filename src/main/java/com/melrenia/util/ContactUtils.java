/*
 * Wraps the Android contacts provider for the app: it reads contacts, groups and phone numbers,
 * inserts a contact with a mobile number, display name and optional group membership, and creates
 * or reuses groups by title. It also builds the key=value text used to share a contact in chat,
 * and fills an address-view adapter from such text. When it is built, it probes the provider's
 * default account by inserting a temporary raw contact, reading its account and deleting it.
 * accounts_al (filled by initAccount or intContactAccount) and the cached _groupList share
 * positions with the lists shown in the account and group pickers. The _gsm fields carry the
 * current group-picker's state into its click listeners.
 */
package com.melrenia.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.AddrbookViewActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ContactItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.GroupSelectMenuListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.protocol.ProtocolTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class ContactUtils 
{
	/**
	 * Log tag used by every Log call in this class.
	 */
	static public String TAG = "ContactUtils";
	/**
	 * Control character placed between the key=value fields of the share string built by
	 * makeAddrViewInChat(contactID, displayName, adapter).
	 */
	static public char SEP_SENDADDR = (char)0x08;
	static public char SEP_LINE_SENDADDR = (char)0x0A;
	
	/**
	 * One group entry returned by getGroups4Attaches: id is the group row id (0 for the leading
	 * "not set" entry), and summary_count is the member count from the groups summary query (0 for
	 * that entry). Being a non-static inner class, it can only be created through a ContactUtils
	 * instance.
	 */
	public class AddrGroup 
	{
		public String name;
		public long id;
		public int summary_count;
		
		public AddrGroup(long id, String gname, int sc) {
			this.id = id;
			name = gname;
			summary_count = sc;
		}
		
	}

	
	/**
	 * Resolver taken from the constructor's context, used by most queries here; a few methods call
	 * _context.getContentResolver() instead, which reaches the same provider.
	 */
	protected ContentResolver resolver;
	protected Context _context;

	/** account type of contact ex) com.google / LOCAL */
	protected String _accountType = null; 
	/** account name of contact */
	protected String _accountName = null; 

	public String getAccountType(){ return _accountType; }
	public String getAccountName(){ return _accountName; }

	/**
	 * Accounts known to this instance, appended by initAccount (from AccountManager) or
	 * intContactAccount (from raw contacts). Nothing in this class clears it. Its positions match
	 * the names shown in the account pickers and the _iAccount values in _groupList.
	 */
	ArrayList<Account> accounts_al = new ArrayList<Account>();
	private RefreshUIListener _listener = null;
    
    /**
     * Group-picker entries, built once by intGroupInfo: index 0 is the "new group" entry (id -1),
     * index 1 is "not set" (id 0), and the provider's groups follow.
     */
    ArrayList<MyGroupInfo> _groupList = null;

	
	/**
	 * Same as the five-argument constructor with no refresh listener, so initAccount's dialog
	 * choice reports to no one.
	 */
	public ContactUtils(Context context,
			String accountName,
			String accountType,
			boolean bUserInteract )
	{
		this(context, accountName, accountType, bUserInteract, null);
	}

		
	/**
	 * bUserInteract is not read here. The last step writes to the contacts provider, so building
	 * an instance needs contact write access for the account probe to work; if the batch fails the
	 * account fields stay null.
	 */
	public ContactUtils(Context context, 
			String accountName,
			String accountType, 
			boolean bUserInteract, 
			RefreshUIListener listener )
	{
		_context = context;
		resolver = context.getContentResolver();
		
		_listener = listener;

		GetDefaultAccountNameAndType();
	}

	
	/**
	 * @param context
	 */
	public void initAccount( Context context )
	{
    	// Every account on the device is appended to accounts_al. The checks below count the whole
    	// list, including entries added by an earlier call of this method or of intContactAccount.
    	AccountManager am = AccountManager.get(context);
    	Account[] accounts = am.getAccounts();
    	for( Account acct : accounts ){
    		accounts_al.add(acct);
    	}
    	
    	// With no account the fields are set to null, which the contacts provider treats as a
    	// contact with no account. With exactly one account it is taken without asking.
    	if( accounts_al.size() == 0 ){
    		_accountName = null;
    		_accountType = null;
    	}
    	else if( accounts_al.size() == 1 ){
    		Account account = accounts_al.get(0);
    		_accountName = account.name;
    		_accountType = account.type;
    	}
    	else{
	    	// The dialog lists names in accounts_al order, so the tapped index can be used
	    	// directly on accounts_al.
	    	ArrayList<String> acountList = new ArrayList<String>();
	    	for(int i=0; i< accounts_al.size();i++){
	    		Account account = accounts_al.get(i);
	    		acountList.add(account.name);
	    	}
	    	
	    	// Item 0 is only highlighted; the account fields keep their earlier values until the
	    	// user taps an entry.
	    	AlertDialog.Builder ab = new AlertDialog.Builder(context).setTitle(R.string.lb_ceu_cu_account_select)
	    			.setSingleChoiceItems(acountList.toArray(new String[]{}), 0, new DialogInterface.OnClickListener(){
	    				public void onClick(DialogInterface dialog, int whichButton){
	    					dialog.dismiss();	// 닫기

							Account account = accounts_al.get(whichButton);
	    					_accountType = account.type;
	    					_accountName = account.name;

	    					// refreshUI(2) tells the owner that the account fields changed after
	    					// the dialog, because initAccount has already returned by then.
	    					if( _listener != null )
	    						_listener.refreshUI(2);
	    					
	    				}
	    			});
	    	AlertDialog alert = ab.create();
	    	alert.show();
    	}
	}

	
	/**
	 * Return a list of all item IDs
	 * 
	 * @return a list of all item IDs
	 */
	public Enumeration getAllKeys() throws IOException
	{
		// Returns the _id of every raw contact whose DELETED flag is 0, as strings in cursor
		// order. Any failure while reading is logged and rethrown as IOException.
		String[] cols = new String[] {
			RawContacts._ID
		};

		StringBuffer whereClause = new StringBuffer();
		whereClause.append(RawContacts.DELETED).append("=").append("0");

		Cursor peopleCur = resolver.query(RawContacts.CONTENT_URI, cols, whereClause.toString(), null, null);

		try {
			int contactListSize = peopleCur.getCount();
			Vector itemKeys = new Vector(contactListSize);
			// An empty cursor gives an empty enumeration rather than an error.
			if (!peopleCur.moveToFirst()) {
				return itemKeys.elements();
			}
			for (int i = 0; i < contactListSize; i++) {
				String key = peopleCur.getString(0);
				itemKeys.addElement(key);
				peopleCur.moveToNext();
			}
			
			return itemKeys.elements();
		}
		catch(Exception ex) {
			Log.e(TAG, "Cannot get all items keys: ", ex);
			throw new IOException("Cannot get all items keys");
		}
		finally {
			peopleCur.close();
		}
	}

	
	/**
	 * Check if a contact item exists.
	 * 
	 * @param id the raw contact id whose existance is checked
	 * @return true if an item exists
	 */
	public boolean exists(long id) 
	{
		// A raw contact counts as existing only when its row is found and DELETED is 0. A row
		// flagged deleted but not yet removed gives false.
		String[] cols = new String[] {
			RawContacts._ID,
			RawContacts.DELETED
		};
		boolean found = false;
		
		// The id is appended to the raw-contacts URI, so the query returns at most that one row.
		Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
		
		Cursor cur = resolver.query(uri, cols, null, null, null);
		if ( !cur.moveToFirst() ) {
			found = false;
		}
		else {
			int deleted = cur.getInt(1);
			if (deleted == 0) {
				found = true;
			}
		}
		cur.close();
		
		return found;
	}

	
	/**
	 * Load the item from a cursor
	 */
	private void loadFromCursor(ContactItem contact, Cursor cur) throws IOException
	{
		// The caller must have already moved the cursor onto its first row, because the do-while
		// reads before it advances. Only name and phone rows are used; other MIME types are
		// skipped. The cursor is closed here in every case, so the caller must not use it
		// afterwards.
		try {
			do {
				String mimeType = cur.getString(cur.getColumnIndexOrThrow(Data.MIMETYPE));
				
				if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
					loadNameField(contact, cur);
				}
				else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
					loadPhoneField(contact, cur);
				}
				
			} while (cur.moveToNext());
			
		}
		catch(Exception ex) {

			ex.printStackTrace();
			Log.e(TAG, "Cannot load contact ", ex);
			throw new IOException("Cannot load contact");
		}
		finally {
			cur.close();
		}
	}
	
	
	/**
	 * Load the name field into the contact item
	 * 
	 * @param contact the vcard contact item
	 * @param cur the cursor containing the data
	 */
	private void loadNameField(ContactItem contact, Cursor cur)
	{
		contact.getId();
		// The provider's display name is preferred. Only when it is null are the given and family
		// names passed separately to setName.
		String dn = cur.getString(cur.getColumnIndexOrThrow(StructuredName.DISPLAY_NAME));
		
		if( dn != null ){
			contact.setName(dn);
		}
		else{
			String firstName = cur.getString(cur.getColumnIndexOrThrow(StructuredName.GIVEN_NAME));
			String lastName = cur.getString(cur.getColumnIndexOrThrow(StructuredName.FAMILY_NAME));
			
			contact.setName(firstName, lastName);
		}
	}
	
	
	/**
	 * Load the phone field into the contact item
	 * 
	 * @param contact the vcard contact item
	 * @param cur the cursor containing the data
	 */
	private void loadPhoneField(ContactItem contact, Cursor cur)
	{
		contact.getId();
		
		// Only rows of TYPE_MOBILE reach setPhoneNum. Home, work and other numbers are read and
		// dropped; when several mobile rows exist, setPhoneNum is called for each in cursor order.
		String number = cur.getString(cur.getColumnIndexOrThrow(Phone.NUMBER));
		int type = cur.getInt(cur.getColumnIndexOrThrow(Phone.TYPE));
		
		if (type == Phone.TYPE_MOBILE) {
			contact.setPhoneNum(number);
		}
	}
	
	

	/**
	 * 연락처에 사용자를 추가한다.
	 * 
	 * @param name
	 * @param phone
	 * @param groupID
	 * @param accountName
	 * @param accountType
	 * @return
	 */
	public long[] insertContact(String name, String phone, String groupID, String accountName, String accountType)
	{ 
		// Result layout is {rawContactId, phoneDataId, exists}. The -1 values stay when the insert
		// batch throws. exists is 1 only when the number was already stored. Example: the number
		// is already on raw contact 12 as phone row 34, so the result is {12, 34, 1} and nothing
		// is written.
		long[] id = new long[] {-1,-1, 0};	// rawContactID, phone data ID, isExists
		
		//만들려는 전화번호가 없다면 새롭게 생성한다.
		final long[] existsid;
		// The lookup compares the number with stored numbers stripped of '-', '(' and ')'. When it
		// matches, name and groupID are ignored and the existing ids are returned.
		if( (existsid=isTheNumberExistsinContacts(_context, phone)) == null )
		{
	        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// The insert index is 0. Each data row below back-references result 0, so it gets the
			// raw contact id that this same batch creates.
			int rawContactInsertIndex = ops.size();
			// INSERT INTO rawcontacts ...
	        ops.add(ContentProviderOperation
	                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
	                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
	                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
	                .build());
	
	        // INSERT INTO data ...
	        ops.add(ContentProviderOperation
	                .newInsert(ContactsContract.Data.CONTENT_URI)
	                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
	                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
	                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
	                .build());
	        
			// INSERT INTO data ...
	        ops.add(ContentProviderOperation
	                .newInsert(ContactsContract.Data.CONTENT_URI)
	                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
	                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
	                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
	                .build());
	        
	        // The group row id is passed as text; without a groupID the contact is created in no
	        // group.
	        if( groupID != null )
	        	ops.add(ContentProviderOperation
	        			.newInsert(ContactsContract.Data.CONTENT_URI)
	        			.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
	        			.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
	        			.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupID)
	        			.build());
	        			
	
	        try
	        {
	            // applyBatch returns results in the order of ops, so res[0] is the new raw contact
	            // and res[1] its phone data row. The name and group rows' ids are not kept.
	            ContentProviderResult[] res = _context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		        id[0] = ContentUris.parseId(res[0].uri);
		        id[1] = ContentUris.parseId(res[1].uri);
	        }
	        catch (Exception e)
	        {
	            Log.d(TAG, e.getMessage());
	        }
		}else{
	        id[0] = existsid[0];	// raw_contact_id
	        id[1] = existsid[1];	// phone _id
	        id[2] = 1;
		}
        
        return id;
	}



	/**
	 * 연락처에 등록된 상대방인지 확인..
	 * 
	 * @param ctx
	 * @param phoneNumber
	 * @return
	 */

	public static long[] isTheNumberExistsinContacts(Context ctx, String phoneNumber){
		// Returns {rawContactId, phoneRowId} for the first matching phone row by _id, or null when
		// nothing matches or the query throws. Only '-', '(' and ')' are removed from stored
		// numbers, so phoneNumber must already be in that form. Example: a stored "(02) 123-4567"
		// compares as "02 1234567", with its space kept.
		Cursor cur = null;
		long[] reids = null;

		// 전화번호의 "-", "(", ")" 를 제거하고 비교
		final String[] cols = {CommonDataKinds.Phone._ID, CommonDataKinds.Phone.RAW_CONTACT_ID};
		try {
			ContentResolver cr = ctx.getContentResolver();
			cur = cr.query(Phone.CONTENT_URI, cols,
					"replace( replace( replace(data1,'-',''),'(',''), ')','') = ?", new String[]{ phoneNumber }, "_id ASC");
			
			if ( cur.getCount() > 0 ) {
				cur.moveToFirst();
				long pid = cur.getLong(0);
				long rawcid = cur.getLong(1);
				reids = new long[] {rawcid, pid};
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cur != null) { cur.close(); }
		}
		return reids;
	}
	
	

	/**
	 * 그룹ID / 검색어 조건에 맞는 연락처 목록
	 * @param groupIDs
	 * @param searchW
	 * @return
	 */
	public Cursor getOEMAddrs(String groupIDs, String searchW){
		// Chooses one of three queries by groupIDs, and the caller owns and must close the
		// returned cursor. Null, empty or "-1" means all contacts, optionally filtered by display
		// name. "0" means contacts in no group. Anything else is a comma-separated list of group
		// row ids.
		Cursor mDBCursor;
		StringBuilder whereClause = new StringBuilder();
		String[] whereArgs = null;
		
		if(groupIDs==null || groupIDs.length()==0 || groupIDs.equals("-1")) {	// 전체 그룹
			if( searchW!=null && searchW.length()>0){
				whereClause.append(Contacts.DISPLAY_NAME)
				.append(" like ?");
				// The search word goes in as a bound argument with % on both sides, so it matches
				// anywhere in the name.
				whereArgs = new String[] { "%" + searchW + "%" };
			}
			String where = whereClause.toString();
			// Phone._ID and Phone.DISPLAY_NAME are the shared column names _id and display_name,
			// so this reads the contacts table as _id, display_name, _id.
			final String[] cols = new String[] {
					CommonDataKinds.Phone._ID, CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone._ID };
		    mDBCursor = _context.getContentResolver().query(Contacts.CONTENT_URI, cols, where, whereArgs, Contacts.DISPLAY_NAME+" ASC");
		}
		else if(groupIDs.equals("0")) 
		{	// OEM 그룹이 셋팅안된 멤버
			// Collects the contact id of every group-membership row on the device. In this branch
			// the search word is not applied.
			Cursor c = resolver.query(Data.CONTENT_URI,
					new String[]{ GroupMembership.CONTACT_ID },
			        Data.MIMETYPE+"='"+GroupMembership.CONTENT_ITEM_TYPE+"'",
			        null, null);

			int i=0;
			// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is skipped
			// and the empty clause returns every contact. Example: memberships for contacts 4 and
			// 9 give "_id NOT LIKE 4 AND _id NOT LIKE 9".
			for(c.moveToFirst(); !c.isAfterLast(); ++i ) // IN ()  노가다
			{
				if( i>0 )
					whereClause.append(" AND ");
				whereClause.append(BaseColumns._ID).append(" NOT LIKE " + c.getLong(0) );
				
				c.moveToNext();
			}
			c.close();
			
			String where = whereClause.toString();
			final String[] cols = new String[] {
					CommonDataKinds.Phone._ID, CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone._ID };
		    mDBCursor = resolver.query(Contacts.CONTENT_URI, cols, where, null, Contacts.DISPLAY_NAME+" ASC");
		}
		else{
			// groupIDs is placed into the SQL as given. Example: "3,7" selects membership rows of
			// groups 3 and 7. A contact in both groups yields two rows.
			whereClause.append(GroupMembership.GROUP_ROW_ID)
				.append(" IN ("+groupIDs)
				.append(") AND ")
				.append(GroupMembership.MIMETYPE)
				.append("='")
				.append(GroupMembership.CONTENT_ITEM_TYPE)
				.append("'");
			
			if( searchW!=null && searchW.length()>0){
				whereClause.append(" AND ")
				.append(GroupMembership.DISPLAY_NAME)
				.append(" like ?");
				whereArgs = new String[] { "%" + searchW + "%" };
			}
			
			String where = whereClause.toString();
			// The columns are the membership data row's _id, the contact's display name and its
			// aggregate contact id, so column 0 here is not a contact id as it is in the other
			// branches.
			final String[] cols = new String[] {
					CommonDataKinds.GroupMembership._ID, CommonDataKinds.GroupMembership.DISPLAY_NAME, CommonDataKinds.GroupMembership.CONTACT_ID };
		    mDBCursor = resolver.query(Data.CONTENT_URI, cols, where, whereArgs, GroupMembership.DISPLAY_NAME+" ASC");
		}
    		
	     return mDBCursor;
	}
	
	
	
	
	/**
	 * 삭제되지 않은 연락처 그룹
	 * @param bExistsMembers - true 이면 멤버가 존재하는 그룹만
	 * @return
	 */
	public Cursor getGroups(boolean bExistsMembers)
	{
		// Reads non-deleted groups from the summary URI, which adds SUMMARY_COUNT, sorted by title
		// with the locale's collation. Callers rely on the column order: id, title, count, account
		// name, account type.
		Cursor mDBCursor;
		StringBuilder whereClause = new StringBuilder();
		
		// 삭제되지 않는 그룹
		whereClause.append(Groups.DELETED).append("=0");
	    // 멤버가 존재하는 그룹
		if( bExistsMembers )
			whereClause.append(" AND ").append(Groups.SUMMARY_COUNT).append(">0");
	    
		final String[] cols = new String[] { 
				Groups._ID,
				Groups.TITLE, 
				Groups.SUMMARY_COUNT,
				Groups.ACCOUNT_NAME,
				Groups.ACCOUNT_TYPE,
		};
		
        mDBCursor = resolver.query(Groups.CONTENT_SUMMARY_URI, cols,
				whereClause.toString(), null,
				Groups.TITLE + " COLLATE LOCALIZED ASC");
        // A non-empty cursor is returned already on its first row, so callers can loop on
        // isAfterLast without moveToFirst. An empty cursor reports isAfterLast as true at once.
        if( mDBCursor.getCount() > 0 )
        	mDBCursor.moveToFirst();
        		
	    return mDBCursor;
	}
	
	
	/**
	 * 멤버가 존재하는 그룹 내역
	 * @return
	 */
	public ArrayList<AddrGroup> getGroups4Attaches(){
		// The list always begins with a "not set" entry of id 0 and count 0, followed by the
		// groups that have members, in title order.
		ArrayList<AddrGroup> list = new ArrayList<AddrGroup>();

		final int COMMON_NOSET = 0;
		list.add(new AddrGroup(COMMON_NOSET, NeMoimActivity.getContext().getString(R.string.lb_common_noset), 0));
		
		Cursor cg = getGroups(true);
		// getGroups has already positioned the cursor, so iteration starts without moveToFirst.
		while( !cg.isAfterLast() ){
			list.add(new AddrGroup(cg.getLong(0), cg.getString(1), cg.getInt(2)));
			cg.moveToNext();
		}
		cg.close();
		
		return list;
	}

	
	/**
	 * 그룹 선택한 RawContact ID 얻음
	 * @param groupIDs
	 * @return
	 */
	public String getGroupMembersIds(String groupIDs){
        // Returns the raw contact ids of every membership row in the listed groups, joined by
        // commas (rows 5 and 9 give "5,9"), or null when there is none. A contact in two of the
        // groups appears twice. groupIDs is placed into the SQL as given.
        Cursor cur = resolver.query(Data.CONTENT_URI,
				new String[]{ GroupMembership.RAW_CONTACT_ID },
                GroupMembership.GROUP_ROW_ID +" IN ("+groupIDs+") AND "
                +Data.MIMETYPE+"='"+GroupMembership.CONTENT_ITEM_TYPE+"'",
                null, null);
        
        String contactIDs=null;
        int ids = 0;
        if(cur.getCount()>0) {
			// The fresh cursor sits before the first row, so moveToNext alone visits every row.
			while (cur.moveToNext())
			{
				if( !cur.isNull(0) ){	// RawCotactID 
					if( ids==0 )
						contactIDs = cur.getString(0);
					else
						contactIDs =contactIDs + ","+ cur.getString(0);
					ids++;
				}
			}
        }
        cur.close();
        
        return contactIDs;
	}
	
	
	/**
	 * 그룹 선택한 전화번호 얻음
	 * @param contactIDs
	 * @return
	 */
	public String getGroupMemberPhone(String contactIDs){
		
		// contactIDs is a comma-separated raw-contact id list, such as the result of
		// getGroupMembersIds. Phone rows of every type are read, and only numbers that
		// ToolTip.isMobilePhone accepts are kept, rewritten by ToolTip.getPhoneNum.
		ArrayList<String> phoneList = new ArrayList<String>();
		
		if( (contactIDs!=null && contactIDs.length()>0) )
		{
	        Cursor phoneCur = resolver.query(Phone.CONTENT_URI, null,
	                Data.RAW_CONTACT_ID +" IN ("+contactIDs+")",
	                null, Phone.RAW_CONTACT_ID+" ASC");

	    	if(phoneCur.getCount()>0)
		    {
		        int pi = phoneCur.getColumnIndex(Phone.NUMBER);	// 전화번호 
				while (phoneCur.moveToNext())
		        {
					String phone = phoneCur.getString(pi);
					if( phone!= null && ToolTip.isMobilePhone(phone)){
						phone = ToolTip.getPhoneNum(phone);
						// Duplicates are dropped while first-seen order is kept.
						if( !phoneList.contains(phone)){
							phoneList.add(phone);
						}
					}
		        }
		    }
	        
	        
	        phoneCur.close();
		}
		
		// Numbers are joined with '%'; for example "0101" and "0102" become "0101%0102". Null or
		// empty input gives an empty string.
		StringBuilder phones = new StringBuilder();
		for(int i=0;i<phoneList.size(); ++i ){
			if( i > 0 ) phones.append("%"+phoneList.get(i));
			else phones.append(phoneList.get(i));
		}
		
		return phones.toString();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 *  * 그룹 선택한 전화번호 얻음
	 * @param contactIDs
	 * @return
	 */
	public ArrayList<String> getArrayList_GroupMemberPhone(String contactIDs) {
		// Unlike getGroupMemberPhone, the query itself keeps only TYPE_MOBILE rows, and numbers
		// are only stripped of '-'. The result is a de-duplicated list in raw-contact order, which
		// is empty for null or empty input.
		ArrayList<String> phoneList = new ArrayList<String>();
		if( (contactIDs!=null && contactIDs.length()>0) )
		{
	        Cursor phoneCur = resolver.query(Phone.CONTENT_URI, null,
	                Data.RAW_CONTACT_ID +" IN ("+contactIDs+") AND "+Phone.TYPE+" = ? ",
	                new String[] { Integer.toString(Phone.TYPE_MOBILE) },
	                Phone.RAW_CONTACT_ID+" ASC");

	    	if(phoneCur.getCount() > 0)
		    {
		        int pi = phoneCur.getColumnIndex(Phone.NUMBER);
	    		MoimDBAdapter.getInstance(_context);
			
		        while (phoneCur.moveToNext()) 
		        {
					String phone = phoneCur.getString(pi);
					if( phone!= null )
						phone = phone.replaceAll("-","");
					// A null number is not rewritten, so the list can hold one null entry.
					if( !phoneList.contains(phone)){
						phoneList.add(phone);
					}
		        }
		    }
	        phoneCur.close();
		}
		return phoneList;
	}

	
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	
	
	/**
	 * 그룹 선택한 전화번호 얻음 - 합치지 않음.. 각각의 정보를 독립적으로 사용
	 * @param groupIDs
	 * @return
	 */
	public ArrayList<BaseMember> getGroupMembers(String groupIDs){
		// Works in two steps: membership rows of the listed groups give raw contact ids, and their
		// mobile phone rows are then matched against the app's member table. Only numbers with a
		// member id above 0 produce a ContactItem. That item carries the provider's raw contact
		// and phone row ids along with uopk, status and fstatus from the member record.
		ArrayList<BaseMember> list = new ArrayList<BaseMember>();
		
		Cursor phoneCur;
		
        Cursor cur = resolver.query(Data.CONTENT_URI,
				new String[]{ GroupMembership.GROUP_ROW_ID, GroupMembership.RAW_CONTACT_ID },
                GroupMembership.GROUP_ROW_ID +" IN ("+groupIDs+") AND "
                +Data.MIMETYPE+"='"+GroupMembership.CONTENT_ITEM_TYPE+"'",
                null, null);
        
        String contactIDs=null;
        int ids = 0;
        if(cur.getCount()>0) {
        	cur.getColumnCount();
			while (cur.moveToNext()) {
				if( !cur.isNull(1) ){	// RawCotactID 
					if( ids==0 )
						contactIDs = cur.getString(1);
					else
						contactIDs =contactIDs + ","+ cur.getString(1);
					ids++;
				}
			}
        }
        cur.close();
    
		// When no membership row has a raw contact id, the phone query is skipped and an empty
		// list is returned.
		if( ids > 0 ) {
	        phoneCur = resolver.query(Phone.CONTENT_URI, null,
	                Data.RAW_CONTACT_ID +" IN ("+contactIDs+") AND "+Phone.TYPE+" = ? ",
	                new String[] { Integer.toString(Phone.TYPE_MOBILE) },
	                Phone.RAW_CONTACT_ID+" ASC");

	    	if(phoneCur.getCount()>0)
		    {
		        int phidi = phoneCur.getColumnIndex(Phone._ID);
		        int rcidi = phoneCur.getColumnIndex(Data.RAW_CONTACT_ID);
		        int pi = phoneCur.getColumnIndex(Phone.NUMBER);
		        // The phone URI also exposes the contact's display name, so no separate name query
		        // is needed.
		        int ni = phoneCur.getColumnIndex(Contacts.DISPLAY_NAME);
			
	    		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);

		        while (phoneCur.moveToNext()) {
		        	long phid = phoneCur.getInt(phidi);
		        	long rcid = phoneCur.getInt(rcidi);
					String name = phoneCur.getString(ni);
					String phone = phoneCur.getString(pi);
					// Numbers are stripped of '-' before lookup, so the member table is searched
					// by the dashless form.
					if( phone!= null )
						phone = phone.replaceAll("-","");

		            long tempMemId = dba.getMemberID(phone, null);
		            
		            // 등록된 사용자
		            if( tempMemId > 0 ){
		            	// Repeated phone rows for one number are not merged, so the same member
		            	// can be added more than once.
		            	ContactItem ci = new ContactItem(tempMemId, name, phone, -1, -1, "");
		            	ci.setOemRawID(rcid);
		            	ci.setOemPhoneID(phid);

		            	Cursor c = dba.fetchMember(tempMemId, false);
		            	ci.setUOPK(c.getLong(c.getColumnIndex("uopk")));
		            	ci.setStatus(c.getInt(c.getColumnIndex("status")));
		            	ci.setFrndStatus(c.getInt(c.getColumnIndex("fstatus")));
		            	c.close();
		        		
		        		list.add(ci);
		            }
		        }
		    }
	        
	        phoneCur.close();
		}
		
		return list;
	}
	
	

	////////////////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * 채팅안에서의 이름 + 주소록 띄우기
	 * @param contactToken
	 */
	public void makeAddrViewInChat(String contactToken, AddrbookViewActivity.AddrViewAdapter mAdapter)
	{
		// Parses a received contact token into a map of string arrays and adds rows to the
		// adapter. Item kind 0 is a section header, 1 is the name and 2 is a labelled value. Phone
		// keys are PM, PH, PW, PF and PO, and email keys are EH, EW and EO. A missing key adds no
		// rows, but the "name" key must be present. With a null adapter nothing happens.
		if( mAdapter != null )
		{
	        StringBuilder sendContact = new StringBuilder();
	        Map params  = ProtocolTools.parseContactToken(contactToken);
			
			String[] names = (String[])params.get("name");
			mAdapter.addItem(0, NeMoimActivity.getContext().getString(R.string.lb_common_name), null );
        	mAdapter.addItem(1, names[0], null);

			// Phone
			mAdapter.addItem(0, NeMoimActivity.getContext().getString(R.string.lb_vcard_phone), null );
        	// mobile phone - CELL
        	String typeLabel = CommonDataKinds.Phone.getTypeLabel(_context.getResources(),
        			CommonDataKinds.Phone.TYPE_MOBILE, NeMoimActivity.getContext().getString(R.string.lb_vcard_phone_cell)).toString();
        	String[] phones = (String[])params.get("PM");
    		for( int i=0; phones != null && i<phones.length; i++ ){
            	mAdapter.addItem(2, typeLabel, phones[i]);
    		}
	    	
			// HOME
        	typeLabel = CommonDataKinds.Phone.getTypeLabel(_context.getResources(),
        			CommonDataKinds.Phone.TYPE_HOME, NeMoimActivity.getContext().getString(R.string.lb_vcard_home)).toString();
        	phones = (String[])params.get("PH");
    		for( int i=0; phones != null && i<phones.length; i++ ){
    			mAdapter.addItem(2, typeLabel, phones[i]);
    		}
	    	
        	typeLabel = CommonDataKinds.Phone.getTypeLabel(_context.getResources(),
        			CommonDataKinds.Phone.TYPE_WORK, NeMoimActivity.getContext().getString(R.string.lb_vcard_office)).toString();
        	phones = (String[])params.get("PW");
    		for( int i=0; phones != null && i<phones.length; i++ ){
    			mAdapter.addItem(2, typeLabel, phones[i]);
    		}
	    	
	    	// FAX
            typeLabel = CommonDataKinds.Phone.getTypeLabel(_context.getResources(),
            		CommonDataKinds.Phone.TYPE_FAX_HOME, NeMoimActivity.getContext().getString(R.string.lb_vcard_phone_fax)).toString();
        	phones = (String[])params.get("PF");
    		for( int i=0; phones != null && i<phones.length; i++ ){
    			mAdapter.addItem(2, typeLabel, phones[i]);
    		}
    		
        	// OTHER
            typeLabel = CommonDataKinds.Phone.getTypeLabel(_context.getResources(),
            		CommonDataKinds.Phone.TYPE_OTHER, NeMoimActivity.getContext().getString(R.string.lb_common_etc)).toString();
        	phones = (String[])params.get("PO");
    		for( int i=0; phones != null && i<phones.length; i++ ){
    			mAdapter.addItem(2, typeLabel, phones[i]);
    		}
    		
    		
	    	// e-mail
        	mAdapter.addItem(0, NeMoimActivity.getContext().getString(R.string.lb_email), null );
            typeLabel = CommonDataKinds.Email.getTypeLabel(_context.getResources(),
            		CommonDataKinds.Email.TYPE_HOME, NeMoimActivity.getContext().getString(R.string.lb_vcard_home)).toString();
        	String[] emails = (String[])params.get("EH");
    		for( int i=0; emails != null && i<emails.length; i++ ){
    			mAdapter.addItem(2, typeLabel, emails[i]);
    		}
    		
            typeLabel = CommonDataKinds.Email.getTypeLabel(_context.getResources(),
            		CommonDataKinds.Email.TYPE_WORK, NeMoimActivity.getContext().getString(R.string.lb_vcard_office)).toString();
        	emails = (String[])params.get("EW");
    		for( int i=0; emails != null && i<emails.length; i++ ){
    			mAdapter.addItem(2, typeLabel, emails[i]);
    		}
    		
            typeLabel = CommonDataKinds.Email.getTypeLabel(_context.getResources(),
            		CommonDataKinds.Email.TYPE_OTHER, NeMoimActivity.getContext().getString(R.string.lb_common_etc)).toString();
        	emails = (String[])params.get("EO");
    		for( int i=0; emails != null && i<emails.length; i++ ){
    			mAdapter.addItem(2, typeLabel, emails[i]);
    		}
		}
	}
	
	
	/**
	 * Returns the first mobile number of the aggregate contact id, with dashes removed, or an
	 * empty string when the contact has none. contactID is placed into the SQL as given.
	 */
	public String getDefaultPhoneNum(String contactID){
		final String[] cols = { Phone.NUMBER }; 
        
        Cursor cphone = resolver.query(Phone.CONTENT_URI, cols,
                Phone.CONTACT_ID+" = "+contactID
	                +" AND "+Phone.TYPE+"="+Phone.TYPE_MOBILE,
                null, null);
        String pnum = "";
        if( cphone.getCount() > 0 ) {
        	cphone.moveToFirst();
        	pnum = cphone.getString(0);
        }
        cphone.close();
        
		return pnum.replaceAll("-","");
	}
	
	/**
	 * 채팅안에서의 이름 + 주소록 띄우기
	 * @param contactID
	 * @return
	 */
	public String makeAddrViewInChat(String contactID, String displayName, AddrbookViewActivity.AddrViewAdapter mAdapter)
	{
        StringBuilder sendContact = new StringBuilder();
        
		if( mAdapter != null )
		{
			mAdapter.addItem(0, NeMoimActivity.getContext().getString(R.string.lb_common_name), null );
        	mAdapter.addItem(1, displayName, null);
		}
        
        sendContact.append("name=");
        sendContact.append(displayName);

		if( mAdapter != null )
		mAdapter.addItem(0, NeMoimActivity.getContext().getString(R.string.lb_vcard_phone), null );
		
		final String[] cols = { Phone.TYPE, Phone.NUMBER }; 
        Cursor cphone = resolver.query(Phone.CONTENT_URI, cols,
                Phone.CONTACT_ID+" = "+contactID, null, null);
        if( cphone.getCount() > 0 ) {
        	cphone.moveToFirst();
            for ( ; !cphone.isAfterLast(); cphone.moveToNext()) {
        		int ptype = cphone.getInt(0);
        		String pnum = cphone.getString(1);

        		if( mAdapter != null )
        			mAdapter.addItem(2, _context.getString(Phone.getTypeLabelResource(ptype)), pnum);
        		sendContact.append(SEP_SENDADDR);
        		sendContact.append(ProtocolTools.getTypeLabel_ContactPhone(ptype));
        		sendContact.append("=");
        		sendContact.append(pnum);
            }
        }
        cphone.close();
        
        
        // e-mail
        if( mAdapter != null )
        	mAdapter.addItem(0, NeMoimActivity.getContext().getString(R.string.lb_email), null );
        
		final String[] cols1 = { Email.TYPE, Email.ADDRESS }; 
        Cursor cmail = resolver.query(Email.CONTENT_URI, cols1,
                Email.CONTACT_ID+" = "+contactID, null, null);
        if( cmail.getCount() > 0 ) {
        	cmail.moveToFirst();
            for( ; !cmail.isAfterLast(); cmail.moveToNext()) {
            	int  etype = cmail.getInt(0);
            	String email = cmail.getString(1);
        		if( mAdapter != null )
        			mAdapter.addItem(2, _context.getString(Email.getTypeLabelResource(etype)), email);
        		
            	sendContact.append(SEP_SENDADDR);
            	sendContact.append(ProtocolTools.getTypeLabel_ContactEmail(etype));
            	sendContact.append("=");
            	sendContact.append(email);
            }
        }
        cmail.close();
        
        
        return sendContact.toString();
	}
	
	
	/**
	 * Returns the number of whichever phone row the provider lists first for the contact, of any
	 * type and without formatting removed, or an empty string when there is none.
	 */
	public String getFisrtPhoneNum(String contactID){
		
		final String[] cols = { Phone.TYPE, Phone.NUMBER }; 
        Cursor cphone = resolver.query(Phone.CONTENT_URI, cols,
                Phone.CONTACT_ID+" = "+contactID, null, null);
        String pnum = "";
        if( cphone.getCount() > 0 ) {
        	cphone.moveToFirst();
        	if( !cphone.isAfterLast() ){
        		pnum = cphone.getString(1);
        	}
        }
        cphone.close();
        
		return pnum;
	}
	////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Create Group
     * @param gname
     * @return
     */
    public long makeGroup(String gname, Account account){
    	// 같은 그룹명이 있을 경우 해당 그룹 ID로 가져옴
    	long gid;
    	// getGroupId returns 0 for "not found". An existing visible, non-deleted group with the
    	// same title is reused whatever its account. A null account makes a group of no account
    	// (phone-local).
    	if( (gid = getGroupId(gname)) == 0){
    		// Group 값 설정
    		ContentValues groupValues = new ContentValues();
            // A visible flag is set because getGroupId only matches visible groups, so the same
            // name finds this group on the next call instead of creating another.
            groupValues.put(Groups.TITLE, gname);
            groupValues.put(Groups.GROUP_VISIBLE, 1);
			groupValues.put(Groups.ACCOUNT_TYPE, account == null ? null : account.type);
			groupValues.put(Groups.ACCOUNT_NAME, account == null ? null : account.name);

			// 그룹 생성
            Uri uri = resolver.insert(Groups.CONTENT_URI, groupValues); 

            // Uri에 id값 붙여서 반환되는데, id값만 가져오기 위해 substring을 하였다.
            if( uri!=null ){
            	// The new id is the text after the last '/', so a URI ending in "/groups/42" gives
            	// 42. A null URI or a parse failure leaves 0, which callers treat as not created.
            	String suri = uri.toString();
            	int li = suri.lastIndexOf("/");
            	try{
            		gid = Long.parseLong(suri.substring(li+1));
            		
            	}catch(Exception e){}
            }
    	}
        return gid;
    }
    
    /**
     * Returns the _id of the first non-deleted, visible group whose title equals gname exactly, or
     * 0 when there is none or the query returns null.
     */
    public long getGroupId(String gname){
		final String[] cols = new String[] {
				Groups._ID };
        Cursor c = resolver.query(Groups.CONTENT_URI, cols,
                Groups.TITLE+"=? AND "+Groups.DELETED+"=0 AND "+Groups.GROUP_VISIBLE+"=1",
                new String[] { gname },
                Groups.TITLE + " COLLATE LOCALIZED ASC");
    	long id = 0;
        if( c!=null ){
        	if(c.getCount() > 0){
				c.moveToFirst();	// 0
				id = c.getLong(0);
        	}
			c.close();
        }
        
    	return id;
    }
    
    /**
     * 연락처가 등록된 그룹들
     * @param contacId
     * @return
     */
    public long[] getGroupIds(long contacId){
		// The id is compared with RAW_CONTACT_ID, so it must be a raw contact id. Returns that
		// contact's group row ids in ascending order, or null when it belongs to no group.
		Cursor c = resolver.query(Data.CONTENT_URI,
				new String[]{ CommonDataKinds.GroupMembership.GROUP_ROW_ID },
                CommonDataKinds.GroupMembership.RAW_CONTACT_ID+"="+contacId
                +" AND "+Data.MIMETYPE +"='"+GroupMembership.CONTENT_ITEM_TYPE+"'",
                null,
                CommonDataKinds.GroupMembership.GROUP_ROW_ID + " ASC");
        
        long[] groupid= null; 
        if( c!=null ){
        	if(c.getCount() > 0){
        		groupid = new long[c.getCount()];
        		
        		int i=0;
        		c.moveToFirst();
        		for ( ; !c.isAfterLast(); c.moveToNext() )
        			groupid[i++]= c.getLong(0);
        	}
			c.close();
        }
        
    	return groupid;
    }

	
    /**
     * Drops everything up to and including "System Group:" and trims the rest. "System Group: My
     * Contacts" becomes "My Contacts"; names without the marker are returned unchanged.
     */
    public static String getGroupName(String gname){
    	String name = gname; 
    	int prei = gname.indexOf("System Group:");
    	if( prei >= 0 ) name = gname.substring(prei+"System Group:".length() ).trim();
    	return name;
    }
    
	
    /**
     * Returns the raw contact's VERSION column as text, or "1" when no row has that id. The value
     * can serve to detect changes between reads.
     */
    protected String computeFingerprint(long key)
    {
    	String fp = "1";
    	
		String[] cols = new String[]{
			RawContacts.VERSION
		};
		
                
		Cursor versionCursor = resolver.query(RawContacts.CONTENT_URI, cols, RawContacts._ID + " = \"" + key + "\"", null, null);
		
		if(versionCursor.getCount()>0) {
			versionCursor.moveToFirst();
			fp = versionCursor.getString(0);
		}
		versionCursor.close();
		
		return fp;
	}
    
    /**
     * Finds the account the provider assigns to a contact created with no account. It inserts an
     * empty raw contact, reads back its account type and name into the fields, and then deletes
     * it. If the batch throws, it returns early and leaves the fields as they were.
     */
    public void GetDefaultAccountNameAndType(){
    	
    	Uri rawContactUri = null;
        long rawContactId = 0;

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.withValue(RawContacts.ACCOUNT_TYPE, null).build());
		ContentProviderResult[] results = null;
		try{
			results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
		}catch(Exception e){
			 e.printStackTrace();
		}finally{
			ops.clear();
		}
		if( results == null ) return;

		// The batch holds a single insert, so this loop picks up that one raw contact's URI and
		// id.
		for( ContentProviderResult result : results ){
			rawContactUri = result.uri;
			rawContactId = ContentUris.parseId(rawContactUri);
		}
        

    	Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME },  RawContacts._ID + "=?",
    	        new String[] { String.valueOf( rawContactId )}, null);
    	if (c.moveToFirst()) 
    	{
    		if ( !c.isAfterLast() )
    		{
    			_accountType = c.getString(c.getColumnIndex(RawContacts.ACCOUNT_TYPE));
        		_accountName = c.getString(c.getColumnIndex(RawContacts.ACCOUNT_NAME));
    		}
    	}

    	// The temporary row is deleted after it is read, so the probe adds no visible contact.
    	resolver.delete(rawContactUri, null, null);
    	c.close();
    }

	

    /**
     * Returns account names in accounts_al order, so an index into the result is also an index
     * into accounts_al. When the list is empty it is filled first from the distinct non-null
     * account names found on raw contacts. Only if none are found does it fall back to
     * AccountManager. A list that is already filled is returned unchanged.
     */
    public String[] intContactAccount(Context context){

		if( accounts_al.size() == 0 ){

			Cursor c = resolver.query(RawContacts.CONTENT_URI,
					new String[]{RawContacts.ACCOUNT_NAME,RawContacts.ACCOUNT_TYPE},null,null,null);

			Hashtable<String, String> ht = new Hashtable<String, String>();

			for(c.moveToFirst() ; !c.isAfterLast(); c.moveToNext() ){
				if( !c.isNull(0) ) {
					System.out.println( c.getString(0) + " "  + c.getString(1));
					// Entries are keyed by account name alone, so two accounts with the same name
					// but different types keep only the first one seen.
					if(!ht.containsKey(c.getString(0)) )
					{
						Account acct = new Account(c.getString(0), c.getString(1));

						ht.put(acct.name, "");
						accounts_al.add(acct);
					}
				}
			}
			c.close();


			if( accounts_al.size() == 0 ){
				AccountManager accountManager = AccountManager.get(context);
				Account[] accountList = accountManager.getAccounts();
				for( Account acc : accountList ){
					accounts_al.add(acc);
				}
			}
		}
		
		String[] accountNames = new String[accounts_al.size()];
		for(int i =0; i<accounts_al.size(); i++){
			accountNames[i] = accounts_al.get(i).name;	
		}


		return accountNames;
    }

	
    /**
     * Tests whether a stored number equals phonenum after ToolTip.getPhoneNum. When oemId is above
     * 0, every phone row of that raw contact is checked. Otherwise the provider first selects rows
     * whose number, stripped of '-', '(' and ')', equals phonenum. The first equal row ends the
     * scan with true.
     */
    public static boolean checkOEMAddrContainsPhone(ContentResolver resolver, long oemId, String phonenum)
    {
    	boolean bFound = false;
    	
		final String[] cols = new String[] { 
				CommonDataKinds.Phone.NUMBER
		};
		
		Cursor cur;
		if( oemId > 0 ) {
	        cur = resolver.query(Phone.CONTENT_URI, cols,
	        		Phone.RAW_CONTACT_ID+" = ?", 
	        		new String[] { Long.toString(oemId) },
	        		CommonDataKinds.Phone._ID + " ASC");
		}
		else {
	        cur = resolver.query(Phone.CONTENT_URI, cols,
	        		"replace( replace( replace(data1,'-',''),'(',''), ')','') = ?", 
	        		new String[] { phonenum },
	        		CommonDataKinds.Phone._ID + " ASC");
		}
		
		if(cur != null && cur.getCount()>0) {
			cur.moveToFirst();
			for (; !cur.isAfterLast(); cur.moveToNext()) {
				String phone = cur.getString(0);
				phone = ToolTip.getPhoneNum(phone);
                if( phone.equals(phonenum) ){
					bFound = true;
					break;
                }
			}
		}
		cur.close();

		return bFound;
    }

    
    /**
     * 연락처 그룹 정보
     * @param context
     */
    private void intGroupInfo(Context context){
    	// Built only while _groupList is null, so groups added later do not appear in the picker
    	// while this instance lives. Every non-deleted group is listed, empty ones included.
    	if( _groupList == null ) {
			_groupList = new ArrayList<MyGroupInfo>();
			String[] accountNamesItem = intContactAccount(context);
			
			_groupList.add(new MyGroupInfo(-1, NeMoimActivity.getContext().getString(R.string.lb_vcard_newgroup_designate), -1));
			_groupList.add(new MyGroupInfo(0, NeMoimActivity.getContext().getString(R.string.lb_group_notset), -1));

			Cursor cOemGroup = getGroups(false);
			for(cOemGroup.moveToFirst(); !cOemGroup.isAfterLast(); cOemGroup.moveToNext()){
				int ai = -1;
				// _iAccount is the position of the group's account name in intContactAccount's
				// array, and so in accounts_al. It is -1 when no name matches, for example a group
				// with no account.
				for(int i=0;i<accountNamesItem.length; i++){
	    			if( accountNamesItem[i].equals(cOemGroup.getString(3)) ){
	    				ai = i;
	    				break;
	    			}
	    		}
				_groupList.add(new MyGroupInfo(cOemGroup.getLong(0), cOemGroup.getString(1), ai));
			}
			cOemGroup.close();
		}
    }
    
    
    public void showGroupSelectMenuList(Activity activity, long selGID, String defGroupName, GroupSelectMenuListener gsmL ){
    	intGroupInfo(activity);
    	
    	// Turns a group id into its picker position. An id not in the list falls back to position
    	// 0, the "new group" entry; for example, id 0 selects position 1, "not set".
    	int selidx = 0;
    	for( int i=0; i< _groupList.size(); i++ ){
    		if( _groupList.get(i)._id == selGID ){
    			selidx = i;
    			break;
    		}
    	}

		showGroupSelectMenuList4SelIndex(activity, selidx, defGroupName, gsmL);
    }
   

    /**
     * Picker state kept in fields so the nested click listeners read the values of the most recent
     * call; opening a second picker replaces them.
     */
    private int _gsmSelIdx = 0;
    private Context _gsmContext = null;
    private EditText _gsmEditText = null;
    private String _gsmDefGName = null;
    private GroupSelectMenuListener _gsmListener = null;
    /**
     * Shows the group list with selIndex highlighted. Choosing a listed group passes its id, name
     * and account to the listener. Choosing position 0 instead opens a form to name a new group
     * and pick its account, and the listener hears of that group only once it exists.
     */
    public void showGroupSelectMenuList4SelIndex(Activity activity, int selIndex, String defGroupName, GroupSelectMenuListener gsmL ){
    	intGroupInfo(activity);
    	
    	_gsmSelIdx = selIndex;
    	_gsmContext = activity;
    	_gsmDefGName = defGroupName;
    	_gsmListener = gsmL;
    	
    	String[] groupNList = new String[_groupList.size()];
    	for(int i=0;i<_groupList.size(); i++ ){
    		groupNList[i] = _groupList.get(i)._gname;
    	}

    	AlertDialog.Builder ab = new AlertDialog.Builder(activity).setTitle(R.string.msg_vcard_save_group_select)
    			.setSingleChoiceItems(groupNList, selIndex, new DialogInterface.OnClickListener(){
    				public void onClick(DialogInterface dialog, int whichButton){
    					dialog.dismiss();
    					
    					_gsmSelIdx = whichButton;
    					// Position 0 is the "new group" entry added first by intGroupInfo.
    					if(_gsmSelIdx == 0){
    						final String[] accountNamesItem = intContactAccount(activity); 
    						View view = activity.getLayoutInflater().inflate(R.layout.contactgroup_inputview, null);

    						final Button btnAccount = (Button)(view.findViewById(R.id.btnAccount));
    						btnAccount.setOnClickListener(new View.OnClickListener()
    	            				{
    									public void onClick(View v)
    									{
    										AlertDialog.Builder ab = new AlertDialog.Builder(activity).setTitle(R.string.lb_vcard_group_type)
    								    			.setSingleChoiceItems(accountNamesItem, 0, new DialogInterface.OnClickListener(){
    								    				public void onClick(DialogInterface dialog, int whichButton){
    								    					dialog.dismiss();	// 닫기
    								    					// The chosen account name is shown on the button;
    								    					// the OK handler reads it back from there.
    								    					btnAccount.setText(accountNamesItem[whichButton]);
    								    				}
    								    			});
    								    	AlertDialog alert = ab.create();
    								    	alert.show();
    									}
    	            				});
    	    				// Preselects the first account; with none the button stays empty and the
    	    				// group is made without an account.
    	    				if( accounts_al.size() > 0 )
    	    					btnAccount.setText(accounts_al.get(0).name);
    	    				
    	    				_gsmEditText = (EditText) (view.findViewById(R.id.edRoomName));
    	    				_gsmEditText.setText(_gsmDefGName);
    						
    						// 생성
    						CustomDialog.Builder customBuilder = new CustomDialog.Builder(_gsmContext);
    						customBuilder.setTitle(R.string.lb_vcard_newgroup_create)
    							.setMessage(R.string.msg_vcard_groupname_input)
    							.setPositiveButton(_context.getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
    					    				public void onClick(DialogInterface dialog, int which) {
    				    					dialog.dismiss();	// 닫기
    	    								String input = _gsmEditText.getText().toString();
    	    								String accountName = btnAccount.getText().toString();
    	    								Account selAccount = null;
    				    					// The account is found by matching the button text to
    				    					// account names, first match wins. An empty or unknown
    				    					// text leaves selAccount null, so makeGroup creates
    				    					// the group with no account.
    				    					for(int i=0; i<accounts_al.size(); i++){
    				    						if( accounts_al.get(i).name.equals(accountName) ){
    				    							selAccount = accounts_al.get(i);
    				    							break;
    				    						}
    				    					}
    				    					
    				    					// makeGroup reuses an existing visible group with the
    				    					// same title, so the listener can receive an older
    				    					// group's id. An id of 0 means nothing was created and
    				    					// the listener is not called.
    				    					long _selGroupID = makeGroup(input, selAccount);
    			    						if( _selGroupID > 0 )
    			    						{
    			    							if( _gsmListener != null )
    			    								_gsmListener.menuSelected(_selGroupID, input, selAccount);
    			    						}
    								} 
    							}).setContentView(view)	
    						.setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    						        // 닫기
    							dialog.dismiss();
    						} 
    						} ); 
    				        	
    						Dialog newgrpdlg = customBuilder.create();
    						newgrpdlg.show();
    						
    					}
    					else if(_gsmListener != null)
    					{
    						// _iAccount indexes accounts_al because it was taken from the name
    						// array built in the same order; a negative value passes a null
    						// account.
    						_gsmListener.menuSelected(_groupList.get(_gsmSelIdx)._id, _groupList.get(_gsmSelIdx)._gname, 
    								_groupList.get(_gsmSelIdx)._iAccount < 0 ? null : accounts_al.get(_groupList.get(_gsmSelIdx)._iAccount));
    					}
    				}
    			});
    	AlertDialog alert = ab.create();
    	alert.show();
    }
    
    /**
     * One group-picker entry: _id is the group row id, or -1 for "new group" and 0 for "not set".
     * _iAccount is an index into accounts_al, or -1 when the group has no matching account.
     */
    public class MyGroupInfo
    {
    	long _id;
    	String _gname;
    	int _iAccount;
    	
		public MyGroupInfo( long id, String name, int ai )
		{
			_id = id;
			_gname = name;
			_iAccount = ai;
		}
    }
    
    
    /**
     * 전화번호로 연락처 정보 조회 - { 이름, raw_contact_id, raw_contact_id }
     * @param phone
     * @return
     */
    public String[] getOEMAddrsInfo(String phone, String defName)
    {
		// Looks up the first phone row whose number, with only '-' removed, equals phone, in
		// whatever order the provider returns. It returns {name, rawContactId, rawContactId}, with
		// both ids read from the same column. With no match it returns defName and two nulls.
		final String[] cols = new String[] { 
				CommonDataKinds.Phone._ID,
		        CommonDataKinds.Phone.RAW_CONTACT_ID,
		        CommonDataKinds.Phone.DISPLAY_NAME
		};

        String selection = "REPLACE (data1, \"-\" , \"\" ) = ?";
        
        Cursor phoneCur = resolver.query(Phone.CONTENT_URI, cols,
        		selection, 
        		new String[] { phone },
        		null);

        String name = defName;
        String recordId=null, recordPId=null;

        if(phoneCur.getCount()>0) {
	        phoneCur.moveToFirst();
			recordPId = phoneCur.getString(1);
	        recordId = phoneCur.getString(1);
	        name =  phoneCur.getString(2);
        }
        
        phoneCur.close();
        
        
        return new String[] { name, recordId,recordPId };
    }
}

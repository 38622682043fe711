/*
 * Base for managers that handles two response out-modes common to server replies and finds or
 * creates a member record by phone number. Both methods use the _context field, which the subclass
 * constructor must set before use.
 */
package com.melrenia.nearbig.manager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.service.MoimReceiver;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ContactUtils;

import java.util.Map;

public class BaseManager {
	
	protected Context _context;
			
	/**
	 * Returns true only for 9991; 9990 and any other mode return false, leaving handling to the
	 * caller.
	 */
	public boolean parseResponse(String inmode, String outmode, Map resParams)
	{
		Intent it = null;
		
		boolean ret = false;
		
		if(outmode.equals("9991")){
			
			String appVer = ProtocolTools.getStringValue(resParams, "appVer");
			String mgrVer = ProtocolTools.getStringValue(resParams, "mgrVer");
			String svcDate = ProtocolTools.getStringValue(resParams, "serviceDate");
			String desc = ProtocolTools.getStringValue(resParams, "description");
			NMConfiguration.getInstance(_context).setUpgradeInfo(false, appVer, mgrVer, svcDate, desc);
			ret = true;
		}else if(outmode.equals("9990")){ //서버 폴링 
			String pooling = ProtocolTools.getStringValue(resParams, "PS1");
			// The polling value goes straight to the running service's binder; with no service
			// instance it is broadcast to MoimReceiver under the same action.
			if (MoimService.getInstance()!=null){
				MoimService.getInstance()._ncbinder.handleCommand(_context.getString(R.string.BCMSG_POOLING), pooling);
			}else{
				it = new Intent(_context.getString(R.string.BCMSG_POOLING));
				it.setClass(_context, MoimReceiver.class);
				it.putExtra("pooling", pooling);
				_context.sendBroadcast(it);
			}
		}
		return ret;
	}
	
	public BaseMember getMember(String name,String phone)
	{
		BaseMember member = null; 
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		
		long mrid = dba.getMemberID(phone, null);
		// A negative id means no member has this phone; a new row is inserted.
		if(mrid < 0){
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(_context, "android.permission.WRITE_CONTACTS");
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(_context, "android.permission.READ_CONTACTS");

			// Without both contacts permissions no phone contact is created and both contact ids
			// are stored as -1.
			if(bWRITE_CONTACTS && bREAD_CONTACTS){
				ContactUtils ctools = new ContactUtils(_context, null, null, false);
				long[] ids = ctools.insertContact(name, phone, null, null, null);
				mrid = dba.insertMember(name, phone,0, ids[0], ids[1], 0L, 0, 0L);
			}else{
				mrid = dba.insertMember(name, phone,0, -1L, -1L, 0L, 0, 0L);
			}
			
			member = new BaseMember(mrid,phone,name);
		}else
		{
			Cursor c = dba.fetchMember(mrid);
			// An existing member keeps its stored name from column 1, not the name passed in.
			String nickname = c.getString(1);
			c.close();
			member = new BaseMember(mrid,phone,nickname);
		}
	
		return member; 
	}

}

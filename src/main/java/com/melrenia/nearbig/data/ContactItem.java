/*
 * An address-book contact built on BaseMember, adding a level and filling the inherited UOPK,
 * photo and profile fields. It composes display names from last and first names. It can also build
 * a contact from a contact token through ProtocolTools.
 */
package com.melrenia.nearbig.data;

import com.melrenia.nearbig.protocol.ProtocolTools;

public class ContactItem extends BaseMember {
	public int level;
	
	public ContactItem(){
		super(-1l,null,null);
	}
	
	public ContactItem(long id, String name, String phoneNo, long uopk, long photoid, String profileInfo){
		super(id,phoneNo, name);
		_uopk = uopk;
		_photoid = photoid;
		_profileInfo =profileInfo;
		if(_profileInfo != null) _profileInfo = _profileInfo.trim();
	}

	/**
	 * The last name comes first. ", " is added only when the last name does not start with a
	 * Character.OTHER_LETTER character, so "Last"+"First" gives "Last, First", while scripts such
	 * as Hangul are joined without a separator.
	 */
	public void setName(String first_name, String last_name) { 
		String full_name="";
		if(last_name !=null && !last_name.equals("")){
            full_name = last_name;
		} 
        if(first_name !=null && !first_name.equals("")) {
        	if(!"".equals(full_name) && Character.getType(full_name.charAt(0)) != Character.OTHER_LETTER) full_name +=", ";
        	full_name +=first_name;
        }
		setName(full_name);
	}
	
	/**
	 * The name and first phone come from the token. The token's default-charset bytes are kept in
	 * thumbData, and uopk and photo ID are -1.
	 */
	public static ContactItem fromContackTocken(String ctoken, long id) {
		String name = ProtocolTools.getName_ContactToken(ctoken);
		String phone = ProtocolTools.getFirstPhone_ContactToken(ctoken);
		ContactItem citem = new ContactItem(id, name, phone, -1, -1, null);
		citem.thumbData = ctoken.getBytes();
		return citem;
	}
	
}

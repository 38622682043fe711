/*
 * Holds one member's contact and status data (id, phone number, name, profile text, uopk, status
 * codes, photo, message id range, key and expiry) and lets Android pass it between components as a
 * Parcelable. Every path that stores a phone number strips hyphens, so stored numbers hold no
 * hyphens. writeToParcel and readFromParcel must keep the same field order, because the parcel
 * carries no field names. Two static helpers pull phone numbers or uopks out of an array of
 * members, optionally filtered by status.
 */
package com.melrenia.nearbig.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class BaseMember implements Parcelable
{
	protected long _id = (long)-1;
	protected String phoneNum;
	protected String name;
	public int nameset = 0;
	protected String _profileInfo = "";
	protected long _uopk;
	protected int _status = 0;
	protected long _photoid = 0;
	protected int _fstatus = 0;
	protected int _mbstatus = 0;
	protected long _firstMsgId = -1;
	protected long _lastMsgId = -1;
	protected Bitmap bmpPhoto = null;
	public byte[] thumbData = null;
	protected long _oemRawID;
	protected long _oemPhoneID;
	protected String _birthday = null;
	protected int _type = 0;
	
	public String _secureKey = null;
	public long _keyExpire = 0;
	
	public BaseMember(long id, String phoneNum, String name, String info, long uopk, int status, long photoid)
	{
		// Hyphens are removed, so "555-0100" is stored as "5550100"; null stays null rather than
		// throwing.
		this.phoneNum = phoneNum != null ? phoneNum.replaceAll("-", "") : phoneNum;
		this.name = name;
		_id = id;
		_uopk = uopk;
		_status = status;
		_photoid = photoid;
		_profileInfo = info;
	}
	
	/**
	 * Takes uopk as text; a null or non-numeric string is swallowed by the catch and leaves _uopk
	 * at 0, while _profileInfo keeps its "" default.
	 */
	public BaseMember(long id, String phoneNum, String name, String uopk, int status)
	{
		this.phoneNum = phoneNum != null ? phoneNum.replaceAll("-", "") : phoneNum;
		this.name = name;
		_id = id;
		_status = status;
		
		try {
			_uopk = Long.parseLong(uopk);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Passes "" as uopk, which fails to parse, so _uopk ends up 0 and the id is -1.
	 */
	public BaseMember(String phoneNum, String name)
	{
		this(-1, phoneNum, name, "", 0);
	}
	
	public BaseMember(long id, String phoneNum, String name)
	{
		this(id, phoneNum, name, "", 0);
	}
	
	public long getId()
	{
		return _id;
	}
	
	public void setId(long id)
	{
		_id = id;
	}
	
	public String getPhoneNum()
	{
		return phoneNum;
	}
	
	public void setPhoneNum(String pnum)
	{
		phoneNum = pnum != null ? pnum.replaceAll("-", "") : pnum;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public long getUOPK()
	{
		return _uopk;
	}
	
	public void setUOPK(long uopk)
	{
		_uopk = uopk;
	}
	
	/**
	 * Returns defvIfnull only when the stored text is null; an empty string is returned as is.
	 */
	public String getProfileInfo(String defvIfnull)
	{
		return _profileInfo != null ? _profileInfo : defvIfnull;
	}
	
	public String getProfileInfo()
	{
		return _profileInfo;
	}
	
	public void setProfileInfo(String info)
	{
		_profileInfo = info;
	}
	
	public String getBirthday()
	{
		return _birthday;
	}
	
	public void setBirthday(String info)
	{
		_birthday = info;
	}
	
	public int getStatus()
	{
		return _status;
	}
	
	public void setStatus(int status)
	{
		_status = status;
	}
	
	public void setPhotoid(long pid)
	{
		_photoid = pid;
	}
	
	public long getPhotoid()
	{
		return _photoid;
	}
	
	public Bitmap getPhoto()
	{
		return bmpPhoto;
	}
	
	public void setPhoto(Bitmap photo)
	{
		bmpPhoto = photo;
	}
	
	public long getFirstMsgId()
	{
		return _firstMsgId;
	}
	
	public long getLastMsgId()
	{
		return _lastMsgId;
	}
	
	public int getType()
	{
		return _type;
	}
	
	public void setFirstMsgId(long id)
	{
		_firstMsgId = id;
	}
	
	public void setLastMsgId(long id)
	{
		_lastMsgId = id;
	}

	/**
	 * A null or non-numeric sid leaves the previous _lastMsgId in place.
	 */
	public void setLastMsgId(String sid)
	{
		try {
			long id = Long.parseLong(sid);
			_lastMsgId = id;
		} catch (Exception e) {
		}
	}

	
	public int getFrndStatus()
	{
		return _fstatus;
	}
	
	public void setFrndStatus(int fstatus)
	{
		_fstatus = fstatus;
	}
	
	public int getMBStatus()
	{
		return _mbstatus;
	}
	
	public void setMBStatus(int mbstatus)
	{
		_mbstatus = mbstatus;
	}
	
	public long getOemRawID()
	{
		return _oemRawID;
	}
	
	public void setOemRawID(long id)
	{
		_oemRawID = id;
	}
	
	public long getOemPhoneID()
	{
		return _oemPhoneID;
	}
	
	public void setOemPhoneID(long id)
	{
		_oemPhoneID = id;
	}
	
	public void setType(int type)
	{
		_type = type;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(_id);
		dest.writeString(phoneNum);
		dest.writeString(name);
		dest.writeString(_profileInfo);
		dest.writeLong(_uopk);
		dest.writeInt(_status);
		dest.writeLong(_photoid);
		dest.writeInt(_fstatus);
		dest.writeInt(_mbstatus);
		dest.writeLong(_oemRawID);
		dest.writeLong(_oemPhoneID);
		dest.writeInt(_type);
		dest.writeString(_birthday);
		// The length is written first so the reader can size the array before readByteArray fills
		// it. A null or empty thumbnail is sent as length 0.
		if(thumbData != null && thumbData.length > 0)
		{
			dest.writeInt(thumbData.length);
			dest.writeByteArray(thumbData);
		}
		else
			dest.writeInt(0);
		
		dest.writeString(_secureKey);
		dest.writeLong(_keyExpire);
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel wrote them; a change to one must be mirrored
	 * in the other, or every later field is misread. Hyphens are stripped again here.
	 */
	protected void readFromParcel(Parcel in)
	{
		_id = in.readLong();
		phoneNum = in.readString();
		if (phoneNum != null) {
			phoneNum = phoneNum.replaceAll("-", "");
		}
		
		name = in.readString();
		_profileInfo = in.readString();
		_uopk = in.readLong();
		_status = in.readInt();
		_photoid = in.readLong();
		_fstatus = in.readInt();
		_mbstatus = in.readInt();
		_oemRawID = in.readLong();
		_oemPhoneID = in.readLong();
		_type = in.readInt();
		_birthday = in.readString();
		
		// A length of 0 allocates nothing, so thumbData stays null after rebuilding even if an
		// empty array was sent. The array is sized first because readByteArray needs a destination
		// of the written length.
		int thumb = in.readInt();
		if(thumb > 0)
		{
			thumbData = new byte[thumb];
			in.readByteArray(thumbData);
		}
		
		_secureKey = in.readString();
		_keyExpire = in.readLong();
	}
	
    public BaseMember(Parcel in) 
    {
    	readFromParcel(in);
    }

    public static final Parcelable.Creator<BaseMember> CREATOR = new Parcelable.Creator()
    {
            public BaseMember createFromParcel(Parcel in)
            {
                    return new BaseMember(in);
            }
            public BaseMember[] newArray(int size)
            {
                    return new BaseMember[size];
            }
    };
    
    /**
     * Collects phone numbers of members whose status equals checkStatus, or of every member when
     * checkStatus is negative; returns null for a null array and an empty array when nothing
     * matches. With statuses 1, 2, 1 and checkStatus 1 the result has two entries; with -1 it has
     * three.
     */
    public static String[] getPhoneNum(BaseMember[] members, int checkStatus)
    {
    	if(members == null)
    		return null;
    	
    	ArrayList<String> phone = new ArrayList<String>();
    	
        for(int i=0;i<members.length;i++)
        {
        	if(checkStatus < 0 || checkStatus == members[i].getStatus())
        		phone.add(members[i].getPhoneNum());
        }
        
        return phone.toArray(new String[0]);
    }
    
    /**
     * Same filter as getPhoneNum, but gathers uopks into a primitive long array, unboxing the list
     * one element at a time.
     */
    public static long[] getUopk(BaseMember[] members, int checkStatus)
    {
    	if(members == null)
    		return null;
    	
    	ArrayList<Long> uopk = new ArrayList<Long>();
    	
        for(int i=0;i<members.length;i++)
        {
        	if(checkStatus < 0 || checkStatus == members[i].getStatus())
        		uopk.add(members[i].getUOPK());
        }
	    
	    long[] lPks = new long[uopk.size()];
	    
	    for (int i = 0; i < lPks.length; i++) {
			lPks[i] = uopk.get(i);
		}
        
        return lPks;
    }
    
    /**
     * Copies only id, phone number, name, profile info, uopk, status and photo id; every other
     * field takes its default.
     */
    public BaseMember clone()
    {
    	return new BaseMember(_id, phoneNum, name, _profileInfo, _uopk, _status, _photoid);
    }
    
    public void printDebug ()
    {
    	System.out.println(this);
    	System.out.println("_id:" + _id);
    	System.out.println("phoneNum:" + phoneNum);
    	System.out.println("name:" + name);
    	System.out.println("uopk:" + _uopk);
    	System.out.println("photoid:" + _photoid);
    }
}

package com.melrenia.nearbig.gallery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable media item passed between activities. Only part of its state survives parceling.
 */
public class CustomGallery implements Parcelable
{
    public static final int CG_IMAGE 		= 0;
    public static final int CG_VIDEO 		= 1;
    public static final int CG_LABEL 		= 5;
    public static final int CG_FOLDER 		= 9;

	public static final int CUSTOMTHUMB_IMAGE 		= 0;
	public static final int CUSTOMTHUMB_VIDEO 		= 1;
	
	
	
    public int itemType          = CG_IMAGE;

    /**
     * sdcard Path for Image and VIdeo. In case of folder, It is Folder Name
     */
    public String sdcardPath        = null;

    public boolean isSeleted         = false;

    public long _id     			 = 0;
    
    public long size				 = 0;

    public String thumbPath			 = null;
    
    public boolean isCustomThumb	 = false;
    public long dateAdded			 = 0;
    
    public long fid     			 = -1;
    
    public byte[] thumbData			 = null;
    
    public CustomGallery()
    {

    }

    public CustomGallery(Parcel parcel)
    {
        readFromParcel(parcel);
    }

    public CustomGallery(String sdcardPath, long _id, int itemType)
    {
        this.sdcardPath = sdcardPath;
        this._id = _id;
        this.itemType = itemType;

    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * Only fid, size, sdcardPath, thumbPath and thumbData are written. _id, itemType, isSeleted,
     * isCustomThumb and dateAdded come back at their defaults, so callers copy _id into fid before
     * parceling.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        // We just need to write each field into the
        // parcel. When we read from parcel, they
        // will come back in the same order
    	dest.writeLong(fid);
    	dest.writeLong(size);
        dest.writeString(sdcardPath);
        dest.writeString(thumbPath);
        // The length goes first so readFromParcel knows whether to allocate. A null array and an
        // empty array are both written as 0, and both read back as null.
        if(thumbData != null && thumbData.length > 0)
        {
        	dest.writeInt(thumbData.length);
        	dest.writeByteArray(thumbData);
        }
        else
        	dest.writeInt(0);
    }

    /**
     * Called from the constructor to create this object from a parcel.
     * 
     * @param in parcel from which to re-create object
     */
    protected void readFromParcel(Parcel in)
    {
    	fid 			= in.readLong();
    	size 			= in.readLong();
        sdcardPath 		= in.readString();
        thumbPath 		= in.readString();
        // Reads must mirror writeToParcel's order exactly. Adding a field on one side only shifts
        // every later read.
        int thumbsize 	= in.readInt();
        if(thumbsize > 0)
        {
        	// The array is sized from the prefix, and its length must match the count
        	// writeByteArray stored with the bytes.
        	thumbData = new byte[thumbsize];
        	in.readByteArray(thumbData);
        }
    }
    
    /**
     *  Static field used to regenerate object, individually or as arrays
     */
    public static final Parcelable.Creator<CustomGallery> CREATOR = new Parcelable.Creator()
    {
        public CustomGallery createFromParcel(Parcel pc)
        {
            return new CustomGallery(pc);
        }

        public CustomGallery[] newArray(int size)
        {
            return new CustomGallery[size];
        }
    };
    
    
    /**
     * For example, (CUSTOMTHUMB_VIDEO, 42) gives "videoThumb_42.jpg". Any itemType other than
     * CUSTOMTHUMB_VIDEO gets the image prefix.
     */
    public static String getCustomThumbName(int itemType, long _id)
    {
    	String pre_fix = "imageThumb_";
    	if(itemType == CUSTOMTHUMB_VIDEO)
    		pre_fix = "videoThumb_";
    	
    	StringBuilder sb = new StringBuilder();
    	sb.append(pre_fix).append(_id).append(".jpg");
    	return sb.toString();
    }
    
}

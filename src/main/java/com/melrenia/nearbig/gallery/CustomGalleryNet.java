package com.melrenia.nearbig.gallery;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomGalleryNet implements Parcelable
{
    /**
     * These are the same values as CustomGallery's item type constants.
     */
    public static final int CG_IMAGE 		= 0;
    public static final int CG_VIDEO 		= 1;
    public static final int CG_LABEL 		= 5;
    public static final int CG_FOLDER 		= 9;

	public long _id     			 = 0;
	public long _gid     			 = 0;
	public String imgUrl 			 = null;
	public String imgName 			 = null;
	public String imgRefer 			 = null;
	public String thumbImgUrl 		 = null;
	
    public boolean isSeleted         = false;

    public CustomGalleryNet()
    {

    }

    public CustomGalleryNet(long id, long gid, String imgUrl, String imgName, String imgRefer, String thumbUrl)
    {
        this._id = id;
        this._gid = gid;
        this.imgUrl = imgUrl;
        this.imgName = imgName;
        this.imgRefer = imgRefer;
        this.thumbImgUrl = thumbUrl;
    }

    public CustomGalleryNet(Parcel parcel)
    {
        readFromParcel(parcel);
    }


    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes _id, _gid, then the four strings in this order, and readFromParcel reads them back in
     * the same order. isSeleted is not written, so a restored item is always unselected.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        // We just need to write each field into the
        // parcel. When we read from parcel, they
        // will come back in the same order
    	dest.writeLong(_id);
    	dest.writeLong(_gid);
        dest.writeString(imgUrl);
        dest.writeString(imgName);
        dest.writeString(imgRefer);
        dest.writeString(thumbImgUrl);
    }

    /**
     * Called from the constructor to create this object from a parcel.
     * 
     * @param in parcel from which to re-create object
     */
    protected void readFromParcel(Parcel in)
    {
    	_id 			= in.readLong();
    	_gid 			= in.readLong();
        imgUrl 			= in.readString();
        imgName 		= in.readString();
        imgRefer 		= in.readString();
        thumbImgUrl 	= in.readString();
    }
    
    /**
     *  Static field used to regenerate object, individually or as arrays
     */
    public static final Parcelable.Creator<CustomGalleryNet> CREATOR = new Parcelable.Creator()
    {
        public CustomGalleryNet createFromParcel(Parcel pc)
        {
            return new CustomGalleryNet(pc);
        }

        public CustomGalleryNet[] newArray(int size)
        {
            return new CustomGalleryNet[size];
        }
    };
    
    
}

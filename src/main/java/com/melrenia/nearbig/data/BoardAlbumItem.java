/*
 * Holds one album's id, title, memo, owner uopk, image count, thumbnail file id and write time,
 * and carries them across Android components as a Parcelable.
 */
package com.melrenia.nearbig.data;

import android.os.Parcel;
import android.os.Parcelable;

public class BoardAlbumItem implements Parcelable
{
	public long ano = -1;
	public String atitle;
	public String amemo;
	public long ownerUopk;
	public int imgCnt;
	public long thumbnailFileId;
	public long writeTime;
	public String targetPks;
	
	public byte[] thumbData;

	/**
	 * Stores the arguments directly; thumb is kept as the same array reference, not copied.
	 */
	public BoardAlbumItem(long akey, String name, String memo, long owner,
			String targetPks, int imgCnt, long xistThumbId,
			byte[] thumb, long wTime) 
	{
		this.ano = akey;
		this.atitle = name;
		this.amemo = memo;
		this.ownerUopk = owner;
		this.imgCnt = imgCnt;
		this.targetPks = targetPks;
		this.thumbnailFileId = xistThumbId;
		this.thumbData = thumb;
		this.writeTime = wTime;
	}
	
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Writes seven fields in a fixed order with no names; readFromParcel must read them back in
	 * that same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(ano);
		dest.writeString(atitle);
		dest.writeString(amemo);
		dest.writeLong(ownerUopk);
		dest.writeInt(imgCnt);
		dest.writeLong(thumbnailFileId);
		dest.writeLong(writeTime);
	}
	
	protected void readFromParcel(Parcel in)
	{
		ano = in.readLong();
		atitle = in.readString();
		amemo = in.readString();
		ownerUopk = in.readLong();
		imgCnt = in.readInt();
		thumbnailFileId = in.readLong();
		writeTime = in.readLong();
	}
	
    public BoardAlbumItem(Parcel in) 
    {
    	readFromParcel(in);
    }

    /**
     * Used by Android to rebuild an item from a Parcel and to allocate typed arrays of items.
     */
    public static final Parcelable.Creator<BoardAlbumItem> CREATOR = new Parcelable.Creator()
    {
            public BoardAlbumItem createFromParcel(Parcel in)
            {
                    return new BoardAlbumItem(in);
            }
            public BoardAlbumItem[] newArray(int size)
            {
                    return new BoardAlbumItem[size];
            }
    };
}

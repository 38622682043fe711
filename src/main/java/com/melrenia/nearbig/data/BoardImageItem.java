/*
 * Holds one board image entry: ids, write time, reply and sym counts, a next-page flag and an
 * optional thumbnail, passed between Android components as a Parcelable. The constructors fill
 * different subsets of fields. The parcel methods write and read fields in one shared order.
 */
package com.melrenia.nearbig.data;

import android.os.Parcel;
import android.os.Parcelable;

public class BoardImageItem implements Parcelable
{
	public long bno = -1;
	public long owner = -1;
	public long album = -1;
	public long fileId = -1;
	public long writeTime;
	public int repCnt;
	public int symCnt;
	public int isSymed;
	public int existNextPage;
	public byte[] byteArrayThumb = null;
	/**
	 * isSeleted is not written to the parcel, so an item rebuilt from one starts with it false.
	 */
	public boolean isSeleted = false;
	
	public BoardImageItem (long bno, long owner, long wTime, long fId, int rcnt, int scnt, int isSymmed, int xistNextPage, byte[] thumb)
	{
		this.bno = bno;
		this.owner = owner;
		this.writeTime = wTime;
		this.fileId = fId;
		this.repCnt = rcnt;
		this.symCnt = scnt;
		this.isSymed = isSymmed;
		this.existNextPage = xistNextPage;
		this.byteArrayThumb = thumb;
	}
	
	/**
	 * Leaves owner and album at -1.
	 */
	public BoardImageItem (long bno, long wTime, long fId, int rcnt, int scnt, int isSymmed, int xistNextPage, byte[] thumb)
	{
		this.bno = bno;
		this.writeTime = wTime;
		this.fileId = fId;
		this.repCnt = rcnt;
		this.symCnt = scnt;
		this.isSymed = isSymmed;
		this.existNextPage = xistNextPage;
		this.byteArrayThumb = thumb;
	}
	
	/**
	 * Leaves owner and album at -1 and repCnt, symCnt and isSymed at 0.
	 */
	public BoardImageItem (long bno, long wTime, long fId, int xistNextPage, byte[] thumb)
	{
		this.bno = bno;
		this.writeTime = wTime;
		this.fileId = fId;
		this.existNextPage = xistNextPage;
		this.byteArrayThumb = thumb;
	}
	
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(bno);
		dest.writeLong(owner);
		dest.writeLong(album);
		dest.writeLong(fileId);
		dest.writeLong(writeTime);
		dest.writeInt(repCnt);
		dest.writeInt(symCnt);
		dest.writeInt(isSymed);
		dest.writeInt(existNextPage);
		// Length first so the reader can allocate the array before readByteArray. A null or empty
		// thumbnail is sent as 0.
		if(byteArrayThumb != null && byteArrayThumb.length > 0)
		{
			dest.writeInt(byteArrayThumb.length);
			dest.writeByteArray(byteArrayThumb);
		}
		else
			dest.writeInt(0);
	}
	
	/**
	 * Must read fields in writeToParcel's order; a mismatch shifts every later field.
	 */
	protected void readFromParcel(Parcel in)
	{
		bno = in.readLong();
		owner = in.readLong();
		album = in.readLong();
		fileId = in.readLong();
		writeTime = in.readLong();
		repCnt = in.readInt();
		symCnt = in.readInt();
		isSymed = in.readInt();
		existNextPage = in.readInt();
		
		// A length of 0 allocates nothing, so byteArrayThumb stays null; a positive length sizes
		// the array because readByteArray needs a destination of the written length.
		int thumb = in.readInt();
		if(thumb > 0)
		{
			byteArrayThumb = new byte[thumb];
			in.readByteArray(byteArrayThumb);
		}
	}
	
    public BoardImageItem(Parcel in) 
    {
    	readFromParcel(in);
    }

    /**
     * Android rebuilds items from a Parcel through this creator.
     */
    public static final Parcelable.Creator<BoardImageItem> CREATOR = new Parcelable.Creator()
    {
            public BoardImageItem createFromParcel(Parcel in)
            {
                    return new BoardImageItem(in);
            }
            public BoardImageItem[] newArray(int size)
            {
                    return new BoardImageItem[size];
            }
    };
}

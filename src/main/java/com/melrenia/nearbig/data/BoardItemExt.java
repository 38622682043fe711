/*
 * Plain data holder keyed by a post number bno and a second number no, carrying owner uopk, name
 * and phone, a write time kept as text, contents and a next-page flag, all set by one constructor.
 */
package com.melrenia.nearbig.data;

public class BoardItemExt {

	public long bno = -1;
	public long no = -1;
	
	public long ownerUopk;
	public String ownerName;
	public String ownerPhone;
	public String writeTime;
	
	public String contents;

	public int existNextPage;
	
	public BoardItemExt(long bno, long no, long oUopk, String oName, String oPhone, String wTime, String contents, int nextPage)
	{
		this.bno = bno;
		this.no = no;
		this.ownerUopk = oUopk;
		this.ownerName = oName;
		this.ownerPhone = oPhone;
		this.writeTime = wTime;
		this.contents = contents;
		this.existNextPage = nextPage;
	}
	
}

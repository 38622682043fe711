package com.melrenia.nearbig.data;

public class SHistoryItem {
	public long  id				= -1;
	public long  uopk;
	public long  udpk;
	public int   shstatus		= -9;
	public long  fileId 		= -1;
	public long  fileUId 		= -1;
	public long  fileSize;  	 // 다운시 전송파일 총 크기로 이용됨.
	public long  fileDate;		 // 업로드 전송 파일 정보
	public String fileName;
	public String savedPath;     // 다운로드 요청시에 저장될 파일 경로
	public long  offset 		= 0;
	public boolean isSubReq 	= false;

	public SHistoryItem(long id, long uopk, long udpk, long fileid, long fileuid, String fname, 
			long fileSize, long offset, int shstatus, long fileDate) {
	
		this.id = id;
		this.uopk = uopk;
		this.udpk = udpk;
		this.fileId = fileid;
		this.fileUId = fileuid;
		this.fileName = fname;
		this.fileSize = fileSize;
		this.offset = offset;
		this.shstatus = shstatus;
		this.fileDate = fileDate;
	}
	
	// 첨부 업로드 요청시. 수신측(me)에서 다운로드 받은파일을 복사할경우 수신측 고유 정보
	public String getTempFileName() {
		return Long.toString(uopk) + "_" + Long.toString(fileId);
	}
	
}

/*
 * Carries a relay command byte and its payload, read in order through a cursor that setData puts
 * back to zero; isRelayedData needs command 84 and a payload.
 */
package com.melrenia.punch;

/**
 * 릴레이 UDP 패킷의 자료 내용 구조를 갖는 클래스.
 *
 */
public class RelayPacket {
	private byte command;
	private byte[] data = null;
	private int pos =0;
	
	public RelayPacket(){
		
	}
	
	public RelayPacket( byte cmd, byte[] d){
		command = cmd;
		data = d;
	}
	
	public byte getCommand(){
		return command;
	}
	
	public void setCommand(byte c){
		command = c;
	}
	
	public byte[] getData(){
		return data;
	}
	
	public void setData(byte[] buf){
		data = buf;
		pos = 0;
	}
	
	public boolean isRelayedData(){
		if( command == 84 && data != null){
			return true;
		}else{
			return false;
		}
	}
	
	public int read(){
		int elem = -1;
		if (data != null && pos < data.length) {
			// The byte is masked to unsigned, so values run from 0 to 255.
			elem = data[pos] & 0xFF;
			pos++;
		}
		return elem;
	}
	
	/**
	 * With 10 bytes, cursor at 7 and a 4-byte buffer, this copies 3 and returns 3; once drained it
	 * returns 0, and -1 only if payload or buffer is null.
	 */
	public int read(byte[]buf){
		int len = -1;
		
		if(data != null && buf != null){
			int remain = data.length - pos;
			len = Math.min(buf.length, remain);
			System.arraycopy(data, pos, buf, 0, len);
			pos += len;
		}
		
		return len;
	}
}

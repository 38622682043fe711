/*
 * Polls a server over UDP. The constructor builds one fixed request packet that carries the user
 * key, and opens a datagram socket. Each sendPacket call sends that packet, waits for a reply of
 * up to 26 bytes and parses it. The reply updates the per-state polling intervals, in seconds, and
 * pushes five one-character flags onto per-category stacks. hasReceivedServerInfo later checks
 * those stacks for "1", and getPollingInteval and getPollingInfo expose the latest parsed values.
 */
package com.melrenia.nearbig.protocol;

import android.util.Log;

import com.melrenia.util.ByteUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class PollingUDP
{	
	protected int serverPort = 0; 
	protected String serverIP = null;
	protected long myUdpk = 0;
	
	protected byte[] byteRequest = null;
	protected DatagramSocket dgSocket = null;
	/**
	 * Five stacks indexed by the PI_ constants, one for each flag character of the reply.
	 */
	protected PollingStack[] pollingInfo = null;
	
	/**
	 * Index constants into pollingInterval, one per app state; each must stay in 0..6 to match the
	 * seven entries of that array.
	 */
	public static int POLLING_INTERVAL = 0;
	public static int POLLING_INTERVAL_EXIT = 1;
	public static int POLLING_INTERVAL_BACKGROUND = 2;
	public static int POLLING_INTERVAL_NOT_CHATTAB = 3;
	public static int POLLING_INTERVAL_CHATLIST = 4;
	public static int POLLING_INTERVAL_CHATROOM = 5;
	public static int POLLING_INTERVAL_CHAT_SERE = 6;
	
	// 채팅, 모임, 일정, 지인, 게시판
	final public static int PI_CHAT = 0;
	final public static int PI_MOIM = 1;
	final public static int PI_EVENT = 2;
	final public static int PI_JIIN = 3;
	final public static int PI_BOARD = 4;
	
	// @formatter:off
	private int[] pollingInterval = new int[] {
		3, /* default */
		100, /* exit */
		30,  /* background */
		10,  /* Not Chat Tab */
		5 ,  /* Chat List */		
		2, /* Chat Room */ 
		3, /* chat search */
	};
	// @formatter:on
	
	private String _rawPollingInfo = null;
	private boolean _bHasPollingInfo = false;
	
	public PollingUDP(String svrIP, int port, String key, long Udpk )
	{
		serverIP = svrIP; 
		serverPort = port;
		myUdpk = Udpk; 
		
		try
		{	
			// Keeps the last six characters, so the header field is always exactly six bytes, at
			// offsets 4..9.
			String tempPV = "00000021";
			tempPV = tempPV.substring(tempPV.length() - 6);
			byte[] bUdpk = ByteUtils.LongToByte(myUdpk);
			
			int dataLen = bUdpk.length; 
			// Packet layout: a 4-byte length, a 6-byte header, a 1-byte type "2", then the key
			// bytes from offset 11.
			byteRequest = new byte[dataLen + 11];
			
			// The length counts everything after the 4-byte length field: 6 header bytes, 1 type
			// byte and the key bytes.
			int nMsgLen = dataLen + 6 + 1;
			// Param Len + Data Len
			byte buffer[] = ByteUtils.Int2Bytes4(nMsgLen); 
			System.arraycopy(buffer, 0, byteRequest, 0, 4);
			
			// Length Len 정보는 헤더 정보 
			System.arraycopy(tempPV.getBytes(), 0, byteRequest, 4, 6);
			System.arraycopy("2".getBytes(), 0, byteRequest, 10, 1);
			System.arraycopy(bUdpk, 0, byteRequest, 11, bUdpk.length);
		}
		catch (Exception ex) { Log.e("MoimService", "Message Encrypt Error:" + ex ); }		
		
		try
		{
			dgSocket = new DatagramSocket();
			dgSocket.setSoTimeout(1500);
		}
		catch (Exception ex) { Log.e("MoimService", "DatagramSocket cannot created:" + ex); }
		
		pollingInfo = new PollingStack[5];
		for (int i = 0; i < pollingInfo.length; i++)
		{
			pollingInfo[i] = new PollingStack();
		}
	}

	public void sendPacket() throws Exception
	{
		// Returns silently when the constructor failed to build the packet or the socket, so the
		// caller sees no reply and no exception.
		if (serverIP == null || dgSocket == null || byteRequest == null)
		{
			Log.e("MoimService", "Server Error");
			return;
		}	
		
		DatagramPacket sendPacket = new DatagramPacket(byteRequest, byteRequest.length, InetAddress.getByName(serverIP), serverPort);
		dgSocket.send(sendPacket);
		
		byte[] buf = new byte[26];
		DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);

		// receive blocks for at most 2 seconds; on timeout a SocketTimeoutException propagates to
		// the caller and no state is updated.
		dgSocket.setSoTimeout(2000);
		dgSocket.receive(recvPacket);
		
		// Only the bytes actually received are decoded, with the platform default charset, and
		// then trimmed.
		String msg = new String(buf, 0, recvPacket.getLength()).trim();
		if (pollingInfo != null) {
			// 폴링 정보는 3~8 위치까지 사용한다.
			if (msg.length() >= 8) {
				try {
					pollingInterval[POLLING_INTERVAL] = toSecondInt(msg.substring(0, 3), POLLING_INTERVAL);
					for (int i = 1; i < pollingInterval.length; i++) {
						// Reply layout: chars 0..2 hold the default interval, 3..7 hold five
						// flags, and each later interval i takes three chars from 8+(i-1)*3. So
						// i=1 reads 8..10 and i=6 reads 23..25, which fills the 26-byte buffer. A
						// shorter reply throws inside the loop; the catch swallows it and keeps
						// the intervals parsed before that point.
						int ks = (i-1) * 3 + 8;
						int ke = (i-1) * 3 + 8 + 3;
						pollingInterval[i] = toSecondInt(msg.substring(ks, ke), i);
					}

				} catch (Exception ex) { ex.printStackTrace(); }

				// Runs even when interval parsing failed, because the flags need only the first 8
				// characters.
				_rawPollingInfo = msg.substring(3, 8);
				pollingInfo[PI_CHAT].push(msg.substring(3, 4));
				pollingInfo[PI_MOIM].push(msg.substring(4, 5));
				pollingInfo[PI_EVENT].push(msg.substring(5, 6));
				pollingInfo[PI_JIIN].push(msg.substring(6, 7));
				pollingInfo[PI_BOARD].push(msg.substring(7, 8));
			}
		}

	}
	
	public int getPollingInteval() {		
		return getPollingInteval(0);			
	}
	
	/**
	 * No bounds check: state must be one of the POLLING_INTERVAL constants (0..6).
	 */
	public int getPollingInteval(int state) {
		return pollingInterval[state];
	}
	
	public String getPollingInfo() { return _rawPollingInfo; }
	
	/**
	 * 어느쪽이든 수신된 데이터가 있는지 확인한다. 
	 */
	public boolean hasReceivedServerInfo()
	{
		// Stops at the first index that reports "1", so later stacks are not consulted in that
		// call.
		for (int i = 0; i < 5; i++)
		{
			if (hasReceivedServerInfo(i) == true) {
				return true;
			}			
		}
		return false;
	}
	
	public boolean hasReceivedServerInfo(int idx)
	{
		if (pollingInfo == null || idx < 0 || idx > 4) {
			return false;
		}
		try {
			// Any exception, such as a null pop result, counts as no data.
			String str = (String)pollingInfo[idx].pop(true);
			if(str.equals("1")){
				return true;
			}
		} catch (Exception ex) { ; }
		return false;
	}
	
	/**
	 * Converts a 3-char code to seconds. A "D", "H" or "M" prefix scales the number after it by a
	 * day, an hour or a minute: "M05" gives 300 and "H01" gives 3600. Any other first char is
	 * skipped and the rest is read as seconds, so "S30" gives 30. An unparsable number keeps the
	 * current pollingInterval[index], and null gives 10.
	 */
	public int toSecondInt(String time, int index) {
		
		int second = 10;
		
		if (time != null) {				
			if (time.startsWith("D")) {
				try {					
					second = Integer.parseInt(time.substring(1)) * 60 * 60 * 24; //초로 변환
				} catch (Exception ex) { second = pollingInterval[index]; }
			} else if (time.startsWith("H")) {
				try {					
					second = Integer.parseInt(time.substring(1)) * 60 * 60; //초로 변환
				} catch (Exception ex) { second = pollingInterval[index]; }
				 
			} else if (time.startsWith("M")) {			
				try {					
					second = Integer.parseInt(time.substring(1)) * 60; //초로 변환
				} catch (Exception ex) { second = pollingInterval[index]; }
			} else {
				try {					
					second = Integer.parseInt(time.substring(1));
				} catch (Exception ex) { second = pollingInterval[index]; }
			}	
		}
		
		return second;
	}
}

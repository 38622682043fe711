/*
 * Keeps this device's presence registered with a UDP server and caches other users' presence
 * records keyed by their udpk. Requests come from PRSRequest, are encrypted with the AESCryptS
 * instance, and go out through sendPacket or the multi-packet query loops, all sharing one
 * DatagramSocket. The rule text is kept in a private file and parsed into PRSRule, while the last
 * registered info is kept in another file that isChangeLastInfo compares against to decide whether
 * to register again. Punch IDs live in the PunchIDHistory table, keyed by the info string that
 * produced them. Follow-up work, such as forced re-registration or refreshing a stale entry, is
 * requested by broadcasting intents to MoimReceiver rather than being done inline.
 */
package com.melrenia.nearbig.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.conf.ServerInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.protocol.AttachFileRequest;
import com.melrenia.nearbig.protocol.PRSData;
import com.melrenia.nearbig.protocol.PRSLinkerData;
import com.melrenia.nearbig.protocol.PRSRequest;
import com.melrenia.nearbig.protocol.PRSRule;
import com.melrenia.nearbig.service.MoimReceiver;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.ToolTip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class PresenceManager {
	private static final String TAG = "PresenceManager";
	public static final String PRSLASTINFO_FILENAME = "prs_last";
	public static final String RULE_FILENAME = "prs_rule";
	/**
	 * Receive timeout in milliseconds for every socket this class opens; with RTY_COUNT attempts,
	 * sendPacket can wait about 3 x 6000 = 18000 ms before giving up.
	 */
	public static final int SO_TIMEOUT = 6000;
	public static final int RTY_COUNT = 3;
	
	/**
	 * Intent extra keys read by MoimReceiver: the command code goes under PRS_COMMAND and its
	 * argument, such as an upper-case hex udpk, under PRS_PARAMS.
	 */
	public static final String PRS_COMMAND 	= "_PRS_CMD_";
	public static final String PRS_PARAMS 	= "_PRS_PARAMS_";
	
	public static final int 	PRSCMD_REGISTER_FORCE = 0x190;
	public static final int 	PRSCMD_REGISTER = 0x191;
	public static final int 	PRSCMD_QUERYUSER = 0x192;
	public static final int 	PRSCMD_CLEARCHACHE = 0x1EA;

	public static final String _serverHost = ServerInfo.PRS_SVR;
	public static final int _port = 3000;

	private static PresenceManager _instance = null;
	/**
	 * Creates the shared instance lazily on the first call; later calls return that same object
	 * and ignore the context they pass.
	 */
	public static PresenceManager getInstance(Context context){
		if(_instance == null) 	_instance = new PresenceManager(context, "YOUR_SEED_KEY_16");
		return _instance;
	}
	
	/**
	 * Outcome of the last registeMyPresenceInfo call: 'O', 'U' or 'X'. It is set to 'X' before a
	 * reply is parsed, so a missing reply or an unknown command also counts as a failure.
	 */
	public char _retVal;
	private Context _context = null;
	private String _seedKey = null;
	private Hashtable<Long, PRSData> _hashPresence = null;
	private ArrayList<Long> 		_onPRSUsersList = null;
	private ArrayList<Long> 		_showPRSUsers 	= null;

	private PRSRequest 	_prsRequest = null;
	private DatagramSocket	_socket			= null;
	private AESCryptS 		_aes  			= null;
	private PRSRule			_prsRule		= null;
	/**
	 * How long a cached PRSData stays fresh, in milliseconds; it starts at one minute and is
	 * replaced by the refresh term the server sends after a successful registration.
	 */
	private		long			_prsRefreshTerm = 1000 * 60 * 1;
	
	private Object 	_objLock = new Object();

	private String 	_prsLastInfo		= null; 
	private long		_prevSendTimePRS =	0; 
	
	public int		_nextRuleVer = 0;
	
	/**
	 * Order matters: the rule and the last info must be loaded before PRSRequest is built, and
	 * getPunchID reads _prsRequest, so the punch ID can only be set after the request exists.
	 */
	public PresenceManager(Context context, String seedKey){
		_context = context;
		_seedKey = seedKey;
		_aes = new AESCryptS(_seedKey);
		try {
			// A failed cipher init is swallowed, so construction still succeeds and the problem
			// only shows up later in encodeByte or decodeByte.
			_aes.init("AES/ECB/PKCS5Padding", 1);
		} catch (Exception e) {
		}
		loadPRSRule();
		_prsLastInfo = loadPRSLastInfo();
		_prsRequest = new PRSRequest(context, _prsRule, _prsLastInfo);
		_prsRequest.setPunchID(getPunchID());

		_hashPresence = new Hashtable<Long, PRSData>();
		_onPRSUsersList = new ArrayList<Long>();
	}
	
	public PRSRule getRule()
	{
		return _prsRule;
	}

	/**
	 * Reloads the saved last info from its file and rebuilds the request state from it, so
	 * registration compares against what was last saved on disk.
	 */
	public  void resetInfo(){
		// 로그인 된 경우에만 허용
		if(NMConfiguration.getInstance(_context).getUOPK() > 0)
		{
			_prsLastInfo = loadPRSLastInfo();
			if(_prsRequest != null){
				_prsRequest.init(_prsRule, _prsLastInfo);
				_prsRequest.setPunchID(getPunchID());
			}
		}
	}
	
	/**
	 * Only the file is deleted; _prsLastInfo in memory keeps its value until resetInfo or the next
	 * load.
	 */
	public void logout(){
		// Remove PRS Last Info file
		File prsf = _context.getFileStreamPath(PRSLASTINFO_FILENAME);
		prsf.delete();
	}

	public void put(long uopk, PRSData res){
		_hashPresence.put(uopk, res);
	}
	
	/**
	 * Looks up the punch ID stored for the current info string, and creates and stores one when
	 * none exists. The lock keeps two callers from both missing the row and inserting different
	 * IDs for the same info.
	 */
	public long getPunchID(){
		long punchID = -1L;
		synchronized (_objLock) {
			String query = "SELECT punchID FROM PunchIDHistory WHERE prsData=?";
			String prsinfo = _prsRequest.getInfo4PRSPunchID(_prsRule);
			String[] args = { prsinfo };
			Cursor c = MoimDBAdapter.getInstance(_context).queryAnyTable(query, args);
            if(c.getCount() > 0) {
            	c.moveToFirst();
            	punchID = c.getLong(0);
            }
            c.close();
            
            if(punchID == -1L)
            {
            	// 저장된 정보로 조회 하지 못한 경우 새 Punch ID를 만들어 저장한다.
            	punchID = System.currentTimeMillis()/1000;
            	
				try{
					ContentValues initialValues = new ContentValues();
					initialValues.put("punchID", punchID);
					initialValues.put("prsData", prsinfo);
					MoimDBAdapter.getInstance(_context).insertAnyTable("PunchIDHistory", initialValues);
				}catch(Exception e){
					e.printStackTrace();
				}
            }
		}
		return punchID;
	}

	public boolean needRetryRegisteMyPresenceInfo(){
		return ('O' != _retVal);
	}
	
	/**
	 * Sends the register command and acts on the reply's first character. 'O' stores the external
	 * IP, the refresh term and possibly a new punch ID. 'U' fetches the newer rule and asks for a
	 * forced re-register. Without bForce the call does nothing unless isChangeLastInfo reports a
	 * change or an expired interval.
	 */
	public void registeMyPresenceInfo(boolean bForce){
		if(_prsRequest == null)
			return;
		// 로그인 된 경우에만 허용
		if(NMConfiguration.getInstance(_context).getUOPK() <= 0)
			return;
		
		if(!bForce && !isChangeLastInfo(bForce))
			return;
		
		try {
			// 강제 연결시는 시간/변경 체크하지 않는다.
			String rstr = _prsRequest.getRegisterCommand(_prsRule.getVersion());
			byte[] encbyte = _aes.encodeByte(rstr.getBytes());
			DatagramPacket recvpacket = sendPacket(encbyte);
			
			_retVal = 'X';
			if(recvpacket != null){
				String res = new String(_aes.decodeByte(recvpacket.getData(), 0, recvpacket.getLength()));
				
				char cmd = res.charAt(0);
				boolean bRefreshNeed = false;
				if('O' == cmd){
					_retVal = cmd;
					_prsLastInfo = _prsRequest.getInfo4PRS(_prsRule.getVersion());
					_prevSendTimePRS = System.currentTimeMillis();
					// After skipping two characters the body is split by ';' into external IP,
					// refresh term in seconds and an optional punch ID; if the term field reads
					// 30, the refresh term becomes 30000 ms.
					String[] tmp = res.substring(2).split(";");
					
					// 나의 IP를 셋팅한다.
					bRefreshNeed = _prsRequest.setExternalIP(tmp[0]);
					
					// Refresh-term 시간 설정
					_prsRefreshTerm = ToolTip.getLongValue(tmp[1], 60L) * 1000;
					
					// PunchID가 변경되었다면
					if(tmp.length > 2 && !tmp[2].equals(_prsRequest.objectAt(13))){
						// A punch ID that differs from the one in field 13 of the request replaces
						// it, is written to the PunchIDHistory row for the current info, and is
						// announced through registerPunchID.
						_prsRequest.setPunchID(tmp[2]);
						bRefreshNeed = true;
						
						// 변경된 Punch ID를 DB에 등록한다.
						ContentValues values = new ContentValues();
						values.put("punchID", ToolTip.getLongValue(tmp[2], 0x10, getPunchID()));
						MoimDBAdapter.getInstance(_context).getDatabase().updateWithOnConflict("PunchIDHistory", values, "prsData=?", new String[]{ _prsRequest.getInfo4PRSPunchID(_prsRule) }, SQLiteDatabase.CONFLICT_REPLACE);
						
						// 나의 Punch ID를 함께 등록해 준다.
						registerPunchID();
					}
				}else if('U' == cmd){
					// PRS Rule이 변경되었으므로 새로 정책이 Upgrade되었기 때문에
					// 모든 유저의 Refresh가 필요하다고 알려준다.
					_retVal = cmd;
					// The rule version follows the first two characters of the reply; it is kept
					// in _nextRuleVer and passed to downloadNewRule before the forced-register
					// broadcast goes out.
					_nextRuleVer = ToolTip.getIntValue(res.substring(2));
					downloadNewRule(_nextRuleVer);
					
		        	Intent it = new Intent();
		        	it.setAction(_context.getString(R.string.BCMSG_PRS_ACTION));
		        	it.setClass(_context, MoimReceiver.class);
		        	it.putExtra(PRS_COMMAND, PRSCMD_REGISTER_FORCE);
		        	_context.sendBroadcast(it);
				}else if('X' == cmd){
					// Internal Server Error
					_retVal = cmd;
				}
				
				// Only when the external IP or punch ID changed is the new info written to the
				// last-info file, so a later resetInfo or restart compares against it.
				if(bRefreshNeed){
					_prsLastInfo = _prsRequest.getInfo4PRS(_prsRule.getVersion());
					_prevSendTimePRS = System.currentTimeMillis();
					savePRSLastInfo(_prsLastInfo);
				}
			}
		} catch (Exception e){
			_retVal = 'X';
			e.printStackTrace();
		}
	}
	
	/**
	 * Announces this device's punch ID to the server, at most once per ID, by comparing it with
	 * the prs.lastPunchId property. Failed IDs recorded for shared users are sent in batches of up
	 * to 20, and the property is updated only when bRecved is true after the batches.
	 */
	public void registerPunchID(){
		if(_prsRequest == null)
			return;
		long lastPunchID = PropertyUtil.getInstance(_context).getPropertyLong("prs.lastPunchId", 0L);
		long myPunchID = getPunchID();
		if(myPunchID == lastPunchID) return;

		boolean bRecved = false;
		try {
			// With failed entries each batch is sent in turn; with none, a single plain
			// announcement is sent instead.
			ArrayList<Hashtable<Long, Long>> failedList = getPunchUserFaildIdsInfo(myPunchID);
			if(failedList.size() > 0){
				for(int i = 0 ; i < failedList.size() ; i ++){
					bRecved = registerPunchID(failedList.get(i));
				}
			}else {
				bRecved = registerPunchID(null);
			}
			if(!bRecved) return;
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if(bRecved)
				PropertyUtil.getInstance(_context).setPropertyLong("prs.lastPunchId", myPunchID);
		}
	}

	/**
	 * Builds "&" + field 0 + ";" + field 13 of the request, then appends upper-case hex
	 * "target;failedID" pairs separated by commas; an entry 255 mapped to 4096 becomes ",FF;1000".
	 * Returns true whenever any reply arrives, whatever its content.
	 */
	private boolean registerPunchID(Hashtable<Long,Long> failedIds) throws Exception{
		// 형식: &udpk;punchID[,대상udpk;실패punchID,...]
		String sndCmd = "&" + _prsRequest.objectAt(0) + ";" + _prsRequest.objectAt(13);
		if(failedIds != null && failedIds.size() > 0){
			StringBuilder sb = new StringBuilder();
			Set<Map.Entry<Long, Long>> entires = failedIds.entrySet();
			int i = 0;
			for(Map.Entry<Long, Long> ent : entires){
				if(i++ > 0) sb.append(",");
				sb.append(Long.toHexString(ent.getKey()).toUpperCase()).append(";").append(Long.toHexString(ent.getValue()).toUpperCase());
			}
			sndCmd += "," + sb.toString() + "\r\n";
		}else sndCmd += "\r\n";
		byte[] encbyte = _aes.encodeByte(sndCmd.getBytes());
		DatagramPacket recvpacket = sendPacket(encbyte);
		if(recvpacket != null){
			String retdata = new String(recvpacket.getData()).trim();
			// An 'O' reply followed by a comma-separated list of hex "udpk;punchID" pairs names
			// targets the server holds a different punch ID for.
			if((retdata.charAt(0) == 'O') && (retdata.length() > 1)){
				String[] tok = retdata.substring(1).split(",");
				MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
				long myPunchID = getPunchID();
				long fpunchIDSNT = 0L;
				long targetudpk = 0L;
				long fpunchID = 0L;
				StringBuilder sbR = new StringBuilder();
				int ri = 0;
				for(int i = 0 ; i < tok.length ; i ++){
					if(tok[i].trim().length() > 0){
						String[] udpkNpid = tok[i].split(";");
						targetudpk = ToolTip.getLongValue(udpkNpid[0], 16, 0L);
						fpunchID = ToolTip.getLongValue(udpkNpid[1], 16, 0L);
						// A pair is skipped when either value parses to zero or below, when its
						// punch ID equals the one this call sent for that target, or when the
						// database does not confirm it as a stored failed ID.
						if(targetudpk <= 0) continue;
						if(fpunchID <= 0) continue;
						
						if(failedIds != null && failedIds.containsKey(targetudpk))
							fpunchIDSNT = failedIds.get(targetudpk);
						else fpunchIDSNT = 0L;
						
						// 서버에서 보낸 punchID와 클라이언트에서 보낸 실패 punchID가 동일하면 처리 하지 않는다.
						if(fpunchIDSNT == fpunchID) continue;

						// 클라이언트에서 실패한 punchID 로 저장 되어 있는 항목만 다시 보낸다.
						if(dba.isFailedPunchID(myPunchID, targetudpk, fpunchID, true)){
							if(ri++ > 0) sbR.append(",");
							sbR.append(targetudpk + ";" + fpunchID);
						}
					}
				}
				// Confirmed pairs are echoed back in a single "^" command; its reply is not
				// examined.
				if(ri > 0){
					String sndCmdR = "^" + sbR.toString() + "\r\n";
					sendPacket(sndCmdR.getBytes());
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Groups the failed punch IDs of shared users into tables of at most 20 entries, one table per
	 * request; 45 rows give tables of 20, 20 and 5, and no rows give an empty list.
	 */
	private ArrayList<Hashtable<Long,Long>> getPunchUserFaildIdsInfo(long myPunchID){
		ArrayList<Hashtable<Long,Long>> _failedIds = new ArrayList<Hashtable<Long,Long>>();
		Hashtable<Long,Long> hashUFID = new Hashtable<Long,Long>();
		Cursor c = MoimDBAdapter.getInstance(_context).fetchLastFailedPunchIDs4SharedUser(myPunchID);
		int nc = 0;
		while(!c.isAfterLast()){
			hashUFID.put(c.getLong(0), c.getLong(1));
			if(++nc >= 20){
				_failedIds.add(hashUFID);
				nc = 0;
				hashUFID = new Hashtable<Long,Long>();
			}
			c.moveToNext();
		}
		c.close();
		if(nc > 0) _failedIds.add(hashUFID);
		return _failedIds;
	}
	
	/**
	 * Asks the server about the users in userInfo and fills the cache from a reply spread over
	 * several datagrams. Up to RTY_COUNT sends are made, and the loop ends after the "end"
	 * datagram or after more than three receive failures.
	 */
	public void queryUsers(String userInfo){
		try {
	        String sndCmd = "?" + userInfo.toUpperCase() + "\r\n";
	        byte[] encbyte = _aes.encodeByte(sndCmd.getBytes());

	        byte[]	buffer = encbyte;

			byte[] recvBuffer = new byte[512];
			DatagramPacket packet;
			DatagramPacket recvpacket;
			
	        if(	_socket == null || _socket.isClosed()){
				_socket = new DatagramSocket();
				_socket.setSoTimeout(SO_TIMEOUT);
	        }
			packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(_serverHost), _port);
			recvpacket = new DatagramPacket(recvBuffer, recvBuffer.length);
			
			boolean isEndPacket = false;
			int nTry = 0;
	        for(int i = 0 ; i < RTY_COUNT ; i ++)
	        {
				try {
					_socket.send(packet);
					// The first receive after a send resets nTry, so failures are counted per
					// reply stream, not across sends.
					_socket.receive(recvpacket);
					
					nTry = 0;
					while(!isEndPacket)
					{
						try {
							byte[] decbyte = _aes.decodeByte(recvpacket.getData(), 0, recvpacket.getLength());
							if(decbyte[0] == '*'){
								PRSData prsData = new PRSData(new String(decbyte,
										1, decbyte.length - 1), true, false);

								put(prsData.getUDPK(), prsData);
							}else if(decbyte[0] == '#' && decbyte.length > 1){
								// 무시한다.
							}else if(decbyte.length >= 3
									&& decbyte[0] == 'e'
									&& decbyte[1] == 'n'
									&& decbyte[2] == 'd'){
								_prsRequest.setExternalIP(new String(decbyte, 4, decbyte.length - 4).trim());
								isEndPacket = true;
								break;
							}
							_socket.receive(recvpacket);
	
						} catch (SocketException e) {
							e.printStackTrace();
							nTry ++;
						} catch (IOException e) {
							e.printStackTrace();
							nTry ++;
							break;
						}
						if(nTry > 3){
							break;
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
					Log.e(TAG, "receivUDP:"+e);
				}
				if(nTry > 3 || isEndPacket){
					break;
				}
	        }
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}

	/**
	 * Sends a "+" query and expects a single reply: after its first character the text is split on
	 * CRLF, and each non-empty line becomes one PRSLinkerData. Any failure yields the list built
	 * so far, possibly empty.
	 */
	public ArrayList<PRSLinkerData> queryLinker4PunchTransStus(String userInfo){
		ArrayList<PRSLinkerData> _hashLinker = new ArrayList<PRSLinkerData>();
		try {
	        String sndCmd = "+" + userInfo.toUpperCase() + "\r\n";
	        byte[] encbyte = _aes.encodeByte(sndCmd.getBytes());

			DatagramPacket recvpacket = sendPacket(encbyte);
			if(recvpacket != null){
				byte[] decbyte = _aes.decodeByte(recvpacket.getData(), 0, recvpacket.getLength());
				if(decbyte != null && decbyte.length > 0){
					String params = new String(decbyte).substring(1);
					if(params.length() > 0)
					{
						String[] toklines = params.split("\r\n");
						for(String pldata : toklines){
							if(pldata.length() > 0){
								_hashLinker.add(new PRSLinkerData(pldata));
							}
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return _hashLinker;
	}

	/**
	 * Works like queryUsers with an "@" command, except every record is marked as a punch request.
	 * Once any datagram has arrived the request is not sent again, even if the stream stops before
	 * "end".
	 */
	public void queryLinker4PunchPRS(String userInfo){
		try {
	        String sndCmd = "@" + userInfo.toUpperCase() + "\r\n";
	        byte[] encbyte = _aes.encodeByte(sndCmd.getBytes());

	        byte[]	buffer = encbyte;

			byte[] recvBuffer = new byte[512];
			DatagramPacket packet;
			DatagramPacket recvpacket;
			
	        if(	_socket == null || _socket.isClosed()){
				_socket = new DatagramSocket();
				_socket.setSoTimeout(SO_TIMEOUT);
	        }
			packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(_serverHost), _port);
			recvpacket = new DatagramPacket(recvBuffer, recvBuffer.length);
			
			boolean isEndPacket = false;
			int nTry = 0;
			boolean bRecved = false;
			// nTry는 재시도 횟수이면서 수신 실패 횟수로도 사용된다.
	        do
	        {
				try {
					_socket.send(packet);
					_socket.receive(recvpacket);
					
					bRecved = true;
					nTry = 0;
					while(!isEndPacket)
					{
						try {
							// Decrypts recvBuffer directly; it is the array backing recvpacket, so
							// it holds the latest datagram.
							byte[] decbyte = _aes.decodeByte(recvBuffer, 0, recvpacket.getLength());
							if(decbyte[0] == '*'){
								PRSData prsData = new PRSData(new String(decbyte,
										1, decbyte.length - 1), true, false);
								// punch 요청한 것이기 때문에 Punch 요청 Flag를 설정한다.
								prsData.setPunchReq(true);
								put(prsData.getUDPK(), prsData);
							}else if(decbyte[0] == '#' && decbyte.length > 1){
								// 무시한다.
							}else if(decbyte.length >= 3
									&& decbyte[0] == 'e'
									&& decbyte[1] == 'n'
									&& decbyte[2] == 'd'){
								_prsRequest.setExternalIP(new String(decbyte, 4, decbyte.length - 4).trim());
								isEndPacket = true;
								break;
							}
							_socket.receive(recvpacket);
	
						} catch (SocketException e) {
							e.printStackTrace();
							nTry ++;
						} catch (IOException e) {
							e.printStackTrace();
							nTry ++;
							break;
						}
						if(nTry > 3){
							break;
						}
					}
				} catch(SocketException e) {
					Log.e(TAG, "receivUDP:"+e);
				} catch(IOException e) {
					Log.e(TAG, "receivUDP:"+e);
				}
	        } while(nTry++ < RTY_COUNT && !bRecved);
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}
	
	/**
	 * Reads the rule file line by line, ending each line with a newline. If the file cannot be
	 * read, for example because it does not exist yet, the built-in default rule text is used
	 * instead.
	 */
	public void loadPRSRule(){
	    String prule = null;
	    try {
	        FileInputStream fIn = _context.openFileInput(RULE_FILENAME);
            InputStreamReader isr = new InputStreamReader (fIn);
            BufferedReader inBuff = new BufferedReader (isr);
  
            String inputLine;
            StringBuilder sb = new StringBuilder();
            while ((inputLine = inBuff.readLine()) != null) {
                sb.append(inputLine).append("\n");
            }
            inBuff.close();
            
            prule = sb.toString();
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	    }
	    if(prule == null){
	    	prule = 
		    		"V:0;60;3;0\n"
		    		+"U:c;d;g;k;n\n"
		    		+"I:A-SKT;B-KT;C-LGT;D-KMI;E-IST;\n"
		    		+"L:\n"
		    		+"A:\n"
		    		+"B:\n"
		    		+"C:";
	    }
    	// After the first load the existing PRSRule is updated in place, so anything that already
    	// holds this instance sees the new rule.
    	if(_prsRule == null){
    		_prsRule = new PRSRule(prule);
    	}else{
    		_prsRule.setRule(prule);
    	}
	}

	/**
	 * Writes the rule bytes to the private rule file, replacing what was there, so the next
	 * loadPRSRule picks them up.
	 */
	public void savePRSRule(byte[] rule){
	    try {
            FileOutputStream fOut = _context.openFileOutput(RULE_FILENAME, Context.MODE_PRIVATE);
            fOut.write(rule);
            fOut.flush();
            fOut.close();
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	    }
	}
	
	/**
	 * Downloads rule version nver into the rule file, then reloads it. When the new rule's delete
	 * flag is 1, all rows of PunchFailedHistory are cleared.
	 */
	public void downloadNewRule(int nver){
		AttachFileRequest fileReq = null;
		try{
			fileReq = new AttachFileRequest(_context, false, "YOUR_SEED_KEY_16");
			fileReq.setDownloadPunchRule(nver, RULE_FILENAME, _prsRequest.getCommVenderCode());
			fileReq.doWork(false);
			
			if(fileReq.getResCode() == 0){
				loadPRSRule();
				if(_prsRule.getDeletePunchIDMap() == 1)
					MoimDBAdapter.getInstance(_context).deleteAnyTable("PunchFailedHistory", null, null);
			}
		}catch(Exception e){
			Log.d("SHWorker", "Exception:"+e);
			e.printStackTrace();
		}finally{
			fileReq.forceDisconnect();
		}
	}
	
	/**
	 * Memoizes the rule check on the PRSData itself, so each cached record is checked against the
	 * rule only once.
	 */
	public PRSRule.FileOwnerAccessable checkPRS(PRSData oppPRS, boolean bPunch){
		PRSRule.FileOwnerAccessable cprs = oppPRS.getCheckedPRS();
		if(cprs == null){
			cprs = _prsRule.check(_prsRequest, oppPRS, bPunch);
			oppPRS.setCheckedPRS(cprs);
		}
		return cprs;
	}
	
	public PRSRule.FileOwnerAccessable checkPRS(PRSData prsSrc, PRSData prsDest, boolean isPunchPRS){
		return _prsRule.check(prsSrc, prsDest, isPunchPRS);
	}

	/**
	 * Returns the cached punch ID for a user; on a cache miss it queries the server synchronously
	 * first and returns 0 if the user is still unknown.
	 */
	public long getPunchID(long oppUdpk){
		PRSData prsdata = getPRSInfo(oppUdpk);
		if(prsdata == null){
			queryUsers(Long.toHexString(oppUdpk).toUpperCase());
			prsdata = getPRSInfo(oppUdpk);
		}
		return prsdata != null ? prsdata.getPunchID() : 0L;
	}

	/**
	 * Returns true only when the user is cached and the rule check gives none of the three listed
	 * statuses. An unknown user gets false at once, while a broadcast asks MoimReceiver to query
	 * the server so a later call can succeed.
	 */
	public boolean getPresenceSimpleStatus(long oppUdpk){
		boolean bOK = false;
		PRSData prsdata = getPRSInfo(oppUdpk);
		if(prsdata != null){
			PRSRule.FileOwnerAccessable status = checkPRS(prsdata, false);
			if(status == PRSRule.FileOwnerAccessable.AccessablePunchMaybe
					|| status == PRSRule.FileOwnerAccessable.AccessableNotDefined
					|| status == PRSRule.FileOwnerAccessable.AccessableInhibit){
				bOK = false;
			}else{
				bOK = true;
			}
		}else{
        	Intent it = new Intent();
        	it.setAction(_context.getString(R.string.BCMSG_PRS_ACTION));
        	it.setClass(_context, MoimReceiver.class);
        	it.putExtra(PRS_COMMAND, PRSCMD_QUERYUSER);
        	it.putExtra(PRS_PARAMS, Long.toHexString(oppUdpk).toUpperCase());
        	_context.sendBroadcast(it);
		}
		return bOK;
	}

	public void savePRSLastInfo(String prsInfo){
	    try {
            FileOutputStream fOut = _context.openFileOutput(PRSLASTINFO_FILENAME, Context.MODE_PRIVATE);
            fOut.write(prsInfo.getBytes());
            fOut.flush();
            fOut.close();
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	    }
	}
	public String loadPRSLastInfo(){
	    String lastInfo = null;
	    try {
	        FileInputStream fIn = _context.openFileInput(PRSLASTINFO_FILENAME);
            InputStreamReader isr = new InputStreamReader (fIn);
            BufferedReader inBuff = new BufferedReader (isr);
  
            String inputLine;
            StringBuilder sb = new StringBuilder();
            while ((inputLine = inBuff.readLine()) != null) {
                sb.append(inputLine).append("\n");
            }
            inBuff.close();
            lastInfo = sb.toString();
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	    }
	    return lastInfo;
	}
	

	public String getMyPRSInfo(){
		return _prsRequest.getInfo4Punch(_prsRule.getVersion());
	}

	public PRSRequest getMyPRS(){
		return _prsRequest;
	}
	
	/**
	 * Returns the cached record even when it is older than _prsRefreshTerm; a stale record is also
	 * removed and a re-query is broadcast. With a 60000 ms term, a record refreshed 90 s ago is
	 * returned one last time.
	 */
	public PRSData getPRSInfo(long udpk){
		PRSData data = null;
		if(_hashPresence.containsKey(udpk)){
			data = _hashPresence.get(udpk);
			long tdiff = System.currentTimeMillis() - data.getRefreshTime();
			if(tdiff > _prsRefreshTerm){
	        	Intent it = new Intent();
	        	it.setAction(_context.getString(R.string.BCMSG_PRS_ACTION));
	        	it.setClass(_context, MoimReceiver.class);
	        	it.putExtra(PRS_COMMAND, PRSCMD_QUERYUSER);
	        	it.putExtra(PRS_PARAMS, Long.toHexString(udpk).toUpperCase());
	        	_context.sendBroadcast(it);
				_hashPresence.remove(udpk);
			}
		}
		return data;
	}
	/**
	 * Unlike getPRSInfo, a miss triggers a synchronous queryUsers call and a second lookup, so
	 * this call can block for several socket timeouts.
	 */
	public PRSData getPRSInfoRightNow(long udpk){
		PRSData prsData = getPRSInfo(udpk);
		if(prsData == null){
			queryUsers(Long.toHexString(udpk).toUpperCase());
			prsData = getPRSInfo(udpk);
		}
		return prsData;
	}
	
	/**
	 * Reports whether registration is due: when the compared info differs or the interval has
	 * passed since the last successful send. The interval is 7,200,000 ms normally and 60000 ms
	 * with bForce; bForce also compares the full info string instead of only the punch-ID part.
	 */
	public synchronized boolean isChangeLastInfo(boolean bForce){
		if(_prsLastInfo == null){
			_prsLastInfo = loadPRSLastInfo();
			_prevSendTimePRS 	= 0;
		}

		long curTime = System.currentTimeMillis();
		String curPRS;
		String lastPRS;
		long chkTimeDur = 60 * 60 * 2000; // 2시간
		if(bForce){
			curPRS 		= _prsRequest.getInfo4PRS(_prsRule.getVersion());
			lastPRS 	= _prsLastInfo;
			chkTimeDur 	= 60000;	// 1분
		}else{
			curPRS  = _prsRequest.getInfo4PRSPunchID(_prsRule);
			lastPRS = PRSData.getInfo4PRSPunchID(_prsLastInfo, _prsRule);
		}
		// A missing last-info file leaves _prsLastInfo null, which always counts as a change.
		return _prsLastInfo == null || (!lastPRS.equals(curPRS) || ((curTime - _prevSendTimePRS) >= chkTimeDur));
	}

	public boolean checkExternalIP(String extIP){
		if(_prsRequest == null)
			return false;
		return _prsRequest.setExternalIP(extIP);
	}

	/**
	 * Builds "target;myPunchID;failedID;" when a failed ID is stored for this device and the
	 * target; otherwise it builds "target;" plus the last failed info stored for the target, or
	 * "0;0". Target 7, my ID 100 and failed ID 55 give "7;100;55;".
	 */
	public String getFailedPunchIDs(long targetUdpk){
		long myPunchID = getPunchID();
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		long fpid = dba.getLastFailedPunchID(myPunchID, targetUdpk);
		StringBuilder sbInfo = new StringBuilder();
		sbInfo.append(targetUdpk).append(";");
		if(fpid > 0){
			sbInfo.append(myPunchID).append(";").append(fpid).append(";");
		}else{
			String finfo = dba.getLastFailedPunchID(targetUdpk);
			if(finfo != null)
				sbInfo.append(finfo).append(";");
			else sbInfo.append("0;0").append(";");
		}
		return sbInfo.toString();
	}

	/**
	 * Sends one datagram and waits for one reply, making up to RTY_COUNT attempts. It returns the
	 * first reply received, or null after three failures. Replies longer than 512 bytes are cut to
	 * the buffer size.
	 */
	private DatagramPacket sendPacket(byte[] sendBuffer) throws Exception{
		if(	_socket == null || _socket.isClosed()){
			_socket = new DatagramSocket();
			_socket.setSoTimeout(SO_TIMEOUT);
        }
		byte[] recvBuffer = new byte[512];
		DatagramPacket packet = new DatagramPacket(sendBuffer, sendBuffer.length, InetAddress.getByName(_serverHost), _port);
		DatagramPacket recvpacket = new DatagramPacket(recvBuffer, recvBuffer.length);

		boolean bRecved = false;
		for(int i = 0 ; i < RTY_COUNT ; i ++){
			try {
				_socket.send(packet);
				_socket.receive(recvpacket);
				
				bRecved = true;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "receivUDP:"+e);
			}
			if(bRecved){
				return recvpacket;
			}
		}
		return null;
	}
}

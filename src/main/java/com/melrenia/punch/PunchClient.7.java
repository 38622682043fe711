package com.melrenia.punch;
import android.content.Context;
import android.util.Log;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.manager.BannerManager;
import com.melrenia.nearbig.manager.PresenceManager;
import com.melrenia.nearbig.protocol.PRSData;
import com.melrenia.nearbig.protocol.PRSRule.FileOwnerAccessable;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.ToolTip;

import java.io.BufferedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.RejectedExecutionHandler;
import javax.crypto.Cipher;
import org.apache.commons.net.tftp.TFTPClient;
import org.apache.commons.net.tftp.TFTPServer;

/*******************************************************************************
 * Main classes...
 *******************************************************************************/
public class PunchClient implements Runnable, RejectedExecutionHandler
{
	private static String _seedKey;
	BufferedOutputStream toServerTCP;
	private String RVZ_HOST4UDP = "rendezvous.example";
	private long _myPriority;
	Object _serverEndWait;
	private Context _context;
	
	/* ----------
	 * command received from the punch server
	 */
	private class punchSvrCommand
	{
		public long    _reqTime;
		public String  _cmd;
		public char    _cmdChar;
		public String[] _cmdToken;
		
		public punchSvrCommand()
		{
			_reqTime = System.currentTimeMillis() ;
		}
		
		public punchSvrCommand(char cmdchar, String[] toks)
		{
			_cmdChar  = cmdchar;
			_cmdToken = toks;
			_reqTime  = System.currentTimeMillis();
		}
	}
	
	/*
	 * punch network:Worker thread for UDP protocol
	 */
	private class UDPJobWorker extends PunchJobWorker implements Runnable
	{
		PeerWorker[] _peerWorker = new PeerWorker[4];
		
		private PHMember _punchedMember = null;
		private boolean bShutdownWorker = false;
		TFTPServer _tftpS;
		TFTPClient _tftpC;
		FileReceivingServer _tcpFRS;
		FileSendingServer   _tcpFSS;
		FileReceivingClient _tcpFRC;
		FileSendingClient   _tcpFSC;
		
		/*
		 * encrypt msg and send it to the punch server over UDP (up to 4 tries).
		 * on an 'O' reply, restart the UDP server worker on dsocket unless we are the winner
		 */
		private boolean sendUDP2PunchServer(DatagramSocket dsocket, String msg, boolean bRequester) 
				throws Exception
		{
			boolean bRecvOK = false;
			byte[] buffer = msg.getBytes();

			byte[] encBuf = null;
			try { 
				AESCryptS aes = new AESCryptS(_seedKey);
				aes.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
				encBuf = aes.encodeByte(buffer);
			}
			catch(Exception e) {e.printStackTrace();}
			
			if(encBuf != null)
			{
				DatagramPacket packet = new DatagramPacket(encBuf, encBuf.length, 
						InetAddress.getByName(RVZ_HOST4UDP), 3008);
				
				int nTry = 0;
				byte[] result = null;
				do
				{
					dsocket.send(packet);
					result = recvUDP(_punchedMember.socket);
				} while(nTry++ < 3 && result == null);
				
				if(result != null && result[0] == 'O') 
				{
					bRecvOK = true;
				}
			}// end of if
			
			if(bRecvOK) 
			{
				/* index 2: UDP server worker */
				Log.d("punch", "sendUDP2PunchServer _peerWorker[PeerWorker.PEER_UDP_SERVER]:" 
						+ _peerWorker[2]);
				if(_peerWorker[2] != null)
					{_peerWorker[2].shutdown(-1);}
				
				if(!isWinner(_punchedMember.udpk))
				{
					/* UDP Workers */
					_peerWorker[2] = new PeerWorker(2, 9);
					Thread thrdUDP = new Thread(_peerWorker[2]);
					_peerWorker[2].setUDPSocket(dsocket);
					thrdUDP.start();
				}

				/*
				 * wait briefly until the UDP worker runs
				 */
				int i = 0;
				do
				{
					Thread.yield();
					Thread.sleep(10);
					
				}while(i++ < 10 
					   && !isWinner(_punchedMember.udpk)
					   && _peerWorker[2] != null && 
					   !_peerWorker[2].isWorking());
			}// end of if
			
			return bRecvOK;
		}
		
		/*
		 * punch to pm: '(' asks the server by TCP, ')' waits,
		 * others open a UDP socket and, for '@' or '2', register with the punch server.
		 * returns 0 on success, 2 if the punch server did not respond
		 */
		public int punch(PHMember pm, punchSvrCommand command, FileOwnerAccessable punchRule)
				throws Exception
		{
			final char _puchCmd = command._cmdChar;
			StringBuilder sbSend = new StringBuilder();
			
			if(_puchCmd == '(')
			{
				pm.toTCPOS = toServerTCP;
				pm.punchedChar = _puchCmd;
				pm.cmdTime = System.currentTimeMillis();
				
				/* TCP request: "(<tab>udpk" */
				StringBuilder sbR = new StringBuilder(); 
				sbR.append("(").append("\t").append(pm.udpk).append("");
				String sendMsg = sbR.toString();
				sendTCP(sendMsg.getBytes());
			}
			else if(_puchCmd == ')')
			{
				pm.toTCPOS = toServerTCP;
				pm.punchedChar = _puchCmd;
				pm.cmdTime = System.currentTimeMillis();
				pm.socket = null;
				pm.transStatus = 2;
			}
			else
			{
				pm.toTCPOS = toServerTCP;
				pm.socket = new DatagramSocket();
				pm.socket.setReuseAddress(true);
				pm.socket.setSoTimeout(1000);
				pm.punchedChar = _puchCmd;
				pm.cmdTime = System.currentTimeMillis();
				
				/* punch status */
				pm.transStatus = 1;
	
				/* member punch ID */
				String[] subtok = command._cmdToken[0].split(",");
				pm.punchID = ToolTip.getLongValue(subtok[1]);
				pm.version = (subtok.length > 2) ? ToolTip.getIntValue(subtok[2]) : 0;
				
				if(_puchCmd == '@' || _puchCmd == '2')
				{
					int lpfpport;
					int priority = PunchTools.getPriority(_puchCmd, _puchCmd,
							pm.udpk, NMConfiguration.getInstance(_context).getUDPK());
					if(pm.version > 0)
					{
						/* index 0: TCP server worker */
						_peerWorker[0] = new PeerWorker(0, priority);
						new Thread(_peerWorker[0]).start();
						lpfpport = _peerWorker[0]._svrPort;
					}
					else if(_puchCmd == '@')
						{lpfpport = startFileRecvServerLPFP(pm, 1, null, priority);}
					else
						{lpfpport = startFileSendServerLPFP(pm, 1, null, priority);}
					
					sbSend.append(">").append(pm.udpk).append("\t");
					sbSend.append(PresenceManager.getInstance(_context).getMyPRSInfo()).append("\t").append(lpfpport);
					sbSend.append("\t").append(NMConfiguration.getInstance(_context).getUDPK())
						   .append("\t").append(_myPriority)
						   .append("\t").append(pm.version);
					sbSend.append("");
					
					/*
					 * send UDP & wait for the response
					 */
					boolean bRequester = true;
					if(pm.version > 0) bRequester = false;
					if(!sendUDP2PunchServer(pm.socket, sbSend.toString(), bRequester))
					{
						bShutdownWorker = true;
						return 2;
					}
				}
			}// UDP packet send
			
			return 0;
		}
		
		/*
		 * handle case when prs is not defined
		 */
		private int punchPRNotDefined(PHMember pm, boolean isReverse)
				throws Exception
		{
			/* ----------
			 * format to punch server:
			 * ">udpk<tab>myPRS<tab>port<tab>udpk<tab>myPriority" ('<' when reverse)
			 */
			pm.socket = new DatagramSocket();
			pm.socket.setSoTimeout(1000);
			int port = 0;
			if(!isReverse) port = startFileSendServerLPFP(pm, 1, null, 0);
			
			StringBuilder sbSend = new StringBuilder();
			if(!isReverse) sbSend.append(">");
			else           sbSend.append("<");
			
			sbSend.append(pm.udpk).append("\t");
			sbSend.append(PresenceManager.getInstance(_context).getMyPRSInfo());
			sbSend.append("\t").append(port);
			sbSend.append("\t").append(pm.udpk).append("\t").append(_myPriority).append("");
			if(!sendUDP2PunchServer(pm.socket, sbSend.toString(), false))
			{
				bShutdownWorker = true;
				return 2;
			}

			return 0;
		}// end of punchPRNotDefined
		
		/*
		 * cancel the punch and close all transfer servers, clients and workers
		 */
		public int punch_cancel(PHMember phm)
		{
			int correspondent_deleted = 0;
			if(phm != null)
			{
				if(phm.transStatus > 1)
				{
					if(phm.punchedCharFirst == '@')
					{
	        			ezPostNotify(
	        					_punchedMember, 
	        					'C', true, null, null, null, null);
					}
					else
					{
	        			ezPostNotify(
	        					_punchedMember, 
	        					'S', true, null, null, null, null);
					}
				}
				phm.transStatus = 4;
				try {phm.socket.close();}
				catch(Exception e) {}
				phm.socket = null;
				phm.have_address = 0;
				
				/* used within punch WorkThread */
				correspondent_deleted = 1;
				if(_tftpS != null)
				{
					/* XFile server :notify end to waiters */
					_tftpS.shutdown();
					_tftpS = null;
					if(_serverEndWait != null)
					{
						synchronized (_serverEndWait)
						{
							_serverEndWait.notify();
						}
					}
				}
				if(_tftpC != null)
				{
					_tftpC.close();
					_tftpC = null;
				}
				if(_tcpFRS != null)
				{
					_tcpFRS.close();
					_tcpFRS = null;
				}
				if(_tcpFSS != null)
				{
					_tcpFSS.close();
					_tcpFSS = null;
				}
				if(_tcpFRC != null)
				{
					_tcpFRC.close();
					_tcpFRC = null;
				}
				if(_tcpFSC != null)
				{
					_tcpFSC.close();
					_tcpFSC = null;
				}
				
				/* TODO: for multiple target cancel, should I wait and check? */
				for(int i = 0; i < _peerWorker.length; i++)
				{
					if(_peerWorker[i] != null)
					{
						_peerWorker[i].shutdown(-1);
						_peerWorker[i] = null;
					}
				}
				
				/* remove the banner */
				BannerManager.getInstance(_context).cancle(1);
			}
			
			return correspondent_deleted;
		}
		
		/*
		 * fill pm with the correspondent's address from a punch server command
		 */
		private PHMember get_correspondent_address(
				PHMember               pm, 
				punchSvrCommand        command)
						throws Exception
		{
			/* ----------
			 * fill members ..
			 */
			if(command._cmdToken == null ||
				(command._cmdChar == '^' && command._cmdToken.length != 3) ||
				(command._cmdChar == '(' && command._cmdToken.length != 1)) return null;
			
			long   fromUdpk      = 0l;
			long   fromPriority  = Long.MAX_VALUE;
			int    oppVersion    = 0; 
			PRSData oppPRS;
			
			FileOwnerAccessable status      = null;
			int lpfpPort = 0;
			pm.punchedChar = command._cmdChar;
			if(command._cmdChar == '(')
			{
				/* request next command */
				command._cmdChar = ')';
				punch(pm, command, FileOwnerAccessable.AccessableDirectByClient);
				pm.conType = 0;
				pm.prsData = null;
				pm.prsStatus = FileOwnerAccessable.AccessableDirectByClient;
			}
			else if(command._cmdChar == '*' || command._cmdChar == '~')
			{
				int udpPort = ToolTip.getIntValue(command._cmdToken[1].trim());
				lpfpPort = ToolTip.getIntValue(command._cmdToken[3].trim());
				if(command._cmdToken.length > 4)
					{fromUdpk = ToolTip.getLongValue(command._cmdToken[4].trim());}
				if(command._cmdToken.length > 5)
					{fromPriority = ToolTip.getLongValue(command._cmdToken[5].trim());}
				if(command._cmdToken.length > 6)
					{oppVersion = ToolTip.getIntValue(command._cmdToken[6].trim());}				
				oppPRS = new PRSData(command._cmdToken[0], true, true);
				pm.punchID = oppPRS.getPunchID();
				status = PresenceManager.getInstance(_context).checkPRS(oppPRS, true);
				
				if(oppVersion > 0)
				{
					/* ----------
					 * peer uses the newer protocol (version > 0):
					 * direct access means TCP only
					 */
					boolean bTCPOnly = false;
					if( status == FileOwnerAccessable.AccessableDirect ||
						status == FileOwnerAccessable.AccessableDirectByClient ||
						status == FileOwnerAccessable.AccessableDirectByServer) 
						{bTCPOnly = true;}
					
					/* peer addresses from PRS fields 9 and 7 */
					pm.addrs[1] = PRSData.parsePRSFormatAddr(oppPRS.objectAt(9));
					pm.addrs[0] = PRSData.parsePRSFormatAddr(oppPRS.objectAt(7));
					if(!bTCPOnly) pm.port = udpPort;
					
					pm.prsStatus   = status;
					pm.lpfpPort  = lpfpPort;
					pm.fromUdpk     = fromUdpk;
					pm.fromPriority = fromPriority;
					pm.version      = oppVersion;
					pm.have_address = 1;
					
					int priority = PunchTools.getPriority(_punchedMember.punchedChar, 
							_punchedMember.punchedCharFirst,
							_punchedMember.udpk, NMConfiguration.getInstance(_context).getUDPK());
					if(!isWinner(fromUdpk))
					{
						/* TCP client (index 1) */
						_peerWorker[1] = new PeerWorker(1, priority);
						new Thread(_peerWorker[1]).start();
						
						/* TCP Only protocol communicate by TCP */
						if(!bTCPOnly)
						{
							/* UDP client (index 3) */
							DatagramSocket dsockC = null;
							try
							{
								dsockC = new DatagramSocket(pm.socket.getLocalPort() + 10);
							}
							catch(Exception e) {e.printStackTrace();}
							
							if(dsockC != null)
							{
								_peerWorker[3] = new PeerWorker(3, 9);
								_peerWorker[3].setUDPSocket(dsockC);
								new Thread(_peerWorker[3]).start();
							}
						}
						else
						{
							/* kill UDP server. */
							if(_peerWorker[2] != null)
								{_peerWorker[2].shutdown(-1);}
						}
					}
					
					return pm;
				}
				
				if(pm.punchedCharFirst == '@')
				{
   					/* if the command came from me, 
					 * then do FS in this side.
					 */
					if(fromUdpk == NMConfiguration.getInstance(_context).getUDPK())
					{
						/* kill existing File Receiver. */
						if(_tcpFRS != null)
						{
							_tcpFRS.halt();
							_tcpFRS = null;
						}
						pm.toTCPOS = toServerTCP;
						pm.lpfpPort = lpfpPort;
						pm.addrs[1] = PRSData.parsePRSFormatAddr(oppPRS.objectAt(9));
						pm.addrs[0] = PRSData.parsePRSFormatAddr(oppPRS.objectAt(7));
						pm.port = udpPort;
						pm.have_address = 1;
						pm.prsData = oppPRS;
						pm.fromUdpk = fromUdpk;
						pm.fromPriority = fromPriority;
						pm.prsStatus = status;
						
						return pm;
					}
					else
					{
						/* drop the UDP server worker */
						_peerWorker[2] = null;
					}
				}
							
				if(command._cmdChar == '~')
				{
					pm.toTCPOS = toServerTCP;
					pm.punchedChar = command._cmdChar;
					pm.cmdTime = System.currentTimeMillis();
					pm.conType  = 0;
					pm.prsData = oppPRS;
					pm.prsStatus = status;
				}
				else if(status == FileOwnerAccessable.AccessableDirect || 
						status == FileOwnerAccessable.AccessableDirectByServer)
				{
					pm.toTCPOS = toServerTCP;
					pm.punchedChar = command._cmdChar;
					pm.cmdTime = System.currentTimeMillis();
					pm.conType  = 0;
					pm.prsData = oppPRS;
					pm.prsStatus = status;
				}
				else if(status == FileOwnerAccessable.AccessableDirectByClient)
				{
					/* request next command */
					command._cmdChar = ')';
					punch(pm, command, status);
					pm.conType  = 0;
					pm.prsData = oppPRS;
					pm.prsStatus = status;
				}
				else if(status == FileOwnerAccessable.AccessableNotDefined ||
						status == FileOwnerAccessable.AccessablePunchSure)
				{
					pm.toTCPOS  = toServerTCP;
					pm.punchedChar = command._cmdChar;
					pm.cmdTime     = System.currentTimeMillis();
					pm.conType     = 1;
					pm.prsData     = oppPRS;
					pm.prsStatus   = status;
				}
				else
				{
					command._cmdChar = '*';
					if(punch(pm, command, status) 
							!= 0)
					{
						bShutdownWorker = true;
						return null;
					}
					
					pm.conType = 1;
					pm.prsData = oppPRS;
					pm.prsStatus = status;
				}
				
				/* ----------
				 * take the correspondent's address from its prs info
				 */
				pm.port = udpPort;
				pm.lpfpPort = lpfpPort;
				pm.addrs[1] = PRSData.parsePRSFormatAddr(oppPRS.objectAt(9));
				pm.addrs[0] = PRSData.parsePRSFormatAddr(oppPRS.objectAt(7));
				pm.fromUdpk = fromUdpk;
				pm.fromPriority = fromPriority;
				pm.have_address = 1;
				
				if(pm.socket == null)
					{pm.socket = new DatagramSocket();}
				pm.socket.setReuseAddress(true);
				
				/* if counter is proto v2, no hole puncing with UDP */
				if(pm.version <= 0 && pm.punchedChar != '~' && 
					!(status == FileOwnerAccessable.AccessableDirect || 
					status == FileOwnerAccessable.AccessableDirectByServer))
				{
					/* wait worker thread to start ! */
					_peerWorker[2] = new PeerWorker(2, 9);
					Thread trdThis = new Thread(_peerWorker[2]);
					_peerWorker[2].setUDPSocket(pm.socket);
					trdThis.start();
					int i = 0;
					do
					{
						Thread.yield();
						Thread.sleep(10);
						
					}while(i++ < 10 && !_peerWorker[2].isWorking());
				}// end of if
			}// end of if
			else
			{
				/* other commands: direct address and port from the tokens
				 */
				if(_tcpFRS != null)
				{
					/* kill existing File Receiver */
					_tcpFRS.halt();
					_tcpFRS = null;
				}
				lpfpPort = ToolTip.getIntValue(command._cmdToken[2].trim());
			
				if(pm == null) 
				{
					pm = new PHMember();
					pm.udpk = ToolTip.getLongValue(command._cmdToken[0]);
					pm.ownerName = null;
				}
				
				pm.prsStatus = FileOwnerAccessable.AccessableDirect;
				pm.punchedChar = command._cmdChar;
				pm.toTCPOS = toServerTCP;
				pm.port = lpfpPort;
				pm.lpfpPort = lpfpPort;
				pm.addrs[1] = InetAddress.getByName(command._cmdToken[1].trim());
				pm.addrs[0] = InetAddress.getByName(command._cmdToken[1].trim());
				pm.have_address = 1;
			}
			
			return pm;
		}// end of get_correspondent_address
		
		/*
		 * send buffer to target over dsock
		 */
		private void correspond(
				InetAddress target, int targetPort, DatagramSocket dsock, 
				byte[] buffer)
						throws Exception
		{
			if(target == null || buffer == null)
			{
				Log.e("punch", "targetIP: " + target + " buffer:" + buffer);
				return;
			}
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, target, targetPort);
			
			if(dsock == null)
			{
				throw new Exception("corresphone socket is null");
			}
			try
			{
				dsock.send(packet);
			}
			catch(Exception e) {e.printStackTrace();}
		}
	}
}

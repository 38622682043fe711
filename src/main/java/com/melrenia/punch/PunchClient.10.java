package com.melrenia.punch;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.SHistoryItem;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.manager.PresenceManager;
import com.melrenia.util.ByteUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionHandler;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPClient;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPRequestPacket;

public class PunchClient implements Runnable, RejectedExecutionHandler
{
	private Context					_context;

	/**
	 * Transfer worker for one punched peer. It keeps the latest TCP send and receive clients, the
	 * TFTP client and up to four peer workers.
	 */
	private class UDPJobWorker extends PunchJobWorker implements Runnable
	{
		FileReceivingClient _tcpFRC;
		FileSendingClient   _tcpFSC;
		TFTPClient			_tftpC;

		PeerWorker[]		_peerWorker	= new PeerWorker[4];
		private PHMember	_punchedMember = null;

		private long	_ioSpeed = -1;

		/**
		 * Uses the given socket if there is one; otherwise it connects to the peer's lpfpPort.
		 * Returns 32 without connecting when there is no socket and no positive port; otherwise it
		 * returns whatever the sending client's start returns.
		 */
		private int startFileSendClientLPFP(final Socket socket, final PHMember pm, int priority, PunchWorker parent) throws Exception
		{
			if(socket == null && pm.lpfpPort <= 0)
				return 32;

			File extDir = null;
			String extStorageStr = null;

			// a separate external storage directory is currently never used
			if(false)
			{
				extDir = new File(extStorageStr);
			}

			String prefixCmd = null;
			if(pm.prsData != null)
				prefixCmd = pm.prsData.toPRSFormat() + "\t" + NMConfiguration.getInstance(_context).getUOPK() + ";" + PresenceManager.getInstance(_context).getMyPRSInfo();

			FileSendingClient tcpFSC;
			if(socket != null)
			{
				tcpFSC = new FileSendingClient(_context, Environment.getExternalStorageDirectory()
						, extDir
						, pm
						, socket
						, this
						, priority);
			}
			else
			{
				final String oppExternalIP = pm.prsData.objectAt(9);
				final String myExternalIP = PresenceManager.getInstance(_context).getMyPRS().objectAt(9);
				// A matching external IP (field 9 of both presence records) selects addrs[0]; any
				// other case, including a missing own IP, selects addrs[1].
				if(myExternalIP != null && myExternalIP.equals(oppExternalIP))
				{
					tcpFSC = new FileSendingClient(_context, Environment.getExternalStorageDirectory()
							, extDir
							, pm
							, pm.addrs[0]
							, pm.lpfpPort
							, this
							, priority);
				}
				else
				{
					tcpFSC = new FileSendingClient(_context, Environment.getExternalStorageDirectory()
							, extDir
							, pm
							, pm.addrs[1]
							, pm.lpfpPort
							, this
							, priority);
				}
			}

			tcpFSC.setSocketTimeout(24000);
			if(parent != null)
				parent.setWorker(_tcpFRC);
			// Only peers with version <= 0 keep the client in the field; for others it is
			// reachable only through parent.
			if(pm.version <= 0)
				_tcpFSC = tcpFSC;
			return tcpFSC.start(prefixCmd, parent);
		}

		public void startFileRecvClientLPFP(final Socket socket, final PHMember pm, int priority, PunchWorker parent) throws Exception
		{
			FileReceivingClient tcpFRC = new FileReceivingClient(_context, socket, this, priority);
			tcpFRC.setSocketTimeout(24000);
			if(parent != null)
				parent.setWorker(tcpFRC);
			if(pm.version <= 0)
				_tcpFRC = tcpFRC;

			long targetUdpk = pm.udpk;

			ArrayList<SHistoryItem> trFiles = FileDataManager.getInstance(_context).getTransferFiles(targetUdpk, pm.validity);
			tcpFRC.start(pm, null, true, true, trFiles, parent);
		}

		/**
		 * Milliseconds to write 32 x 990 = 31,680 bytes to a temp file. It is cached only when
		 * above 0, so a 0 ms result is measured again on the next call. An IOException counts as
		 * 20000.
		 */
		private long checkIOSpeed()
		{
			if(_ioSpeed > 0)
				return _ioSpeed;
			long ioSpeed = System.currentTimeMillis();
			File tFile = null;
			FileOutputStream fos = null;
			try
			{
				tFile = new File(NMConfiguration.getInstance(_context).getNearFileSFTempDirPath(), "0_0");
				fos = new FileOutputStream(tFile);
				if(!tFile.exists())
					tFile.createNewFile();
				byte[] bBuf = new byte[990];
				for(int cc=0;cc<32;cc++)
					fos.write(bBuf);
				fos.flush();
				fos.close();
				ioSpeed = System.currentTimeMillis() - ioSpeed;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				ioSpeed = 20000;
			}
			finally
			{
				if(fos != null)
				{
					try
					{
						fos.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}

			_ioSpeed = ioSpeed;
			return _ioSpeed;
		}

		/**
		 * Receives each pending file in list order, flagging the first and last. Error 1 and
		 * TFTPFileNotFoundException are logged and the loop moves on; error 8 is skipped silently;
		 * any other packet error stops the remaining files.
		 */
		public void startFileRecvClientUDP(PHMember pm) throws Exception
		{
			long targetUdpk = pm.udpk;
			ArrayList<SHistoryItem> trFiles = FileDataManager.getInstance(_context).getTransferFiles(targetUdpk, pm.validity);
			long ioSpeed = checkIOSpeed();
			SHistoryItem recvItem;
			int done = 0;
			StringBuilder sbWorkingFileIds = new StringBuilder();
			for(int i = 0; i < trFiles.size(); i++)
			{
				recvItem = trFiles.get(i);
				if(done++ > 0)
					sbWorkingFileIds.append(",");
				sbWorkingFileIds.append(recvItem.id);
				// On the last iteration all ids collected so far, e.g. "3,5,9", are passed to
				// checkAddedTransferFiles before the last file is received.
				if(trFiles.size() - i == 1)
				{
					FileDataManager.getInstance(_context).checkAddedTransferFiles(pm.udpk, sbWorkingFileIds.toString(), trFiles);
					done = 0;
					sbWorkingFileIds = new StringBuilder();
				}

				try
				{
					recvFilesUDP(pm, recvItem, i == 0 ? true : false, i == trFiles.size() - 1 ? true : false, 0, ioSpeed);
				}
				catch (TFTPPacketException e)
				{
					if (e.errorCode == 1)
						Log.e("punch", "request file not found:" + recvItem.fileName + "(" + recvItem.fileId + ")");
					else if (e.errorCode != 8)
					{
						Log.e("punch", "Illegal operation");
						return;
					}
				}
				catch(TFTPFileNotFoundException e)
				{
					Log.e("punch", "request file not found:" + recvItem.fileName + "(" + recvItem.fileId + ")");
				}
			}
		}

		public void recvFilesUDP(PHMember pm, SHistoryItem recvItem, boolean first, boolean last, int rfType, long ioSpeed) throws Exception
		{
			pm.fileSid = recvItem.fileId;

			TFTPPacket pktFileInfo;
			long recvSize = 0;
			pm.fileName = recvItem.fileName;
			pm.fileRegTime = recvItem.fileDate;
			String reqFName;

			File file = new File(NMConfiguration.getInstance(_context).getNearFileSFTempDirPath(), recvItem.getTempFileName());
			// A non-empty temp file with offset 0 is discarded and the download restarts.
			// Otherwise the file length becomes the resume offset.
			if(file.exists())
			{
				if(recvItem.offset == 0 && file.length() > 0)
				{
					file.delete();
					recvItem.offset = 0;
					file = new File(NMConfiguration.getInstance(_context).getNearFileSFTempDirPath(), recvItem.getTempFileName());
				}
				else
					recvItem.offset = file.length();
			}
			else
				recvItem.offset = 0;

			FileOutputStream output = null;
			try
			{
				// Append mode, so resumed bytes land after what is already on disk.
				output = new FileOutputStream(file, true);
			}
			catch (IOException e)
			{
				Log.e("punch", "Error: could not open local file for writing.");
				Log.e("punch", e.getMessage());
				return;
			}

			try
			{
				// Request name is fileId|offset|more|ioSpeed, with more = 0 only for the last
				// file, e.g. "42|1024|1|35".
				reqFName = "" + recvItem.fileId + "|" + recvItem.offset + "|" + (last ? 0 : 1) + "|" + ioSpeed;

				pm.fileSid = recvItem.fileId;
				if(last)
					pktFileInfo = new TFTPReadRequestPacket(pm.addrs[pm.conType], pm.port, 11, reqFName, 1);
				else
					pktFileInfo = new TFTPReadRequestPacket(pm.addrs[pm.conType], pm.port, 1, reqFName, 1);
				final int maxWaitRetry		= 3;

				TFTP tftpClient = new TFTP();
				tftpClient.setRawSocket(pm.socket);
				// With a 1 s receive timeout and three sends, the file-info request waits about 3
				// s at most, plus any time spent skipping ignored packets.
				tftpClient.setSoTimeout(1000);
				tftpClient.beginBufferedOps();
				//보내기 3번 시도
				for(int cc = 0;cc<maxWaitRetry;cc++)
				{
					long enduranceTime = System.currentTimeMillis();
					tftpClient.bufferedSend(pktFileInfo);
					while(true)
					{
						int recvSize2 = 0;
						try
						{
							tftpClient.bufferedReceiveA();
							recvSize2 = tftpClient.__receiveDatagram.getLength();
							boolean piece = false;
							if(recvSize2 > 0 && tftpClient.__receiveBuffer[0] == 22)	// Syn message
								piece = true;
							// Syn packets and datagrams under 5 bytes are ignored; a timeout or
							// socket error ends this attempt and the request is sent again.
							if(piece || recvSize2 < 5)
								continue;

						}
						catch (SocketException e)
						{
							Log.e("TFTP", "SocketException:" + e);
							break;
						}
						catch (InterruptedIOException e)
						{
							Log.e("TFTP", "InterruptedIOException" + e);
							break;
						}

						if(recvSize2 > 0)
						{

							if(tftpClient.__receiveBuffer[0] == 22)	// Syn message
							{
								if(cc > 0)
									cc--;
								Log.d("TFTP", "received synpacket : "+Integer.toString(cc));
								break;
							}
							else if(tftpClient.__receiveBuffer[0] != 0)
							{
								Log.d("TFTP", "TFTPPacketException");
								tftpClient.endBufferedOps();
								throw new IOException("Bad packet");
							}
							// File-info reply: bytes 6-13 hold the size, byte 14 is an optional
							// upload flag, bytes 15-19 are an optional mode.
							if(tftpClient.__receiveBuffer[1] == 12)
							{
								if(recvSize2 < 14)
								{
									Log.d("TFTP", "TFTPPacketException");
									throw new IOException("Bad packet");
								}
								byte[] tmp = new byte[8];
								System.arraycopy(tftpClient.__receiveBuffer, 6, tmp, 0, 8);
								long serverFileSize = ByteUtils.Bytes2Long(tmp);

								pm.fileSize = serverFileSize;
								recvItem.fileSize = serverFileSize;
								ezPreNotify(pm, 'C', first, Long.toString(serverFileSize));

								boolean bExistUpload = false;
								if(recvSize2 > 14)	//1Byte
								{
									if(tftpClient.__receiveBuffer[14] > 0)	//1Byte
										bExistUpload = true;
								}

								if(recvSize2 > 19)	//5Byte mode
								{
									tmp = new byte[5];
									System.arraycopy(tftpClient.__receiveBuffer, 15, tmp, 0, 5);
									String udtmode = TFTPRequestPacket._modeStrings[2];
									String mode = new String(tmp);
									if(mode.equals(udtmode))
									{
									}
								}

								//ack
								TFTPAckPacket ack = new TFTPAckPacket(pm.addrs[pm.conType], pm.port, 0);
								ack.setBlockNumber(0);
								ack.setDelayedTime(0L);
								if(enduranceTime > 1000*1000)
									enduranceTime = (System.currentTimeMillis() - enduranceTime) * 2 + 500000;
								tftpClient.bufferedSend(ack);

								_tftpC = new TFTPClient(pm.socket, recvItem.fileId, this);
								_tftpC.setDefaultTimeout(50);
								_tftpC.setMaxTimeouts(80);
								recvSize = _tftpC.receiveFile(
										pm,
										output, serverFileSize, bExistUpload, enduranceTime,
										pm.addrs[pm.conType],
										pm.port,
										recvItem.fileSize,
										recvItem.offset,
										first, last,
										ioSpeed);
								// Returning still runs finally, which adds the received bytes to
								// the offset and saves the item.
								return;
							}
							else if(tftpClient.__receiveBuffer[1] == 5)
							{
								int errorCode = tftpClient.__receiveBuffer[2] + tftpClient.__receiveBuffer[3];
								if (errorCode == 1)
								{
									throw new TFTPPacketException("FILE_NOT_FOUND", 1);
								}
								else if(errorCode == 8)
								{
									throw new TFTPPacketException("NO_EXTRA_DATA", 8);
								}
								else
								{
									throw new TFTPPacketException("ILLEGAL_OPERATION", 4);
								}

							}
						}
						// Any other reply ends this attempt and the request is resent.
						break;
					}
				}

				// Reached after three attempts without file info; finally then runs with recvSize
				// 0.
				return;
			}
			catch (UnknownHostException e)
			{
				e.printStackTrace();
				if(_tftpC != null)
					recvItem.offset += _tftpC.getBytesWrite();
			}
			catch (TFTPPacketException e)
			{
				e.printStackTrace();
				// Error 8 marks the item with status 7, the same status as a completed file, and
				// is not rethrown.
				if (e.errorCode == 8)
				{
					recvItem.shstatus = 7;
					return;
				}
				throw e;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if(_tftpC != null)
				{
					recvItem.offset += _tftpC.getBytesWrite();
					if(_tftpC.getLastError() != null)
					{
						// Error 1 sets status 15 and throws TFTPFileNotFoundException, which
						// startFileRecvClientUDP logs before continuing.
						if(_tftpC.getLastError().getError() == 1)
						{
							recvItem.shstatus = 15;
							throw new TFTPFileNotFoundException("File Not Found");
						}
						else if(_tftpC.getLastError().getError() == 0)
							recvItem.shstatus = 13;
					}
				}
			}
			finally
			{
				if (output != null)
				{
					try
					{
						output.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				// When receiveFile did not return a count, the bytes written so far are used.
				if(recvSize == 0 && _tftpC != null)
					recvSize = _tftpC.getBytesWrite();

				recvItem.offset+=recvSize;
				// Once offset reaches fileSize, the item is marked 7.
				if(recvItem.fileSize <= recvItem.offset)
					recvItem.shstatus = 7;

				PunchTools.checkDownloadingFileNSave(_context, file, recvItem);
				ezPostNotify(pm, 'C', last, null, null, recvItem, _punchedMember.punchWorker != null ? _punchedMember.punchWorker : this);
			}
		}

		/**
		 * Once this worker wins for the peer with priority below 9, peer workers with a larger
		 * priority value are shut down and their slots cleared. Workers with an equal or smaller
		 * value keep running.
		 */
		@Override
		public boolean ezAccepted(PHMember pm, PunchWorker worker)
		{
			boolean bSetWinner = PunchClient.this.setWinner(pm.udpk, worker);
			if(bSetWinner && worker.getPWPriority() < 9)
			{
				for(int i = 0;i < _peerWorker.length; i++)
				{
					if(_peerWorker[i] != null)
					{
						if(_peerWorker[i].getPWPriority() > worker.getPWPriority())
						{
							_peerWorker[i].shutdown(worker.getPWPriority());
							_peerWorker[i] = null;
						}
					}
				}
			}
			return bSetWinner;
		}
	}

}

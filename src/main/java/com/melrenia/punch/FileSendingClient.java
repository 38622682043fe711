/*
 * Sends files to a peer over TCP. start() registers itself with the parent worker, then uses the
 * socket given to the constructor or, for members whose punchedChar is not 'M', opens one with
 * checkTCPServer. Without a connection, it sends a "?"-prefixed command through the punch server
 * for direct-access members and reports ERR_CONNECT_FAIL. With one and the listener's approval, it
 * may first send a "#"-prefixed command over the member's TCP stream, then runs sendLPFTP, using
 * data streams except for 'M' members. getFileReadDirPath chooses which of two directories a given
 * path is read from.
 */
package com.melrenia.punch;

import android.content.Context;

import com.melrenia.nearbig.protocol.PRSRule;
import com.melrenia.util.NetUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class FileSendingClient extends TCPFileTransfer implements PunchWorker
{
	/**
	 * Main read directory, the fallback of getFileReadDirPath.
	 */
	private File	serverReadDirectory_;
	/**
	 * Optional second read directory, chosen when a file path contains its absolute path.
	 */
	private File	serverReadDirectoryExt_;

	/**
	 * Kept in fields so close() can shut the streams from outside start().
	 */
	private OutputStream	_os				= null;
	private InputStream	_is				= null;
	private boolean			_isWorking		= false;
	private PHMember		punchedMember_;
	private Context			context_;
	private InetAddress	serverIp;
	private int	serverPort;
	
	int _priority;

	// Constructor
	public FileSendingClient(Context context, File serverReadDirectory, File serverReadDirectoryExt, PHMember pm, InetAddress serverIp, int serverPort, FileTransNotifyListener endNotify, int priority)
	{
		serverReadDirectory_ = serverReadDirectory;
		serverReadDirectoryExt_ = serverReadDirectoryExt;
		context_ = context;
		notifyLisenter_ = endNotify;
		punchedMember_ = pm;

		_priority = priority;
		this.serverIp = serverIp;
		this.serverPort = serverPort;
	}

	// Constructor
	public FileSendingClient(Context context, File serverReadDirectory, File serverReadDirectoryExt, PHMember pm, Socket socket, FileTransNotifyListener endNotify, int priority)
	{
		serverReadDirectory_ = serverReadDirectory;
		serverReadDirectoryExt_ = serverReadDirectoryExt;
		context_ = context;
		notifyLisenter_ = endNotify;
		punchedMember_ = pm;

		_priority = priority;
		_socket = socket;
	}

	public long getRecvBytes()
	{
		return transBytes;
	}

	@Override
	public boolean isWorking()
	{
		return _isWorking;
	}

	@Override
	public int getPWPriority()
	{
		return _priority;
	}

	@Override
	public void shutdown(int from)
	{
		try
		{
			_socket.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		_socket = null;
	}

	/**
	 * Returns -1 when interrupted, ERR_CONNECT_FAIL when no connection exists, and 1 after any
	 * accepted attempt, even one where sendLPFTP threw; when the listener refuses, the earlier
	 * _lastError comes back unchanged.
	 */
	public int start(String lpfpPrefixCmd, PunchWorker parent) throws IOException
	{
		_isWorking = true;
		_parent = parent;

		// The parent learns of this worker before any connection attempt.
		if (_parent != null)
			_parent.setWorker(this);

		transBytes = 0;
		
		// 'M' members never connect here, so unless a socket came through the constructor they end
		// in the failure branch below.
		if ((punchedMember_.punchedChar != 'M') && _socket == null)
		{
			try
			{
				_socket = PunchTools.checkTCPServer(punchedMember_, this.serverIp, this.serverPort, 3000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (_socket == null || !_socket.isConnected())
		{
			if (lpfpPrefixCmd != null &&
					(punchedMember_.prsStatus == PRSRule.FileOwnerAccessable.AccessableDirect
					|| punchedMember_.prsStatus == PRSRule.FileOwnerAccessable.AccessableDirectByClient
					|| punchedMember_.prsStatus == PRSRule.FileOwnerAccessable.AccessableDirectByServer))
			{
				try
				{
					sendPunchServer(punchedMember_, "?"+lpfpPrefixCmd);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			_lastError = ERR_CONNECT_FAIL;
		}
		else if (notifyLisenter_.ezAccepted(punchedMember_, (parent == null)? this : parent))
		{
			try
			{
				_socket.setSoTimeout(socketTimeout_);

				long startTime = System.currentTimeMillis();

				if (punchedMember_.punchedChar != 'M')
				{
					_is = new DataInputStream(new BufferedInputStream(_socket.getInputStream()));
					_os = new DataOutputStream(new BufferedOutputStream(_socket.getOutputStream()));
				}

				// Returning here still runs the finally block, which sets _lastError to 1 and
				// closes the socket, but the method still returns -1.
				if (Thread.currentThread().isInterrupted())
				{
					return -1;
				}

				// Send prsStatus for eiPHONE Local..
				if (punchedMember_.punchedChar != 'M'
					&& punchedMember_.prsStatus == PRSRule.FileOwnerAccessable.AccessableNotDefined)
				{
					// Field 12 of prsData is compared as a MAC string with the local one.
					String oppAPMac = punchedMember_.prsData .objectAt(12);
					String myMac = NetUtils.getLocalMacAddr(context_);
					// The local MAC is reformatted so the string comparison below matches like
					// with like.
					myMac = NetUtils.convertFormatedMAC(myMac);

					// The "#" command goes out only when a prefix is given, both MACs are known
					// and they differ.
					if (lpfpPrefixCmd != null && myMac != null && oppAPMac != null
							&& !oppAPMac.equals(myMac))
					{
						String sendCmd = "#" + lpfpPrefixCmd;
						PunchClient.sendTCPEnc(punchedMember_.toTCPOS, sendCmd.getBytes());
					}
				}

				if (Thread.currentThread().isInterrupted())
				{
					return -1;
				}

				if (punchedMember_.punchedChar != 'M')
					sendLPFTP(context_, punchedMember_, _is, _os);
				else
					sendLPFTP(context_, punchedMember_);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Only non-'M' transfers close streams and socket and clear _socket; an 'M' socket
				// stays open.
				if (punchedMember_.punchedChar != 'M')
				{
					if (_is != null)
					{
						try
						{
							_is.close();
						}
						catch (Exception e)
						{
						}
					}

					if (_os != null)
					{
						try
						{
							_os.close();
						}
						catch (Exception e)
						{
						}
					}

					if (_socket != null)
					{
						try
						{
							_socket.close();
						}
						catch (Exception e)
						{
						}
					}
					_socket = null;
				}

				// Set in finally, so it holds 1 whether sendLPFTP finished or threw.
				_lastError = 1;

				_isWorking = false;
			}
		}

		_isWorking = false;

		return _lastError;
	}

	/**
	 * @param timeout the socketTimeout to set
	 */
	@Override
	public void setSocketTimeout(int timeout) throws Exception
	{
		// Values under 10 are rejected; a live socket gets the new value at once.
		if (timeout < 10)
			throw new RuntimeException("Invalid Value");

		socketTimeout_ = timeout;
		if (_socket != null)
			_socket.setSoTimeout(socketTimeout_);
	}

	/* (non-Javadoc)
	 * @see com.melrenia.punch.TCPFileTransfer#getFileReadDirPath(java.lang.String)
	 */
	@Override
	protected File getFileReadDirPath(String filePath)
	{
		File file = null;
		// Matches anywhere in the path, not only as a prefix: with the second directory "/sd/ext",
		// "/sd/ext/a.jpg" maps to it, while "/data/b.jpg" or a null second directory falls back to
		// the main one.
		if (serverReadDirectoryExt_ != null && filePath.indexOf(serverReadDirectoryExt_.getAbsolutePath()) >= 0)
			file = serverReadDirectoryExt_;
		else
			file = serverReadDirectory_;
		return file;
	}

	/**
	 * Fields are not cleared, so a later start() sees the closed socket and reports
	 * ERR_CONNECT_FAIL.
	 */
	public void close()
	{
		if (_is != null)
		{
			try
			{
				_is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (_os != null)
		{
			try
			{
				_os.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (_socket != null)
		{
			try
			{
				_socket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}

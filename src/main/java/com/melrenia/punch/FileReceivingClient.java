/*
 * Receives files from a peer over TCP, using either a socket passed in or one opened in start() to
 * a stored address and port. When no connection exists, start() may send a "?"-prefixed command
 * through the punch server for members whose access status is one of the three direct kinds, then
 * drops the socket. When connected, the listener's ezAccepted decides whether recvLPFTP runs: the
 * 'M' form takes no streams and leaves the socket open, and the other form wraps the socket in
 * data streams and closes everything afterwards. start() returns transBytes, the count that the
 * inherited transfer code keeps.
 */
package com.melrenia.punch;

import android.content.Context;

import com.melrenia.nearbig.data.SHistoryItem;
import com.melrenia.nearbig.protocol.PRSRule;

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
import java.util.ArrayList;

public class FileReceivingClient extends TCPFileTransfer
{
	private PHMember			punchedMember_	= null;
	private boolean				_isWorking		= false;
	int							_priority		= 0;
	private Context				context_		= null;
	private InetAddress	serverIp;
	private int	serverPort;
	private static final String	DEFAULT_SERVER_IP	= "localhost";

	/**
	 * With this constructor _socket starts null, so start() opens the connection itself.
	 */
	public FileReceivingClient(Context context, InetAddress serverIp, int serverPort, FileTransNotifyListener l, int priority)
	{
		context_ = context;
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		notifyLisenter_ = l;
		_priority = priority;
	}

	// Constructor
	public FileReceivingClient(Context context, Socket socket, FileTransNotifyListener l, int priority)
	{
		// start() uses a socket given here as is and does not reconnect while it stays connected.
		context_ = context;
		_socket = socket;
		notifyLisenter_ = l;
		_priority = priority;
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
		// With no socket, close() throws here and the catch absorbs it before the field is
		// cleared, so a later start() opens a fresh connection.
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

	public long start(PHMember pm, String lpfpPrefixCmd, boolean isFirst, boolean isLast, ArrayList<SHistoryItem> trFiles, PunchWorker parent) throws IOException
	{
		_isWorking = true;
		punchedMember_ = pm;

		InputStream is = null;
		OutputStream os = null;

		// Reset per call, so the returned count covers only this transfer.
		transBytes = 0;

		_parent = parent;

		if (this._socket == null)
		{
			try
			{
				// A failure or exception leaves _socket null, which sends control into the
				// no-connection branch below.
				_socket = PunchTools.checkTCPServer(pm, this.serverIp, this.serverPort, 3000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if (_socket == null || ! _socket.isConnected())
		{
			// The "?"-prefixed command goes out only when a prefix is given and the member's
			// status is one of the direct-access values; any other status just drops the
			// connection.
			if (lpfpPrefixCmd != null &&
					(pm.prsStatus == PRSRule.FileOwnerAccessable.AccessableDirect
					|| pm.prsStatus == PRSRule.FileOwnerAccessable.AccessableDirectByClient
					|| pm.prsStatus == PRSRule.FileOwnerAccessable.AccessableDirectByServer))
			{
				try
				{
					sendPunchServer(pm, "?"+lpfpPrefixCmd);
				}
				catch (Exception e)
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
			// Cleared so a later start() tries to connect again.
			_socket = null;
		}
		else if (notifyLisenter_.ezAccepted(pm, (parent == null)? this : parent))
		{
			try
			{
				// The timeout is applied before any read, so a silent peer ends recvLPFTP with an
				// exception, which the catch below prints.
				_socket.setSoTimeout(this.socketTimeout_);

				if (pm.punchedChar == 'M')
					recvLPFTP(context_, pm, trFiles);
				else
				{
					is = new DataInputStream(new BufferedInputStream(_socket.getInputStream()));
					os = new DataOutputStream(new BufferedOutputStream(_socket.getOutputStream()));

					recvLPFTP(context_, pm, is, os, trFiles);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// For 'M' members nothing is closed here, so the socket stays usable after the
				// transfer.
				if (pm.punchedChar != 'M')
				{
					if (is != null)
					{
						try
						{
							is.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					if (os != null)
					{
						try
						{
							os.close();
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
		}

		_isWorking = false;
		return transBytes;
	}

	/**
	 * @param timeout the socketTimeout to set
	 */
	@Override
	public void setSocketTimeout(int timeout) throws Exception
	{
		// Values under 10 are rejected; a live socket gets the new value at once, and start()
		// applies it to any later one.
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
		return new File(filePath);
	}

	/**
	 * Unlike shutdown(), this keeps the field set, so start() will find a closed socket and take
	 * the no-connection branch.
	 */
	public void close()
	{
		try
		{
			if (_socket != null)
			{
				_socket.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}

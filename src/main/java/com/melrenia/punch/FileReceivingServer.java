/*
 * Listens on an ephemeral TCP port for a peer to connect, then receives files over that
 * connection. accept() binds, can tell the peer the port over the member's TCP stream, and blocks
 * on the caller's thread. startThreadRun() binds first and leaves the blocking accept to run() on
 * a new thread, which marks the member punched and calls start(). start() needs _socket already
 * set by one of these paths; it asks the listener, then runs recvLPFTP on buffered data streams
 * and closes them. halt() interrupts the worker thread and closes both sockets, and getStatus()
 * lets other threads follow progress.
 */
package com.melrenia.punch;

import android.content.Context;
import android.util.Log;

import com.melrenia.nearbig.data.SHistoryItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class FileReceivingServer extends TCPFileTransfer implements Runnable, PunchWorker
{
	public static final int		EXEC_THREADMAIN		= 0;
	public static final int		EXEC_THREADCHILD	= 1;

	/**
	 * This class's own timeout, used for the listening and the accepted socket; until
	 * setSocketTimeout is called it stays 0, which for setSoTimeout means accept waits without
	 * limit.
	 */
	private int					socketTimeout_;
	ServerSocket				_serverSocket		= null;
	private boolean				_isWorking			= false;
	/**
	 * Written by the thread in run() and read by others through getStatus().
	 */
	protected TransferStatus	_status				= TransferStatus.TSNone;

	private int					_priority, _port;
	private PHMember			punchedMember_;
	private Context				context_;

	private ArrayList<SHistoryItem>	_trFiles	= null;

	/**
	 * Set while run() executes so halt() can interrupt that thread.
	 */
	private Thread				_currentThread	= null;

	public FileReceivingServer(Context context, PHMember pm, int priority, FileTransNotifyListener endNotify)
	{
		notifyLisenter_ = endNotify;
		// Stays 0 until a server socket is bound.
		_port = 0;
		_priority = priority;
		context_ = context;
		punchedMember_ = pm;
	}

	public long getRecvBytes()
	{
		return transBytes;
	}

	public int getPort()
	{
		return _port;
	}

	/**
	 * @param timeout the socketTimeout to set
	 */
	@Override
	public void setSocketTimeout(int timeout) throws Exception
	{
		if (timeout < 10)
			throw new RuntimeException("Invalid Value");

		socketTimeout_ = timeout;
		// Only the listening socket gets the new value here; start() applies it to the accepted
		// socket.
		if (_serverSocket != null)
			_serverSocket.setSoTimeout(socketTimeout_);
	}

	public Socket accept(String localPunch) throws Exception
	{
		// Port 0 lets the system pick a free port, and _port records it so the peer can be told.
		_serverSocket = new ServerSocket(0);
		_serverSocket.setSoTimeout(socketTimeout_);
		_port = _serverSocket.getLocalPort();

		if (localPunch != null)
		{
			// Send current local port to the peer
			sendPunchCMDLocalPort(punchedMember_.toTCPOS, _port, localPunch, false);
		}

		// Blocks until the peer connects; with a nonzero timeout a SocketTimeoutException reaches
		// the caller.
		_socket = _serverSocket.accept();
		return _socket;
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
		halt();
	}

	public long start(ArrayList<SHistoryItem> trFiles) throws IOException, IPhoneCorruptException
	{
		_isWorking = true;

		OutputStream os = null;
		InputStream is = null;

		try
		{
			// When the listener refuses, nothing is read, but the finally block still closes the
			// socket.
			if (notifyLisenter_.ezAccepted(punchedMember_, this))
			{
				// With _socket null, because neither accept() nor run() has set it, this line
				// throws and the catch below swallows it.
				_socket.setSoTimeout(socketTimeout_);

				is = new DataInputStream(new BufferedInputStream(_socket.getInputStream()));
				os = new DataOutputStream(new BufferedOutputStream(_socket.getOutputStream()));

				recvLPFTP(context_, punchedMember_, is, os, trFiles);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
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

			_isWorking = false;
		}

		_isWorking = false;
		return transBytes;
	}

	/* (non-Javadoc)
	 * @see com.melrenia.punch.TCPFileTransfer#getFileReadDirPath(java.lang.String)
	 */
	@Override
	protected File getFileReadDirPath(String filePath)
	{
		return null;
	}

	/**
	 * Closes the accepted socket before the listener and nulls both, so a second call does nothing
	 * more.
	 */
	public void close()
	{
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
		_socket = null;

		if (_serverSocket != null)
		{
			try
			{
				_serverSocket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		_serverSocket = null;
	}

	public TransferStatus getStatus()
	{
		return _status;
	}

	public void startThreadRun(ArrayList<SHistoryItem> trFiles) throws Exception
	{
		_trFiles = trFiles;

		// Binding on the caller's thread means getPort() is valid as soon as this returns, before
		// any peer connects.
		_serverSocket = new ServerSocket(0);
		_serverSocket.setSoTimeout(socketTimeout_);
		_port = _serverSocket.getLocalPort();

		// getLocalPort gives -1 for an unbound socket, so in that case no thread starts and the
		// status shows failure.
		if (_port > 0)
			new Thread((Runnable) this).start();
		else
			_status = TransferStatus.TSErrorEnd;
	}
	
	public void halt()
	{
		Log.d("FRS", "halt called..");
		if (_currentThread != null)
		{
			// Interrupting alone does not end a blocking ServerSocket.accept; the close() below
			// makes it throw, which ends run() with TSErrorEnd.
			_currentThread.interrupt();
		}
		close();
	}

	/**
	 * Thread Handler
	 */
	@Override
	public void run()
	{
		// Status goes TSReady, then TSConnected, then TSFileTrasnDone, or TSErrorEnd when accept
		// or start throws.
		_isWorking = true;
		_status = TransferStatus.TSReady;
		_currentThread = Thread.currentThread();

		try
		{
			_socket = _serverSocket.accept();

			_status = TransferStatus.TSConnected;
			
			// The member counts as punched as soon as a peer connects, and cmdTime records when.
			punchedMember_.transStatus = PHMember.TS_PUNCH_OK;
			punchedMember_.cmdTime = System.currentTimeMillis();

			start(_trFiles);
			_status = TransferStatus.TSFileTrasnDone;
		}
		catch (IPhoneCorruptException ic)
		{
			ic.printStackTrace();
			_status = TransferStatus.TSErrorEnd;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			_status = TransferStatus.TSErrorEnd;
		}
		finally
		{
			_isWorking = false;
		}

		// Cleared after the work ends, so a later halt() only closes sockets.
		_currentThread = null;
	}
}

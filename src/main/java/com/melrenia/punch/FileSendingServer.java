package com.melrenia.punch;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;

/**
 * Sends files to one peer that connects to a port the system picks: the sending counterpart of
 * FileReceivingServer. start() accepts and sends on the caller's thread; startThreadRun() returns
 * the port at once and accepts and sends on a new thread.
 */
public class FileSendingServer extends TCPFileTransfer implements Runnable, PunchWorker
{
	private File				serverReadDirectory_;
	private File				serverReadDirectoryExt_;
	private ServerSocket		_serverSocket	= null;
	private boolean				_isWorking		= false;
	private TransferStatus		_status			= TransferStatus.TSNone;
	private int					_priority, _port;
	private PHMember			punchedMember_;
	private Context				context_;
	private Thread				_currentThread	= null;

	public FileSendingServer(Context context, File serverReadDirectory, File serverReadDirectoryExt, PHMember pm, int priority, FileTransNotifyListener endNotify)
	{
		context_ = context;
		serverReadDirectory_ = serverReadDirectory;
		serverReadDirectoryExt_ = serverReadDirectoryExt;
		punchedMember_ = pm;
		_priority = priority;
		notifyLisenter_ = endNotify;
	}

	public int getPort()
	{
		return _port;
	}

	@Override
	public void setSocketTimeout(int timeout) throws Exception
	{
		if (timeout < 10)
			throw new RuntimeException("Invalid Value");
		socketTimeout_ = timeout;
		if (_serverSocket != null)
			_serverSocket.setSoTimeout(socketTimeout_);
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

	public TransferStatus getStatus()
	{
		return _status;
	}

	/**
	 * Blocks until the peer connects (the local port is first reported through the punch server
	 * when localPunch is given) and sends what it asks for.
	 */
	public void start(String localPunch) throws Exception
	{
		_serverSocket = new ServerSocket(0);
		try
		{
			_serverSocket.setSoTimeout(socketTimeout_);
			_port = _serverSocket.getLocalPort();
			if (localPunch != null)
				sendPunchCMDLocalPort(punchedMember_.toTCPOS, _port, localPunch, false);
			_socket = _serverSocket.accept();
			send();
		}
		finally
		{
			close();
		}
	}

	/** Listens on a new port and serves the peer on a new thread; returns the port. */
	public int startThreadRun() throws Exception
	{
		_serverSocket = new ServerSocket(0);
		_serverSocket.setSoTimeout(socketTimeout_);
		_port = _serverSocket.getLocalPort();
		if (_port > 0)
			new Thread(this).start();
		else
			_status = TransferStatus.TSErrorEnd;
		return _port;
	}

	private void send() throws Exception
	{
		_isWorking = true;
		InputStream is = null;
		OutputStream os = null;
		try
		{
			if (notifyLisenter_.ezAccepted(punchedMember_, this))
			{
				_socket.setSoTimeout(socketTimeout_);
				is = new DataInputStream(new BufferedInputStream(_socket.getInputStream()));
				os = new DataOutputStream(new BufferedOutputStream(_socket.getOutputStream()));
				sendLPFTP(context_, punchedMember_, is, os);
			}
		}
		finally
		{
			_isWorking = false;
		}
	}

	@Override
	public void run()
	{
		_isWorking = true;
		_status = TransferStatus.TSReady;
		_currentThread = Thread.currentThread();
		try
		{
			_socket = _serverSocket.accept();
			_status = TransferStatus.TSConnected;
			punchedMember_.transStatus = PHMember.TS_PUNCH_OK;
			punchedMember_.cmdTime = System.currentTimeMillis();
			send();
			_status = TransferStatus.TSFileTrasnDone;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			_status = TransferStatus.TSErrorEnd;
		}
		finally
		{
			close();
			_isWorking = false;
		}
		_currentThread = null;
	}

	/** Interrupts the serving thread and closes both sockets, which ends a pending accept. */
	public void halt()
	{
		Log.d("FSS", "halt called..");
		if (_currentThread != null)
			_currentThread.interrupt();
		close();
	}

	public void close()
	{
		try
		{
			if (_socket != null)
				_socket.close();
			if (_serverSocket != null)
				_serverSocket.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		_socket = null;
		_serverSocket = null;
	}

	@Override
	protected File getFileReadDirPath(String filePath)
	{
		if (serverReadDirectoryExt_ != null && filePath.indexOf(serverReadDirectoryExt_.getAbsolutePath()) >= 0)
			return serverReadDirectoryExt_;
		return serverReadDirectory_;
	}
}

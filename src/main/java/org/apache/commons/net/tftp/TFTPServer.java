/*
 * Serves file reads to a single punched peer over that peer's UDP socket, using a modified TFTP
 * exchange. sendFiles wraps a request packet in a TFTPTransfer, registers it in transfers_ under
 * the packet id, and runs it on the caller's thread. The transfer looks the file up in the
 * database and sends a first packet carrying the file size. It then streams 990-byte blocks within
 * a window of unacknowledged blocks, pacing from ACK timing, rewinding on resend requests, and
 * reporting progress and completion to the FileTransNotifyListener. Each transfer removes itself
 * from transfers_ when it ends; shutdown flags the server and every registered transfer.
 */
package org.apache.commons.net.tftp;

import android.content.Context;
import android.util.Log;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.punch.FileTransNotifyListener;
import com.melrenia.punch.PHMember;
import com.melrenia.punch.PunchClient;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.NetUtils;
import com.melrenia.util.ToolTip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.channels.Channels;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * <p>
 * A TFTP server that sends files to a punched peer over the peer's UDP socket.
 * </p><p>
 * Note that the TFTPServer class implements Runnable so that it can run in its
 * own thread.
 * </p>
 *
 * @see TFTPClient
 */

public class TFTPServer
implements Runnable
{

    /**
     * A print stream whose writes of single bytes and byte arrays both do nothing, so anything
     * printed to it is discarded.
     */
    private static final PrintStream nullStream = new PrintStream(new OutputStream()
    {
        @Override
        public void write(int b)
        {
        }

        @Override
        public void write(byte[] b) throws IOException
        {
        }
    });

    /**
     * Transfers keyed by request packet id. Puts, removes and the shutdown iteration all
     * synchronize on this table, so shutdown never walks it while an entry is being added or
     * removed.
     */
    private Hashtable<Long , TFTPTransfer> transfers_;
    private TFTP serverTftp_;
    /**
     * Volatile so the receive loop in run() and isRunning() see a shutdown() made from another
     * thread.
     */
    private volatile boolean shutdownServer;
    /**
     * Set by run() only when receiving fails while shutdownServer is still false; isRunning()
     * rethrows it once the server has stopped.
     */
    private Exception serverException;
    /**
     * Defaults to 4 and is only read back by getMaxTimeoutRetries; the send loop in handleRead
     * keeps its own attempt counter of 3.
     */
    private int maxTimeoutRetries_;
    private int socketTimeout_;
    private int port_;
    /**
     * Canonical forms of the directories checked in launch; the two external ones stay null when
     * no external directory is passed.
     */
    private File serverReadDirectory_;
    private File serverReadDirectoryExt_;
    private File serverWriteDirectory_;
    private File serverWriteDirectoryExt_;

    /**
     * Only PUT_ONLY changes behaviour in this code: handleRead answers every read with an
     * ILLEGAL_OPERATION error packet.
     */
    private ServerMode mode_;
    private Context    context_;
    private FileTransNotifyListener notifyLisenter_;
    /**
     * The peer being served. Every transfer sends over its socket, and handleRead writes fileSid,
     * fileRegTime, validity and cmdTime back into it as the transfer goes on.
     */
    private PHMember   punchedMember_;
    private Thread serverThread;

    /**
     * 69 is the well-known TFTP port.
     */
    private static final int DEFAULT_TFTP_PORT = 69;

    /**
     * Stores the mode, context, listener and peer before launch so they are set even if validation
     * fails; pm must be non-null because its socket is read here. Any IOException from launch
     * escapes to the caller.
     */
    public TFTPServer(File serverReadDirectory, File serverWriteDirectory, File serverReadExternalDirectory, 
    		          File serverWriteExternalDirectory, PHMember pm, ServerMode mode, 
    		          PrintStream log, PrintStream errorLog, Context context, FileTransNotifyListener endNotify) throws IOException
    {
    	    transfers_ = new Hashtable<Long , TFTPTransfer>();
            shutdownServer = false;
            serverException = null;
            // Default retry limit of 4, replaceable through setMaxTimeoutRetries.
            maxTimeoutRetries_ = 4;
            context_ = null;
            notifyLisenter_ = null;
            punchedMember_ = null;
        
            mode_ = mode;
            context_ = context;
            notifyLisenter_ = endNotify;
            punchedMember_ = pm;
    
            launch(serverReadDirectory, serverWriteDirectory, serverReadExternalDirectory, serverWriteExternalDirectory, pm.socket);
    }

    /**
     * Rejects negative counts with a RuntimeException; zero is accepted.
     */
    public void setMaxTimeoutRetries(int retries)
    {
        if (retries < 0)
            throw new RuntimeException("Invalid Value");
        maxTimeoutRetries_ = retries;
    }

    public int getMaxTimeoutRetries()
    {
        return maxTimeoutRetries_;
    }

    /**
     * Stored without any range check.
     */
    public void setSocketTimeout(int timeout)
    {
        socketTimeout_ = timeout;
    }

    public int getSocketTimeout()
    {
        return socketTimeout_;
    }

    /**
     * Resolves each directory to its canonical file and throws IOException if it is not an
     * existing directory. The read and write directories are required; the external ones are
     * checked only when non-null.
     */
    private void launch(File serverReadDirectory, File serverWriteDirectory, File serverReadExternalDirectory, 
    		            File serverWriteExternalDirectory, DatagramSocket socket)
    throws IOException
    {
        Log.d("TFTP", "Starting TFTP Server on port " + port_ + ".  Read directory: " + serverReadDirectory +
                          " Write directory: " + serverWriteDirectory + " Server Mode is " + mode_);

        // Get our server directories
        serverReadDirectory_ = serverReadDirectory.getCanonicalFile();
        // exists() is tested on the canonical file while isDirectory() is tested on the argument
        // as passed.
        if (!serverReadDirectory_.exists() || !serverReadDirectory.isDirectory())
            throw new IOException("The server read directory " + serverReadDirectory_ + " does not exist");

        serverWriteDirectory_ = serverWriteDirectory.getCanonicalFile();
        if (!serverWriteDirectory_.exists() || !serverWriteDirectory.isDirectory())
            throw new IOException("The server write directory " + serverWriteDirectory_ + " does not exist");

        if ( serverReadExternalDirectory != null )
        {
        	serverReadDirectoryExt_ = serverReadExternalDirectory.getCanonicalFile();
        	if ( !serverReadDirectoryExt_.exists() || !serverReadExternalDirectory.isDirectory() )
        		throw new IOException("The server read directory " + serverReadDirectoryExt_ + " does not exist");
        }
        
        if ( serverWriteExternalDirectory != null )
        {
        	serverWriteDirectoryExt_ = serverWriteExternalDirectory.getCanonicalFile();
        	if ( !serverWriteDirectoryExt_.exists() || !serverWriteExternalDirectory.isDirectory() )
        		throw new IOException("The server write directory " + serverWriteDirectoryExt_ + " does not exist");
        }
    }

    /**
     * Runs one request synchronously on the calling thread and returns isLastRequest, which
     * runServerOriginalThread fills from the read request. The transfer is registered first so
     * getTransCount and isWorking count it while it runs; its finally block removes it. A
     * TFTPPacketException with code 1 or 8 is swallowed, so a missing file or an offset at or past
     * the end still returns normally; any other exception propagates.
     */
    public boolean sendFiles ( TFTPPacket tftpPacket, boolean hasDownload, boolean bFirst ) throws Exception
    {
    	TFTPTransfer transfer = new TFTPTransfer(tftpPacket);
        synchronized (transfers_)
        {
            // A second request with the same id replaces the earlier entry in the table.
            transfers_.put(tftpPacket.getId(), transfer);
        }
    	
        try
        {            
        	transfer.runServerOriginalThread(hasDownload, bFirst);
        }
        catch(TFTPPacketException ex)
        {
            // file not found (1) and no extra data (8) are not treated as failures
            if(ex.errorCode != TFTPErrorPacket.FILE_NOT_FOUND && ex.errorCode != 8)
            {
                throw ex;
            }            
        }

    	return transfer.isLastRequest;
    	
    }
    
    /**
     * Shuts the server and its transfers down when the object is collected.
     */
    @Override
    protected void finalize() throws Throwable
    {
        shutdown();
    }

    /**
     * Returns false once the server has stopped; if it stopped because of an unexpected receive
     * failure, throws that stored exception instead.
     */
    public boolean isRunning() throws Exception
    {
        if(shutdownServer == true)
        {
            if(serverException != null)
            {
                throw serverException;
            }
        }

        return !shutdownServer;
    }
    
    /**
     * Receive loop for the server socket: null and SYN packets are skipped, and any other packet
     * gets a TFTPTransfer, a table entry and its own daemon thread. A failure while shutdownServer
     * is false is stored for isRunning; the finally block always marks the server stopped and
     * closes the socket if open.
     */
    public void run()
    {    	
    	Log.d("TFTP", ">>>>:TFTP Server start");

        try
        {
            while(!shutdownServer)
            {
                TFTPPacket tftpPacket = serverTftp_.receive();
                
                if(tftpPacket == null)
                {
                	Log.d("TFTP", ">>>>:TFTP recev again by null");
                    continue;
                }

                Log.d("TFTP", ">>>>:TFTP Server packet receivedaaa:" + tftpPacket.getType());

                // SYN packets are only logged and never start a transfer.
                if ( tftpPacket instanceof TFTPSynPacket )
                {
                	Log.d("TFTP", ">>>>:TFTP Server send SYN packet");
                	
                	continue;
                }

                TFTPTransfer transfer = new TFTPTransfer(tftpPacket);
                synchronized (transfers_)
                {
                    transfers_.put(tftpPacket.getId(), transfer);
                }
                
                Thread thread = new Thread(transfer);
                // Daemon threads so an unfinished transfer does not keep the process alive.
                thread.setDaemon(true);
                thread.start();
            }
        }
        catch(Exception e)
        {
            // If the socket gets closed out from under us to shut down the
            // server, the receive will throw an exception we want
            // to ignore.  If this is indeed the case, shutdownServer will be
            // true.
            
            if(shutdownServer == false)
            {
                // We did not anticipate this exception.
                serverException = e;
                Log.e("TFTP", "Unexpected Error in TFTP Server - Server shut down! + " + e);
            }
        }
        finally
        {
            // Set in finally so isRunning reports the server as stopped however the loop ended.
            shutdownServer = true;

            if(serverTftp_ != null)
            {
                if(serverTftp_.isOpen())
                {
                    serverTftp_.close();
                }
            }
        }
    }

    /**
     * Counts registered transfers; entries leave the table in runServerOriginalThread's finally
     * block, whether the transfer succeeded or failed.
     */
    public int getTransCount()
    {
    	return transfers_.size();
    }
    

    /**
     * Returns 1 while a transfer with this packet id is registered, 0 otherwise.
     */
    public int isWorking(long id)
    {
    	if(transfers_.containsKey(id))
    		return 1;
    	return 0;
    }
   
    /**
     * Sets the stop flag, shuts down every registered transfer under the table lock, closes the
     * server TFTP while ignoring a RuntimeException, then joins serverThread if one is set. It
     * never throws, so finalize can call it.
     */
    public void shutdown()
    {
        // We do not want to throw an exception, just shut down.
        shutdownServer = true;

        // Kill any existing transfers.
        synchronized(transfers_)
        {
            Iterator<TFTPTransfer> en = transfers_.values().iterator();
            while (en.hasNext())
            {
                // Each transfer's shutdown sets its flag, which the send loop checks on every
                // pass, and closes its TFTP so blocked I/O fails.
                en.next().shutdown();
            }
        }
        
        try
        {
            serverTftp_.close();
        }
        catch(RuntimeException e)
        {}

        // Wait for the server thread to end.
        try
        {
            // Join is skipped when no server thread has been recorded.
            if ( serverThread != null )
            	serverThread.join();
        }
        catch(InterruptedException e)
        {} 
     }

    public void setLog(PrintStream log)
    {
    }

    public void setLogError(PrintStream logError)
    {
    }

    /**
     * Access modes; in this code only PUT_ONLY is tested, in handleRead.
     */
    public enum ServerMode
    {
        GET_ONLY,
        PUT_ONLY,
        GET_AND_PUT
    }

    /**
     * One client request, with its own TFTP object over the peer's socket. It is driven through
     * runServerOriginalThread, which also unregisters it and posts the completion notice.
     */
    private class TFTPTransfer implements Runnable
    {
        /**
         * Once true, the send loop leaves at its next check, and exceptions caught in
         * runServerOriginalThread are no longer reported as errors.
         */
        private boolean shutdownTransfer = false;       
        private TFTPPacket tftpPacket_;
        /**
         * Set to null by shutdown, which makes the completion notice omit the last packet.
         */
        TFTP transferTftp_ = null;
        /**
         * Read by sendFiles after the transfer returns.
         */
        public boolean isLastRequest = false;

        /**
         * Sets up buffered operations and a 3000 ms default timeout, then reuses the punched
         * peer's socket when there is one, or opens a fresh socket otherwise. Any failure is
         * logged and the transfer is shut down at once, leaving transferTftp_ null.
         */
        public TFTPTransfer(TFTPPacket tftpPacket)
        {
            tftpPacket_ = tftpPacket;
            transferTftp_ = new TFTP();
            transferTftp_.beginBufferedOps();
            transferTftp_.setDefaultTimeout(3000);
            try
            {                
                if ( punchedMember_ != null )
                {
                    transferTftp_.setRawSocket(punchedMember_.socket);
                }
                else
                	transferTftp_.open();
                
                Log.d("TFTP", ">>>>>: TFTPTransfer:" + tftpPacket_);
            }
            catch(Exception e)
            {
                Log.e("TFTP", "Unexpected Error in starting TFTP file transfer.  Transfer aborted. " + e);
                shutdown();
            }            
        }
        
        /**
         * Marks the transfer stopped and releases its TFTP: buffers end before the close, and the
         * field is cleared even when the TFTP was already closed. A RuntimeException while closing
         * is ignored.
         */
        public void shutdown()
        {
            shutdownTransfer = true;
            try
            {
                if(transferTftp_ != null)
                {
                	if(transferTftp_.isOpen())
                	{
                		transferTftp_.endBufferedOps();
                		transferTftp_.close();
                	}

                	transferTftp_ = null;
                }
            }
            catch(RuntimeException e)
            {
            }
        }

        public void run() 
        {
        }

        /**
         * Dispatches the request: read requests go to handleRead, write requests do nothing, and
         * anything else is only logged. A TFTPPacketException is rethrown unchanged; other
         * exceptions become a TFTPPacketException unless shutdown was requested, in which case
         * they are dropped. The finally block always unregisters the transfer and posts the
         * completion notice.
         */
        public void runServerOriginalThread(boolean hasDownload, boolean bFirst)  throws TFTPPacketException
        {
        	
        	boolean bError = false;
            try
            {
                try
                {
                    if(tftpPacket_ instanceof TFTPReadRequestPacket)
                    {
                    	TFTPReadRequestPacket rrq = (TFTPReadRequestPacket) tftpPacket_;
                    	// isLastRequest first comes from the request's wait-next flag.
                    	isLastRequest = rrq.getWaitNext();

                    	// Packet type 11 forces isLastRequest to true whatever the flag says.
                    	if(tftpPacket_.getType() == 11)
                    		isLastRequest = true;
                    	
                        handleRead(rrq, hasDownload, bFirst);

                        if ( rrq.getType() == TFTPPacket.READ )
                        {
                        	if ( transferTftp_.getLastPacket() instanceof TFTPErrorPacket )
                        	{
                        		TFTPErrorPacket errPkt = (TFTPErrorPacket)transferTftp_.getLastPacket();
                        		errPkt.getError();
                        	}
                        }
                    }
                    else if(tftpPacket_ instanceof TFTPWriteRequestPacket)
                    {
                    }
                    else
                    {
                        // Should never happen since the TFTP class should filter
                        // out invalid packets already, but just in case...
                        Log.d("TFTP", "Unsupported TFTP request (" + tftpPacket_ + ") - ignored.");
                        
                        // For an error packet, its message text is logged as well.
                        if ( tftpPacket_ instanceof TFTPErrorPacket )
                        {
                        	TFTPErrorPacket err = (TFTPErrorPacket)tftpPacket_;
                        	Log.d("TFTP", err._message);
                        }
                    }
                }
                catch(TFTPPacketException ex)
                {
                    throw ex;
                }
                catch(Exception ex)
                {
                    // After shutdown the closed socket makes I/O fail, so such failures are
                    // expected and swallowed rather than reported.
                    if(shutdownTransfer == false)
                    {
                    	bError = true;
                        Log.e("TFTP", "Unexpected Error in during TFTP file transfer.  Transfer aborted. " + ex);
                        throw new TFTPPacketException(ex.getMessage());
                    }
                }
            }
            finally
            {
                // Removal happens on every path, so getTransCount and isWorking stop counting this
                // request even after a failure.
                synchronized(transfers_)
                {
                    transfers_.remove(tftpPacket_.getId());
                }
                
                // The last packet goes into the notice only when the TFTP still exists and no
                // generic exception occurred. A TFTPPacketException leaves bError false, so for
                // example a file-not-found still posts with the last packet.
                if ( transferTftp_ != null && bError == false )
                {
                	if ( notifyLisenter_ != null )
                	     notifyLisenter_.ezPostNotify(punchedMember_, 'S', false, tftpPacket_, transferTftp_.getLastPacket(), null, punchedMember_.punchWorker);
                }
                else
                {
                	if ( notifyLisenter_ != null )
                	     notifyLisenter_.ezPostNotify(punchedMember_, 'S', false, tftpPacket_, null, null, punchedMember_.punchWorker);
                }
            }
        }
        
        /**
         * Sends one file to the peer. It looks up the path by file id and applies the mode, link
         * and Wi-Fi rules, sending an error packet and returning when a rule fails. It then opens
         * the file at the requested offset, sends a first packet with the size, and streams
         * numbered 990-byte blocks until the peer acknowledges the last byte. The file stream is
         * closed in finally on every exit.
         */
        private void handleRead(TFTPReadRequestPacket rrp, boolean hasDownload, boolean bFirst)
        throws IOException, TFTPPacketException
        {
        	// Records the requested file id on the peer before any check can reject the request.
        	punchedMember_.fileSid = rrp.getFileId();
        	
            RandomAccessFile raf = null;
            InputStream bis = null;
            long size = 0;
            int startPercent = 0;

            try
            {
                // Rejection here returns without throwing, so sendFiles returns normally after the
                // error packet.
                if ( mode_ == ServerMode.PUT_ONLY )
                {
                    TFTPErrorPacket err = new TFTPErrorPacket(rrp.getAddress(), rrp.getPort(),
                            TFTPErrorPacket.ILLEGAL_OPERATION, "Read not allowed by server.");
                    transferTftp_.bufferedSend(err);
                    return;
                }

                try
                {
                    MoimDBAdapter db = MoimDBAdapter.getInstance(context_);
                    // Looks the file up by the peer's key, the file id and its validity; the
                    // result holds the path, the registration time and the validity as strings, in
                    // that order.
                    String[] filePathNTime = db.getSFilePathNTimeBySID(punchedMember_.udpk, rrp.getFileId(), punchedMember_.validity);

                    String filePath = filePathNTime[0];

                    // An unknown id answers FILE_NOT_FOUND and returns normally, with no
                    // exception.
                    if ( filePath == null )
                    {
                        TFTPErrorPacket err = new TFTPErrorPacket(rrp.getAddress(), rrp.getPort(),
                                TFTPErrorPacket.FILE_NOT_FOUND, "file not found");
                        transferTftp_.bufferedSend(err);
                        return;
                    }

                    // A non-numeric time falls into the generic catch below, which sends UNDEFINED
                    // and throws ILLEGAL_OPERATION.
                    punchedMember_.fileRegTime = Long.parseLong(filePathNTime[1]);
                    punchedMember_.validity = ToolTip.getIntValue(filePathNTime[2]);
                    // A validity of 0 is served only if the setting allows it and Wi-Fi is
                    // connected; otherwise it gets FILE_NOT_FOUND or error code 9, and the method
                    // returns normally.
                    if ( punchedMember_.validity == 0 )
                    {
                        if ( NMConfiguration.getInstance(context_).allowSFUploadLink() == false )
                        {
                            // sub link is not enabled in setting menu
                            TFTPErrorPacket err = new TFTPErrorPacket(rrp.getAddress(), rrp.getPort(),
                                    TFTPErrorPacket.FILE_NOT_FOUND, "file not found");
                            transferTftp_.bufferedSend(err);
                            return;
                        }

                        if ( NetUtils.isWifiConnected(context_) == false )
                        {
                            TFTPErrorPacket err = new TFTPErrorPacket(rrp.getAddress(), rrp.getPort(),
                                    9, "sub link request is valid only in wifi");
                            transferTftp_.bufferedSend(err);
                            return;
                        }
                    }

                    // Announce the transfer over TCP: "=" udpk TAB registration time TAB 1
                    if ( bFirst )
                    {
                        // For key k and registration time t the message is "=k<TAB>t<TAB>1"; it is
                        // only sent when bFirst is true.
                        StringBuilder startMsg = new StringBuilder();
                        startMsg.append("=").
                                 append(punchedMember_.udpk).
                                 append("\t").
                                 append(filePathNTime[1]).append("\t"). // file reg time
                                 append(1).
                                 append("");

                        String sendMsg = startMsg.toString();
                        // getBytes() encodes with the platform default charset.
                        byte[] sendBuf = sendMsg.getBytes();  
                        PunchClient.sendTCPEnc(punchedMember_.toTCPOS, sendBuf);
                    }

                    File file = new File(filePath);

                    // A missing file is handled by the FileNotFoundException catch below, which
                    // sends FILE_NOT_FOUND and throws code 1; sendFiles swallows that code.
                    if(file.exists() == false)
                    {
                        throw new FileNotFoundException(filePath);
                    }

                    // Now start sending data.
                    size = file.length();

                    // An offset at or past the end, including any request for an empty file, gets
                    // error 8 and a code 8 exception. The exception passes through the
                    // TFTPPacketException catch unchanged. Passing this check also guarantees size
                    // > 0, so the percentage divisions below cannot divide by zero.
                    if ( size <= rrp.getOffset() )
                    {
                        TFTPErrorPacket err = new TFTPErrorPacket(rrp.getAddress(), rrp.getPort(),
                                8, "NO_EXTRA_DATA");
                        transferTftp_.bufferedSend(err);
                        throw new TFTPPacketException("NO_EXTRA_DATA", 8);
                    }

                    raf = new RandomAccessFile(file,"r");
                    // Reading starts at the requested offset; the buffer of 31680 bytes equals 32
                    // blocks of 990.
                    bis = new BufferedInputStream(Channels.newInputStream(raf.getChannel().position(rrp.getOffset())), 31680);

                    if(notifyLisenter_ != null)
                    {
                       // startPercent truncates the fraction: an offset of 250 in a 1000-byte file
                       // gives 25, so the first progress callback fires at 26%.
                       notifyLisenter_.ezPreNotify(punchedMember_, 'S', false, Long.toString(size), file.getName());
                       // 소수점 밑으로 떼어 버린다.
                       startPercent = (int)( (rrp.getOffset() * 100L) / size );
                    }
                }
                catch(FileNotFoundException e)
                {
                    Log.e("TFTP", ">>>>: FileNotFoundException=" + e);
                    TFTPErrorPacket err = new TFTPErrorPacket(rrp.getAddress(), rrp.getPort(),
                            TFTPErrorPacket.FILE_NOT_FOUND, e.getMessage());
                    transferTftp_.bufferedSend(err);
                    throw new TFTPPacketException("FILE_NOT_FOUND", TFTPErrorPacket.FILE_NOT_FOUND);
                }
                catch(TFTPPacketException e)
                {
                    throw e;
                }
                catch(Exception e)
                {
                    // Any other setup failure sends UNDEFINED to the peer but throws
                    // ILLEGAL_OPERATION, which sendFiles rethrows.
                    Log.e("TFTP", ">>>>: Exception=" + e);
                    TFTPErrorPacket err = new TFTPErrorPacket(rrp.getAddress(), rrp.getPort(),
                            TFTPErrorPacket.UNDEFINED, e.getMessage());
                    transferTftp_.bufferedSend(err);
                    throw new TFTPPacketException("ILLEGAL_OPERATION", TFTPErrorPacket.ILLEGAL_OPERATION);
                }

                // The percentage at which the next progress callback fires.
                int cursorPercent = startPercent + 1;
                // Payload per block; with the 6-byte header each datagram is at most 996 bytes.
                byte[] dataBuffer = new byte[990];
                TFTPPacket answerPack = null;
                int block = 0;
                int lastAckBlock = 0;
                // ACK timeout in ms for the data loop. It is overwritten by the send timestamp and
                // then, after the handshake, by the measured value.
                long cost = 1000000L;
                // Target spacing in ms per block; replaced from each normal ACK's delayed time
                // divided by 1000.
                long sendInterval = 50;
                long sleepTime = 0;
                int readedBytes = 0;
                int sendBlockSize = 0;

                // The first packet carries the file size and the download flag.
                byte[] fileLen = ByteUtils.LongToByte(size);
                byte[] fileLenWithType = new byte[9];
                System.arraycopy(fileLen, 0, fileLenWithType, 0, fileLen.length);
                fileLenWithType[8] = (byte)(hasDownload ? 1 : 0);

                TFTPDataPacket firstPkt = new TFTPDataPacket(12, rrp.getAddress(), rrp.getPort(),
                        block, fileLenWithType, 0, fileLenWithType.length);
                // At most 256 blocks may be sent without an acknowledgement.
                int maxSendBlockSize = 256;
                transferTftp_.setSoTimeout(1000);
                // Up to three attempts at the first-packet handshake, each waiting 1 s for a
                // reply.
                int ackTimeoutCnt = 3;

                // Resend the first packet until the peer acknowledges block 0.
                while ( true )
                {
                    // When the attempts run out, block is still 0 and the check below throws
                    // SocketTimeoutException.
                    if ( ackTimeoutCnt > 0 )
                    {
                        cost = System.currentTimeMillis();
                        transferTftp_.bufferedSend(firstPkt);
                        try
                        {
                            // SYN packets arriving during the handshake are skipped while waiting
                            // for the reply.
                            do
                            {
                                answerPack = transferTftp_.bufferedReceive();
                            }
                            while ( answerPack instanceof TFTPSynPacket );
                        }
                        catch(SocketTimeoutException ex)
                        {
                            // After a timeout answerPack keeps its earlier value, which is null on
                            // the first attempt, so that attempt counts as failed.
                            ex.printStackTrace();
                        }

                        if ( !(answerPack instanceof TFTPAckPacket) )
                        {
                            ackTimeoutCnt--;
                            continue;
                        }

                        TFTPAckPacket ack = (TFTPAckPacket)answerPack;
                        // An ACK for any block other than 0 also uses up an attempt.
                        if ( ack.getBlockNumber() != 0 )
                        {
                            block = 0;
                            ackTimeoutCnt--;
                            continue;
                        }

                        block = 1;
                        // ACK timeout: twice the round trip plus 500 ms
                        if ( cost > 100000L )
                            cost = (System.currentTimeMillis() - cost) * 2L + 500L;
                    }

                    if ( block <= 0 )
                        throw new SocketTimeoutException();
                    break;
                }

                // currentTime marks the last ACK, for the timeout check; tmpDelayTime starts as
                // the time data sending began, for pacing.
                long currentTime = System.currentTimeMillis();
                long tmpDelayTime = currentTime;
                ackTimeoutCnt = 3;

                // The opcode bytes, destination and traffic class are set once, so each block only
                // rewrites the block number and payload of the shared datagram.
                transferTftp_._sendBuffer[0] = 0;
                transferTftp_._sendBuffer[1] = TFTPPacket.DATA;
                transferTftp_.__sendDatagram.setAddress(rrp.getAddress());
                transferTftp_.__sendDatagram.setPort(rrp.getPort());
                transferTftp_._socket_.setTrafficClass(0x14);

                while ( true )
                {
                    if ( shutdownTransfer )
                        break;

                    // Keep at most maxSendBlockSize blocks in flight.
                    if ( block - lastAckBlock < maxSendBlockSize )
                    {
                        readedBytes = bis.read(dataBuffer);
                        // At end of file read returns -1 and nothing is sent, so the loop keeps
                        // waiting for ACKs until the final one or the timeout.
                        sendBlockSize = (readedBytes == -1 ? 0 : readedBytes);
                        if ( readedBytes > 0 )
                        {
                            // The block number goes big-endian into bytes 2 to 5 of the datagram.
                            transferTftp_._sendBuffer[2] = (byte)((block & 0xFF000000) >> 24);
                            transferTftp_._sendBuffer[3] = (byte)((block & 0x00FF0000) >> 16);
                            transferTftp_._sendBuffer[4] = (byte)((block & 0x0000FF00) >> 8);
                            transferTftp_._sendBuffer[5] = (byte)( block & 0x000000FF);
                            System.arraycopy(dataBuffer, 0, transferTftp_._sendBuffer, 6, sendBlockSize);
                            transferTftp_.__sendDatagram.setData(transferTftp_._sendBuffer);
                            transferTftp_.__sendDatagram.setLength(sendBlockSize + 6);
                            transferTftp_._socket_.send(transferTftp_.__sendDatagram);
                            sleepTime = 0;
                            // Pacing is checked when the block number is a multiple of 32. block
                            // is at least 1 here, so the division cannot be by zero.
                            if ( (block % 32) < 1 )
                            {
                                // At block 32 tmpDelayTime still holds a timestamp, so it becomes
                                // the average ms per block; later checks reuse that small average.
                                // With an average of 10 ms and an interval of 50, sleepTime is (50
                                // - 10) * 32 = 1280 ms, capped to 1000 below.
                                if ( tmpDelayTime > 1000000L )
                                {
                                    tmpDelayTime = (System.currentTimeMillis() - tmpDelayTime) / block;
                                }
                                if ( tmpDelayTime < sendInterval )
                                    sleepTime = (sendInterval - tmpDelayTime) * 32;
                            }
                            block++;
                        }
                    }

                    // Cleared so an ACK handled on an earlier pass is not handled again.
                    answerPack = null;

                    // The receive timeout doubles as the pacing pause: up to sleepTime ms, at most
                    // 1000, otherwise a 50 ms poll.
                    if ( sleepTime > 0 )
                    {
                        transferTftp_.setSoTimeout(Math.min((int)sleepTime, 1000));
                        sleepTime = 0;
                    }
                    else
                        transferTftp_.setSoTimeout(50);

                    try
                    {
                        // Timeouts and other receive errors are ignored, leaving answerPack null
                        // for this pass.
                        answerPack = transferTftp_.bufferedReceive();
                    }
                    catch(Exception ex) { }

                    transferTftp_.setSoTimeout(3000);

                    if( answerPack instanceof TFTPAckPacket ) 
                    {
                        // Any ACK refreshes the peer's cmdTime.
                        punchedMember_.cmdTime = System.currentTimeMillis();
                        TFTPAckPacket ack = (TFTPAckPacket)answerPack;

                        if ( ack.getType() == 8 )
                        {
                            // Resend request: rewind to the requested block.
                            if ( ack.getBlockNumber() > lastAckBlock )
                            {
                                long moveNum = rrp.getOffset() + (ack.getBlockNumber() - 1) * 990L;
                                bis = new BufferedInputStream(Channels.newInputStream(raf.getChannel().position(moveNum)), 63360);
                                block = ack.getBlockNumber();
                            }
                        }
                        else
                        {
                            // byteSize counts acknowledged bytes: with offset 0, size 2500 and ACK
                            // 3, 2970 is capped to 2500 and the loop ends.
                            lastAckBlock = ack.getBlockNumber();

                            long byteSize = rrp.getOffset() + lastAckBlock * 990L;
                            if ( byteSize > size ) byteSize = size;

                            // Records the acknowledged length on the request packet.
                            rrp.setSentLength(byteSize);

                            int percent = (int)((100L * byteSize) / size);

                            // With cursorPercent 26 and percent 30, the listener is called and the
                            // next threshold becomes 31.
                            if ( percent >= cursorPercent && notifyLisenter_ != null )
                            {
                                notifyLisenter_.ezProcessNotify(punchedMember_, 'S', tftpPacket_, byteSize);
                                cursorPercent = percent + 1;
                            }

                            // Apart from shutdown, this is the only way the send loop ends
                            // normally.
                            if ( byteSize == size )
                                break;

                            sendInterval = ack.getDelayedTime() / 1000L;
                        }

                        currentTime = System.currentTimeMillis();
                        // Any ACK, resend requests included, restores the three attempts.
                        ackTimeoutCnt = 3;
                    }

                    // Each period longer than cost without an ACK uses up one attempt. With cost
                    // 740 ms, the transfer fails after about 2.2 s of silence.
                    if ( System.currentTimeMillis() - currentTime > cost )
                    {
                        ackTimeoutCnt--;
                        currentTime = System.currentTimeMillis();
                    }

                    // The SocketTimeoutException reaches runServerOriginalThread's generic catch
                    // and becomes a TFTPPacketException.
                    if ( ackTimeoutCnt <= 0 )
                        throw new SocketTimeoutException();
                }
            }
            finally
            {
                try
                {
                    // The stream is closed on every exit, including early returns and exceptions;
                    // a failing close is ignored.
                    if(bis != null)
                    {
                        bis.close();
                    }
                }
                catch (IOException e) {}
            }
        }
        
        /**
         * Creates missing parent directories recursively, then the directory itself; an existing
         * directory is left alone. Throws IOException when the path has no parent, a parent is a
         * file, or mkdir fails.
         */
        private void createDirectory(File directory) throws IOException
        {
            File parent = directory.getParentFile();

            if(parent == null)
            {
                throw new IOException("Unexpected error creating requested directory");
            }

            if(parent.exists() == false)
            {
                // Create the parent
                createDirectory(parent);
            }

            if(parent.isDirectory() == false)
            {
                // Cannot create a subdirectory if the parent is a file
                throw new IOException("Invalid directory path - file in the way of requested folder");
            }

            if(directory.isDirectory() == false)
            {
                // If it already exists as a directory, don't do anything.
                // Otherwise, create it.
                boolean result = directory.mkdir();

                if(result == false)
                {
                    throw new IOException("Couldn't create requested directory");
                }
            }
        }

        /**
         * Walks up getParentFile until it meets parentDirectory or runs out of parents: for /a and
         * /a/b/c it checks /a/b, then /a, and returns true. A directory is not a subdirectory of
         * itself, and File.equals compares paths as given, so relative and absolute forms do not
         * match.
         */
        private boolean isSubdirectoryOf(File parentDirectory, File subdirectory)
        {
            // Check the parent of the subdirectory - if it is the parent directory
            // we are done, otherwise, keep travelling up the file tree.
            File subdirectoryParent = subdirectory.getParentFile();

            if(subdirectoryParent == null)
            {
                // Nothing left to check
                return false;
            }
            else if(subdirectoryParent.equals(parentDirectory))
            {
                // Found it
                return true;
            }
            else
            {
                // Jump up the directory chain
                return isSubdirectoryOf(parentDirectory, subdirectoryParent);
            }
        }
    }
}

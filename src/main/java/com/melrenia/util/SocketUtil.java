package com.melrenia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Blocking exact-length transfers over a SocketChannel, retried across read timeouts.
 */
public class SocketUtil
{
    public SocketUtil()
    {
    	
    }
    
    /**
     * read data from channel.
     * 
     * @param socketchannel channel to read from
     * @param bytebuffer buffer to fill up to its remaining size
     * @param nTimermout socket timeout in milliseconds
     * @param nTryCount number of consecutive empty reads allowed
     * @return number of bytes read
     * @throws IOException
     */
    public int read(SocketChannel socketchannel, ByteBuffer bytebuffer,int nTimermout,int nTryCount) throws IOException
    {
        // Succeeds only when the buffer's full remaining space is filled. Otherwise it throws.
        int readLength = bytebuffer.remaining();
        int len = 0;
        boolean isSuccess = false;
        if (socketchannel == null)         
                return 0;
	        
	        // Stream access requires the channel to be in blocking mode. A non-blocking channel
	        // makes getInputStream throw IllegalBlockingModeException.
	        socketchannel.socket().setSoTimeout(nTimermout);
	        InputStream in = socketchannel.socket().getInputStream();
	        ReadableByteChannel channelin = Channels.newChannel(in);
	 
	        int rec = 0;
	        int retryCount = 0;
	        while (retryCount < nTryCount && len < readLength ) {
	        	rec = 0;
	            try {
	                rec = channelin.read(bytebuffer);
	            }
	            catch (SocketTimeoutException ste) {
	                rec = 0;
	            }
	            if (rec == -1) {
	                System.err.println("[TCP_READ_IOException_"+this+"]" + len +" =>" +toString());
	                throw new IOException();
	            }
	 
	            if (rec != 0) {
	                retryCount = 0;
	            } else {
	                // Progress resets the counter to 0; only empty waits count. With nTryCount 3
	                // and a 1000 ms timeout, about 3 s in a row with no data fails, before or
	                // after a partial read. With nTryCount ≤ 0 nothing is read.
	                retryCount++;
	            }
	            len  += rec;
	        }
	        isSuccess = (len==readLength?true:false);
	        if ( !isSuccess ) {
	            System.err.println("[TCP_READ_IOException_"+this+"]" + len +" =>" +toString());
	            throw new IOException();
	        }
        return len;    
    }
    
    
    /**
     * Write data for channel. 
     * 
     * @param socketchannel channel to write to
     * @param bytebuffer buffer holding the data up to its limit
     * @param nTimermout socket timeout in milliseconds
     * @param nTryCount number of consecutive empty writes allowed
     * @return number of bytes written
     * @throws IOException
     */
    public int write(SocketChannel socketchannel, ByteBuffer bytebuffer,int nTimermout,int nTryCount) throws IOException
    {
    	boolean isSuccess = false;
        // Compares against limit, not remaining, so the buffer's position must be 0 on entry.
        // Otherwise fewer than limit bytes are written and the call throws.
        int writeLength = bytebuffer.limit();
        int len = 0;
	        if (socketchannel == null)
	                return 0;
	        socketchannel.socket().setSoTimeout(nTimermout);
	        OutputStream out = socketchannel.socket().getOutputStream();
	        
	        
	        WritableByteChannel channelout = Channels.newChannel(out);
	
	        int rec = 0;
	        int retryCount = 0;
	        while (retryCount<nTryCount && len < writeLength) {
	        	rec = 0;
	        	
		        try {
		        	rec = channelout.write(bytebuffer);
		        }
		        catch (SocketTimeoutException ste) {
		            rec = 0;
		        }
		        if (rec == -1) {
		            System.err.println("[TCP_WRITE_IOException_"+this+"]" + len +" =>" +toString());
		            throw new IOException();
		        }
		        if (rec != 0) {
		            retryCount = 0;
		        }
		        retryCount++;
		        len   += rec;
		    }
	        isSuccess = (len==writeLength?true:false);
	        
	        if ( !isSuccess ) {
	            System.err.println("[TCP_WRITE_IOException_"+this+"]" + len +" =>" +toString());
	            throw new IOException();
	        }
        return len; 
    }
 
 
}

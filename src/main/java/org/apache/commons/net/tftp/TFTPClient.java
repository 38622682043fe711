package org.apache.commons.net.tftp;

import com.melrenia.punch.FileTransNotifyListener;
import com.melrenia.punch.PHMember;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Project class beside the given TFTPServer (replaces commons-net's TFTPClient): the receiving
 * end of one file over the punched UDP socket, once the file-info packet has been acknowledged.
 * Blocks arrive numbered from 1 with up to 990 bytes each; every block in order is written and
 * acknowledged (type 4, carrying the wanted delay between blocks), a gap or a silence asks for a
 * resend from the first missing block (type 8), and an error packet ends the transfer.
 */
public class TFTPClient extends TFTP
{
    private final long _fileId;
    private final FileTransNotifyListener _listener;
    private int _maxTimeouts = 5;
    private long _bytesWrite;
    private TFTPErrorPacket _lastError;

    public TFTPClient(DatagramSocket socket, long fileId, FileTransNotifyListener listener) throws SocketException
    {
        setRawSocket(socket);
        _fileId = fileId;
        _listener = listener;
    }

    public void setMaxTimeouts(int numTimeouts)
    {
        _maxTimeouts = Math.max(1, numTimeouts);
    }

    /** Bytes written to the output so far. */
    public long getBytesWrite()
    {
        return _bytesWrite;
    }

    /** The error packet that ended the last transfer, or null. */
    public TFTPErrorPacket getLastError()
    {
        return _lastError;
    }

    /**
     * Receives serverFileSize - offset bytes from host:port into output and returns their count.
     * ioSpeed (ms to write 32 blocks) sets the delay asked for between blocks. Each wait lasts the
     * default timeout; after maxTimeouts silent waits SocketTimeoutException is thrown, and
     * IOException on an error packet.
     */
    public long receiveFile(PHMember pm, OutputStream output, long serverFileSize, boolean bExistUpload, long enduranceTime,
            InetAddress host, int port, long fileSize, long offset, boolean first, boolean last, long ioSpeed) throws IOException
    {
        beginBufferedOps();
        if (_timeout > 0)
            setSoTimeout(_timeout);
        _bytesWrite = 0;
        _lastError = null;
        long total = serverFileSize - offset, delay = Math.max(0, ioSpeed) * 1000L / 32;
        int expected = 1, timeouts = 0, nextPercent = 0, nakFor = 0;
        while (_bytesWrite < total)
        {
            TFTPPacket packet;
            try
            {
                packet = bufferedReceive();
            }
            catch (SocketTimeoutException e)
            {
                if (++timeouts > _maxTimeouts)
                    throw e;
                send(8, host, port, nakFor = expected, delay);
                continue;
            }
            catch (TFTPPacketException e)
            {
                continue;
            }
            timeouts = 0;
            if (packet instanceof TFTPErrorPacket)
            {
                _lastError = (TFTPErrorPacket) packet;
                throw new IOException("TFTP error " + _lastError.getError() + ": " + _lastError.getMessage());
            }
            if (!(packet instanceof TFTPDataPacket))
                continue;
            TFTPDataPacket data = (TFTPDataPacket) packet;
            if (data.getType() == 12)
            {
                // our acknowledgement of the file info was lost: acknowledge it again
                send(TFTPPacket.ACKNOWLEDGEMENT, host, port, 0, delay);
                continue;
            }
            if (data.getBlockNumber() > expected)
            {
                // a block was lost: ask once for a resend from it (again only after a silence)
                if (nakFor != expected)
                    send(8, host, port, nakFor = expected, delay);
                continue;
            }
            if (data.getBlockNumber() == expected)
            {
                int len = (int) Math.min(data.getDataLength(), total - _bytesWrite);
                output.write(data.getData(), data.getDataOffset(), len);
                _bytesWrite += len;
                expected++;
                int percent = (int) ((offset + _bytesWrite) * 100 / serverFileSize);
                if (_listener != null && percent >= nextPercent)
                {
                    _listener.ezProcessNotify(pm, 'C', _fileId, offset + _bytesWrite);
                    nextPercent = percent + 1;
                }
            }
            send(TFTPPacket.ACKNOWLEDGEMENT, host, port, expected - 1, delay);
        }
        output.flush();
        // the last acknowledgement ends the sender's loop: send it twice more against a loss
        send(TFTPPacket.ACKNOWLEDGEMENT, host, port, expected - 1, delay);
        send(TFTPPacket.ACKNOWLEDGEMENT, host, port, expected - 1, delay);
        return _bytesWrite;
    }

    private void send(int type, InetAddress host, int port, int block, long delay) throws IOException
    {
        TFTPAckPacket ack = new TFTPAckPacket(type, host, port, block);
        ack.setDelayedTime(delay);
        bufferedSend(ack);
    }
}

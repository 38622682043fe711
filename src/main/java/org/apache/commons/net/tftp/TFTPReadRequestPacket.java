package org.apache.commons.net.tftp;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Project class (replaces commons-net's one): a request for one file, type 1, or 11 for the
 * requester's last file. Its name is "fileId|offset|more|ioSpeed": more is 0 on the last
 * file, offset the bytes the requester already holds, ioSpeed its disk speed (ms for 32 blocks).
 * The sent length is filled in by the serving side as the peer acknowledges data.
 */
public final class TFTPReadRequestPacket extends TFTPRequestPacket
{
    private long _sentLength;

    public TFTPReadRequestPacket(InetAddress destination, int port, int type, String filename, int mode)
    {
        super(destination, port, type, filename, mode);
    }

    TFTPReadRequestPacket(DatagramPacket datagram) throws TFTPPacketException
    {
        super(datagram.getData()[1], datagram);
    }

    private long field(int i)
    {
        String[] f = _filename.split("\\|");
        try
        {
            return i < f.length ? Long.parseLong(f[i].trim()) : 0L;
        }
        catch (NumberFormatException e)
        {
            return 0L;
        }
    }

    public long getFileId()
    {
        return field(0);
    }

    public long getOffset()
    {
        return field(1);
    }

    /** True when no further request follows this one (the "more" field is 0). */
    public boolean getWaitNext()
    {
        return _filename.split("\\|").length > 2 && field(2) == 0;
    }

    public long getSentLength()
    {
        return _sentLength;
    }

    public void setSentLength(long sentLength)
    {
        _sentLength = sentLength;
    }
}

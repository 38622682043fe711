package org.apache.commons.net.tftp;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Project class (replaces commons-net's one): a write request (type 2). The app's peers only
 * read, so the server recognises it and leaves it unanswered.
 */
public final class TFTPWriteRequestPacket extends TFTPRequestPacket
{
    public TFTPWriteRequestPacket(InetAddress destination, int port, String filename, int mode)
    {
        super(destination, port, WRITE, filename, mode);
    }

    TFTPWriteRequestPacket(DatagramPacket datagram) throws TFTPPacketException
    {
        super(WRITE, datagram);
    }
}

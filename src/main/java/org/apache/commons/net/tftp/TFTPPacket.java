package org.apache.commons.net.tftp;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Project class beside the given TFTPServer and TFTPSynPacket (replaces commons-net's one): the
 * packets of the app's peer-to-peer TFTP. A packet starts with 0 and its type byte, except the
 * one-byte SYN (22). Types: 1 read request (11 for the last file), 2 write request, 3 data
 * (12 for the file-info packet that opens a transfer), 4 ack (8 asks to resend from a block),
 * 5 error. Block numbers are four bytes, big-endian.
 */
public abstract class TFTPPacket
{
    public static final int READ = 1;
    public static final int WRITE = 2;
    public static final int DATA = 3;
    public static final int ACKNOWLEDGEMENT = 4;
    public static final int ERROR = 5;
    /** Data bytes in one block. */
    public static final int SEGMENT_SIZE = 990;

    private static final AtomicLong ids = new AtomicLong();

    int _type;
    int _port;
    InetAddress _address;
    private final long _id = ids.incrementAndGet();

    TFTPPacket(int type, InetAddress address, int port)
    {
        _type = type;
        _address = address;
        _port = port;
    }

    /** Parses a received datagram into the packet its type byte names. */
    public static final TFTPPacket newTFTPPacket(DatagramPacket datagram) throws TFTPPacketException
    {
        byte[] data = datagram.getData();
        if (datagram.getLength() < 1)
            throw new TFTPPacketException("Bad packet. Datagram data length is too short.");
        if (data[0] == 22)
            return new TFTPSynPacket(datagram);
        if (datagram.getLength() < 4 || data[0] != 0)
            throw new TFTPPacketException("Bad packet.");
        switch (data[1])
        {
            case READ:
            case 11:
                return new TFTPReadRequestPacket(datagram);
            case WRITE:
                return new TFTPWriteRequestPacket(datagram);
            case DATA:
            case 12:
                return new TFTPDataPacket(datagram);
            case ACKNOWLEDGEMENT:
            case 8:
                return new TFTPAckPacket(datagram);
            case ERROR:
                return new TFTPErrorPacket(datagram);
            default:
                throw new TFTPPacketException("Bad packet.  Invalid TFTP operator code.");
        }
    }

    abstract DatagramPacket _newDatagram(DatagramPacket datagram, byte[] data);

    public abstract DatagramPacket newDatagram();

    /** The bytes this packet puts on the wire. */
    public ByteBuffer getByteBuffer()
    {
        DatagramPacket d = newDatagram();
        return ByteBuffer.wrap(d.getData(), 0, d.getLength());
    }

    /** A number unique to this packet object (the server keys its transfers by it). */
    public long getId()
    {
        return _id;
    }

    public int getType()
    {
        return _type;
    }

    public InetAddress getAddress()
    {
        return _address;
    }

    public int getPort()
    {
        return _port;
    }

    public void setPort(int port)
    {
        _port = port;
    }

    public void setAddress(InetAddress address)
    {
        _address = address;
    }

    static int getInt(byte[] b, int off)
    {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    static void putInt(byte[] b, int off, int v)
    {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    /** Fills datagram (or a new one) with data[0..length) addressed to this packet's peer. */
    DatagramPacket fill(DatagramPacket datagram, byte[] data, int length)
    {
        if (datagram == null)
            return new DatagramPacket(data, length, _address, _port);
        datagram.setAddress(_address);
        datagram.setPort(_port);
        datagram.setData(data);
        datagram.setLength(length);
        return datagram;
    }
}

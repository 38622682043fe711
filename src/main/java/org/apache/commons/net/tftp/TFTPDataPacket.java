/*
 * Carries one numbered run of bytes between peers, either built from a caller's array for sending
 * or parsed from a received datagram. The six-byte header is a zero, the type byte, then the
 * four-byte big-endian block number written by putInt and read back by getInt. The payload follows
 * at offset 6, so getData, getDataOffset and getDataLength are read together to reach it.
 */
package org.apache.commons.net.tftp;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Project class (replaces commons-net's one): a block of file data (type 3), or the file-info
 * packet (type 12, block 0) that opens a transfer. Layout: 0, type, block (4 bytes), data.
 */
public final class TFTPDataPacket extends TFTPPacket
{
    int _blockNumber;
    byte[] _data;
    int _offset;
    int _length;

    public TFTPDataPacket(InetAddress destination, int port, int blockNumber, byte[] data, int offset, int length)
    {
        this(DATA, destination, port, blockNumber, data, offset, length);
    }

    /**
     * The type parameter lets the same class build the file-info packet (type 12) as well as
     * ordinary data; the shorter constructor passes DATA.
     */
    public TFTPDataPacket(int type, InetAddress destination, int port, int blockNumber, byte[] data, int offset, int length)
    {
        super(type, destination, port);
        _blockNumber = blockNumber;
        _data = data;
        _offset = offset;
        _length = length;
    }

    TFTPDataPacket(DatagramPacket datagram) throws TFTPPacketException
    {
        // The type is taken from byte 1, so a received type 12 keeps that type rather than
        // becoming DATA.
        super(datagram.getData()[1], datagram.getAddress(), datagram.getPort());
        if (datagram.getLength() < 6)
            throw new TFTPPacketException("Bad data packet.");
        _blockNumber = getInt(datagram.getData(), 2);
        // The datagram's buffer is referenced, not copied, and the payload is described as
        // everything after the six header bytes.
        _data = datagram.getData();
        _offset = 6;
        _length = datagram.getLength() - 6;
    }

    @Override
    DatagramPacket _newDatagram(DatagramPacket datagram, byte[] data)
    {
        data[0] = 0;
        data[1] = (byte) _type;
        putInt(data, 2, _blockNumber);
        // A null array writes only the header, so with a zero length the packet is six bytes.
        if (_data != null)
            System.arraycopy(_data, _offset, data, 6, _length);
        return fill(datagram, data, 6 + _length);
    }

    @Override
    public DatagramPacket newDatagram()
    {
        // Example: a full 990-byte block is encoded into a 996-byte array.
        return _newDatagram(null, new byte[6 + _length]);
    }

    public int getBlockNumber()
    {
        return _blockNumber;
    }

    public byte[] getData()
    {
        return _data;
    }

    public int getDataOffset()
    {
        return _offset;
    }

    public int getDataLength()
    {
        return _length;
    }
}

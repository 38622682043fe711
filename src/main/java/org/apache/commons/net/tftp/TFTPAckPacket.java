package org.apache.commons.net.tftp;

import com.melrenia.util.ByteUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Project class (replaces commons-net's one): the receiver's acknowledgement. Type 4 acknowledges
 * every block up to its block number; type 8 asks the sender to resend from its block number.
 * It also carries the delay in microseconds the receiver wants between blocks. Layout: 0, type,
 * block (4 bytes), delay (8 bytes).
 */
public final class TFTPAckPacket extends TFTPPacket
{
    int _blockNumber;
    long _delayedTime;

    public TFTPAckPacket(InetAddress destination, int port, int blockNumber)
    {
        this(ACKNOWLEDGEMENT, destination, port, blockNumber);
    }

    /** type 4 (ack) or 8 (resend from blockNumber). */
    public TFTPAckPacket(int type, InetAddress destination, int port, int blockNumber)
    {
        super(type, destination, port);
        _blockNumber = blockNumber;
    }

    TFTPAckPacket(DatagramPacket datagram) throws TFTPPacketException
    {
        super(datagram.getData()[1], datagram.getAddress(), datagram.getPort());
        byte[] data = datagram.getData();
        if (datagram.getLength() < 6)
            throw new TFTPPacketException("Bad acknowledgement packet.");
        _blockNumber = getInt(data, 2);
        if (datagram.getLength() >= 14)
            _delayedTime = ByteUtils.Bytes2Long(data, 6);
    }

    @Override
    DatagramPacket _newDatagram(DatagramPacket datagram, byte[] data)
    {
        data[0] = 0;
        data[1] = (byte) _type;
        putInt(data, 2, _blockNumber);
        ByteUtils.setLongToByte(_delayedTime, data, 6);
        return fill(datagram, data, 14);
    }

    @Override
    public DatagramPacket newDatagram()
    {
        return _newDatagram(null, new byte[14]);
    }

    public int getBlockNumber()
    {
        return _blockNumber;
    }

    public void setBlockNumber(int blockNumber)
    {
        _blockNumber = blockNumber;
    }

    public long getDelayedTime()
    {
        return _delayedTime;
    }

    public void setDelayedTime(long delayedTime)
    {
        _delayedTime = delayedTime;
    }
}

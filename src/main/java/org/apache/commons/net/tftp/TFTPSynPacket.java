package org.apache.commons.net.tftp;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/***
 * A class representing a TFTP SYN packet.
 *
 *
 ***/

public final class TFTPSynPacket extends TFTPPacket
{
    /**
     * Creates a SYN packet with the given destination address, port, and block
     * number.
     *
     * @param address  The host to which the packet will be sent.
     * @param port     The port to which the packet will be sent.
     * @param graph The block number; not used by the packet.          */
    public TFTPSynPacket(InetAddress address, 
    		int port, int graph)
    {
        // Every SYN packet gets type 22; graph is ignored, so packets differ only in address and
        // port.
        super(22, address, port);
        
    }

    /**
     * Creates a SYN packet based from a datagram.  This is used when
     * receiving SYN packets in server mode.
     *
     * @param datagram The datagram containing the packet.*/
     
    TFTPSynPacket(DatagramPacket datagram) throws TFTPPacketException
    {
        super(22, datagram.getAddress(), datagram.getPort());
        byte[] data = datagram.getData();

        // Only the first byte is checked; any datagram whose leading byte differs from the type is
        // rejected.
        if (getType() != data[0])
            throw new TFTPPacketException("TFTP operator code does not match type.");

        
        
    }

    /**
     * Creates a ByteBuffer of the SYN packet to send it over the socket.
     *
     * @return The SYN packet as a ByteBuffer. */
    @Override
	public ByteBuffer getByteBuffer()
    {
        // The whole packet is one byte holding the type, e.g. [22].
        byte[] bytes = new byte[1];
        bytes[0] = (byte) _type;
        
        return ByteBuffer.wrap(bytes);
    }

    /***
     * @see org.apache.commons.net.tftp.TFTPPacket#_newDatagram(java.net.DatagramPacket, byte[])
     **/
    @Override
	DatagramPacket _newDatagram(DatagramPacket datagram, byte[] data)
    {
        // Only data[0] is written, so data needs at least one byte; length 1 keeps any further
        // bytes from being sent.
        data[0] = (byte) _type;

        datagram.setAddress(_address);
        datagram.setPort(_port);
        datagram.setData(data);
        datagram.setLength(1);

        return datagram;
    }

    /***
     * @see org.apache.commons.net.tftp.TFTPPacket#newDatagram()
     **/
    @Override
	public DatagramPacket newDatagram()
    {
        // A fresh one-byte buffer per call keeps returned datagrams from sharing data.
        byte[] data = new byte[1];
        data[0] = (byte) _type;

        return new DatagramPacket(data, data.length, _address, _port);
    }

}

/*
 * Builds and parses the error packet that ends a transfer: a two-byte big-endian code, then the
 * message and a terminating zero. Parsing scans from byte 4 for that zero and stops at the
 * datagram's end, so a message without its terminator is still read whole. Encoding clips the
 * message to fit whatever buffer it is given.
 */
package org.apache.commons.net.tftp;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Project class (replaces commons-net's one): a refused or failed transfer. Layout: 0, 5, error
 * code (2 bytes), message, 0. Codes beyond the TFTP ones: 8 no extra data (the receiver already
 * has the whole file), 9 a sub-link request outside Wi-Fi.
 */
public final class TFTPErrorPacket extends TFTPPacket
{
    public static final int UNDEFINED = 0;
    public static final int FILE_NOT_FOUND = 1;
    public static final int ACCESS_VIOLATION = 2;
    public static final int OUT_OF_SPACE = 3;
    public static final int ILLEGAL_OPERATION = 4;
    public static final int UNKNOWN_TID = 5;
    public static final int FILE_EXISTS = 6;
    public static final int NO_SUCH_USER = 7;

    int _error;
    String _message;

    public TFTPErrorPacket(InetAddress destination, int port, int error, String message)
    {
        super(ERROR, destination, port);
        _error = error;
        _message = message;
    }

    TFTPErrorPacket(DatagramPacket datagram) throws TFTPPacketException
    {
        super(ERROR, datagram.getAddress(), datagram.getPort());
        byte[] data = datagram.getData();
        int end = 4;
        while (end < datagram.getLength() && data[end] != 0)
            end++;
        // Example: bytes 0x00 and 0x08 at positions 2 and 3 give code 8.
        _error = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
        _message = new String(data, 4, end - 4);
    }

    @Override
    DatagramPacket _newDatagram(DatagramPacket datagram, byte[] data)
    {
        byte[] msg = _message == null ? new byte[0] : _message.getBytes();
        // Room is left for the four header bytes and the trailing zero; a 20-byte buffer holds at
        // most 15 message bytes.
        if (msg.length > data.length - 5)
            msg = java.util.Arrays.copyOf(msg, data.length - 5);
        data[0] = 0;
        data[1] = ERROR;
        data[2] = (byte) (_error >> 8);
        data[3] = (byte) _error;
        System.arraycopy(msg, 0, data, 4, msg.length);
        data[4 + msg.length] = 0;
        return fill(datagram, data, 5 + msg.length);
    }

    @Override
    public DatagramPacket newDatagram()
    {
        // The buffer is sized from the same default-charset bytes that _newDatagram encodes, so
        // the message is never clipped on this path.
        return _newDatagram(null, new byte[5 + (_message == null ? 0 : _message.getBytes().length)]);
    }

    public int getError()
    {
        return _error;
    }

    public String getMessage()
    {
        return _message;
    }
}

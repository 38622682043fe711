/*
 * Encodes and decodes read and write requests as a zero, the type byte, then two zero-terminated
 * strings: the file name and the mode name. The mode travels as text but is held as an index into
 * _modeStrings, so getMode returns 0, 1 or 2. Subclasses pass their type; the read request takes
 * it from byte 1 so types 1 and 11 both parse here.
 */
package org.apache.commons.net.tftp;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Project class (replaces commons-net's one): a read or write request. Layout: 0, type, file
 * name, 0, mode name, 0. The mode is an index into _modeStrings.
 */
public abstract class TFTPRequestPacket extends TFTPPacket
{
    /** Mode names: 0 netascii, 1 octet, 2 the five-byte mode a file-info packet may carry. */
    public static final String[] _modeStrings = { "netascii", "octet", "udtft" };

    int _mode;
    String _filename;

    TFTPRequestPacket(InetAddress destination, int port, int type, String filename, int mode)
    {
        super(type, destination, port);
        _filename = filename;
        _mode = mode;
    }

    TFTPRequestPacket(int type, DatagramPacket datagram) throws TFTPPacketException
    {
        super(type, datagram.getAddress(), datagram.getPort());
        byte[] data = datagram.getData();
        int len = datagram.getLength();
        int end = 2;
        while (end < len && data[end] != 0)
            end++;
        // A name with no zero before the datagram's end is rejected, while the mode may run to the
        // end without its terminator.
        if (end >= len)
            throw new TFTPPacketException("Bad filename.");
        _filename = new String(data, 2, end - 2);
        // start skips the zero that ended the name.
        int start = ++end;
        while (end < len && data[end] != 0)
            end++;
        String mode = new String(data, start, end - start);
        // An unknown or empty mode falls back to 1, octet; matching ignores case, so "OCTET" also
        // gives 1.
        _mode = 1;
        for (int i = 0; i < _modeStrings.length; i++)
            if (_modeStrings[i].equalsIgnoreCase(mode))
                _mode = i;
    }

    @Override
    DatagramPacket _newDatagram(DatagramPacket datagram, byte[] data)
    {
        byte[] name = _filename.getBytes(), mode = _modeStrings[_mode].getBytes();
        data[0] = 0;
        data[1] = (byte) _type;
        System.arraycopy(name, 0, data, 2, name.length);
        data[2 + name.length] = 0;
        System.arraycopy(mode, 0, data, 3 + name.length, mode.length);
        data[3 + name.length + mode.length] = 0;
        return fill(datagram, data, 4 + name.length + mode.length);
    }

    @Override
    public DatagramPacket newDatagram()
    {
        // The mode's char count equals its byte count because all three names are ASCII; example:
        // name "7|0|1|40" in octet mode gives 4 + 8 + 5 = 17 bytes.
        return _newDatagram(null, new byte[4 + _filename.getBytes().length + _modeStrings[_mode].length()]);
    }

    public int getMode()
    {
        return _mode;
    }

    public String getFilename()
    {
        return _filename;
    }
}

package org.apache.commons.net.tftp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Project class beside the given TFTPServer (replaces commons-net's TFTP, whose buffers and
 * socket are private there): sends and receives the app's TFTP packets (TFTPPacket) over a
 * socket of its own or, with setRawSocket, over a hole-punched one. The given code writes data
 * blocks straight into _sendBuffer / __sendDatagram and reads raw replies from
 * __receiveBuffer / __receiveDatagram after bufferedReceiveA.
 */
public class TFTP
{
    /** Enough for a 6-byte header and a 990-byte block. */
    public static final int PACKET_SIZE = 1024;

    DatagramSocket _socket_;
    int _timeout = 0;
    byte[] _sendBuffer;
    DatagramPacket __sendDatagram;
    public byte[] __receiveBuffer;
    public DatagramPacket __receiveDatagram;
    private TFTPPacket _lastPacket;

    public TFTP()
    {
    }

    /** Uses a socket opened elsewhere (the punched one); it takes the default timeout. */
    public void setRawSocket(DatagramSocket socket) throws SocketException
    {
        _socket_ = socket;
        if (socket != null && _timeout > 0)
            socket.setSoTimeout(_timeout);
    }

    public void open() throws SocketException
    {
        _socket_ = new DatagramSocket();
        _socket_.setSoTimeout(_timeout);
    }

    public boolean isOpen()
    {
        return _socket_ != null && !_socket_.isClosed();
    }

    public void close()
    {
        if (_socket_ != null)
            _socket_.close();
        _socket_ = null;
    }

    public void setDefaultTimeout(int timeout)
    {
        _timeout = timeout;
    }

    public void setSoTimeout(int timeout) throws SocketException
    {
        _socket_.setSoTimeout(timeout);
    }

    public void beginBufferedOps()
    {
        _sendBuffer = new byte[PACKET_SIZE];
        __sendDatagram = new DatagramPacket(_sendBuffer, _sendBuffer.length);
        __receiveBuffer = new byte[PACKET_SIZE];
        __receiveDatagram = new DatagramPacket(__receiveBuffer, __receiveBuffer.length);
    }

    public void endBufferedOps()
    {
        _sendBuffer = null;
        __sendDatagram = null;
        __receiveBuffer = null;
        __receiveDatagram = null;
    }

    /** Receives one datagram into __receiveBuffer without parsing it. */
    public void bufferedReceiveA() throws IOException, InterruptedIOException, SocketException
    {
        __receiveDatagram.setData(__receiveBuffer);
        __receiveDatagram.setLength(__receiveBuffer.length);
        _socket_.receive(__receiveDatagram);
    }

    public TFTPPacket bufferedReceive() throws IOException, InterruptedIOException, SocketException, TFTPPacketException
    {
        bufferedReceiveA();
        return TFTPPacket.newTFTPPacket(__receiveDatagram);
    }

    public void bufferedSend(TFTPPacket packet) throws IOException
    {
        _socket_.send(packet._newDatagram(__sendDatagram, _sendBuffer));
        _lastPacket = packet;
    }

    /** Receives and parses one packet into a fresh buffer. */
    public TFTPPacket receive() throws IOException, InterruptedIOException, SocketException, TFTPPacketException
    {
        DatagramPacket packet = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
        _socket_.receive(packet);
        return TFTPPacket.newTFTPPacket(packet);
    }

    /** The last packet sent: the error that refused a request, or the file-info packet. */
    public TFTPPacket getLastPacket()
    {
        return _lastPacket;
    }
}

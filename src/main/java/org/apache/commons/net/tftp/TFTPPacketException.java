package org.apache.commons.net.tftp;

/**
 * Project class beside the given TFTPServer (replaces commons-net's one of this name, whose API
 * lacks the error code): a malformed packet, or a transfer refused with a TFTP error code.
 */
public class TFTPPacketException extends Exception
{
    private static final long serialVersionUID = 1L;

    /** The TFTP error code the transfer ended with (TFTPErrorPacket constants, 8 = no extra data). */
    public int errorCode = TFTPErrorPacket.UNDEFINED;

    public TFTPPacketException(String message)
    {
        super(message);
    }

    public TFTPPacketException(String message, int errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }
}

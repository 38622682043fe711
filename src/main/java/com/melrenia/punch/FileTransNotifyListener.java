/*
 * Callbacks a transfer uses to ask whether to proceed and to report progress and results; the
 * start methods pass ezAccepted the parent worker, or themselves when there is none.
 */
package com.melrenia.punch;

import com.melrenia.nearbig.data.SHistoryItem;

import org.apache.commons.net.tftp.TFTPPacket;

public interface FileTransNotifyListener
{
	public boolean ezAccepted(PHMember pm, PunchWorker parent);

	public boolean ezProcessNotify(PHMember pm, char confirmType, long current, long length);

	public boolean ezProcessNotify(PHMember pm, char confirmType, TFTPPacket ackPacket, long current);

	public boolean ezPreNotify(PHMember pm, char confirmType, boolean isStart, String... fieldValues);

	public boolean ezPostNotify(PHMember pm, char confirmType, boolean isSucc, TFTPPacket requestPacket, TFTPPacket replyPacket, SHistoryItem mediaItem, PunchWorker parent);
}

/*
 * Mutable record of one peer in a transfer: identity, addresses and ports, access rules, progress
 * counters, and the sockets and stream used to reach it. Workers read and write its public fields
 * directly; for example FileReceivingServer.run sets transStatus to TS_PUNCH_OK and stamps cmdTime
 * when a peer connects.
 */
package com.melrenia.punch;

import com.melrenia.nearbig.protocol.PRSData;
import com.melrenia.nearbig.protocol.PRSRule;

import java.io.BufferedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class PHMember
{
	public int						validity;
	public int						version;
	public String					ownerName;
	public String					fileName;
	public long						fileSid;

	int								conType;
	public InetAddress[]			addrs;
	public int						port;
	public int						lpfpPort;				/* the peer's TCP (LPFP) file port */
	int								have_address;

	// for transfer
	public int						transStatus;			/* 0: none, 1: punch try, 2: punch ok, 3: tftp, 4: tftp cancel, 5: tftp done */
	public long						cmdTime;
	public long						punchID;
	public long						uopk;
	public long						udpk;

	public long						fileSize;				// File size
	public long						fileRegTime;

	public PunchWorker				punchWorker;			/* Fileworker */
	public PunchClient.RelayJobWorker	relayWorker;		/*JobWorker */
	
	public String					cmdPrefix;				/* Cmd Prefix */
	public PRSData					prsData;				/* Pull Reject Rule */
	/**
	 * The default is none of the direct-access values, so the "?" fallback in the start methods
	 * stays off until the status is changed.
	 */
	public PRSRule.FileOwnerAccessable		prsStatus	= PRSRule.FileOwnerAccessable.AccessablePunchMaybe;	/* Pull Reject Status by owner */

	public DatagramSocket			socket;
	/**
	 * The stream used to reach the peer: FileReceivingServer.accept sends its port on it and
	 * FileSendingClient sends "#" commands, so it must be set before those calls.
	 */
	public BufferedOutputStream		toTCPOS;
	public long						fromPriority;
	public long						fromUdpk;

	public long						offset;
	public long						transBytes;

	public boolean					bDoneTransEndPacket			= false;
	public boolean					bUDPPktClientSent			= false;

	public DatagramPacket			rrq_pakcet					= null;

	/**
	 * The value 'M' makes the workers use their transfer forms that take no streams and leave the
	 * socket open.
	 */
	public char						punchedChar;
	public char						punchedCharFirst;

	public static final int			TS_NONE						= 0;
	public static final int			TS_PUNCH_TRY				= 1;
	public static final int			TS_PUNCH_OK					= 2;
	public static final int			TS_TFTP						= 3;
	public static final int			TS_TFTP_CANCEL				= 4;
	public static final int			TS_TFTP_DONE				= 5;
	
	public static final int			CONNTYPE_INTERNAL			= 0;
	public static final int			CONNTYPE_EXTERNAL			= 1;
	
	public PHMember()
	{
		validity = 1;
		version = 0;
		// Two slots, both null until filled.
		addrs = new InetAddress[2];
		// 1 is the value of CONNTYPE_EXTERNAL.
		conType = 1;
		transStatus = TS_NONE;
		cmdTime = 0;
		punchID = 0;
	}
}

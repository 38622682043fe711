package com.melrenia.punch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPClient;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The UDP (TFTP) way of a punched pair; the whole transfer between two phones is in chat.FileTransferTest. */
@RunWith(RobolectricTestRunner.class)
public class PunchClientTest {
	Context app = RuntimeEnvironment.getApplication();

	void history(int updown, long target, long fileUid, int size) {
		ContentValues v = new ContentValues();
		v.put("updown", updown);
		v.put("targetUdpk", target);
		v.put("fileId", 77);
		v.put("fileUId", fileUid);
		v.put("fileName", "clip.bin");
		v.put("fileSize", size);
		v.put("status", 1);
		v.put("regTime", System.currentTimeMillis());
		MoimDBAdapter.getInstance(app).insertSHistory(v);
	}

	/** The UDP way of a punched pair: the TFTP server resumes a file at the offset asked for, and refuses an unknown one or one already whole. */
	@Test
	public void tftpOverAPunchedSocketResumesAndRefuses() throws Exception {
		byte[] data = new byte[50000];
		new Random(8).nextBytes(data);
		File src = new File(app.getCacheDir(), "tftp.bin");
		Files.write(src.toPath(), data);
		history(0, 5, MoimDBAdapter.getInstance(app).addSGroupFile(1, "tftp.bin", src.getPath(), 0), data.length);
		InetAddress lo = InetAddress.getLoopbackAddress();
		DatagramSocket server = new DatagramSocket(0, lo), client = new DatagramSocket(0, lo);
		final PHMember pm = new PHMember();
		pm.udpk = 5;
		pm.socket = server;
		Thread serving = new Thread(() -> { // as UDPJobWorker serves: until the requester's last file
			try {
				TFTP tftp = new TFTP();
				tftp.setRawSocket(server);
				while (!new TFTPServer(app.getCacheDir(), app.getCacheDir(), null, null, pm, TFTPServer.ServerMode.GET_AND_PUT, null, null, app, null).sendFiles(tftp.receive(), false, true));
			} catch (Exception e) {}
		});
		serving.start();
		TFTP tftp = new TFTP();
		tftp.setRawSocket(client);
		tftp.setSoTimeout(3000);
		tftp.beginBufferedOps();
		// requests are "fileId|offset|more|ioSpeed": an unknown file, one from its end, then the bytes from 1000 on as the last file
		tftp.bufferedSend(new TFTPReadRequestPacket(lo, server.getLocalPort(), 1, "78|0|1|1", 1));
		assertEquals(TFTPErrorPacket.FILE_NOT_FOUND, ((TFTPErrorPacket) tftp.bufferedReceive()).getError());
		tftp.bufferedSend(new TFTPReadRequestPacket(lo, server.getLocalPort(), 1, "77|50000|1|1", 1)); // a file already whole: nothing more, serving goes on
		assertEquals(8, ((TFTPErrorPacket) tftp.bufferedReceive()).getError());
		tftp.bufferedSend(new TFTPReadRequestPacket(lo, server.getLocalPort(), 11, "77|1000|0|1", 1));
		TFTPDataPacket info = (TFTPDataPacket) tftp.bufferedReceive();
		assertEquals(data.length, ByteUtils.Bytes2Long(info.getData(), 6));
		tftp.bufferedSend(new TFTPAckPacket(lo, server.getLocalPort(), 0));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new TFTPClient(client, 77, null).receiveFile(pm, out, data.length, false, 0, lo, server.getLocalPort(), data.length, 1000, true, true, 1);
		assertArrayEquals(Arrays.copyOfRange(data, 1000, data.length), out.toByteArray());
	}
}

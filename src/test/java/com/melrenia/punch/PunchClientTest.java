package com.melrenia.punch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.protocol.BaseResponse;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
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

/** Peer-to-peer file transfer between two PunchClients of this machine, through the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class PunchClientTest {
	Context app = RuntimeEnvironment.getApplication();
	NMConfiguration conf = NMConfiguration.getInstance(app);

	long[] register(String phone) {
		conf.setPhoneNum(phone);
		String out = conf.getPhoneCountryNum();
		MoimProtocolHelper.requestCertNum("2", out, "pw", phone + "@p2p.test", "KR", "0", false);
		MoimResponse res = MoimProtocolHelper.registerUser("2", backend.Backend.lastMessageTo(out), out, "pw", phone + "@p2p.test", "KR", "0", "", "0", false);
		long[] id = {ProtocolTools.getLongValue(res.getParamMap(0), "uopk", 0), ProtocolTools.getLongValue(res.getParamMap(0), "udpk", 0)};
		as(id);
		return id;
	}

	void as(long[] id) {
		conf.setUOPK(id[0]);
		conf.setUDPK(id[1]);
	}

	/** The relay this member was assigned (chat event 181). */
	Map relayEvent() {
		BaseResponse res = ChatProtocolHelper.recvMessage("", "", true, false);
		for (int i = 0; i < res.getSizeOfParams(); i++)
			if ("181".equals(res.getParamMap(i).get(BaseResponse.KEY_OUTPUTMODE))) return res.getParamMap(i);
		return null;
	}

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

	@Test
	public void sharedFileArrivesThroughTheRelay() throws Exception {
		backend.Backend.start();
		NeMoimActivity.setContextAss(app);
		conf.setScountryCode("KR");
		long[] a = register("01070001000");
		long[] b = register("01070001001");
		as(a);
		// Two clients on this phone: A's is the app's PunchClient, B's a second one. They share this
		// database, which holds B's upload of a file to A and A's wait for it. B's udpk is the larger,
		// so A's side picks the roles: it has a file to fetch, so it receives.
		byte[] data = new byte[300000];
		new Random(7).nextBytes(data);
		File src = new File(app.getCacheDir(), "clip.bin");
		Files.write(src.toPath(), data);
		history(0, a[1], MoimDBAdapter.getInstance(app).addSGroupFile(1, "clip.bin", src.getPath(), 0), data.length);
		history(1, b[1], 0, data.length);
		// A books a relay to B (chat 180); each hears where to connect (chat 181)
		ChatProtocolHelper.registerRelay(b[1] + "%", true, false);
		ChatDataManager.getInstance(app).parseResponse("0", "181", relayEvent(), null, null);
		as(b);
		Map toB = relayEvent();
		as(a);
		new PunchClient(app, "YOUR_SEED_KEY_16").startRelay(a[1], (String) toB.get("PSX1"),
				ProtocolTools.getIntValue(toB, "PI1", 0), (String) toB.get("PSX2"), System.currentTimeMillis());
		String saved = null;
		for (int i = 0; i < 300 && saved == null; i++) {
			Thread.sleep(100);
			Cursor c = MoimDBAdapter.getInstance(app).queryAnyTable("SELECT savedPath FROM SHistory WHERE updown=1 AND status=7", null);
			if (c.moveToFirst()) saved = c.getString(0);
			c.close();
		}
		assertNotNull(saved);
		assertArrayEquals(data, Files.readAllBytes(new File(saved).toPath()));
	}

	/** The UDP way of a punched pair: the TFTP server resumes a file at the offset asked for, and refuses an unknown one. */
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
		// requests are "fileId|offset|more|ioSpeed": an unknown file, then the bytes from 1000 on as the last file
		tftp.bufferedSend(new TFTPReadRequestPacket(lo, server.getLocalPort(), 1, "78|0|1|1", 1));
		assertEquals(TFTPErrorPacket.FILE_NOT_FOUND, ((TFTPErrorPacket) tftp.bufferedReceive()).getError());
		tftp.bufferedSend(new TFTPReadRequestPacket(lo, server.getLocalPort(), 11, "77|1000|0|1", 1));
		TFTPDataPacket info = (TFTPDataPacket) tftp.bufferedReceive();
		assertEquals(data.length, ByteUtils.Bytes2Long(info.getData(), 6));
		tftp.bufferedSend(new TFTPAckPacket(lo, server.getLocalPort(), 0));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new TFTPClient(client, 77, null).receiveFile(pm, out, data.length, false, 0, lo, server.getLocalPort(), data.length, 1000, true, true, 1);
		assertArrayEquals(Arrays.copyOfRange(data, 1000, data.length), out.toByteArray());
	}
}

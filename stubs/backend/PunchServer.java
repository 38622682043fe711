/*
 * Replacement for the punch rendezvous and relay server (com.melrenia.punch.PunchClient): devices
 * log in over TCP (2-byte length + AES text), name the devices they have files for, and are paired;
 * each then reports its UDP side and gets the other's address to connect to directly. When that
 * fails, chat command 180 books a relay, and this server pipes the two relay connections together.
 */
package backend;

import static backend.Backend.db;
import static backend.Backend.now;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

final class PunchServer {
	private static final String KEY = "YOUR_SEED_KEY_16";
	static int relayPort;
	/** Logged-in devices: udpk -> [TCP stream, punch id]. */
	private static final Map<Long, Object[]> online = new LinkedHashMap<>();
	/** "a>b" -> the UDP registration of a for b: [prs info, lpfp port, priority, version, observed address]. */
	private static final Map<String, String[]> udp = new LinkedHashMap<>();
	/** "a>b": a asked (h) for b, who is here and was told ("7"). */
	private static final java.util.Set<String> asked = new java.util.HashSet<>();
	/** relay key -> the first relay connection waiting for its peer. */
	private static final Map<String, Socket> waiting = new LinkedHashMap<>();

	static Closeable start(int port) throws java.io.IOException {
		final Closeable tcp = Backend.accept(port, PunchServer::session);
		final DatagramSocket ds = new DatagramSocket(new InetSocketAddress(Backend.HOST, port));
		Backend.daemon("punch-udp", () -> {
			byte[] buf = new byte[2048];
			while (!ds.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					ds.receive(p);
					String m = new String(Backend.aes(KEY, false, java.util.Arrays.copyOf(p.getData(), p.getLength())));
					byte[] ok = "O".getBytes(); // read unencrypted (PunchClient.sendUDP2PunchServer)
					ds.send(new DatagramPacket(ok, ok.length, p.getSocketAddress()));
					if (m.startsWith(">") || m.startsWith("<")) registered(m.substring(1).split("\t"), (InetSocketAddress) p.getSocketAddress());
				} catch (Exception e) {}
			}
		});
		final ServerSocket relay = Backend.listen(0);
		relayPort = relay.getLocalPort();
		Backend.daemon("relay", () -> {
			while (!relay.isClosed()) {
				try {
					final Socket s = relay.accept();
					Backend.daemon("relay-conn", () -> relayLogin(s));
				} catch (Exception e) {}
			}
		});
		return () -> { tcp.close(); ds.close(); relay.close(); };
	}

	static boolean online(long udpk) {
		synchronized (online) { return online.containsKey(udpk); }
	}

	private static void send(long udpk, String text) {
		Object[] o;
		synchronized (online) { o = online.get(udpk); }
		if (o == null) return;
		byte[] enc = Backend.aes(KEY, true, text.getBytes());
		DataOutputStream out = (DataOutputStream) o[0];
		try {
			synchronized (out) {
				out.writeShort(enc.length);
				out.write(enc);
				out.flush();
			}
		} catch (Exception e) {}
	}

	/** One logged-in device: its commands until it logs out or drops. */
	private static void session(Socket s) {
		long me = 0;
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true) {
				byte[] b = new byte[in.readUnsignedShort()];
				in.readFully(b);
				String m = new String(Backend.aes(KEY, false, b));
				if (m.isEmpty()) continue;
				char c = m.charAt(0);
				String[] t = m.substring(1).split("\t", -1);
				if (c == '~') { // udpk, punch id, imei, phone, devices it has files for, version
					me = Backend.parse(t[0]);
					synchronized (db) { if (!db.devices.containsKey(me)) return; }
					synchronized (online) { online.put(me, new Object[] {out, t[1]}); }
					StringBuilder ok = new StringBuilder("O").append(PrsServer.prsAddr(s.getInetAddress())).append('\t').append(Backend.HOST);
					for (String w : t.length > 4 ? t[4].split(",") : new String[0]) // those it has files for that are here too
						if (online(Backend.parse(w)) && Backend.parse(w) != me) ok.append('\t').append(w).append(",1");
					send(me, ok.toString());
				} else if (c == '>' || c == ']' || c == 'h') { // who it wants: pair with those logged in
					// "]" and "h" first give the sender's (new) punch id, "h" with its state
					if (c == ']') synchronized (online) { online.put(me, new Object[] {out, t[0]}); }
					for (String w : c == '>' ? t : java.util.Arrays.copyOfRange(t, 1, t.length)) {
						long other = Backend.parse(w.split(",")[0]);
						if (other <= 0 || other == me) continue;
						if (c == 'h' && !w.contains(",")) {
							if (!online(other)) askLogin(other, me);
							else synchronized (asked) { // the other hears once; its own ask back answers it
								if (!asked.remove(other + ">" + me) && asked.add(me + ">" + other)) send(other, "7" + me + ",1");
							}
						} else if (online(other)) {
							send(me, "@" + other + "," + punchId(other) + ",1");
							send(other, "2" + me + "," + punchId(me) + ",1");
						} else askLogin(other, me);
					}
				} else if (c == 'k' || c == 'r' || c == 'x') { // refused or gave up: the other side drops its worker
					long other = Backend.parse(t[0]);
					send(other, (c == 'k' ? "k" : "$") + me);
				} else if (c == '-') {
					break;
				}
			}
		} catch (Exception e) {
		} finally {
			synchronized (online) { if (me != 0) online.remove(me); }
		}
	}

	private static String punchId(long udpk) {
		synchronized (online) {
			Object[] o = online.get(udpk);
			return o == null ? "0" : String.valueOf(o[1]);
		}
	}

	/** A device not logged in hears through its chat events that another asks for it (chat 171). */
	private static void askLogin(long target, long from) {
		synchronized (db) {
			Backend.Device d = db.devices.get(target), f = db.devices.get(from);
			if (d == null || d.user == null || f == null) return;
			Map<String, Object> e = ChatServer.direct(d.user, "171");
			e.put("senderUdpk", from);
			e.put("senderUopk", f.user.uopk);
			e.put("PI3", now());
		}
	}

	/** ">peer\tprs\tlpfp port\tudpk\tpriority\tversion": once both sides are in, each gets the other ("*"). */
	private static void registered(String[] t, InetSocketAddress from) {
		if (t.length < 4) return;
		long peer = Backend.parse(t[0]), me = Backend.parse(t[3]);
		String[] mine = {t[1], t[2], t.length > 4 ? t[4] : "0", t.length > 5 ? t[5] : "0", String.valueOf(from.getPort())};
		String[] theirs;
		synchronized (udp) {
			udp.put(me + ">" + peer, mine);
			theirs = udp.remove(peer + ">" + me);
			if (theirs != null) udp.remove(me + ">" + peer);
		}
		if (theirs == null) return;
		send(me, "*" + theirs[0] + "\t" + theirs[4] + "\t" + Backend.HOST + "\t" + theirs[1] + "\t" + peer + "\t" + theirs[2] + "\t" + theirs[3]);
		send(peer, "*" + mine[0] + "\t" + mine[4] + "\t" + Backend.HOST + "\t" + mine[1] + "\t" + me + "\t" + mine[2] + "\t" + mine[3]);
	}

	// ------------------------------------------------------------------ relay

	/** Chat 180: books a relay between this device and each one named; both hear of it (chat 181). */
	static void bookRelay(Backend.Device d, String targets) {
		for (String t : targets.split("[%;,]")) {
			Backend.Device o = db.devices.get(Backend.parse(t));
			if (o == null || o.user == null || o == d) continue;
			String key = String.format("%016X", new java.security.SecureRandom().nextLong());
			for (Backend.Device[] pair : new Backend.Device[][] {{d, o}, {o, d}}) {
				Map<String, Object> e = ChatServer.direct(pair[0].user, "181");
				e.put("senderUdpk", pair[1].udpk);
				e.put("PI3", now());
				e.put("PSX1", Backend.HOST);
				e.put("PI1", relayPort);
				e.put("PSX2", key);
			}
		}
	}

	/** 'C', 38, version, 21, own udpk, peer udpk, key, action: pairs two connections with one key. */
	private static void relayLogin(Socket s) {
		try {
			s.setSoTimeout(10000);
			byte[] b = new byte[1024];
			int n = s.getInputStream().read(b);
			if (n < 45 || b[0] != 'C') { s.close(); return; }
			String key = new String(b, n - 20, 16);
			Socket peer;
			synchronized (waiting) {
				peer = waiting.remove(key);
				if (peer == null) { waiting.put(key, s); return; }
			}
			byte[] start = ByteBuffer.allocate(17).put((byte) 'M').putInt(12).putInt(1).putInt(1 << 20).putInt(65536).array();
			for (Socket x : new Socket[] {s, peer}) {
				x.setSoTimeout(0);
				synchronized (x) { x.getOutputStream().write(start); x.getOutputStream().flush(); }
			}
			Backend.daemon("relay-pipe", () -> pipe(peer, s));
			Backend.daemon("relay-alive", () -> { // the clients wait 60 s at most for a frame
				try {
					while (!s.isClosed() && !peer.isClosed()) {
						Thread.sleep(20000);
						for (Socket x : new Socket[] {s, peer}) synchronized (x) { x.getOutputStream().write('D'); x.getOutputStream().flush(); }
					}
				} catch (Exception e) {}
			});
			pipe(s, peer);
		} catch (Exception e) {
			try { s.close(); } catch (Exception x) {}
		}
	}

	/** Frames from one side go to the other; 'D' keep-alives are answered here, not passed on. */
	private static void pipe(Socket from, Socket to) {
		try {
			DataInputStream in = new DataInputStream(from.getInputStream());
			OutputStream out = to.getOutputStream();
			while (true) {
				int c = in.read();
				if (c < 0) break;
				if (c == 'D') continue;
				int len = in.readInt();
				byte[] data = Backend.readAll(in, len);
				synchronized (to) {
					out.write(ByteBuffer.allocate(5 + len).put((byte) c).putInt(len).put(data).array());
					out.flush();
				}
			}
		} catch (Exception e) {
		} finally {
			try { from.close(); to.close(); } catch (Exception e) {}
		}
	}
}

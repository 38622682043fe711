/*
 * Replacement (not the real service) for the servers the app talks to: the moim, board, chat and
 * jiin TCP services, the file server, PRS, the punch rendezvous/relay, the UDP polling server and
 * the web pages. Written from the app's own callers, it keeps everything in memory and answers
 * each command from what earlier commands stored. start() runs it all on this machine and sets
 * the one setting (system property "nearbig.server") that conf/ServerInfo points every host at.
 */
package backend;

import com.melrenia.nearbig.conf.ServerInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Backend {
	public static final String HOST = "127.0.0.1";
	/** A flag in the system properties, so that start() stays idempotent across class loaders. */
	private static final String RUNNING = "nearbig.backend", OUTBOX = "nearbig.backend.sms.";

	static final Store db = new Store();
	private static final List<Closeable> open = new ArrayList<>();

	private Backend() {}

	/** Starts every service on 127.0.0.1 and points the app's hosts here; does nothing when running. */
	public static synchronized void start() {
		if (System.getProperty(RUNNING) != null) return;
		if (System.getProperty("nearbig.server") == null) System.setProperty("nearbig.server", HOST);
		try {
			open.add(tcp(ServerInfo.MOIM_SVR_PORT, new MoimServer()));
			open.add(tcp(ServerInfo.BOARD_SVR_PORT, new BoardServer()));
			open.add(tcp(ServerInfo.CHAT_SVR_PORT, new ChatServer()));
			open.add(tcp(ServerInfo.JIIN_SVR_PORT, new JiinServer()));
			open.add(FileServer.start(ServerInfo.FILE_SVR_PORT));
			open.add(PunchServer.start(ServerInfo.PUNCH_SVR_PORT));
			open.add(PrsServer.start(ServerInfo.PRS_SVR_PORT));
			open.add(poll(ServerInfo.POOLING_SVR_PORT));
			open.add(web(ServerInfo.WEB_PORT));
		} catch (Exception e) {
			stop();
			throw new IllegalStateException("backend could not start: " + e, e);
		}
		System.setProperty(RUNNING, HOST);
	}

	public static synchronized void stop() {
		for (Closeable c : open) try { c.close(); } catch (Exception e) {}
		open.clear();
		System.clearProperty(RUNNING);
	}

	/** The last text the service sent to this phone number or mail address (certification numbers). */
	public static String lastMessageTo(String address) {
		return System.getProperty(OUTBOX + address);
	}

	static Thread daemon(String name, Runnable r) {
		Thread t = new Thread(r, "backend-" + name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	static ServerSocket listen(int port) throws java.io.IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(HOST, port));
		return ss;
	}

	/** Accepts connections and hands each to its own thread. */
	static Closeable accept(int port, final java.util.function.Consumer<Socket> handler) throws java.io.IOException {
		final ServerSocket ss = listen(port);
		daemon("tcp" + port, () -> {
			while (!ss.isClosed()) {
				try {
					final Socket s = ss.accept();
					daemon("conn" + port, () -> {
						try { handler.accept(s); } finally { try { s.close(); } catch (Exception e) {} }
					});
				} catch (Exception e) {}
			}
		});
		return ss;
	}

	// ------------------------------------------------------------------ the four TCP services

	/** One request-answer exchange: 4-byte length + parameters in, 4-byte length + answer out. */
	static Closeable tcp(int port, final Svc svc) throws java.io.IOException {
		return accept(port, s -> {
			try {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				byte[] out = svc.answer(new String(body)).getBytes();
				DataOutputStream o = new DataOutputStream(s.getOutputStream());
				o.writeInt(out.length);
				o.write(out);
				o.flush();
			} catch (Exception e) {}
		});
	}

	/** A service: its seed key, the keys it hex-encodes, and its commands. */
	abstract static class Svc {
		final String key;
		final Set<String> hexIn, hexOut;

		Svc(String key, String hexIn, String hexOut) {
			this.key = key;
			this.hexIn = new HashSet<>(List.of(hexIn.split(",")));
			this.hexOut = new HashSet<>(List.of(hexOut.split(",")));
		}

		abstract Res handle(Req r) throws Exception;

		boolean hexOut(Map<String, Object> rec, String k) {
			return hexOut.contains(k) || k.contains("PSX");
		}

		String answer(String body) {
			Res res;
			try {
				Req r = new Req(this);
				for (String nv : body.split("&")) {
					int i = nv.indexOf('=');
					if (i > 0) r.p.put(nv.substring(0, i), nv.substring(i + 1));
				}
				String plain = new String(aes(key, false, unhex(r.p.remove("mParam"))));
				for (String nv : plain.split("&")) {
					int i = nv.indexOf('=');
					if (i > 0) r.p.put(nv.substring(0, i), nv.substring(i + 1));
				}
				synchronized (db) {
					r.dev = db.devices.get(r.l("udpk", -1));
					r.user = r.dev == null ? null : r.dev.user;
					res = handle(r);
				}
			} catch (Exception e) {
				res = new Res().err("80001", "server error: " + e);
			}
			return res.wire(this);
		}
	}

	/** A request's parameters, as sent (hex-encoded ones are decoded by t()). */
	static final class Req {
		final Map<String, String> p = new HashMap<>();
		final Svc svc;
		Device dev;
		User user;

		Req(Svc svc) { this.svc = svc; }

		String s(String k) { String v = p.get(k); return v == null ? "" : v; }

		String t(String k) {
			String v = s(k);
			return svc.hexIn.contains(k) || k.contains("PSX") ? text(v) : v;
		}

		long l(String k, long def) {
			try { return Long.parseLong(s(k).trim()); } catch (Exception e) { return def; }
		}

		int i(String k, int def) { return (int) l(k, def); }

		int cmd() { return i("inputMode", -9999); }
	}

	/** An answer: the header line, then one encrypted line per record (plus "ZZ" thumbnail lines). */
	static final class Res {
		String code = "0", msg = "", existNP;
		int esu;
		long hpl1;
		Integer hpi1;
		final List<Map<String, Object>> recs = new ArrayList<>();

		Map<String, Object> add(Object outputMode) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("outputMode", outputMode);
			recs.add(m);
			return m;
		}

		Res err(String code, String msg) { this.code = code; this.msg = msg; return this; }

		@SuppressWarnings("unchecked")
		String wire(Svc svc) {
			StringBuilder sb = new StringBuilder("resCode=").append(code).append("&resMsg=").append(hex(msg.getBytes()));
			if (existNP != null) sb.append("&existNP=").append(existNP);
			sb.append("&esu=").append(esu).append("&HPL1=").append(hpl1);
			if (hpi1 != null) sb.append("&HPI1=").append(hpi1);
			for (Map<String, Object> m : recs) {
				StringBuilder line = new StringBuilder();
				for (Map.Entry<String, Object> e : m.entrySet()) {
					if (e.getKey().startsWith("#") || e.getValue() == null) continue;
					String v = String.valueOf(e.getValue());
					if (line.length() > 0) line.append('&');
					line.append(e.getKey()).append('=').append(svc.hexOut(m, e.getKey()) ? hex(v.getBytes()) : v);
				}
				sb.append('\n').append(hex(aes(svc.key, true, line.toString().getBytes())));
				Object th = m.get("#thumbs");
				if (th != null) for (byte[] b : (List<byte[]>) th) sb.append("\nZZ").append(hex(b)).append("ZZ");
			}
			return sb.toString();
		}
	}

	// ------------------------------------------------------------------ encodings

	static byte[] aes(String key, boolean enc, byte[] data) {
		return aes(key.getBytes(), enc, data);
	}

	static byte[] aes(byte[] key, boolean enc, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		if (b != null) for (byte x : b) sb.append(Character.toUpperCase(Character.forDigit((x >> 4) & 15, 16)))
				.append(Character.toUpperCase(Character.forDigit(x & 15, 16)));
		return sb.toString();
	}

	static byte[] unhex(String s) {
		if (s == null) return new byte[0];
		s = s.trim();
		if (s.length() % 2 == 1) s = "0" + s;
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static String text(String hex) {
		try { return new String(unhex(hex)); } catch (Exception e) { return hex; }
	}

	static long now() { return System.currentTimeMillis() / 1000; }

	/** Phone numbers match on their digits, ignoring a leading country code or trunk zero. */
	static boolean samePhone(String a, String b) {
		String x = a == null ? "" : a.replaceAll("\\D", ""), y = b == null ? "" : b.replaceAll("\\D", "");
		if (x.length() < 7 || y.length() < 7) return x.length() > 0 && x.equals(y);
		int n = Math.min(9, Math.min(x.length(), y.length()));
		return x.substring(x.length() - n).equals(y.substring(y.length() - n));
	}

	// ------------------------------------------------------------------ what the services store

	static final class User {
		long uopk;
		String phone = "", email = "", pwd = "", name = "", lineMsg = "", birthday = "", country = "", lang = "";
		String secKey = "", pushToken = "";
		long keyExpire, joined = now();
		int regType, autoFriends;
		String[] allow = {"Y", "Y", "Y", "Y"}; // search by name, GPS, Wi-Fi, shared-file links
		byte[] photo;
		final Set<String> follows = new LinkedHashSet<>();
		final Set<Long> friends = new LinkedHashSet<>();
		final Map<String, String[]> contactGroups = new LinkedHashMap<>();
		final List<Map<String, Object>> moimEvents = new ArrayList<>(), jiinEvents = new ArrayList<>();
		final Set<Long> bookmarks = new LinkedHashSet<>();
		long moimSeq, jiinSeq;

		String memberName() { return name.length() > 0 ? name : phone; }
	}

	static final class Device {
		long udpk;
		String clientId = "";
		User user;
		final boolean[] pending = new boolean[5]; // chat, moim, schedule, jiin, board (PollingUDP order)
		InetSocketAddress publicAddr, localAddr; // from PRS registration
		String p2p = "";
	}

	static final int CHAT = 0, MOIM = 1, EVENT = 2, JIIN = 3, BOARD = 4;

	static final class Store {
		long nextId = 1000;
		final Map<Long, User> users = new LinkedHashMap<>();
		final Map<Long, Device> devices = new LinkedHashMap<>();
		final Map<String, String> certs = new HashMap<>();
		final List<String[]> reports = new ArrayList<>(); // crash reports, spam reports, service questions
		String appVer = "", appDate = "";

		long id() { return ++nextId; }

		User userByPhone(String phone) {
			for (User u : users.values()) if (u.phone.length() > 0 && samePhone(u.phone, phone)) return u;
			return null;
		}

		User userByEmail(String email) {
			for (User u : users.values()) if (u.email.length() > 0 && u.email.equalsIgnoreCase(email)) return u;
			return null;
		}

		/** Marks a category pending on every device of the user, for its next poll. */
		void notify(User u, int category) {
			for (Device d : devices.values()) if (d.user == u) d.pending[category] = true;
		}

		/** Queues a moim sync record for the user; login (moim command 0) hands it over. */
		Map<String, Object> moimEvent(User u, String outputMode) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("outputMode", outputMode);
			u.moimSeq = id();
			m.put("lastMsgId", u.moimSeq);
			u.moimEvents.add(m);
			notify(u, MOIM);
			return m;
		}

		Map<String, Object> jiinEvent(User u, String outputMode) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("outputMode", outputMode);
			u.jiinSeq = id();
			m.put("lastMsgId", u.jiinSeq);
			u.jiinEvents.add(m);
			notify(u, JIIN);
			return m;
		}

		void sms(String to, String text) {
			System.setProperty(OUTBOX + to, text);
			System.out.println("[backend] message to " + to + ": " + text);
		}
	}

	// ------------------------------------------------------------------ push (GCM)

	/**
	 * Sends an event to the account's device through the GCM stand-in when the account has a token,
	 * as the data GCMIntentService reads: s (C chat, M moim, B board), av, msg (URL-encoded), rm, mi, bno, gpk, tuopk.
	 */
	static void push(User to, Object... kv) {
		if (to == null || to.pushToken.isEmpty()) return;
		Map<String, String> data = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) data.put(String.valueOf(kv[i]), String.valueOf(kv[i + 1]));
		data.computeIfPresent("msg", (k, v) -> java.net.URLEncoder.encode(v, java.nio.charset.StandardCharsets.UTF_8));
		com.google.android.gcm.GCMRegistrar.send(to.pushToken, data);
	}

	/** A chat message to the other members of its room. */
	static void push(Set<Long> to, User from, Map<String, Object> msg) {
		for (long t : to) if (t != from.uopk) push(db.users.get(t), "s", "C", "rm", msg.get("roomNum"), "mi", msg.get("msgId"), "msg", from.memberName() + ":" + msg.get("message"));
	}

	/** A new post to everyone it is shared with. */
	static void push(BoardServer.Post p, User by) {
		for (User o : db.users.values()) if (o != by && BoardServer.visible(p, o))
			push(o, "s", "B", "av", "Y", "bno", p.bno, "tuopk", by.uopk, "msg", by.memberName() + ":" + (p.title.isEmpty() ? p.contents : p.title));
	}

	// ------------------------------------------------------------------ UDP polling

	/**
	 * PollingUDP sends 4-byte length, "000021", "2" and its 8-byte udpk; the answer is the default
	 * interval, one flag per category (1 = something is waiting), then the six state intervals.
	 */
	static Closeable poll(int port) throws java.io.IOException {
		final DatagramSocket ds = new DatagramSocket(new InetSocketAddress(HOST, port));
		daemon("poll", () -> {
			byte[] buf = new byte[64];
			while (!ds.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					ds.receive(p);
					if (p.getLength() < 19) continue;
					long udpk = ByteBuffer.wrap(p.getData(), 11, 8).getLong();
					StringBuilder flags = new StringBuilder();
					synchronized (db) {
						Device d = db.devices.get(udpk);
						for (int i = 0; i < 5; i++) {
							flags.append(d != null && d.pending[i] ? '1' : '0');
							if (d != null) d.pending[i] = false;
						}
					}
					byte[] out = ("S03" + flags + "S99S30S10S05S02S03").getBytes();
					ds.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
				} catch (Exception e) {}
			}
		});
		return ds;
	}

	// ------------------------------------------------------------------ web pages

	static Closeable web(int port) throws java.io.IOException {
		final HttpServer hs = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		hs.createContext("/", Backend::page);
		hs.createContext("/pps/", BoardServer::image);
		hs.start();
		return () -> hs.stop(0);
	}

	private static void page(HttpExchange x) throws java.io.IOException {
		String path = x.getRequestURI().getPath(), q = x.getRequestURI().getRawQuery();
		Map<String, String> qp = form(q);
		String body;
		int status = 200;
		synchronized (db) {
			if (path.startsWith("/agree/agree")) {
				boolean privacy = path.contains("agree2");
				body = html(privacy ? "Privacy policy" : "Terms of service", privacy
						? "<p>The service keeps your phone number, e-mail address, profile and the groups, posts, chats and"
							+ " schedules you share, only to deliver them to the members you share them with.</p>"
						: "<p>Accounts are tied to a phone number. Posts, comments and chats are visible to the members they"
							+ " are shared with. Members may leave a group or delete their account at any time.</p>");
			} else if (path.equals("/nbm/cer/cca.jsp")) {
				User u = db.users.get(parse(qp.get("u")));
				MoimServer.Moim m = MoimServer.moims.get(parse(qp.get("g")));
				body = html("Company group registration", u == null || m == null ? "<p>Unknown user or group.</p>"
						: "<p>" + esc(u.memberName()) + " asks to register the group <b>" + esc(m.title)
							+ "</b> as a company group. The request is on record.</p>");
				if (u != null && m != null) db.reports.add(new String[] {"company", String.valueOf(u.uopk), String.valueOf(m.gpk)});
			} else if (Operator.item(path) != null) { // a popup notice's or a banner's page
				body = html(Operator.item(path)[3], Operator.item(path)[4]);
			} else if (path.endsWith("/clientRealLog.jsp")) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				x.getRequestBody().transferTo(bo);
				if (bo.size() > 0) db.reports.add(new String[] {"crash", bo.toString()});
				body = "OK";
			} else {
				status = 404;
				body = html("Not found", "");
			}
		}
		byte[] b = body.getBytes("UTF-8");
		x.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8" : "text/plain");
		x.sendResponseHeaders(status, b.length);
		try (OutputStream o = x.getResponseBody()) { o.write(b); }
	}

	static Map<String, String> form(String q) {
		Map<String, String> m = new HashMap<>();
		if (q != null) for (String nv : q.split("&")) {
			int i = nv.indexOf('=');
			if (i > 0) m.put(nv.substring(0, i), java.net.URLDecoder.decode(nv.substring(i + 1), java.nio.charset.StandardCharsets.UTF_8));
		}
		return m;
	}

	static long parse(String s) {
		try { return Long.parseLong(s.trim()); } catch (Exception e) { return -1; }
	}

	static long parse16(String s) {
		try { return Long.parseLong(s.trim(), 16); } catch (Exception e) { return -1; }
	}

	private static String html(String title, String body) {
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static byte[] readBytes(ByteBuffer b, int n) {
		byte[] x = new byte[Math.max(0, Math.min(n, b.remaining()))];
		b.get(x);
		return x;
	}

	static byte[] readAll(InputStream in, int n) throws java.io.IOException {
		byte[] b = new byte[n];
		new DataInputStream(in).readFully(b);
		return b;
	}
}

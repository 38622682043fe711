/*
 * Replacement for the presence server (PRSRequest, PresenceManager): devices register where and
 * how they can be reached (UDP, AES); others query that record by device key. Also answers the
 * jiin searches for people on the same Wi-Fi or nearby.
 */
package backend;

import static backend.Backend.db;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

final class PrsServer {
	private static final String KEY = "YOUR_SEED_KEY_16";
	/** udpk -> slots 0..13 in the order PRSData reads them, plus lat, lng and SSID. */
	static final Map<Long, String[]> presence = new LinkedHashMap<>();
	/** Where each registered field of "~udpk;..." goes among the slots (-1: not kept, 14-16: lat, lng, ssid). */
	private static final int[] REGISTER = {0, 7, 8, 2, -1, -1, -1, 10, 4, 5, 11, 6, 1, 3, 14, 15, 12, 16, -1, -1, -1, 13};

	static Closeable start(int port) throws java.io.IOException {
		final DatagramSocket ds = new DatagramSocket(new InetSocketAddress(Backend.HOST, port));
		Backend.daemon("prs", () -> {
			byte[] buf = new byte[2048];
			while (!ds.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					ds.receive(p);
					byte[] in = java.util.Arrays.copyOf(p.getData(), p.getLength());
					boolean plain = in.length > 2 && in[0] == '^' && in[in.length - 1] == '\n'; // failed punch ids come unencrypted
					String cmd = new String(plain ? in : Backend.aes(KEY, false, in)).trim();
					for (String reply : answer(cmd, p.getAddress())) { // "&" and "^" are answered unencrypted
						byte[] out = plain || cmd.startsWith("&") ? reply.getBytes() : Backend.aes(KEY, true, reply.getBytes());
						ds.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
					}
				} catch (Exception e) {}
			}
		});
		return ds;
	}

	/** "A" and the address bytes in reverse order, as PRSData writes an IPv4 address. */
	static String prsAddr(InetAddress a) {
		byte[] b = a.getAddress();
		StringBuilder sb = new StringBuilder("A");
		for (int i = b.length - 1; i >= 0; i--) sb.append(String.format("%02X", b[i]));
		return sb.toString();
	}

	private static java.util.List<String> answer(String cmd, InetAddress from) {
		java.util.List<String> out = new java.util.ArrayList<>();
		String ext = prsAddr(from);
		synchronized (db) {
			if (cmd.startsWith("~")) { // register: "O:" external address; refresh seconds; punch id
				String[] f = cmd.substring(1).split(";", -1);
				long udpk = Backend.parse16(f[0]);
				if (!db.devices.containsKey(udpk)) { out.add("X"); return out; }
				String[] s = presence.computeIfAbsent(udpk, k -> new String[17]);
				for (int i = 0; i < f.length && i < REGISTER.length; i++) if (REGISTER[i] >= 0) s[REGISTER[i]] = f[i];
				s[9] = ext;
				out.add("O:" + ext + ";60;" + s[13]);
			} else if (cmd.startsWith("&")) { // punch id: "&udpk;punchId[,target;failed punch id,...]"; "O" and the targets' punch ids
				String[] f = cmd.substring(1).split(",");
				long udpk = Backend.parse16(f[0].split(";")[0]);
				if (!db.devices.containsKey(udpk)) { out.add("X"); return out; }
				presence.computeIfAbsent(udpk, k -> new String[17])[13] = f[0].split(";", -1)[1];
				StringBuilder sb = new StringBuilder("O");
				for (int i = 1; i < f.length; i++) {
					String[] s = presence.get(Backend.parse16(f[i].split(";")[0]));
					if (s != null && s[13] != null) sb.append(f[i].split(";")[0]).append(';').append(s[13]).append(',');
				}
				out.add(sb.toString());
			} else if (cmd.startsWith("^")) { // failed punch ids sent again: answered, nothing to keep
				out.add("O");
			} else if (cmd.startsWith("?") || cmd.startsWith("@")) { // who: one "*" record per known device, then "end"
				for (String t : cmd.substring(1).split("[;\t]")) {
					String[] s = presence.get(Backend.parse16(t.split(",")[0]));
					if (s != null) out.add("*" + record(s));
				}
				out.add("end " + ext);
			} else if (cmd.startsWith("+")) { // linker states: udpk,punchid,logged in to punch,transfer state
				StringBuilder sb = new StringBuilder("+");
				for (String t : cmd.substring(1).split("[;\t]")) {
					long udpk = Backend.parse16(t.split(",")[0]);
					String[] s = presence.get(udpk);
					if (s != null) sb.append(udpk).append(',').append(s[13]).append(',')
							.append(PunchServer.online(udpk) ? 1 : 0).append(',').append(s[2]).append("\r\n");
				}
				out.add(sb.toString());
			}
		}
		return out;
	}

	static String record(String[] s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 14; i++) sb.append(i > 0 ? ";" : "").append(s[i] == null ? "" : s[i]);
		return sb.toString();
	}

	/** Jiin 101/102: people on the Wi-Fi (BSSID) given; 103: people registered near the GPS point. */
	static Backend.Res near(Backend.Res res, Backend.User u, int cmd, String bssid, String gps) {
		String mac = bssid.replace(":", "").toLowerCase();
		String[] at = gps.split("[;,]");
		for (Map.Entry<Long, String[]> e : presence.entrySet()) {
			Backend.Device d = db.devices.get(e.getKey());
			if (d == null || d.user == null || d.user == u) continue;
			String[] s = e.getValue();
			boolean hit = cmd == 103
					? at.length >= 2 && "Y".equals(d.user.allow[1]) && close(s[14], s[15], at[0], at[1])
					: mac.length() > 0 && mac.equals(String.valueOf(s[12]).toLowerCase()) && "Y".equals(d.user.allow[2]);
			if (hit) JiinServer.found(res, d.user, u);
		}
		return res;
	}

	private static boolean close(String lat, String lng, String lat2, String lng2) {
		try {
			double a = Double.parseDouble(lat), b = Double.parseDouble(lng), c = Double.parseDouble(lat2), d = Double.parseDouble(lng2);
			return Math.abs(a) <= 90 && Math.abs(a - c) < 0.01 && Math.abs(b - d) < 0.01; // about 1 km
		} catch (Exception e) {
			return false;
		}
	}
}

/*
 * Replacement for the attachment file server (AttachFileRequest): chunked uploads and downloads
 * of chat, board, reply, Wi-Fi tag, service-question and shared files, their thumbnails, and the
 * presence rule file, kept in memory. A finished chat upload becomes a chat message.
 */
package backend;

import static backend.Backend.db;
import static backend.Backend.now;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class FileServer {
	/** The seed keys the app's callers hand to AttachFileRequest; a request is read with the one that fits. */
	private static final List<String> KEYS = List.of("DIEKLKJLSKJEIFTH", "YOUR_16CHAR_KEY_", "YOUR_AES_KEY_16B", "YOUR_SEED_KEY_16",
			"REPLACE_WITH_KEY", "PLACEHOLDER__KEY", "YOUR_ATTACH_FILE");
	private static final List<String> MODES = List.of("0003", "0004", "1001", "1002", "1003", "1004", "1012", "1014", "1102",
			"3001", "3002", "6001", "6002", "6102", "8002", "9002", "9101");
	static final Map<Long, StoredFile> files = new LinkedHashMap<>();

	static final class StoredFile {
		long id, owner, room, msgId, secKeyVer, timer;
		int type, w, h, size, isSecure, emoticon;
		byte[] name = new byte[0], msg = new byte[0], extra;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] thumb;

		boolean done() { return data.size() >= size; }
	}

	static Closeable start(int port) throws java.io.IOException {
		return Backend.accept(port, s -> {
			try {
				DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				while (true) { // AttachFileRequest may send several chunks over one connection
					int len = in.readInt();
					byte[] frame = Backend.readAll(in, len);
					byte[] answer = answer(ByteBuffer.wrap(frame, 14, len - 14).slice());
					out.writeInt(answer.length);
					out.write(answer);
					out.flush();
				}
			} catch (Exception e) { if (!(e instanceof java.io.EOFException)) e.printStackTrace(); }
		});
	}

	/** version(6), message type, request mode, then the AES body; answer: code, message, AES body. */
	private static byte[] answer(ByteBuffer enc) {
		byte[] e = new byte[enc.remaining()];
		enc.get(e);
		String key = null;
		ByteBuffer b = null;
		for (String k : KEYS) {
			try {
				byte[] plain = Backend.aes(k, false, e);
				if (plain.length >= 284 && MODES.contains(new String(plain, 280, 4))) { key = k; b = ByteBuffer.wrap(plain); break; }
			} catch (Exception x) {}
		}
		if (b == null) return result(7001, "The request could not be read.", null, null);
		long udpk = b.getLong();
		b.position(280);
		String mode = new String(Backend.readBytes(b, 4));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		try {
			synchronized (db) {
				Backend.Device dev = db.devices.get(udpk);
				if (dev == null) return result(5, "This device is not registered.", null, null);
				String err = handle(mode, b, d, dev.user);
				if (err != null) return result(12, err, null, null);
			}
			d.flush();
		} catch (Exception x) {
			return result(7001, "The request could not be read: " + x, null, null);
		}
		return result(0, "", mode.equals("8002") ? null : key, o.toByteArray());
	}

	private static byte[] result(int code, String msg, String key, byte[] body) {
		byte[] m = msg.getBytes(), x = body == null ? new byte[0] : key == null ? body : Backend.aes(key, true, body);
		return ByteBuffer.allocate(8 + m.length + x.length).putInt(code).putInt(m.length).put(m).put(x).array();
	}

	private static String handle(String mode, ByteBuffer b, DataOutputStream d, Backend.User u) throws Exception {
		switch (mode) {
		case "0003": { // chat attachment, in chunks; the last one makes the message
			long room = b.getLong();
			int type = b.getInt();
			StoredFile f = part(b.getLong(), u, type);
			f.room = room;
			byte[] name = Backend.readBytes(b, b.getInt()), msg = Backend.readBytes(b, b.getInt());
			if (name.length > 0) f.name = name;
			if (msg.length > 0) f.msg = msg;
			chunk(f, b);
			f.timer = b.getInt();
			f.isSecure = b.getInt();
			byte[] extra = Backend.readBytes(b, b.getInt());
			if (extra.length > 0) f.extra = extra;
			f.emoticon = b.getInt();
			f.secKeyVer = b.getLong();
			if (f.done() && f.msgId == 0) {
				String err = ChatServer.fileMessage(f, u);
				if (err != null) return err;
			}
			d.writeLong(f.id);
			d.writeLong(f.msgId);
			d.writeInt((int) now());
			return null;
		}
		case "1001": case "1003": case "6001": case "9101": {
			long no = b.getLong();
			if (mode.equals("9101")) b.getInt();
			StoredFile f = part(no, u, b.getInt());
			byte[] name = Backend.readBytes(b, b.getInt());
			if (name.length > 0) f.name = name;
			f.w = b.getInt();
			f.h = b.getInt();
			chunk(f, b);
			if (mode.startsWith("100")) {
				f.isSecure = b.getInt();
				f.secKeyVer = b.getLong();
				byte[] extra = Backend.readBytes(b, b.getInt());
				if (extra.length > 0) f.extra = extra;
			}
			d.writeLong(f.id);
			return null;
		}
		case "3001": { // a shared file sent up for the member who asked for it
			StoredFile f = part(b.getLong(), u, 0);
			b.getLong();
			chunk(f, b);
			d.writeLong(f.id);
			return null;
		}
		case "0004": case "1002": case "1004": case "6002": case "3002": {
			if (mode.equals("0004")) b.getLong();
			StoredFile f = files.get(b.getLong());
			if (f == null || !f.done()) return "The file does not exist.";
			int off = Math.max(0, b.getInt()), n = Math.min(Math.max(0, b.getInt()), f.size - Math.min(off, f.size));
			if (n == 0 && off < f.size) n = f.size - off;
			if (mode.startsWith("10") || mode.equals("6002")) { d.writeInt(f.name.length); d.write(f.name); }
			d.writeInt(f.size);
			d.writeInt(off);
			d.writeInt(n);
			d.write(f.data.toByteArray(), off, n);
			if (!mode.startsWith("3") && !mode.equals("6002")) { d.writeInt(f.isSecure); d.writeLong(f.secKeyVer); }
			return null;
		}
		case "1012": case "1014": case "6102": case "1102": {
			byte[] t = thumb(b.getLong());
			if (t == null) return "There is no thumbnail.";
			d.writeInt(t.length);
			d.write(t);
			if (mode.startsWith("101")) { d.writeInt(0); d.writeLong(0); }
			return null;
		}
		case "8002": return "No emoticon sets are published.";
		case "9002": return "No newer presence rule is published.";
		}
		return "Unknown request " + mode + ".";
	}

	/** The upload a chunk belongs to: fileno 0 starts one, later chunks carry the number given back. */
	private static StoredFile part(long no, Backend.User u, int type) {
		StoredFile f = files.get(no);
		if (f == null || f.owner != u.uopk) {
			f = new StoredFile();
			f.id = db.id();
			f.owner = u.uopk;
			f.type = type;
			files.put(f.id, f);
		}
		return f;
	}

	private static void chunk(StoredFile f, ByteBuffer b) {
		f.size = b.getInt();
		int off = b.getInt(), n = b.getInt();
		byte[] part = Backend.readBytes(b, n);
		if (off == f.data.size()) f.data.write(part, 0, part.length);
		f.thumb = null;
	}

	/** A picture's thumbnail: what the client made for an encrypted one, else the picture scaled down. */
	static byte[] thumb(long fileId) {
		StoredFile f = files.get(fileId);
		if (f == null || !f.done()) return null;
		if (f.thumb == null) f.thumb = f.extra != null && f.isSecure == 1 ? f.extra : scaled(f.data.toByteArray());
		return f.thumb;
	}

	private static byte[] scaled(byte[] img) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(img));
			if (src == null) return null;
			double k = Math.min(1.0, 200.0 / Math.max(src.getWidth(), src.getHeight()));
			BufferedImage t = new BufferedImage(Math.max(1, (int) (src.getWidth() * k)), Math.max(1, (int) (src.getHeight() * k)), BufferedImage.TYPE_INT_RGB);
			t.getGraphics().drawImage(src.getScaledInstance(t.getWidth(), t.getHeight(), java.awt.Image.SCALE_SMOOTH), 0, 0, null);
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ImageIO.write(t, "jpg", o);
			return o.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
}

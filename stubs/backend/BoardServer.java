/*
 * Replacement for the board service (BoardProtocolHelper): posts with their share targets,
 * replies, likes, bookmarks and albums, in memory. Attachments live in the FileServer.
 */
package backend;

import static backend.Backend.db;
import static backend.Backend.now;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers board commands, chosen by the request's inputMode, from static in-memory maps of posts
 * and albums; handle runs inside the synchronized (db) block that Backend.Svc.answer holds, and
 * image() takes the same lock itself. Writing a post copies the request's parameters onto a Post
 * and takes a new number from db.id(). It then marks the board category pending, through
 * db.notify, for the accounts the post is shared with, so their next UDP poll reports it; a new
 * post is also passed to Backend.push. A new reply marks only the post's writer pending. Reads go
 * through visible(), which walks the '%'-separated 'type;key' targets. list() and images() walk
 * posts newest first and break at the first match past the page size, which sets existNP to Y.
 * Attachments are rebuilt on each read from FileServer entries, ChatServer shared-file groups and
 * the cloud and link fields, with at most 20 thumbnails per record.
 */
final class BoardServer extends Backend.Svc {
	static final Map<Long, Post> posts = new LinkedHashMap<>();
	static final Map<Long, Album> albums = new LinkedHashMap<>();

	static class Post {
		long bno, writer, udpk, time = now(), mtime = now(), sgseq, secKeyVer;
		int mver = 1, timer, qs;
		String title = "", contents = "", fileIds = "", useGps = "0", lat = "", lng = "", locName = "", targets = "0";
		String gName = "", cld = "", link = "", tags = "", wifiTags = "", isSecret = "N", encTitle = "", encContents = "";
		final Map<Long, Long> likes = new LinkedHashMap<>(); // uopk -> time
		final Map<Long, Post> replies = new LinkedHashMap<>();
		long parent;
		String replyTo = "";
	}

	static final class Album {
		long key, owner, time = now();
		String name = "", memo = "", targets = "0";
		final List<String> files = new ArrayList<>();
	}

	BoardServer() {
		super("ADT_KEY_PLACEHOL", "title,contents,write_name,fileName,locName,gName", "title,contents,write_name,fileName,locName,gName");
	}

	@Override
	Backend.Res handle(Backend.Req r) {
		Backend.Res res = new Backend.Res();
		Backend.User u = r.user;
		if (u == null) return res.err("5", "This device is not registered.");
		int cmd = r.cmd();
		switch (cmd) {
		case 0: return res;
		case 90: case 91: case 93: case 101: case 103: case 403: return list(r, res, u, cmd);
		case 111: case 115: {
			Post p = cmd == 111 ? new Post() : posts.get(r.l("bno", -1));
			if (p == null) return res.err("12", "The post does not exist.");
			if (cmd == 115 && p.writer != u.uopk) return res.err("14", "Only its writer can change the post.");
			if (cmd == 111) {
				p.bno = db.id();
				p.writer = u.uopk;
				p.udpk = r.dev.udpk;
				posts.put(p.bno, p);
			} else {
				p.mver++;
				p.mtime = now();
			}
			p.title = r.t("title");
			p.contents = r.t("contents");
			p.encTitle = r.s("PBX1");
			p.encContents = r.s("PBX2");
			p.useGps = r.s("useGps");
			p.lat = r.s("latitude");
			p.lng = r.s("longitude");
			p.locName = r.t("locName");
			p.fileIds = r.s("fileIds");
			p.targets = r.s("targetPks");
			long sg = r.l("sg_seq", 0);
			if (sg == -1) sg = sharedGroup(r, u, p.targets); // the post's shared files, kept on the writer's device
			if (sg != -2) p.sgseq = sg; // -2: an edit keeps the group it had
			p.gName = r.t("gName");
			p.cld = r.s("PS1");
			p.link = r.s("PS2");
			p.timer = r.i("PI1", 0);
			p.qs = r.i("PI2", 0);
			p.tags = r.s("PS3");
			p.wifiTags = r.s("PS4");
			p.isSecret = r.s("PS5").length() > 0 ? r.s("PS5") : "N";
			p.secKeyVer = r.l("PL1", 0);
			Map<String, Object> m = res.add(111);
			m.put("bno", p.bno);
			m.put("sg_seq", p.sgseq);
			tell(p, u);
			if (cmd == 111) Backend.push(p, u);
			return res;
		}
		case 116: {
			Post p = posts.get(r.l("bno", -1));
			if (p == null || p.writer != u.uopk) return res.err("14", "Only its writer can change the post.");
			p.targets = r.s("targetPks");
			p.wifiTags = r.s("PS4");
			p.mtime = now();
			tell(p, u);
			return res;
		}
		case 117: {
			Post p = posts.get(r.l("bno", -1));
			if (p == null || p.writer != u.uopk) return res.err("14", "Only its writer can delete the post.");
			posts.remove(p.bno);
			return res;
		}
		case 118:
			for (Post p : posts.values()) if (p.writer == u.uopk) { p.useGps = "0"; p.lat = p.lng = p.locName = ""; }
			return res;
		case 119: {
			Post p = posts.get(r.l("bno", -1));
			if (p == null || !visible(p, u)) return res.err("12", "The post does not exist.");
			post(res.add(103), p, u);
			return res;
		}
		case 102: case 190: return res;
		case 170: case 171: case 177: {
			Post p = posts.get(r.l("bno", -1));
			if (p == null || !visible(p, u)) return res.err("12", "The post does not exist.");
			if (cmd == 171) p.likes.put(u.uopk, now());
			if (cmd == 177) p.likes.remove(u.uopk);
			if (cmd != 170) {
				counts(res.add(161), p, u);
				if (cmd == 171 && p.writer != u.uopk) db.notify(db.users.get(p.writer), Backend.BOARD);
				return res;
			}
			for (Map.Entry<Long, Long> e : p.likes.entrySet()) {
				Backend.User o = db.users.get(e.getKey());
				if (o == null) continue;
				Map<String, Object> m = res.add(170);
				m.put("symno", p.bno);
				m.put("write_uopk", o.uopk);
				m.put("write_phone", o.phone);
				m.put("write_name", o.memberName());
				m.put("PI1", e.getValue());
				m.put("PI2", JiinServer.fType(u, o) == 5 ? 1 : 0);
			}
			return res;
		}
		case 203: case 211: case 215: case 216: case 217: return reply(r, res, u, cmd);
		case 411: case 417: {
			Post p = posts.get(r.l("PL1", -1));
			if (p == null) return res.err("12", "The post does not exist.");
			if (cmd == 411) u.bookmarks.add(p.bno); else u.bookmarks.remove(p.bno);
			return res;
		}
		case 419: {
			StringBuilder sb = new StringBuilder();
			for (long b : u.bookmarks) if (posts.containsKey(b)) sb.append(b).append('%');
			res.add(419).put("PS1", sb.toString());
			return res;
		}
		case 121: case 123: case 125: case 127: case 366: case 368: case 370: return images(r, res, u, cmd);
		case 301: case 311: case 316: case 331: case 336: case 361: return album(r, res, u, cmd);
		}
		return res.err("90000", "Unknown command " + cmd + ".");
	}

	/** Whether the share targets ("type;key%...", or "0" for all) let this user see the post. */
	static boolean visible(Post p, Backend.User u) {
		return p.writer == u.uopk || visible(p.targets, p.writer, u);
	}

	/** Target types as ProtocolTools writes them: 0 all, 1 group, 2 member (-1 friends), 3 only me, 10 SNS, 11 Wi-Fi, 20 phone. */
	static boolean visible(String targets, long writer, Backend.User u) {
		if (writer == u.uopk || targets == null || targets.trim().length() == 0 || targets.trim().equals("0")) return true;
		Backend.User w = db.users.get(writer);
		for (String t : targets.split("%")) {
			String[] f = t.split(";", -1);
			long key = f.length > 1 ? Backend.parse(f[1]) : Backend.parse(f[0]);
			switch (f.length > 1 ? f[0].trim() : "") {
			case "0": case "10": return true;
			case "1": {
				MoimServer.Moim m = MoimServer.moims.get(key);
				MoimServer.Member x = m == null ? null : m.member(u.uopk);
				if (x != null && x.status > 0) return true;
				break;
			}
			case "2": case "11": if (key == u.uopk || key == -1 && (f[0].equals("11") || w != null && w.friends.contains(u.uopk))) return true; break;
			case "3": break;
			case "20": if (Backend.samePhone(f[1], u.phone)) return true; break;
			default: if (key == u.uopk) return true;
			}
		}
		return false;
	}

	/** A post reaches the poll of every account it is shared with. */
	private static void tell(Post p, Backend.User by) {
		for (Backend.User o : db.users.values()) if (o != by && visible(p, o)) db.notify(o, Backend.BOARD);
	}

	private Backend.Res list(Backend.Req r, Backend.Res res, Backend.User u, int cmd) {
		boolean paged = cmd == 91 || cmd == 93;
		long last = paged ? r.l("PL1", 0) : r.l("lastBno", 0);
		int size = Math.max(1, paged ? r.i("PI1", 20) : r.i("pageListSize", 20));
		String sType = r.s("sType"), q = cmd == 91 ? r.t("PSX1").toLowerCase() : "", mac = cmd == 93 ? r.t("PSX1") : "";
		long target = r.l("targetPk", -1);
		String exist = paged ? r.s("PS3") : r.s("existBno");
		List<Post> l = new ArrayList<>(posts.values());
		Collections.reverse(l);
		int n = 0;
		for (Post p : l) {
			if (last > 0 && ("P".equals(r.s("listMode")) ? p.bno < last : p.bno >= last) || !visible(p, u)) continue; // P: from last on up
			if (cmd == 403 && !u.bookmarks.contains(p.bno)) continue;
			if ((cmd == 101 || cmd == 103) && ("3".equals(sType) || "1".equals(sType) && MoimServer.moims.containsKey(target)) && target > 0 // one group's posts (1: a group's board), or one member's
					&& (MoimServer.moims.containsKey(target) ? !(p.targets + "%").contains("1;" + target + "%") && !(p.targets + ";").contains("1;" + target + ";") : p.writer != target)) continue;
			if (q.startsWith("#") ? java.util.Arrays.stream(p.tags.split("%")).noneMatch(t -> Backend.text(t).equalsIgnoreCase(q.substring(1))) // a tag
					: q.length() > 0 && !(p.contents + " " + p.title).toLowerCase().contains(q)) continue;
			if (cmd == 93 && (mac.length() == 0 || java.util.Arrays.stream(p.wifiTags.split("%")).noneMatch(t -> t.split(";").length > 1 && Backend.text(t.split(";")[1]).equalsIgnoreCase(mac)))) continue; // ssidHex;bssidHex%
			if (cmd == 91 && "1".equals(r.s("PI2")) && !u.friends.contains(p.writer) && p.writer != u.uopk) continue;
			if (n++ == size) { res.existNP = "Y"; break; }
			post(res.add(103), p, u);
		}
		if (res.existNP == null) res.existNP = "N";
		for (String b : exist.split("[,%;]")) {
			long bno = Backend.parse(b);
			Post p = posts.get(bno);
			if (bno > 0 && (p == null || !visible(p, u))) res.add(106).put("bno", bno);
		}
		return res;
	}

	static void counts(Map<String, Object> m, Post p, Backend.User u) {
		m.put("bno", p.bno);
		m.put("repCnt", p.replies.size());
		m.put("symCnt", p.likes.size());
		m.put("isSym", p.likes.containsKey(u.uopk) ? 1 : 0);
	}

	static void post(Map<String, Object> m, Post p, Backend.User u) {
		Backend.User w = db.users.get(p.writer);
		counts(m, p, u);
		m.put("mver", p.mver);
		m.put("title", p.title);
		m.put("contents", p.contents);
		m.put("write_uopk", p.writer);
		m.put("write_udpk", p.udpk);
		m.put("write_phone", w == null ? "" : w.phone);
		m.put("write_name", w == null ? "" : w.memberName());
		m.put("PI1", p.time);
		m.put("fileIds", attaches(m, p, "existThumbnail"));
		m.put("useGps", p.useGps);
		m.put("latitude", p.lat);
		m.put("longitude", p.lng);
		m.put("locName", p.locName);
		m.put("bType", 0);
		m.put("isShare", p.targets.equals("0") ? 0 : 1);
		m.put("targetPks", p.targets);
		m.put("PI2", p.mtime);
		m.put("PI3", p.timer);
		m.put("PI4", p.qs);
		m.put("PS2", p.wifiTags);
		m.put("PS3", p.isSecret);
		m.put("PBX1", p.encTitle);
		m.put("PBX2", p.encContents);
		m.put("PL2", p.secKeyVer);
		m.put("PI6", w != null && JiinServer.fType(u, w) == 5 ? 1 : 0);
	}

	/** A new shared-file group for a post (sg_seq -1), with the files named in HPS2. */
	private static long sharedGroup(Backend.Req r, Backend.User u, String targets) {
		ChatServer.SGroup g = new ChatServer.SGroup();
		g.seq = db.id();
		g.owner = u.uopk;
		g.name = r.t("gName");
		g.targets = targets;
		ChatServer.sgroups.put(g.seq, g);
		ChatServer.addFiles(g, u, r.dev, r.s("HPS2"));
		return g.seq;
	}

	/**
	 * The attachments as the app reads them, "fileId;fileType;existThumb;w;h%" each, with their
	 * thumbnails in the same order: the uploaded files (a picture scaled down, a schedule's or
	 * contact's text), then the shared files (type 11, a line per file), cloud links (21) and the
	 * link preview (31).
	 */
	private static String attaches(Map<String, Object> m, Post p, String countKey) {
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (String f : p.fileIds.split("%")) {
			FileServer.StoredFile x = FileServer.files.get(Backend.parse(f.split(";")[0]));
			if (x == null) continue;
			byte[] t = x.type == 4 || x.type == 5 ? x.data.toByteArray() : FileServer.thumb(x.id);
			if (t != null && n < 20) { MoimServer.thumb(m, t); n++; } else t = null;
			sb.append(x.id).append(';').append(x.type).append(';').append(t == null ? 0 : 1).append(';').append(x.w).append(';').append(x.h).append('%');
		}
		StringBuilder lines = new StringBuilder();
		for (ChatServer.SFile f : ChatServer.sfiles.values()) if (p.sgseq > 0 && f.sgseq == p.sgseq)
			lines.append(lines.length() > 0 ? "\n" : "").append(String.join("\b\f\t", String.valueOf(f.id), String.valueOf(f.size), f.name, f.type, String.valueOf(f.uid), "N", "0"));
		String[][] extra = { { "11", lines.toString() }, { "21", p.cld }, { "31", p.link } };
		for (String[] e : extra) if (e[1].length() > 0 && n < 20) {
			MoimServer.thumb(m, e[1].getBytes());
			n++;
			sb.append(p.bno).append(';').append(e[0]).append(";1;0;0%");
		}
		m.put(countKey, n);
		return sb.toString();
	}

	private Backend.Res reply(Backend.Req r, Backend.Res res, Backend.User u, int cmd) {
		Post p = posts.get(r.l("PL1", -1));
		if (p == null || !visible(p, u)) return res.err("12", "The post does not exist.");
		if (cmd == 203) {
			long last = r.l("PL2", 0);
			int size = Math.max(1, r.i("PI1", 50)), n = 0;
			for (Post c : p.replies.values()) {
				if (last > 0 && c.bno <= last) continue;
				if (c.targets.equals("1") && c.writer != u.uopk && p.writer != u.uopk) continue; // for the post's writer only
				if (n++ == size) { res.existNP = "Y"; break; }
				replyRec(res.add(203), c, u);
			}
			counts(res.add(161), p, u);
			return res;
		}
		Post c = cmd == 211 ? new Post() : p.replies.get(r.l("PL2", -1));
		if (c == null) return res.err("12", "The reply does not exist.");
		if (cmd != 211 && c.writer != u.uopk && !(cmd == 217 && p.writer == u.uopk)) return res.err("14", "Only its writer can change the reply.");
		if (cmd == 217) {
			p.replies.remove(c.bno);
		} else if (cmd == 216) {
			c.targets = r.s("PI1");
			c.replyTo = r.s("PS5");
		} else {
			if (cmd == 211) {
				c.bno = db.id();
				c.writer = u.uopk;
				c.udpk = r.dev.udpk;
				c.parent = p.bno;
				p.replies.put(c.bno, c);
			} else {
				c.mver++;
				c.mtime = now();
			}
			c.contents = r.t("PSX1");
			c.encContents = r.s("PBX1");
			c.fileIds = r.s("PS1");
			c.targets = r.s("PI1");
			c.gName = r.t("PSX2");
			c.cld = r.s("PS3");
			c.link = r.s("PS4");
			c.timer = r.i("PI2", 0);
			c.replyTo = r.s("PS5");
			c.qs = r.i("PI3", 0);
			c.isSecret = r.s("PS6").length() > 0 ? r.s("PS6") : "N";
			c.secKeyVer = r.l(cmd == 211 ? "PL3" : "PL4", 0);
			res.add(211).put("PL1", c.bno);
			if (p.writer != u.uopk) db.notify(db.users.get(p.writer), Backend.BOARD);
		}
		counts(res.add(161), p, u);
		return res;
	}

	private static void replyRec(Map<String, Object> m, Post c, Backend.User u) {
		Backend.User w = db.users.get(c.writer);
		m.put("PL1", c.bno);
		m.put("PI2", c.mver);
		m.put("PSX1", c.contents);
		m.put("PL2", c.writer);
		m.put("PL3", c.udpk);
		m.put("PS1", w == null ? "" : w.phone);
		m.put("PSX2", w == null ? "" : w.memberName());
		m.put("PI4", c.time);
		m.put("PS3", attaches(m, c, "PI3"));
		m.put("PI1", c.targets.equals("0") ? 0 : 1);
		m.put("PI5", c.mtime);
		m.put("PI6", c.timer);
		m.put("PS5", c.replyTo);
		m.put("PI7", "1".equals(c.targets) ? 1 : 0);
		m.put("PI8", c.qs);
		m.put("PS6", c.isSecret);
		m.put("PBX1", c.encContents);
		m.put("PL4", c.secKeyVer);
		m.put("PI9", w != null && JiinServer.fType(u, w) == 5 ? 1 : 0);
	}

	// ------------------------------------------------------------------ gallery

	/** Image attachments of the posts this user can see (sType 1: of one writer). */
	private Backend.Res images(Backend.Req r, Backend.Res res, Backend.User u, int cmd) {
		List<String[]> files = new ArrayList<>(); // fileId, writer, time, bno, album
		List<Post> l = new ArrayList<>(posts.values());
		Collections.reverse(l);
		long target = r.l(cmd >= 366 ? "PL1" : "targetPk", -1);
		boolean one = "1".equals(cmd >= 366 ? r.s("PI1") : r.s("sType"));
		if (cmd == 366) {
			Album a = albums.get(r.l("PL2", -1));
			if (a == null || !visible(a.targets, a.owner, u)) return res.err("12", "The album does not exist.");
			for (String f : a.files) files.add(new String[] {f, String.valueOf(a.owner), String.valueOf(a.time), "0", String.valueOf(a.key)});
		} else for (Post p : l) {
			if (!visible(p, u) || one && p.writer != target) continue;
			for (String f : p.fileIds.split("%")) if (FileServer.thumb(Backend.parse(f.split(";")[0])) != null)
				files.add(new String[] {f.split(";")[0], String.valueOf(p.writer), String.valueOf(p.time), String.valueOf(p.bno), "0"});
		}
		if (cmd == 370) {
			for (String f : r.s("PS1").split("[%;,]")) {
				byte[] t = FileServer.thumb(Backend.parse(f));
				if (t == null) continue;
				Map<String, Object> m = res.add(370);
				m.put("fileId", f);
				MoimServer.thumb(m, t);
			}
			return res;
		}
		if (cmd == 123 || cmd == 125) { // counts per month, or per place
			Map<String, Integer> per = new LinkedHashMap<>();
			for (String[] f : files) {
				String k = cmd == 123 ? new java.text.SimpleDateFormat("yyyyMM").format(new java.util.Date(Long.parseLong(f[2]) * 1000)) : locOf(f[3]);
				per.merge(k, 1, Integer::sum);
			}
			for (Map.Entry<String, Integer> e : per.entrySet()) {
				Map<String, Object> m = res.add(cmd);
				m.put("search", e.getKey());
				m.put("fileCnt", e.getValue());
			}
			return res;
		}
		long last = r.l(cmd == 121 ? "lastFileId" : cmd == 127 ? "firstFileId" : cmd == 366 ? "PL3" : "PL2", 0);
		int size = Math.max(1, r.i(cmd >= 366 ? "PI2" : "pageListSize", 30)), n = 0;
		for (String[] f : files) {
			long id = Backend.parse(f[0]);
			if (last > 0 && id >= last) continue;
			if (n++ == size) { res.existNP = "Y"; break; }
			Map<String, Object> m = res.add(cmd == 368 ? 366 : cmd);
			m.put("fileId", id);
			m.put("write_uopk", f[1]);
			m.put("write_time", f[2]);
			m.put("bno", f[3]);
			m.put("PL1", f[4]);
			MoimServer.thumb(m, FileServer.thumb(id));
		}
		return res;
	}

	/** The image list (965): the images of the posts u can see, as 966 rows with their web addresses (served by image()). */
	static Backend.Res ppsImages(Backend.Res res, Backend.User u) {
		for (Post p : posts.values()) if (visible(p, u) && !"Y".equals(p.isSecret))
			for (String f : p.fileIds.split("%")) {
				FileServer.StoredFile x = FileServer.files.get(Backend.parse(f.split(";")[0]));
				if (x == null || FileServer.thumb(x.id) == null) continue;
				Map<String, Object> m = res.add(966);
				String url = "http://" + Backend.HOST + ":" + com.melrenia.nearbig.conf.ServerInfo.WEB_PORT + "/pps/" + x.id;
				m.put("PL1", p.bno);
				m.put("PL2", x.id);
				m.put("PSX1", new String(x.name));
				m.put("PSX2", url);
				m.put("PSX3", "");
				m.put("PSX4", url + "?t");
			}
		return res;
	}

	/** GET /pps/fileId[?t]: a post's image (or its thumbnail), as ppsImages lists it. */
	static void image(com.sun.net.httpserver.HttpExchange x) throws java.io.IOException {
		long id = Backend.parse(x.getRequestURI().getPath().substring(5));
		byte[] b = null;
		synchronized (db) {
			for (Post p : posts.values()) if (!"Y".equals(p.isSecret) && ("%" + p.fileIds).contains("%" + id + ";") && FileServer.thumb(id) != null)
				b = x.getRequestURI().getQuery() != null ? FileServer.thumb(id) : FileServer.files.get(id).data.toByteArray();
		}
		x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
		try (java.io.OutputStream o = x.getResponseBody()) { if (b != null) o.write(b); }
	}

	private static String locOf(String bno) {
		Post p = posts.get(Backend.parse(bno));
		return p == null ? "" : p.locName;
	}

	private Backend.Res album(Backend.Req r, Backend.Res res, Backend.User u, int cmd) {
		if (cmd == 361) {
			long target = r.l("PL1", -1);
			for (Album a : albums.values()) {
				if (!visible(a.targets, a.owner, u) || "1".equals(r.s("PI1")) && a.owner != target) continue;
				Map<String, Object> m = res.add(361);
				m.put("PL1", a.key);
				m.put("PL2", a.owner);
				m.put("PSX1", a.name);
				m.put("PSX2", a.memo);
				m.put("PS1", a.targets);
				m.put("fileCnt", a.files.size());
				m.put("PI1", a.time);
				if (!a.files.isEmpty()) MoimServer.thumb(m, FileServer.thumb(Backend.parse(a.files.get(0))));
			}
			return res;
		}
		Album a = cmd == 301 ? new Album() : albums.get(r.l("PL1", -1));
		if (a == null) return res.err("12", "The album does not exist.");
		if (cmd != 301 && a.owner != u.uopk) return res.err("14", "Only its owner can change the album.");
		switch (cmd) {
		case 301:
			a.key = db.id();
			a.owner = u.uopk;
			a.targets = r.s("PS1");
			a.name = r.t("PSX1");
			a.memo = r.t("PSX2");
			albums.put(a.key, a);
			addFiles(a, r.s("PS2") + "%" + r.s("PS3"));
			res.add(301).put("PL1", a.key);
			break;
		case 311: a.name = r.t("PSX1"); a.memo = r.t("PSX2"); a.targets = r.s("PS1"); break;
		case 316: albums.remove(a.key); break;
		case 331: addFiles(a, r.s("PS1") + "%" + r.s("PS2")); break;
		case 336: for (String f : r.s("PS1").split("[%;,]")) a.files.remove(f); break;
		}
		return res;
	}

	private static void addFiles(Album a, String ids) {
		for (String f : ids.split("[%,]")) {
			String id = f.split(";")[0].trim();
			if (id.length() > 0 && !a.files.contains(id)) a.files.add(id);
		}
	}
}

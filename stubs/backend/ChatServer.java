/*
 * Replacement for the chat service (ChatProtocolHelper): rooms, members, messages with their
 * read marks, room keys and timers, and the shared-file groups and requests, in memory.
 */
package backend;

import static backend.Backend.db;
import static backend.Backend.hex;
import static backend.Backend.now;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ChatServer extends Backend.Svc {
	static final Map<Long, Room> rooms = new LinkedHashMap<>();
	/** Every message and room event, in msgId order, with the accounts it is for under "#to". */
	static final List<Map<String, Object>> events = new ArrayList<>();
	static final Map<Long, SGroup> sgroups = new LinkedHashMap<>();
	static final Map<Long, SFile> sfiles = new LinkedHashMap<>();

	static final class Room {
		long roomNum, gpk, timer, owner;
		int type; // 0 one-to-one, 1 several, 2 a group's room
		String name = "";
		final Set<Long> members = new LinkedHashSet<>();
		final Map<Long, Long> read = new LinkedHashMap<>(); // uopk -> last read msgId
	}

	static final class SGroup {
		long seq, owner, bno;
		String name = "", targets = "";
	}

	static final class SFile {
		long id, uid, owner, udpk, sgseq, size, time = now();
		String name = "", type = "";
	}

	ChatServer() {
		super("YOUR_16BYTE_KEY_", "roomName,message,gName,fName", "roomName,message,sname,fileName,retMsg,gName");
	}

	/** Messages that came encrypted (PI5 1) and a few self-made kinds carry their text as sent. */
	@Override
	boolean hexOut(Map<String, Object> rec, String k) {
		if ((k.equals("message") || k.equals("fileName")) && ("1".equals(String.valueOf(rec.get("PI5")))
				|| List.of("14", "15", "22", "60").contains(String.valueOf(rec.get("outputMode"))))) return false;
		return super.hexOut(rec, k);
	}

	@Override
	Backend.Res handle(Backend.Req r) {
		Backend.Res res = new Backend.Res();
		Backend.User u = r.user;
		if (u == null) return res.err("5", "This device is not registered.");
		int cmd = r.cmd();
		markRead(u, r.s("readMsgIds"));
		switch (cmd) {
		case 0: case -1: {
			deliver(res, u, r.l("lastMsgId", 0), Integer.MAX_VALUE);
			Room room = rooms.get(r.l("roomNum", -1));
			if (room != null && room.members.contains(u.uopk)) readInfo(res.add(21), room);
			res.hpi1 = 3;
			return res;
		}
		case 99: {
			int n = deliver(res, u, r.l("PL1", 0), Math.max(1, r.i("PI1", 100)));
			res.existNP = n > 0 && more(u, (Long) res.recs.get(res.recs.size() - 1).get("msgId")) ? "Y" : "N";
			return res;
		}
		case 1: return makeRoom(r, res, u);
		case 101: case 105: case 107: case 111: case 121: case 127: case 128: case 130: case 146: case 147: case 148: case 150:
		case 151: case 152: case 154: case 156: case 157: case 159: case 160: case 170: case 180: case 100:
			return sfile(r, res, u, cmd);
		case 98: return res;
		}
		Room room = rooms.get(r.l("roomNum", -1));
		if (room == null || !room.members.contains(u.uopk)) return res.err("12", "You are not in this chat room.");
		switch (cmd) {
		case 2: {
			List<Long> added = new ArrayList<>();
			for (String t : r.s("targetPks").split("%")) {
				Backend.User o = db.users.get(Backend.parse(t.split(";")[0]));
				if (o != null && room.members.add(o.uopk)) added.add(o.uopk);
			}
			if (room.type == 0 && room.members.size() > 2) room.type = 1;
			if (!added.isEmpty()) roomEvent(room, u, "3", names(added), r);
			return res;
		}
		case 3: case 7: {
			List<Long> gone = new ArrayList<>();
			if (cmd == 3) gone.add(u.uopk);
			else if (room.owner != u.uopk) return res.err("14", "Only the one who opened the room can send members out.");
			else for (String t : r.s("targetPks").split("%")) if (Backend.parse(t.split(";")[0]) > 0) gone.add(Backend.parse(t.split(";")[0]));
			Map<String, Object> e = roomEvent(room, u, "2", names(gone), r);
			e.put("message", u.memberName());
			room.members.removeAll(gone);
			if (room.members.isEmpty()) rooms.remove(room.roomNum);
			return res;
		}
		case 4: case 14: case 15: case 61: {
			if (cmd == 61) room.timer = r.l("PI1", 0);
			Map<String, Object> e = message(room, u, cmd == 4 ? "0" : String.valueOf(cmd), r);
			sent(res, e);
			return res;
		}
		case 6: {
			Map<String, Object> e = res.add(6);
			roomRec(e, room, u);
			return res;
		}
		case 8: case 9: {
			Map<String, Object> e = event(room, cmd == 8 ? Set.of(r.l("PL1", -1)) : others(room, u), String.valueOf(cmd));
			sender(e, room, u);
			e.put("PBX1", r.s("PBX1"));
			e.put("PL1", r.l("PL2", 0));
			if (cmd == 9) e.put("gpk", r.l("PL1", 0)); // the key's expiry rides in gpk
			else { e.put("roomName", room.name); e.put("targetPks", names(room.members)); }
			return res;
		}
		case 11: case 12: case 13: {
			Map<String, Object> e = message(room, u, String.valueOf(cmd), r);
			sent(res, e);
			return res;
		}
		case 60: {
			Set<String> ids = new HashSet<>(List.of(r.s("message").split("[%;,]")));
			events.removeIf(e -> ids.contains(String.valueOf(e.get("msgId"))) && Long.valueOf(u.uopk).equals(e.get("senderUopk")));
			Map<String, Object> e = event(room, others(room, u), "60");
			sender(e, room, u);
			e.put("message", r.s("message"));
			return res;
		}
		}
		return res.err("90000", "Unknown command " + cmd + ".");
	}

	// ------------------------------------------------------------------ rooms and messages

	private Backend.Res makeRoom(Backend.Req r, Backend.Res res, Backend.User u) {
		int type = r.i("roomType", 0);
		Set<Long> members = new LinkedHashSet<>();
		members.add(u.uopk);
		long gpk = r.l("gpk", 0);
		if (type == 2) {
			MoimServer.Moim m = MoimServer.moims.get(gpk);
			if (m == null || m.member(u.uopk) == null) return res.err("12", "The group does not exist.");
			for (MoimServer.Member x : m.members) if (x.uopk > 0 && x.status > 0) members.add(x.uopk);
		}
		for (String t : r.s("targetPks").split("%")) {
			Backend.User o = db.users.get(Backend.parse(t.split(";")[0]));
			if (o != null) members.add(o.uopk);
		}
		if (type != 2 && members.size() < 2) return res.err("12", "Nobody to talk with.");
		Room room = null;
		for (Room x : rooms.values()) // one room per pair, and one per group
			if (type == 0 && x.type == 0 && x.members.equals(members) || type == 2 && x.type == 2 && x.gpk == gpk) room = x;
		if (room == null) {
			room = new Room();
			room.roomNum = db.id();
			room.type = type;
			room.gpk = gpk;
			room.owner = u.uopk;
			room.name = r.t("roomName");
			room.timer = r.l("PI1", 0);
			rooms.put(room.roomNum, room);
		}
		room.members.addAll(members);
		Map<String, Object> e = res.add(1);
		e.put("roomNum", room.roomNum);
		e.put("roomType", room.type);
		e.put("targetPks", names(others(room, u)));
		e.put("PI4", room.timer);
		if (type != 0) roomEvent(room, u, "3", names(others(room, u)), r);
		if (r.p.containsKey("message")) sent(res, message(room, u, "0", r));
		return res;
	}

	/** A finished chat upload (FileServer) becomes a file message of its room ("11"). */
	static String fileMessage(FileServer.StoredFile f, Backend.User u) {
		Room room = rooms.get(f.room);
		if (room == null || !room.members.contains(u.uopk)) return "You are not in this chat room.";
		Map<String, Object> e = event(room, room.members, "11");
		sender(e, room, u);
		boolean secure = f.isSecure == 1;
		e.put("fileKind", f.type);
		e.put("fileNum", f.id);
		e.put("fileName", secure ? hex(f.name) : new String(f.name));
		e.put("message", secure ? hex(f.msg) : new String(f.msg));
		e.put("PI2", f.size);
		e.put("PI4", f.timer);
		e.put("PI5", secure ? 1 : 0);
		e.put("PL1", f.secKeyVer);
		e.put("inEmo", f.emoticon);
		byte[] t = f.type == 1 ? FileServer.thumb(f.id) : null;
		e.put("existThumbnail", t != null ? 1 : 0);
		MoimServer.thumb(e, t);
		f.msgId = (Long) e.get("msgId");
		return null;
	}

	/** Stores a message for every member of the room and tells their devices. */
	private Map<String, Object> message(Room room, Backend.User u, String outputMode, Backend.Req r) {
		Map<String, Object> e = event(room, room.members, outputMode);
		sender(e, room, u);
		boolean secure = "1".equals(r.s("PI2")) || outputMode.equals("14") || outputMode.equals("15");
		e.put("message", secure || !r.p.containsKey("message") ? r.s("message") : r.t("message"));
		if (outputMode.equals("14")) e.put("message", sharedFiles(u, r.s("message")));
		e.put("inEmo", r.s("inEmo"));
		e.put("PI4", room.timer);
		e.put("PI5", "1".equals(r.s("PI2")) ? 1 : 0);
		e.put("PL1", r.l("PL1", 0));
		e.put("readCnt", room.members.size() - 1);
		Backend.push(room.members, u, e);
		return e;
	}

	private static void sent(Backend.Res res, Map<String, Object> e) {
		Map<String, Object> m = res.add(4);
		m.put("roomNum", e.get("roomNum"));
		m.put("msgId", e.get("msgId"));
		m.put("PI3", e.get("PI3"));
	}

	private Map<String, Object> roomEvent(Room room, Backend.User u, String outputMode, String targets, Backend.Req r) {
		Map<String, Object> e = event(room, room.members, outputMode);
		sender(e, room, u);
		e.put("roomName", room.name);
		e.put("targetPks", targets);
		e.put("PI4", room.timer);
		e.put("PI5", "1".equals(r.s("PI2")) ? 1 : 0);
		e.put("PS1", r.s("PS1"));
		e.put("PL1", r.l("PL1", 0));
		return e;
	}

	static Map<String, Object> event(Room room, Set<Long> to, String outputMode) {
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("outputMode", outputMode);
		e.put("msgId", db.id());
		e.put("roomNum", room.roomNum);
		e.put("roomType", room.type);
		e.put("gpk", room.gpk);
		e.put("#to", new HashSet<>(to));
		events.add(e);
		for (long t : to) db.notify(db.users.get(t), Backend.CHAT);
		return e;
	}

	private static void sender(Map<String, Object> e, Room room, Backend.User u) {
		e.put("senderPhone", u.phone);
		e.put("senderUopk", u.uopk);
		e.put("sname", u.memberName());
		e.put("PI1", 0);
		e.put("PI3", now());
	}

	/** Hands over the events for this account after msgId "last"; returns how many. */
	private static int deliver(Backend.Res res, Backend.User u, long last, int max) {
		int n = 0;
		for (Map<String, Object> e : events) {
			if ((Long) e.get("msgId") <= last || !((Set<?>) e.get("#to")).contains(u.uopk)) continue;
			if (n++ == max) break;
			Map<String, Object> m = new LinkedHashMap<>(e);
			m.remove("#to");
			res.recs.add(m);
		}
		return Math.min(n, max);
	}

	private static boolean more(Backend.User u, long after) {
		for (Map<String, Object> e : events) if ((Long) e.get("msgId") > after && ((Set<?>) e.get("#to")).contains(u.uopk)) return true;
		return false;
	}

	/** readMsgIds "roomNum;msgId%": what this member has read, shown to the others as counts. */
	private static void markRead(Backend.User u, String readMsgIds) {
		for (String t : readMsgIds.split("%")) {
			String[] f = t.split(";");
			Room room = f.length == 2 ? rooms.get(Backend.parse(f[0])) : null;
			if (room == null || !room.members.contains(u.uopk)) continue;
			room.read.merge(u.uopk, Backend.parse(f[1]), Math::max);
			for (long o : room.members) if (o != u.uopk) db.notify(db.users.get(o), Backend.CHAT);
		}
	}

	private static void readInfo(Map<String, Object> e, Room room) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Long, Long> x : room.read.entrySet()) sb.append(x.getKey()).append(';').append(x.getValue()).append('%');
		e.put("roomNum", room.roomNum);
		e.put("readMsgIds", sb.toString());
	}

	private static void roomRec(Map<String, Object> e, Room room, Backend.User u) {
		e.put("roomNum", room.roomNum);
		e.put("roomType", room.type);
		e.put("roomName", room.name);
		e.put("gpk", room.gpk);
		e.put("targetPks", names(room.members));
		e.put("PI4", room.timer);
		long last = 0;
		for (Map<String, Object> x : events) if (Long.valueOf(room.roomNum).equals(x.get("roomNum"))) last = (Long) x.get("PI3");
		e.put("PI3", last);
	}

	private static Set<Long> others(Room room, Backend.User u) {
		Set<Long> s = new LinkedHashSet<>(room.members);
		s.remove(u.uopk);
		return s;
	}

	/** "uopk;hex(name)%..." */
	static String names(Iterable<Long> uopks) {
		StringBuilder sb = new StringBuilder();
		for (long k : uopks) {
			Backend.User o = db.users.get(k);
			sb.append(k).append(';').append(hex((o == null ? "" : o.memberName()).getBytes())).append('%');
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ shared files

	/** Shared-file groups, their file lists and the file requests between members. */
	private Backend.Res sfile(Backend.Req r, Backend.Res res, Backend.User u, int cmd) {
		switch (cmd) {
		case 101: {
			SGroup g = new SGroup();
			g.seq = db.id();
			g.owner = u.uopk;
			g.name = r.t("gName");
			g.targets = r.s("targetPks");
			sgroups.put(g.seq, g);
			addFiles(g, u, r.dev, r.s("fNames"));
			Map<String, Object> e = res.add(101);
			e.put("sg_seq", g.seq);
			e.put("PL1", g.bno);
			e.put("PL2", 0);
			return res;
		}
		case 146: case 147: case 148: case 150: {
			String q = (cmd == 146 || cmd == 148 ? r.t("fName") : r.t("PSX2")).toLowerCase();
			long target = r.l("targetPk", -1), first = cmd == 146 ? r.l("firstFileId", 0) : r.l("PL1", 0);
			int size = Math.max(1, cmd == 146 ? r.i("pageListSize", 50) : r.i(cmd == 147 ? "PI3" : "PI2", 50)), n = 0;
			for (SFile f : sfiles.values()) {
				SGroup g = sgroups.get(f.sgseq);
				if (g != null && g.owner != u.uopk && !BoardServer.visible(g.targets, g.owner, u)) continue;
				if ("1".equals(r.s("sType")) && (g == null || !(g.targets + "%").contains("1;" + target + "%")) // a group's files
						|| "2".equals(r.s("sType")) && f.owner != target || first > 0 && f.id <= first) continue;
				if (q.length() > 0 && !f.name.toLowerCase().contains(q)) continue;
				if (n++ == size) { res.existNP = "Y"; break; }
				Backend.User o = db.users.get(f.owner);
				Map<String, Object> e = res.add(146);
				e.put("fileId", f.id);
				e.put("fileUid", f.uid);
				e.put("fileName", f.name);
				e.put("fType", f.type);
				e.put("fileSize", f.size);
				e.put("sg_seq", f.sgseq);
				e.put("uopk", f.owner);
				e.put("udpk", f.udpk);
				e.put("sname", o == null ? "" : o.memberName());
				e.put("PI3", f.time);
			}
			return res;
		}
		case 151: case 152: {
			for (String t : (cmd == 151 ? r.s("fileId") : r.s("fileIds")).split("[%;,]")) {
				SFile f = sfiles.get(Backend.parse(t));
				if (f == null) continue;
				Map<String, Object> e = fileEvent(db.users.get(f.owner), "153", u, r.dev, f);
				e.put("PI4", r.i("PI1", -1));
				if (cmd == 151) continue; // one file: the app needs no record (DoChatNetWorker answers -1004)
				Map<String, Object> m = res.add(151);
				m.put("fileId", f.id);
				m.put("retKind", 0);
			}
			return res;
		}
		case 154: case 156: case 157: case 159: { // deny, accept, cancel, done: the other side hears of it
			// per file: 154 "kind;fileId;fileUid;udpk", 156 "fileId;udpk;...", 157 "fileId", 159 "fileId;profile code"
			String info = cmd == 154 ? r.s("rejectInfos") : cmd == 156 ? r.s("acceptInfos") : cmd == 157 ? r.s("fileIds") : r.s("PS1");
			for (String t : info.split("%")) {
				String[] p = (t + ";;;;").split(";");
				SFile f = sfiles.get(Backend.parse(p[cmd == 154 ? 1 : 0]));
				if (f == null) continue;
				Backend.Device d = db.devices.get(Backend.parse(p[cmd == 154 ? 3 : 1])); // the requester, named by the owner
				Backend.User other = f.owner != u.uopk ? db.users.get(f.owner) : d == null ? null : d.user;
				if (other != null) fileEvent(other, cmd == 157 ? "158" : String.valueOf(cmd), u, r.dev, f).put("PS1", info);
			}
			return res;
		}
		case 105: case 107: case 111: case 121: case 127: case 128: case 130: {
			SGroup g = sgroups.get(r.l("sg_seq", -1));
			if (cmd != 128 && cmd != 130 && (g == null || g.owner != u.uopk)) return res.err("14", "Only the owner can change the shared group.");
			if (cmd == 105) g.name = r.t("gName");
			if (cmd == 107) { sgroups.remove(g.seq); sfiles.values().removeIf(f -> f.sgseq == g.seq); }
			if (cmd == 111) g.targets = r.s("targetPks");
			if (cmd == 121) addFiles(g, u, r.dev, r.s("fNames"));
			if (cmd == 127 || cmd == 128 || cmd == 130) {
				Set<String> ids = new HashSet<>(List.of((cmd == 130 ? r.s("PS1") : r.s("fileUids")).split("[%;,]")));
				sfiles.values().removeIf(f -> f.owner == u.uopk && (ids.contains(String.valueOf(f.uid)) || ids.contains(String.valueOf(f.id))));
			}
			return res;
		}
		}
		if (cmd == 180) PunchServer.bookRelay(r.dev, r.s("PS1"));
		return res; // 100, 160, 170: presence is kept by the PRS server
	}

	/** fNames as FileDataManager.addSharedFile makes them: "fileType;fileUid;size;hexName;%" per file. */
	static void addFiles(SGroup g, Backend.User u, Backend.Device d, String fNames) {
		for (String n : fNames.split("#BR#|%|\n")) {
			String[] p = n.split(";");
			if (p.length < 4) continue;
			SFile f = new SFile();
			f.id = db.id();
			f.uid = Backend.parse(p[1]);
			f.owner = u.uopk;
			f.udpk = d == null ? 0 : d.udpk;
			f.sgseq = g.seq;
			f.type = p[0];
			f.size = Backend.parse(p[2]);
			f.name = Backend.text(p[3]);
			sfiles.put(f.id, f);
		}
	}

	/** A shared-file message "sg_seq;fileUid[;name as the app gives it in secure rooms]%" as the receivers read it: "fileId;fType;hexName;size;udpk%". */
	private static String sharedFiles(Backend.User u, String message) {
		StringBuilder sb = new StringBuilder();
		for (String t : message.split("%")) {
			String[] p = t.split(";");
			for (SFile f : sfiles.values())
				if (p.length > 1 && f.owner == u.uopk && f.sgseq == Backend.parse(p[0]) && f.uid == Backend.parse(p[1]))
					sb.append(f.id).append(';').append(f.type).append(';').append(p.length > 2 ? p[2] : hex(f.name.getBytes())).append(';')
							.append(f.size).append(';').append(f.udpk).append('%');
		}
		return sb.toString();
	}

	/** An event for one account outside any room (file requests, punch log-in, relay). */
	static Map<String, Object> direct(Backend.User to, String outputMode) {
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("outputMode", outputMode);
		e.put("msgId", db.id());
		e.put("#to", Set.of(to.uopk));
		events.add(e);
		db.notify(to, Backend.CHAT);
		return e;
	}

	private static Map<String, Object> fileEvent(Backend.User to, String outputMode, Backend.User from, Backend.Device d, SFile f) {
		Map<String, Object> e = direct(to, outputMode);
		e.put("senderUopk", from.uopk);
		e.put("senderUdpk", d == null ? 0 : d.udpk);
		e.put("senderPhone", from.phone);
		e.put("sg_seq", f.sgseq);
		e.put("fileId", f.id);
		e.put("fileUid", f.uid);
		e.put("fileName", f.name);
		e.put("PI3", now());
		return e;
	}
}

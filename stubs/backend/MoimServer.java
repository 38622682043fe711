/*
 * Replacement for the moim service (MoimProtocolHelper): accounts, certification, log-in,
 * profile, groups and their members, join requests, schedules and Wi-Fi tags, in memory.
 */
package backend;

import static backend.Backend.db;
import static backend.Backend.hex;
import static backend.Backend.now;
import static backend.Backend.text;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class MoimServer extends Backend.Svc {
	static final Map<Long, Moim> moims = new LinkedHashMap<>();
	static final Map<Long, Wifi> wifis = new LinkedHashMap<>();
	private final Random random = new Random();

	static final class Member {
		long uopk; // 0 while the invited phone has no account
		String phone, name;
		int status; // 0 invited, 1 accepted, 2 owner, -4 asked to join
		long time = now(), inviter;
		String msg = "";
	}

	static final class Moim {
		long gpk, owner, created = now();
		String title = "", memo = "", sharePw = "", hint = "", geom = "", locName = "", wifiMac = "", wifiSsid = "", isSecret = "N";
		int addmemType, allowSearch, shareJoinType, hasGPS;
		boolean active;
		byte[] photo;
		final List<Member> members = new ArrayList<>();
		final Map<Long, Schedule> schedules = new LinkedHashMap<>();

		Member member(long uopk) {
			for (Member m : members) if (uopk > 0 && m.uopk == uopk) return m;
			return null;
		}

		int accepted() {
			int n = 0;
			for (Member m : members) if (m.status > 0) n++;
			return n;
		}
	}

	static final class Schedule {
		long seq, owner;
		String stTime = "", endTime = "", ezCal = "", attendYn = "N", isSecret = "N";
		final Map<Integer, Map<Long, String>> attend = new LinkedHashMap<>(); // day -> uopk -> Y/N
	}

	static final class Wifi {
		long sKey, owner, time = now(), shareTime;
		String ssid = "", bssid = "", lat = "999", lng = "999", locName = "", name = "", pw = "", memo = "", files = "";
		int isBookmark, isShare, iconType, pwShareType;
		final Map<Long, String[]> reps = new LinkedHashMap<>(); // repNo -> uopk, text, time
		final Map<Long, Integer> votes = new LinkedHashMap<>(); // uopk -> 1 good, 2 bad
	}

	MoimServer() {
		super("SERVICE_KEY_HERE", "pushToken,pwd,curPwd,newPwd,title,memo,uEmail,contents",
				"title,memo,owner_name,pushToken,pwd,curPwd,newPwd,uName,uEmail,preEmail,chgData,content,itemTitle,itemLink,itemChBody,sname,lineMsg");
	}

	@Override
	Backend.Res handle(Backend.Req r) {
		Backend.Res res = new Backend.Res();
		int cmd = r.cmd();
		version(r);
		switch (cmd) {
		case 1: return requestCert(r, res);
		case 2: case 3: return register(r, res, cmd);
		case 5: return r.t("cerNum").equals(db.certs.get(r.s("shphone"))) ? res : res.err("11", "The certification number does not match.");
		case 8: return findPassword(r, res);
		case 51:
			res.add(51).put("appVer", "V" + db.appVer);
			res.recs.get(0).put("serviceDate", db.appDate.isEmpty() ? today() : db.appDate);
			return res;
		case 53: case 901: case 911: case 912: case 921: case 922: case 951: case 327: case 391: case 392: return Operator.answer(r, res, cmd);
		case 961: return res; // operator.txt publishes no linked apps
		case 965: return r.user == null ? res : BoardServer.ppsImages(res, r.user);
		case 966: if (r.user != null) java.util.Collections.shuffle(BoardServer.ppsImages(res, r.user).recs); return res;
		}
		Backend.User u = r.user;
		if (u == null) return res.err("5", "This device is not registered.");
		switch (cmd) {
		case 0: {
			long last = r.l("lastMsgId", 0);
			for (Map<String, Object> e : u.moimEvents) if ((Long) e.get("lastMsgId") > last) res.recs.add(e);
			res.add(100).put("lastMsgId", u.moimSeq);
			return res;
		}
		case 7:
			if (!r.t("pwd").equals(u.pwd)) return res.err("9", "The password is not correct.");
			for (Moim m : new ArrayList<>(moims.values())) leave(m, u);
			db.users.remove(u.uopk);
			db.devices.values().removeIf(d -> d.user == u);
			return res;
		case 11: {
			Backend.User other = db.userByEmail(r.t("uEmail"));
			if (other != null && other != u) return res.err("13", "This e-mail address is already registered.");
			if (u.pwd.length() > 0 && r.p.containsKey("PSX1") && !r.t("PSX1").equals(u.pwd)) return res.err("9", "The password is not correct.");
			u.email = r.t("uEmail");
			u.pwd = r.t("pwd");
			u.regType = r.i("PI1", u.regType);
			return res;
		}
		case 12: {
			String phone = r.s("newShphone");
			if (!r.s("cerNum").equals(db.certs.get(phone)) && !r.s("cerNum").equals(db.certs.get(r.s("shphone"))))
				return res.err("11", "The certification number does not match.");
			if (!r.t("pwd").equals(u.pwd)) return res.err("9", "The password is not correct.");
			u.phone = phone;
			return res;
		}
		case 13: u.pushToken = r.t("pushToken"); return res;
		case 14:
			if (!r.t("curPwd").equals(u.pwd)) return res.err("9", "The current password is not correct.");
			u.pwd = r.t("newPwd");
			return res;
		case 15: return setProfile(r, res, u);
		case 16: {
			Map<String, Object> m = res.add(16);
			m.put("uopk", u.uopk);
			m.put("sname", u.name);
			m.put("lineMsg", u.lineMsg);
			m.put("existPhoto", u.photo != null ? 1 : 0);
			m.put("birthDay", u.birthday);
			for (int i = 0; i < 4; i++) m.put("PS" + (i + 1), u.allow[i]);
			m.put("PS5", u.autoFriends);
			thumb(m, u.photo);
			return res;
		}
		case 17: u.lang = r.s("langCode"); return res;
		case 18: u.secKey = r.s("PBX1"); u.keyExpire = r.l("PL1", 0); return res;
		case 25:
			for (String t : r.s("PS1").split("%")) if (t.length() > 0) {
				if ("0".equals(r.s("PI1"))) u.follows.remove(t); else u.follows.add(t);
			}
			return res;
		case 26: res.add(26).put("PS1", String.join("%", u.follows) + (u.follows.isEmpty() ? "" : "%")); return res;
		case 101: return newMoim(r, res, u);
		case 301: case 321: case 325: case 331: {
			for (Moim m : moims.values()) {
				Member me = m.member(u.uopk);
				if (me == null || (m.owner != u.uopk && !m.active)) continue;
				boolean pending = me.status == 0 && m.owner != u.uopk, asked = me.status == -4, refused = me.status == -1;
				if (cmd == 301 && !asked && !refused || cmd == 321 && pending || cmd == 325 && asked || cmd == 331 && refused)
					info(res.add(cmd), m, me, u);
			}
			if (cmd == 301) Operator.channels(res, u);
			if (cmd == 301) res.add(100).put("lastMsgId", u.moimSeq);
			return res;
		}
		case 341: return search(r, res, u);
		case 930: db.reports.add(new String[] {"spam", String.valueOf(u.uopk), r.s("PS1"), r.s("PI1")}); return res;
		case 931: db.reports.add(new String[] {"ask", String.valueOf(u.uopk), r.t("uEmail"), r.t("contents"), r.s("fileIds")}); return res;
		case 601: return wifiSave(r, res, u);
		case 602: case 603: {
			String mac = r.t("PSX1");
			for (Wifi w : wifis.values())
				if (cmd == 602 ? w.owner == u.uopk && w.sKey > r.l("PL1", 0) && (r.i("PI2", 1) != 2 || w.isShare == 1) : w.bssid.equalsIgnoreCase(mac) && (w.owner == u.uopk || w.isShare == 1))
					wifi(res.add(601), w);
			res.existNP = "N";
			return res;
		}
		case 203:
			for (Moim m : new ArrayList<>(moims.values())) if (m.member(u.uopk) != null) leave(m, u);
			return res;
		}
		if (cmd >= 621 && cmd <= 653) return shareWifi(r, res, u, cmd);
		if (Operator.find("channel", r.l("gpk", -1)) != null) return Operator.channel(r, res, u, cmd);
		Moim m = moims.get(r.l("gpk", -1));
		if (m == null) return res.err("12", "The group does not exist.");
		Member me = m.member(u.uopk);
		switch (cmd) {
		case 102: // the owner opens the group it made (1), or deletes it (2)
			if (me == null) return res.err("12", "You are not in this group.");
			if (!"1".equals(r.s("moimStatus"))) {
				if (m.owner == u.uopk) deleteMoim(m); else leave(m, u);
			} else if (m.owner == u.uopk && !m.active) {
				m.active = true;
				me.status = 2;
				for (Member x : m.members) if (x.status == 0 && x.uopk > 0) invite(m, x, u);
			}
			return res;
		case 201: // an invited member joins (0) or refuses (1)
			if (me == null || me.status == 2) return res.err("12", "You are not invited to this group.");
			me.status = "0".equals(r.s("moimStatus")) ? 1 : -1;
			changed(m, me, me.status > 0 ? "U" : "D");
			if (me.status > 0) {
				info(res.add(301), m, me, u);
				Map<String, Object> e = res.add(303);
				e.put("gpk", m.gpk);
				e.put("targetUsers", memberLines(m, false, u.uopk));
			}
			return res;
		case 103: {
			Member to = m.member(r.l("targetUopk", -1));
			if (m.owner != u.uopk || to == null || to.status < 1) return res.err("14", "Only the owner can hand over the group to a member.");
			m.owner = to.uopk;
			to.status = 2;
			me.status = 1;
			changed(m, to, "U");
			changed(m, me, "U");
			for (Member x : m.members) if (x.uopk > 0 && x.status > 0) {
				Map<String, Object> e = db.moimEvent(db.users.get(x.uopk), "352");
				owner(e, m);
				e.put("memberCnt", m.members.size());
				e.put("acceptMemberCnt", m.accepted());
			}
			Map<String, Object> e = res.add(353);
			e.put("gpk", m.gpk);
			e.put("modifyUsers", line(to, "U") + line(me, "U"));
			e.put("lastMsgId", u.moimSeq);
			return res;
		}
		case 105: return changeInfo(r, res, m, u);
		case 106: return res.err("14", "Owner requests go to the present owner, " + db.users.get(m.owner).memberName() + ".");
		case 111: case 113: return res; // group keys travel between members' devices
		case 121: case 1121: {
			if (me == null || me.status < 1 || (m.addmemType == 1 && m.owner != u.uopk)) return res.err("14", "You cannot invite to this group.");
			addMembers(m, r.s("targetUsers"), u);
			Map<String, Object> e = res.add(121);
			e.put("gpk", m.gpk);
			e.put("targetUsers", memberLines(m, false, u.uopk));
			return res;
		}
		case 122: {
			if (m.owner != u.uopk) return res.err("14", "Only the owner can remove members.");
			for (String ph : r.s("targetUsers").split("%")) for (Member x : new ArrayList<>(m.members))
				if (x.uopk != u.uopk && Backend.samePhone(x.phone, ph.split(";")[0])) {
					if (x.uopk > 0) db.moimEvent(db.users.get(x.uopk), "372").put("gpk", m.gpk);
					m.members.remove(x);
					changed(m, x, "D");
				}
			return res;
		}
		case 202: leave(m, u); return res;
		case 204:
			if (m.owner != u.uopk) return res.err("14", "Only the owner can delete the group.");
			deleteMoim(m);
			return res;
		case 221: case 222: return joinRequest(r, res, m, me, u, cmd);
		case 226: {
			if (m.owner != u.uopk) return res.err("14", "Only the owner can answer join requests.");
			boolean ok = "1".equals(r.s("PI1"));
			for (String t : r.s("PS1").split("%")) {
				Member x = m.member(Backend.parse(t.split(";")[0]));
				if (x == null || x.status != -4) continue;
				Map<String, Object> e = db.moimEvent(db.users.get(x.uopk), ok ? "226" : "227");
				e.put("gpk", m.gpk);
				e.put("PL1", x.uopk);
				if (ok) { x.status = 1; changed(m, x, "A"); } else m.members.remove(x);
			}
			return res;
		}
		case 303: case 323: {
			if (me == null) return res.err("14", "You are not a member of this group.");
			Map<String, Object> e = res.add(cmd);
			e.put("gpk", m.gpk);
			e.put("targetUsers", memberLines(m, false, u.uopk));
			if (m.owner == u.uopk) e.put("PS1", requestLines(m));
			return res;
		}
		case 304: case 305:
			if (me == null && m.allowSearch == 0) return res.err("14", "You are not a member of this group.");
			if (cmd == 305) {
				Map<String, Object> e = res.add(305);
				e.put("gpk", m.gpk);
				e.put("existPhoto", m.photo != null ? 1 : 0);
				thumb(e, m.photo);
			} else {
				info(res.add(301), m, me, u);
				Map<String, Object> e = res.add(303);
				e.put("gpk", m.gpk);
				e.put("targetUsers", memberLines(m, false, u.uopk));
			}
			return res;
		case 411: case 414: case 417: case 421: case 424: return schedule(r, res, m, me, u, cmd);
		}
		return res.err("90000", "Unknown command " + cmd + ".");
	}

	// ------------------------------------------------------------------ accounts

	/** The number goes to the phone in hand; cerMode 3 (a new number in the settings) names it in preShphone, while cerMode 2 names the account's number before. */
	private static String phoneKey(Backend.Req r) {
		return "3".equals(r.s("cerMode")) && r.s("preShphone").length() > 0 ? r.s("preShphone") : r.s("shphone");
	}

	/** Checks the account the request names, then sends a new certification number by SMS. */
	private Backend.Res requestCert(Backend.Req r, Backend.Res res) {
		String mode = r.s("cerMode"), email = r.t("uEmail");
		Backend.User byMail = email.length() > 0 ? db.userByEmail(email) : null;
		if ("0".equals(mode) && byMail != null) return res.err("13", "This e-mail address is already registered.");
		Backend.User known = byMail != null ? byMail : ("1".equals(mode) || "3".equals(mode)) ? db.userByPhone(r.s("preShphone")) : null;
		if (known != null && !known.pwd.equals(r.t("pwd"))) return res.err("9", "The password is not correct.");
		String phone = phoneKey(r), cert = String.format("%06d", random.nextInt(1000000));
		db.certs.put(phone, cert);
		db.sms(phone, cert);
		return res;
	}

	/** Registers this device to the account (made on first registration); 3 moves an account here. */
	private Backend.Res register(Backend.Req r, Backend.Res res, int cmd) {
		String phone = phoneKey(r), mode = r.s("cerMode"), email = r.t("uEmail");
		if (cmd == 2 && !r.s("cerNum").equals(db.certs.get(phone))) return res.err("11", "The certification number does not match.");
		Backend.User u = email.length() > 0 ? db.userByEmail(email) : db.userByPhone(r.p.containsKey("preShphone") ? r.s("preShphone") : phone);
		if (u == null && r.user != null && "4".equals(mode)) u = r.user;
		if (u != null && u.pwd.length() > 0 && !u.pwd.equals(r.t("pwd"))) return res.err("9", "The password is not correct.");
		if (u == null) {
			if (cmd == 3) return res.err("12", "There is no such account.");
			u = new Backend.User();
			u.uopk = db.id();
			u.moimSeq = db.id(); // the server's message number when the account is made
			db.users.put(u.uopk, u);
		}
		if (phone.length() > 0) u.phone = phone;
		if (email.length() > 0) u.email = email;
		if (r.p.containsKey("pwd")) u.pwd = r.t("pwd");
		u.country = r.s("countryCode");
		u.lang = r.s("langCode");
		u.regType = r.i("PI1", 0);
		u.pushToken = r.t("pushToken");
		u.secKey = r.s("PBX1");
		u.keyExpire = r.l("PL1", 0);
		if (r.p.containsKey("afMode")) u.autoFriends = r.i("afMode", 0);
		for (int i = 0; i < 3; i++) if (r.p.containsKey("PS" + (i + 1))) u.allow[i == 0 ? 1 : i == 1 ? 0 : 3] = r.s("PS" + (i + 1));
		Backend.Device d = null;
		for (Backend.Device x : db.devices.values()) if (x.user == u && x.clientId.equals(r.s("clientId"))) d = x;
		if (d == null) {
			d = new Backend.Device();
			d.udpk = db.id();
			d.clientId = r.s("clientId");
			db.devices.put(d.udpk, d);
		}
		d.user = u;
		db.certs.remove(phone);
		Map<String, Object> m = res.add(2);
		m.put("uopk", u.uopk);
		m.put("udpk", d.udpk);
		m.put("PI1", u.regType);
		m.put("PSX1", u.email);
		m.put("PSX2", "");
		m.put("lastMsgId", u.moimSeq);
		// groups that invited this phone number before it had an account now reach the account
		for (Moim g : moims.values()) for (Member x : g.members)
			if (x.uopk == 0 && Backend.samePhone(x.phone, u.phone)) {
				x.uopk = u.uopk;
				if (g.active) invite(g, x, db.users.get(x.inviter));
			}
		JiinServer.joined(u);
		return res;
	}

	private Backend.Res findPassword(Backend.Req r, Backend.Res res) {
		Backend.User u = db.userByEmail(r.t("uEmail"));
		if (u == null || ("1".equals(r.s("scMode")) && !Backend.samePhone(u.phone, r.s("preShphone"))))
			return res.err("12", "There is no account with this e-mail address.");
		u.pwd = String.format("%08d", random.nextInt(100000000)); // a new password replaces the old one
		db.sms(u.email, "Your new password: " + u.pwd);
		return res;
	}

	/** Remembers the newest app version the clients report ("001004_A_1"), and the day it first appeared. */
	private static void version(Backend.Req r) {
		String v = r.s("version").split("_")[0];
		if (v.length() > 0 && v.compareToIgnoreCase(db.appVer) > 0) {
			db.appVer = v;
			db.appDate = today();
		}
	}

	private static String today() {
		return new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
	}

	private Backend.Res setProfile(Backend.Req r, Backend.Res res, Backend.User u) {
		List<String[]> changes = new ArrayList<>();
		changes.add(new String[] {r.s("chgKind"), r.s("chgData")});
		for (int i = 2; r.p.containsKey("PI" + i); i++) changes.add(new String[] {r.s("PI" + i), r.s("PSX" + i)});
		for (String[] c : changes) {
			switch (c[0]) {
			case "1": u.name = text(c[1]); JiinServer.profileChanged(u, "52", u.name); break;
			case "2": u.lineMsg = text(c[1]); JiinServer.profileChanged(u, "53", u.lineMsg); break;
			case "3": u.photo = c[1].length() > 0 ? Backend.unhex(c[1]) : null; JiinServer.profileChanged(u, "54", ""); break;
			case "5": u.birthday = text(c[1]); JiinServer.profileChanged(u, "55", u.birthday); break;
			case "10": u.autoFriends = (int) Backend.parse(text(c[1])); break;
			}
		}
		return res;
	}

	// ------------------------------------------------------------------ groups

	private Backend.Res newMoim(Backend.Req r, Backend.Res res, Backend.User u) {
		Moim m = new Moim();
		m.gpk = db.id();
		m.owner = u.uopk;
		m.title = r.t("title");
		m.memo = r.t("memo");
		if (r.s("chgData").length() > 0) m.photo = Backend.unhex(r.s("chgData"));
		m.addmemType = r.i("PI1", 0);
		m.allowSearch = r.i("PI2", 0);
		m.shareJoinType = r.i("PI3", 0);
		m.sharePw = r.t("PSX1");
		m.hint = r.t("PSX2");
		m.hasGPS = r.i("PI4", 0);
		m.geom = r.s("PS1");
		m.locName = r.t("PSX3");
		m.wifiMac = r.t("PSX4");
		m.wifiSsid = r.t("PSX5");
		m.isSecret = r.s("PS2").length() > 0 ? r.s("PS2") : "N";
		Member me = new Member();
		me.uopk = u.uopk;
		me.phone = u.phone;
		me.name = u.memberName();
		me.inviter = u.uopk;
		m.members.add(me);
		moims.put(m.gpk, m);
		addMembers(m, r.s("targetUsers"), u);
		res.add(101).put("gpk", m.gpk);
		return res;
	}

	/** Members come as "phone;hex(name)%..."; accounts get an invitation once the group is open. */
	private void addMembers(Moim m, String list, Backend.User by) {
		for (String t : list.split("%")) {
			String[] f = t.split(";");
			if (f[0].trim().length() == 0) continue;
			boolean known = false;
			for (Member x : m.members) known |= Backend.samePhone(x.phone, f[0]);
			if (known) continue;
			Backend.User u = db.userByPhone(f[0]);
			Member x = new Member();
			x.uopk = u == null ? 0 : u.uopk;
			x.phone = u == null ? f[0] : u.phone;
			x.name = f.length > 1 ? text(f[1]) : "";
			x.inviter = by.uopk;
			m.members.add(x);
			if (m.active && x.uopk > 0) invite(m, x, by);
			if (m.active) changed(m, x, "A");
			if (u == null && m.active) db.sms(f[0], by.memberName() + " invites you to the group " + m.title + ".");
		}
	}

	private void invite(Moim m, Member x, Backend.User by) {
		Map<String, Object> e = db.moimEvent(db.users.get(x.uopk), "351");
		owner(e, m);
		e.put("memberCnt", m.members.size());
		e.put("PS1", by == null ? "" : by.phone);
		e.put("PL1", by == null ? 0 : by.uopk);
		e.put("sname", by == null ? "" : by.memberName());
		e.put("PI3", m.allowSearch);
		e.put("PI4", m.shareJoinType);
		e.put("PSX2", m.hint);
		e.put("PI5", m.hasGPS);
		e.put("PS2", m.geom);
		e.put("PSX3", m.locName);
		e.put("PSX4", m.wifiSsid);
		e.put("PSX5", m.wifiMac);
		e.put("PL2", m.created);
		e.put("PS3", m.isSecret);
		e.put("targetUsers", memberLines(m, false, x.uopk));
		e.put("existPhoto", m.photo != null ? 1 : 0);
		thumb(e, m.photo);
		Backend.push(db.users.get(x.uopk), "s", "M", "gpk", m.gpk, "msg", (by == null ? "" : by.memberName()) + ":" + m.title);
	}

	/** Tells the other members that a member was added (A), updated (U) or dropped (D). */
	private void changed(Moim m, Member who, String how) {
		String line = line(who, how);
		for (Member x : m.members) if (x.uopk > 0 && x.uopk != who.uopk && x.status > 0) {
			Map<String, Object> e = db.moimEvent(db.users.get(x.uopk), "353");
			e.put("gpk", m.gpk);
			e.put("modifyUsers", line);
		}
	}

	/** "A|U|D;uopk;phone;hex(name);status;hex(cdName)%" */
	private static String line(Member who, String how) {
		return how + ";" + who.uopk + ";" + who.phone + ";" + hex(who.name.getBytes()) + ";" + (how.equals("D") ? 0 : Math.max(0, who.status)) + ";%";
	}

	private void leave(Moim m, Backend.User u) {
		Member me = m.member(u.uopk);
		if (me == null) return;
		if (m.owner == u.uopk) {
			Member next = null;
			for (Member x : m.members) if (next == null && x.status == 1) next = x;
			if (next == null) { deleteMoim(m); return; }
			m.owner = next.uopk;
			next.status = 2;
			changed(m, next, "U");
		}
		m.members.remove(me);
		changed(m, me, "D");
	}

	private void deleteMoim(Moim m) {
		moims.remove(m.gpk);
		for (Member x : m.members) if (x.uopk > 0 && x.uopk != m.owner && x.status > 0) db.moimEvent(db.users.get(x.uopk), "354").put("gpk", m.gpk);
	}

	private Backend.Res changeInfo(Backend.Req r, Backend.Res res, Moim m, Backend.User u) {
		if (m.owner != u.uopk) return res.err("14", "Only the owner can change the group.");
		int modPhoto = 0;
		List<String[]> changes = new ArrayList<>();
		changes.add(new String[] {r.s("chgKind"), r.s("chgData")});
		for (int i = 2; r.p.containsKey("PI" + i); i++) changes.add(new String[] {r.s("PI" + i), r.s("PSX" + i)});
		for (String[] c : changes) {
			switch (c[0]) {
			case "1": m.title = text(c[1]); break;
			case "2": m.memo = text(c[1]); break;
			case "3": m.photo = c[1].length() > 0 ? Backend.unhex(c[1]) : null; modPhoto = 1; break;
			case "4": m.addmemType = (int) Backend.parse(text(c[1])); break;
			case "5": m.allowSearch = (int) Backend.parse(text(c[1])); break;
			case "6": m.shareJoinType = (int) Backend.parse(text(c[1])); break;
			case "7": m.sharePw = text(c[1]); break;
			case "8": m.hint = text(c[1]); break;
			case "12": m.wifiSsid = text(c[1]); break;
			case "13": m.wifiMac = text(c[1]); break;
			}
		}
		for (Member x : m.members) if (x.uopk > 0 && x.status > 0) {
			Map<String, Object> e = x.uopk == u.uopk ? res.add(105) : db.moimEvent(db.users.get(x.uopk), "105");
			e.put("gpk", m.gpk);
			e.put("title", m.title);
			e.put("memo", m.memo);
			e.put("PI1", m.addmemType);
			e.put("PI2", modPhoto);
			e.put("PI3", m.allowSearch);
			e.put("PI4", m.shareJoinType);
			e.put("PSX1", m.sharePw);
			e.put("PSX2", m.hint);
			e.put("PI5", m.hasGPS);
			e.put("PS1", m.geom);
			e.put("PSX3", m.locName);
			e.put("PSX4", m.wifiSsid);
			e.put("PSX5", m.wifiMac);
			e.put("existPhoto", m.photo != null ? 1 : 0);
			if (modPhoto == 1) thumb(e, m.photo);
		}
		return res;
	}

	private Backend.Res joinRequest(Backend.Req r, Backend.Res res, Moim m, Member me, Backend.User u, int cmd) {
		if (!m.active || m.allowSearch == 0 && cmd == 221) return res.err("14", "This group takes no join requests.");
		if (me != null && me.status > 0) return res.err("15", "You are already a member of this group.");
		Backend.User owner = db.users.get(m.owner);
		boolean cancel = cmd == 221 && !"1".equals(r.s("PI1"));
		if (cancel) {
			if (me != null) m.members.remove(me);
			db.moimEvent(owner, "222").put("gpk", m.gpk);
			owner.moimEvents.get(owner.moimEvents.size() - 1).put("PL1", u.uopk);
			return res;
		}
		if (cmd == 221 && m.shareJoinType == 2 && !m.sharePw.equals(r.t("PSX2"))) return res.err("9", "The group password is not correct.");
		if (me == null) {
			me = new Member();
			me.uopk = u.uopk;
			me.phone = u.phone;
			me.name = u.memberName();
			me.inviter = u.uopk;
			m.members.add(me);
		}
		me.time = now();
		if (cmd == 222 || m.shareJoinType == 0 || m.shareJoinType == 3) { // open and auto-confirm groups take members at once
			me.status = 1;
			changed(m, me, "A");
			Map<String, Object> e = db.moimEvent(u, "371");
			e.put("gpk", m.gpk);
			e.put("scValue", "J");
			return res;
		}
		me.status = -4;
		me.msg = r.t("PSX1");
		Map<String, Object> e = db.moimEvent(owner, "221");
		e.put("gpk", m.gpk);
		e.put("PL1", u.uopk);
		e.put("PS1", u.phone);
		e.put("PSX1", u.memberName());
		e.put("PSX2", me.msg);
		e.put("PL2", me.time);
		return res;
	}

	private Backend.Res search(Backend.Req r, Backend.Res res, Backend.User u) {
		String q = r.t("PSX1").toLowerCase(), mac = r.t("PSX2");
		int size = Math.max(1, r.i("PI1", 20)), page = Math.max(1, r.i("PI2", 1)), n = 0;
		for (Moim m : moims.values()) {
			if (!m.active || m.allowSearch == 0) continue;
			if (q.length() > 0 && !m.title.toLowerCase().contains(q) && !m.memo.toLowerCase().contains(q)) continue;
			if (mac.length() > 0 && !mac.equalsIgnoreCase(m.wifiMac)) continue;
			if (n++ >= (page - 1) * size && n <= page * size) info(res.add(341), m, m.member(u.uopk), u);
		}
		res.existNP = n > page * size ? "Y" : "N";
		return res;
	}

	static void owner(Map<String, Object> e, Moim m) {
		Backend.User o = db.users.get(m.owner);
		e.put("gpk", m.gpk);
		e.put("title", m.title);
		e.put("memo", m.memo);
		e.put("owner_uopk", m.owner);
		e.put("owner_name", o == null ? "" : o.memberName());
		e.put("owner_phone", o == null ? "" : o.phone);
	}

	private void info(Map<String, Object> e, Moim m, Member me, Backend.User u) {
		owner(e, m);
		e.put("memberCnt", m.members.size());
		e.put("acceptMemberCnt", m.accepted());
		e.put("PI1", me == null ? -10 : me.status);
		e.put("PI2", m.addmemType);
		e.put("PI3", m.allowSearch);
		e.put("PI4", m.shareJoinType);
		e.put("PSX1", m.owner == u.uopk ? m.sharePw : "");
		e.put("PSX2", m.hint);
		e.put("PI5", m.hasGPS);
		e.put("PS1", m.geom);
		e.put("PSX3", m.locName);
		e.put("PSX4", m.wifiSsid);
		e.put("PSX5", m.wifiMac);
		e.put("PL2", m.created);
		e.put("PS2", m.isSecret);
		e.put("existPhoto", m.photo != null ? 1 : 0);
		thumb(e, m.photo);
	}

	/** uopk;phone;hex(name);0 invited/1 member/2 owner;invited by me;seconds;hex(cdName)% */
	/** uopk;phone;hex(name);status;1 when the viewer invited the member;seconds% */
	static String memberLines(Moim m, boolean all, long viewer) {
		StringBuilder sb = new StringBuilder();
		for (Member x : m.members) if (all || x.status >= 0)
			sb.append(x.uopk).append(';').append(x.phone).append(';').append(hex(x.name.getBytes())).append(';')
					.append(x.status).append(x.inviter == viewer && x.uopk != viewer ? ";1;" : ";0;").append(x.time).append(";%");
		return sb.toString();
	}

	/** uopk;phone;hex(name);0 request;hex(message);seconds% */
	private static String requestLines(Moim m) {
		StringBuilder sb = new StringBuilder();
		for (Member x : m.members) if (x.status == -4)
			sb.append(x.uopk).append(';').append(x.phone).append(';').append(hex(x.name.getBytes())).append(";0;")
					.append(hex(x.msg.getBytes())).append(';').append(x.time).append('%');
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	static void thumb(Map<String, Object> e, byte[] photo) {
		if (photo == null) return;
		List<byte[]> l = (List<byte[]>) e.computeIfAbsent("#thumbs", k -> new ArrayList<byte[]>());
		l.add(photo);
	}

	// ------------------------------------------------------------------ schedules

	/** A new schedule of the group, kept under a new number. */
	static Schedule schedule(Moim m, long owner, String stTime, String endTime, String ezCal, String attendYn, String isSecret) {
		Schedule s = new Schedule();
		s.seq = db.id();
		s.owner = owner;
		s.stTime = stTime;
		s.endTime = endTime;
		s.ezCal = ezCal;
		s.attendYn = attendYn;
		s.isSecret = isSecret;
		m.schedules.put(s.seq, s);
		return s;
	}

	private Backend.Res schedule(Backend.Req r, Backend.Res res, Moim m, Member me, Backend.User u, int cmd) {
		if (me == null || me.status < 1) return res.err("14", "You are not a member of this group.");
		if (cmd == 424) {
			long from = r.l("PL1", -1);
			int size = Math.max(1, r.i("PI2", 1000)), n = 0;
			for (Schedule s : m.schedules.values()) {
				if (from > 0 && s.seq <= from) continue;
				if (n++ == size) { res.existNP = "Y"; break; }
				scheduleRec(res.add(424), m, s);
				if ("Y".equals(r.s("PS1"))) attendRecs(res, m, s);
			}
			return res;
		}
		if (cmd == 417) {
			for (String t : r.s("PS1").split("[%;,]")) {
				Schedule s = m.schedules.get(Backend.parse(t));
				if (s == null || (s.owner != u.uopk && m.owner != u.uopk)) continue;
				m.schedules.remove(s.seq);
				for (Member x : m.members) if (x.uopk > 0 && x.status > 0) {
					Map<String, Object> e = x.uopk == u.uopk ? res.add(417) : db.moimEvent(db.users.get(x.uopk), "417");
					e.put("gpk", m.gpk);
					e.put("PL1", s.seq);
					db.notify(db.users.get(x.uopk), Backend.EVENT);
				}
			}
			return res;
		}
		Schedule s, split = null;
		if (cmd == 411) {
			s = schedule(m, u.uopk, r.s("PI1"), r.s("PI2"), r.t("PSX1"), r.s("PS1"), r.s("PS3").length() > 0 ? r.s("PS3") : "N");
		} else {
			s = m.schedules.get(r.l("PL1", -1));
			if (s == null) return res.err("12", "The schedule does not exist.");
			if (cmd == 414) {
				if (s.owner != u.uopk && m.owner != u.uopk) return res.err("14", "Only its writer can change the schedule.");
				s.stTime = r.s("PI2");
				s.endTime = r.s("PI3");
				s.ezCal = r.t("PSX1");
				s.attendYn = r.s("PS1");
				s.isSecret = r.s("PS4").length() > 0 ? r.s("PS4") : s.isSecret;
				if (r.i("PI1", 0) == 1) { // split: the old series ends (above), the edited days become a new one
					split = schedule(m, s.owner, r.s("PI4"), r.s("PI5"), r.t("PSX2"), r.s("PS2"), s.isSecret);
				}
			} else { // 421: attend (Y) or not (N) on one day of the schedule
				s.attend.computeIfAbsent(r.i("PI1", 0), k -> new LinkedHashMap<>()).put(u.uopk, r.s("PS1"));
				for (Member x : m.members) if (x.uopk > 0 && x.status > 0) {
					Map<String, Object> e = x.uopk == u.uopk ? res.add(421) : db.moimEvent(db.users.get(x.uopk), "421");
					e.put("gpk", m.gpk);
					e.put("PL1", u.uopk);
					e.put("PL2", s.seq);
					e.put("PI1", r.i("PI1", 0));
					e.put("PS1", r.s("PS1"));
				}
				return res;
			}
		}
		for (Schedule y : split == null ? List.of(s) : List.of(s, split))
			for (Member x : m.members) if (x.uopk > 0 && x.status > 0) {
				int out = y == split ? 411 : cmd;
				Map<String, Object> e = x.uopk == u.uopk ? res.add(out) : db.moimEvent(db.users.get(x.uopk), String.valueOf(out == 414 ? 424 : out));
				scheduleRec(e, m, y);
				db.notify(db.users.get(x.uopk), Backend.EVENT);
			}
		return res;
	}

	private static void scheduleRec(Map<String, Object> e, Moim m, Schedule s) {
		e.put("gpk", m.gpk);
		e.put("PL1", s.owner);
		e.put("PL2", s.seq);
		e.put("PSX1", s.ezCal);
		e.put("PS1", s.attendYn);
		e.put("PS2", "N");
		e.put("PS3", s.isSecret);
	}

	private static void attendRecs(Backend.Res res, Moim m, Schedule s) {
		for (Map.Entry<Integer, Map<Long, String>> d : s.attend.entrySet()) {
			StringBuilder y = new StringBuilder(), n = new StringBuilder();
			for (Map.Entry<Long, String> a : d.getValue().entrySet()) ("Y".equals(a.getValue()) ? y : n).append(a.getKey()).append(";%");
			Map<String, Object> e = res.add(425);
			e.put("gpk", m.gpk);
			e.put("PL1", s.seq);
			e.put("PI1", d.getKey());
			e.put("PS1", y.toString());
			e.put("PS2", n.toString());
		}
	}

	// ------------------------------------------------------------------ Wi-Fi tags

	private Backend.Res wifiSave(Backend.Req r, Backend.Res res, Backend.User u) {
		int mode = r.i("PI1", 0);
		if (mode >= 2 && mode <= 10) { // on the tags PS1 lists ("sKey%"): 2 drops the bookmark, 10 bookmarks, 3 stops sharing, 4 deletes
			for (String k : r.s("PS1").split("%")) {
				Wifi x = wifis.get(Backend.parse(k));
				if (x == null || x.owner != u.uopk) continue; // another's tag is bookmarked on the device alone
				if (mode == 4) wifis.remove(x.sKey);
				else if (mode == 3) { x.isShare = 0; x.shareTime = 0; } else x.isBookmark = mode == 10 ? 0 : 1;
			}
			return res;
		}
		Wifi w = wifis.get(r.l("PS1", -1));
		if (w == null) for (Wifi x : wifis.values()) if (x.owner == u.uopk && x.bssid.equalsIgnoreCase(r.t("PSX2"))) w = x;
		if (w != null && w.owner != u.uopk) return res.err("14", "This Wi-Fi tag belongs to another member.");
		if (w == null) {
			w = new Wifi();
			w.sKey = db.id();
			w.owner = u.uopk;
			wifis.put(w.sKey, w);
		}
		w.ssid = r.t("PSX1");
		w.bssid = r.t("PSX2");
		w.lat = r.s("PD1");
		w.lng = r.s("PD2");
		w.locName = r.t("PSX3");
		w.name = r.t("PSX4");
		w.pw = r.t("PSX5");
		w.memo = r.t("PSX6");
		w.isBookmark = r.i("PI2", 0);
		if (r.i("PI3", 0) == 1 && w.isShare == 0) w.shareTime = now();
		w.isShare = r.i("PI3", 0);
		w.iconType = r.i("PI4", 0);
		w.pwShareType = r.i("PI5", 0);
		w.files = r.s("PS2");
		w.time = now();
		wifi(res.add(601), w);
		return res;
	}

	private static void wifi(Map<String, Object> e, Wifi w) {
		e.put("PSX1", w.ssid);
		e.put("PSX2", w.bssid);
		e.put("PD1", w.lat);
		e.put("PD2", w.lng);
		e.put("PSX3", w.locName);
		e.put("PSX4", w.name);
		e.put("PL1", w.time);
		e.put("PL2", w.sKey);
		e.put("PSX5", w.pw);
		e.put("PSX6", w.memo);
		e.put("PI1", w.isBookmark);
		e.put("PI2", w.isShare);
		e.put("PI3", w.iconType);
		e.put("PI4", w.pwShareType);
		e.put("PS2", w.files);
		e.put("PL3", w.isShare == 1 ? w.sKey : -1);
		e.put("PL4", w.owner);
		e.put("PL5", w.shareTime);
	}

	/** Shared Wi-Fi tags: lists, detail, replies (641-643) and good/bad votes (651/653). */
	private Backend.Res shareWifi(Backend.Req r, Backend.Res res, Backend.User u, int cmd) {
		List<Wifi> shared = new ArrayList<>();
		for (Wifi w : wifis.values()) if (w.isShare == 1) shared.add(w);
		if (cmd == 621 || cmd == 622 || cmd == 633) {
			String q = (cmd == 633 ? "" : r.t("PSX1")).toLowerCase(), mac = cmd == 633 ? r.t("PSX1") : "";
			String zone = r.s(cmd == 621 ? "PS2" : "PS1"), point = r.s(cmd == 621 ? "PS1" : "PS2"); // 633 sends neither
			int size = Math.max(1, r.i("PI1", 50)), page = Math.max(1, r.i("PI2", 1)), n = 0;
			List<Wifi> hit = new ArrayList<>();
			for (Wifi w : shared)
				if ((q.length() == 0 || (w.name + w.ssid + w.locName).toLowerCase().contains(q)) && (mac.length() == 0 || w.bssid.equalsIgnoreCase(mac)) && near(w, zone, point)) hit.add(w);
			if (cmd == 622) {
				Map<String, Object> e = res.add(622);
				e.put("PI1", hit.size());
				if (!hit.isEmpty()) { e.put("PD1", hit.get(0).lat); e.put("PD2", hit.get(0).lng); }
			}
			for (Wifi w : hit) if (cmd == 622 || n++ >= (page - 1) * size && n <= page * size) { if (cmd == 633) detail(res.add(632), w, u); else summary(res.add(cmd == 622 ? 623 : 621), w, u); }
			res.existNP = n > page * size ? "Y" : "N";
			return res;
		}
		Wifi w = wifis.get(r.l("PL2", -1));
		if (w == null || w.isShare == 0) w = wifis.get(r.l("PL1", -1));
		if (w == null || w.isShare == 0) return res.err("12", "The shared Wi-Fi does not exist.");
		switch (cmd) {
		case 631: case 632: detail(res.add(632), w, u); return res; // the full tag, as ShareWifiDetailFragment reads 631
		case 636: {
			for (Map.Entry<Long, String[]> e : w.reps.entrySet()) {
				Backend.User by = db.users.get(Backend.parse(e.getValue()[0]));
				Map<String, Object> m = res.add(636);
				m.put("PL1", w.sKey);
				m.put("PL2", w.sKey);
				m.put("PL3", e.getKey());
				m.put("PL4", e.getValue()[0]);
				m.put("PS1", by == null ? "" : by.phone);
				m.put("PSX1", by == null ? "" : by.memberName());
				m.put("PSX2", e.getValue()[1]);
				m.put("PL5", e.getValue()[2]);
			}
			res.existNP = "N";
			return res;
		}
		case 638: {
			for (Map.Entry<Long, Integer> e : w.votes.entrySet()) {
				Backend.User by = db.users.get(e.getKey());
				Map<String, Object> m = res.add(638);
				m.put("PL1", w.sKey);
				m.put("PL2", e.getKey());
				m.put("PI1", e.getValue());
				m.put("PSX1", by == null ? "" : by.memberName());
			}
			return res;
		}
		case 641: w.reps.put(db.id(), new String[] {String.valueOf(u.uopk), r.t("PSX1"), String.valueOf(now())}); break;
		case 642: case 643: {
			String[] rep = w.reps.get(r.l("PL3", -1));
			if (rep == null || Backend.parse(rep[0]) != u.uopk) return res.err("14", "Only its writer can change the reply.");
			if (cmd == 642) rep[1] = r.t("PSX1"); else w.reps.remove(r.l("PL3", -1));
			break;
		}
		case 651: w.votes.put(u.uopk, r.i("PI1", 1)); break;
		case 653: w.votes.remove(u.uopk); break;
		default: return res.err("90000", "Unknown command " + cmd + ".");
		}
		counts(res.add(631), w, u);
		return res;
	}

	/** Whether the tag lies in the zone "lat1%lng1%lat2%lng2%", or else near the point "lat%lng%" (about 1 km, as PrsServer). */
	private static boolean near(Wifi w, String zone, String point) {
		String[] z = zone.split("[%;,]"), p = point.split("[%;,]");
		try {
			double lat = Double.parseDouble(w.lat), lng = Double.parseDouble(w.lng);
			if (z.length >= 4) return Math.min(Double.parseDouble(z[0]), Double.parseDouble(z[2])) <= lat && lat <= Math.max(Double.parseDouble(z[0]), Double.parseDouble(z[2]))
					&& Math.min(Double.parseDouble(z[1]), Double.parseDouble(z[3])) <= lng && lng <= Math.max(Double.parseDouble(z[1]), Double.parseDouble(z[3]));
			return p.length < 2 || Math.abs(lat - Double.parseDouble(p[0])) < 0.01 && Math.abs(lng - Double.parseDouble(p[1])) < 0.01;
		} catch (NumberFormatException e) {
			return z.length < 4 && p.length < 2;
		}
	}

	private static void counts(Map<String, Object> e, Wifi w, Backend.User u) {
		int good = 0, bad = 0;
		for (int v : w.votes.values()) if (v == 1) good++; else bad++;
		e.put("PL1", w.sKey);
		e.put("PL2", w.sKey);
		e.put("PI1", w.reps.size());
		e.put("PI2", good);
		e.put("PI3", bad);
		e.put("PI4", w.votes.getOrDefault(u.uopk, -1));
	}

	private static void summary(Map<String, Object> e, Wifi w, Backend.User u) {
		Map<String, Object> c = new LinkedHashMap<>();
		counts(c, w, u);
		e.put("PL1", w.sKey);
		e.put("PL2", w.sKey);
		e.put("PSX1", w.ssid);
		e.put("PSX2", w.bssid);
		e.put("PD1", w.lat);
		e.put("PD2", w.lng);
		e.put("PSX3", w.locName);
		e.put("PSX4", w.name);
		e.put("PL3", w.shareTime);
		e.put("PSX6", w.pwShareType == 0 ? w.pw : "");
		e.put("PI1", w.iconType);
		e.put("PI2", c.get("PI1"));
		e.put("PI3", c.get("PI2"));
		e.put("PI4", c.get("PI3"));
		e.put("PI5", c.get("PI4"));
		e.put("PS2", w.files);
		e.put("PI6", 1);
		e.put("PI7", 1);
	}

	private static void detail(Map<String, Object> e, Wifi w, Backend.User u) {
		Map<String, Object> c = new LinkedHashMap<>();
		counts(c, w, u);
		Backend.User o = db.users.get(w.owner);
		e.put("PL1", w.sKey);
		e.put("PL2", w.sKey);
		e.put("PL3", w.owner);
		e.put("PS1", o == null ? "" : o.phone);
		e.put("PSX1", o == null ? "" : o.memberName());
		e.put("PSX2", w.ssid);
		e.put("PSX3", w.bssid);
		e.put("PD1", w.lat);
		e.put("PD2", w.lng);
		e.put("PSX4", w.locName);
		e.put("PSX5", w.name);
		e.put("PL4", w.shareTime);
		e.put("PSX6", w.pwShareType == 0 || w.owner == u.uopk ? w.pw : "");
		e.put("PSX7", w.memo);
		e.put("PI1", w.iconType);
		e.put("PI2", c.get("PI1"));
		e.put("PI3", c.get("PI2"));
		e.put("PI4", c.get("PI3"));
		e.put("PI5", c.get("PI4"));
		e.put("PS2", w.files);
		e.put("PI6", 1);
	}
}

/*
 * Replacement for the jiin service (JiinProtocolHelper): which of a user's contacts have accounts,
 * friendships and requests, contact groups, profiles and security keys, in memory.
 */
package backend;

import static backend.Backend.db;
import static backend.Backend.now;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class JiinServer extends Backend.Svc {
	/** uopk -> phones from that user's address book; uopk pair -> friendship state. */
	static final Map<Long, Map<String, String>> contacts = new LinkedHashMap<>();
	static final Map<String, Integer> requests = new LinkedHashMap<>(); // "from>to" -> request time
	static final java.util.Set<String> refused = new java.util.HashSet<>(); // "who>whom"

	JiinServer() {
		super("YOUR_16_BYTE_KEY", "cgName", "sname,scValue,lineMsg");
	}

	@Override
	Backend.Res handle(Backend.Req r) {
		Backend.Res res = new Backend.Res();
		Backend.User u = r.user;
		if (u == null) return res.err("5", "This device is not registered.");
		int cmd = r.cmd();
		switch (cmd) {
		case 0: {
			long last = r.l("lastMsgId", 0);
			for (Map<String, Object> e : u.jiinEvents) if ((Long) e.get("lastMsgId") > last) res.recs.add(e);
			res.add(0).put("lastMsgId", u.jiinSeq);
			return res;
		}
		case 10: case 201: { // known people: friends, requests and contacts with accounts, paged by uopk
			List<Backend.User> all = known(u);
			long from = Backend.parse(r.s("firstKey"));
			int size = Math.max(1, r.i("pageListSize", 50)), n = 0;
			for (Backend.User o : all) {
				if (from > 0 && o.uopk < from) continue;
				if (n++ == size) {
					res.err(cmd == 10 ? "30301" : "0", String.valueOf(o.uopk));
					res.existNP = "Y";
					break;
				}
				info(res.add(cmd == 10 ? 11 : 201), o, u);
			}
			return res;
		}
		case 11: case 111: { // the address book: phone;hex(name);...% - the ones with accounts come back
			Map<String, String> book = contacts.computeIfAbsent(u.uopk, k -> new LinkedHashMap<>());
			for (String t : r.s("targetPhones").split("%")) {
				String[] f = t.split(";");
				if (f[0].trim().length() == 0) continue;
				book.put(f[0], f.length > 1 ? Backend.text(f[1]) : "");
				Backend.User o = db.userByPhone(f[0]);
				if (o != null && o != u) info(res.add(12), o, u).put("shphone", f[0]);
			}
			return res;
		}
		case 16: return res; // display names stay on the phone
		case 21: case 31: {
			for (String t : r.s("targetPhones").split("%")) {
				Backend.User o = db.userByPhone(t.split(";")[0]);
				if (o == null) continue;
				if (cmd == 21) unfriend(u, o); else info(res.add(50), o, u);
			}
			return res;
		}
		case 41: case 42: case 46: {
			String[] g = u.contactGroups.computeIfAbsent(r.s("cgKey"), k -> new String[] {"", ""});
			if (cmd != 46) g[0] = r.t("cgName");
			if (cmd != 42 || r.s("targetPhones").length() > 0) g[1] = cmd == 46 ? g[1] + r.s("targetPhones") : r.s("targetPhones");
			return res;
		}
		case 43: u.contactGroups.remove(r.s("cgKey")); return res;
		case 44: u.contactGroups.clear(); return res;
		case 47: {
			String[] g = u.contactGroups.get(r.s("cgKey"));
			if (g != null) for (String ph : r.s("targetPhones").split("%")) if (ph.length() > 0) g[1] = g[1].replace(ph + "%", "");
			return res;
		}
		case 50: case 51: case 60: case 61: {
			String list = cmd == 61 ? r.s("PS1") : cmd == 50 ? r.s("targetUopks") : r.s("targetUopk");
			for (String t : list.split("[%;]")) {
				Backend.User o = db.users.get(Backend.parse(t));
				if (o == null) continue;
				Map<String, Object> e = res.add(cmd);
				if (cmd == 61) {
					e.put("PL1", o.uopk);
					e.put("PI1", o.secKey.length() > 0 ? 1 : 0);
					e.put("PBX1", o.secKey);
					e.put("PL2", o.keyExpire);
				} else if (cmd == 50) {
					info(e, o, u);
					e.put("PI3", 1);
				} else {
					e.put("uopk", o.uopk);
					e.put("existPhoto", o.photo != null ? 1 : 0);
					MoimServer.thumb(e, o.photo);
				}
			}
			return res;
		}
		case 100: { // search by name among those who allow it
			String q = r.t("PSX1").toLowerCase();
			int size = Math.max(1, r.i("PI1", 20)), n = 0;
			long after = r.l("PL1", 0);
			for (Backend.User o : db.users.values()) {
				if (o == u || !"Y".equals(o.allow[0]) || q.length() == 0 || !o.name.toLowerCase().contains(q) || o.uopk <= after) continue;
				if (n++ == size) { res.existNP = "Y"; break; }
				found(res, o, u);
			}
			return res;
		}
		case 101: case 102: case 103: return PrsServer.near(res, u, cmd, r.t("PSX1"), r.s("PS1"));
		case 200: u.autoFriends = r.i("scMode", 0); return res;
		case 250: { // 0/1 ask or accept, 11 accept a request, 2 refuse or drop
			String mode = r.s("scMode");
			for (String t : r.s("targetUopks").split("%")) {
				Backend.User o = db.users.get(Backend.parse(t));
				if (o == null || o == u) continue;
				if ("2".equals(mode)) {
					if (requests.containsKey(o.uopk + ">" + u.uopk)) refused.add(u.uopk + ">" + o.uopk);
					unfriend(u, o);
				}
				else if (requests.remove(o.uopk + ">" + u.uopk) != null || o.autoFriends == 0 && !"11".equals(mode)) befriend(u, o);
				else if (!u.friends.contains(o.uopk)) {
					requests.put(u.uopk + ">" + o.uopk, (int) now());
					info(db.jiinEvent(o, "251"), u, o);
				}
				info(res.add(250), o, u);
			}
			return res;
		}
		case 251: { // ask the phones given: one record each, uopk 0 for those without an account (the app texts them)
			for (String t : r.s("targetPhones").split("%")) {
				String[] f = t.split(";");
				if (f[0].trim().length() == 0) continue;
				Backend.User o = db.userByPhone(f[0]);
				if (o == null) {
					Map<String, Object> e = res.add(11);
					e.put("uopk", 0);
					e.put("shphone", f[0]);
					e.put("fType", 1);
					continue;
				}
				if (o == u) continue;
				if (requests.remove(o.uopk + ">" + u.uopk) != null || o.autoFriends == 0) befriend(u, o);
				else {
					requests.put(u.uopk + ">" + o.uopk, (int) now());
					info(db.jiinEvent(o, "251"), u, o);
				}
				info(res.add(11), o, u).put("shphone", f[0]);
			}
			return res;
		}
		}
		return res.err("90000", "Unknown command " + cmd + ".");
	}

	/** Friends, people with a pending request either way, and address-book contacts with accounts. */
	static List<Backend.User> known(Backend.User u) {
		List<Backend.User> l = new ArrayList<>();
		Map<String, String> book = contacts.getOrDefault(u.uopk, Map.of());
		for (Backend.User o : db.users.values()) {
			if (o == u) continue;
			boolean inBook = false;
			for (String ph : book.keySet()) inBook |= Backend.samePhone(ph, o.phone);
			if (inBook || u.friends.contains(o.uopk) || requests.containsKey(o.uopk + ">" + u.uopk) || requests.containsKey(u.uopk + ">" + o.uopk)) l.add(o);
		}
		return l;
	}

	/** As ProtocolTools reads it: 5 friends, 1 asked by me, 6 asking me, 8 refused, 0 none. */
	static int fType(Backend.User me, Backend.User o) {
		if (me.friends.contains(o.uopk)) return 5;
		if (requests.containsKey(me.uopk + ">" + o.uopk)) return 1;
		if (requests.containsKey(o.uopk + ">" + me.uopk)) return 6;
		if (refused.contains(o.uopk + ">" + me.uopk)) return 8;
		return 0;
	}

	/** The member's number as the asker's address book holds it: the app links members to contacts by it. */
	static String phone(Backend.User me, Backend.User o) {
		for (String ph : contacts.getOrDefault(me.uopk, Map.of()).keySet()) if (Backend.samePhone(ph, o.phone)) return ph;
		return o.phone;
	}

	/** A search hit as NearFriendFragment draws it (output mode 100). */
	static void found(Backend.Res res, Backend.User o, Backend.User me) {
		Map<String, Object> e = res.add(100);
		e.put("PL1", o.uopk);
		e.put("PSX1", o.memberName());
		e.put("PSX2", o.lineMsg);
		e.put("PS1", phone(me, o));
		e.put("PI1", o.photo != null ? 1 : 0);
		e.put("PI2", 0);
	}

	static Map<String, Object> info(Map<String, Object> e, Backend.User o, Backend.User me) {
		e.put("uopk", o.uopk);
		e.put("sname", o.memberName());
		e.put("shphone", phone(me, o));
		e.put("lineMsg", o.lineMsg);
		e.put("existPhoto", o.photo != null ? 1 : 0);
		e.put("birthDay", o.birthday);
		e.put("fType", fType(me, o));
		Integer t = requests.get(o.uopk + ">" + me.uopk);
		e.put("PI1", t != null ? t : o.joined);
		e.put("PI2", 0); // member type: 0 a person
		e.put("PBX1", o.secKey);
		e.put("PL1", o.keyExpire);
		return e;
	}

	private static void befriend(Backend.User a, Backend.User b) {
		refused.remove(a.uopk + ">" + b.uopk);
		refused.remove(b.uopk + ">" + a.uopk);
		requests.remove(a.uopk + ">" + b.uopk);
		requests.remove(b.uopk + ">" + a.uopk);
		a.friends.add(b.uopk);
		b.friends.add(a.uopk);
		info(db.jiinEvent(b, "250"), a, b);
	}

	private static void unfriend(Backend.User a, Backend.User b) {
		requests.remove(a.uopk + ">" + b.uopk);
		requests.remove(b.uopk + ">" + a.uopk);
		a.friends.remove(b.uopk);
		if (b.friends.remove(a.uopk)) info(db.jiinEvent(b, "250"), a, b);
	}

	/** A new account: everyone whose address book holds its phone hears of it (jiin 11). */
	static void joined(Backend.User u) {
		for (Map.Entry<Long, Map<String, String>> c : contacts.entrySet()) {
			Backend.User o = db.users.get(c.getKey());
			if (o == null || o == u) continue;
			for (String ph : c.getValue().keySet()) if (Backend.samePhone(ph, u.phone)) { info(db.jiinEvent(o, "11"), u, o); break; }
		}
	}

	/** Name (52), message (53), photo (54) or birthday (55) changes reach the people who know the user. */
	static void profileChanged(Backend.User u, String outputMode, String value) {
		for (Backend.User o : db.users.values()) {
			if (o == u || !known(o).contains(u)) continue;
			Map<String, Object> e = db.jiinEvent(o, outputMode);
			e.put("uopk", u.uopk);
			e.put("shphone", phone(o, u));
			e.put("scValue", value);
		}
	}
}

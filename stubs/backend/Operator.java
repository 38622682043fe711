/*
 * Replacement (not the real service) for what the operator publishes: notices, FAQs, popup notices,
 * banners and the operator's channel, read from the plain data file operator.txt beside this file
 * (the tests and the start run in the project directory). Answers the moim commands that ask for
 * them (53, 901, 911/912, 921/922, 951, 327, 391/392) and serves their pages (/op/kind/id).
 */
package backend;

import static backend.Backend.db;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Operator {
	/** kind -> its items, each {id, from, to, title, text}. */
	static final Map<String, List<String[]>> items = new LinkedHashMap<>();
	/** "channel;uopk" of the accounts that left a channel. */
	static final Set<String> left = new HashSet<>();
	/** The operator's account, the channels' owner: Backend.Store.id() gives users ids above it. */
	static final long UOPK = 1000;

	static {
		try {
			for (String line : Files.readAllLines(new File("stubs/backend/operator.txt").toPath()))
				if (!line.startsWith("#") && !line.isBlank()) {
					String[] f = line.split("\t", -1);
					items.computeIfAbsent(f[0], k -> new ArrayList<>()).add(Arrays.copyOfRange(f, 1, 6));
				}
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	static List<String[]> of(String kind) {
		return items.getOrDefault(kind, List.of());
	}

	static String[] find(String kind, long id) {
		for (String[] x : of(kind)) if (Backend.parse(x[0]) == id) return x;
		return null;
	}

	/** Seconds at the start of the day, or at the end of it. */
	static long secs(String day, boolean end) {
		return day.isEmpty() ? 0 : LocalDate.parse(day).plusDays(end ? 1 : 0).atStartOfDay(ZoneId.systemDefault()).toEpochSecond() - (end ? 1 : 0);
	}

	/** Whether today lies in the item's days. */
	static boolean today(String[] x) {
		return secs(x[1], false) <= Backend.now() && Backend.now() <= secs(x[2], true);
	}

	static String version(List<String[]> l) {
		StringBuilder sb = new StringBuilder();
		for (String[] x : l) sb.append(String.join("\t", x)).append('\n');
		return Integer.toHexString(sb.toString().hashCode());
	}

	static String link(String kind, String id) {
		return "http://" + Backend.HOST + ":" + com.melrenia.nearbig.conf.ServerInfo.WEB_PORT + "/op/" + kind + "/" + id;
	}

	/** The item a page path "/op/kind/id" shows, or null. */
	static String[] item(String path) {
		String[] p = path.split("/");
		return p.length == 4 && p[1].equals("op") ? find(p[2], Backend.parse(p[3])) : null;
	}

	/** The kind's items newest first, after the id a page ended with (0: from the top), one page of them. */
	private static List<String[]> page(Backend.Res res, String kind, long after, int size) {
		List<String[]> l = new ArrayList<>();
		for (String[] x : of(kind)) if (after <= 0 || Backend.parse(x[0]) < after) l.add(x);
		l.sort(Comparator.comparingLong(x -> -Backend.parse(x[0])));
		res.existNP = l.size() > size ? "Y" : "N";
		return l.subList(0, Math.min(Math.max(1, size), l.size()));
	}

	private static int newer(String kind, long seen) {
		int n = 0;
		for (String[] x : of(kind)) if (Backend.parse(x[0]) > seen) n++;
		return n;
	}

	static Backend.Res answer(Backend.Req r, Backend.Res res, int cmd) {
		switch (cmd) {
		case 901: { // new notice and FAQ counts; a changed banner version and the popup notices of today ride along
			Map<String, Object> m = res.add(901);
			m.put("newNotiCnt", newer("notice", r.l("lastNotiId", 0)));
			m.put("newFaqCnt", newer("faq", r.l("lastFaqId", 0)));
			if (!version(of("banner")).equals(r.s("bannerVer"))) res.add(950).put("bannerVer", version(of("banner")));
			for (String[] x : of("popup")) if (today(x)) {
				Map<String, Object> e = res.add(930);
				e.put("itemId", x[0]);
				e.put("itemLink", link("popup", x[0]));
			}
			return res;
		}
		case 53: case 911: case 921: {
			List<String[]> l = page(res, cmd == 921 ? "faq" : "notice", r.l("lastItemId", 0), r.i("pageSize", 15));
			for (String[] x : l) {
				Map<String, Object> e = res.add(cmd);
				e.put("itemId", x[0]);
				e.put("title", x[3]);
				e.put("isLast", x == l.get(l.size() - 1) && "N".equals(res.existNP) ? "Y" : "N");
				e.put("PI1", secs(x[1], false));
			}
			return res;
		}
		case 912: case 922: {
			String[] x = find(cmd == 922 ? "faq" : "notice", r.l("itemId", -1));
			if (x == null) return res.err("12", "No such item.");
			Map<String, Object> e = res.add(cmd);
			e.put("itemId", x[0]);
			e.put("content", x[4]);
			e.put("PI1", secs(x[1], false));
			return res;
		}
		case 951: { // today's banners the device lacks ("id;ver%" it has), and the ones it should drop
			String have = "%" + r.s("itemIds");
			StringBuilder drop = new StringBuilder();
			for (String t : r.s("itemIds").split("%")) {
				String[] b = find("banner", Backend.parse(t.split(";")[0]));
				if (t.length() > 0 && (b == null || !today(b))) drop.append(t.split(";")[0]).append('%');
			}
			for (String[] b : of("banner")) if (today(b) && !have.contains("%" + b[0] + ";" + version(List.<String[]>of(b)) + "%")) {
				Map<String, Object> e = res.add(951);
				e.put("itemId", b[0]);
				e.put("itemVer", version(List.<String[]>of(b)));
				e.put("itemDv", 0);
				e.put("itemFlg", 0);
				e.put("itemRt", 100);
				e.put("itemTitle", b[3]);
				e.put("itemLink", link("banner", b[0]));
				e.put("itemChBody", "");
				e.put("PI1", secs(b[1], false));
				e.put("PI2", secs(b[2], true));
			}
			if (drop.length() > 0) res.add(952).put("itemIds", drop.toString());
			return res;
		}
		}
		// the channel's state (327), its notices (391) and one notice (392)
		String[] c = find("channel", r.l("PL1", -1));
		if (c == null) return res.err("11253", "The channel is closed.");
		if (cmd == 327) {
			List<String[]> l = page(res, "notice", 0, 1);
			Map<String, Object> e = res.add(390);
			e.put("PL1", c[0]);
			e.put("PI1", newer("notice", r.l("PL2", 0)));
			e.put("PSX1", l.isEmpty() ? "" : l.get(0)[3]);
			return res;
		}
		List<String[]> l = cmd == 391 ? page(res, "notice", r.l("PL2", 0), r.i("PI1", 15)) : new ArrayList<>();
		if (cmd == 392 && find("notice", r.l("PL2", -1)) != null) l.add(find("notice", r.l("PL2", -1)));
		for (String[] x : l) {
			Map<String, Object> e = res.add(cmd);
			e.put("PL1", c[0]);
			e.put("PL2", x[0]);
			e.put("PSX1", x[3]);
			if (cmd == 392) e.put("PSX2", x[4]);
			e.put("PL3", secs(x[1], false));
		}
		return l.isEmpty() && cmd == 392 ? res.err("12", "No such item.") : res;
	}

	/** The operator's channels, as groups every account is in until it leaves (moim type 1, the channel in PL3). */
	static void channels(Backend.Res res, Backend.User u) {
		for (String[] c : of("channel")) if (!left.contains(c[0] + ";" + u.uopk)) {
			Map<String, Object> e = res.add(301);
			e.put("gpk", c[0]);
			e.put("title", c[3]);
			e.put("memo", c[4]);
			e.put("owner_uopk", UOPK);
			e.put("owner_name", "Moim");
			e.put("owner_phone", "");
			e.put("memberCnt", db.users.size());
			e.put("acceptMemberCnt", db.users.size());
			e.put("PI1", 1);
			e.put("PL2", secs(c[1], false));
			e.put("PI6", 1);
			e.put("PL3", c[0]);
			e.put("PS2", "N");
			e.put("existPhoto", 0);
		}
	}

	/** A member's commands on a channel: leaving it; its members, schedules and the like are not shown. */
	static Backend.Res channel(Backend.Req r, Backend.Res res, Backend.User u, int cmd) {
		if (cmd != 202) return res.err("14", "A channel takes no such command.");
		left.add(r.s("gpk") + ";" + u.uopk);
		return res;
	}
}

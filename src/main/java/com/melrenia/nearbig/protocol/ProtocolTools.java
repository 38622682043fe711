package com.melrenia.nearbig.protocol;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.AttachFileInfo;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.VCardInfo;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.ByteUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Helpers shared by the protocol classes and the screens: typed readers for the record maps that the
 * Response classes parse, the "K:V;" calendar and contact-token formats, share-target strings
 * ("type;value%" tokens) and a few display strings.
 */
public class ProtocolTools {

	private static final char SEP_ADDR = (char) 0x08;	// ContactUtils.SEP_SENDADDR
	private static final String SEP_ADDR_LINE = "\n";	// ContactUtils.SEP_LINE_SENDADDR

	// *********************************************************
	// Values of a parsed response record (null or unparsable gives the default)
	// *********************************************************
	public static String getStringValue(Map map, String key) {
		if (map == null || key == null) return null;
		Object v = map.get(key);
		return v == null ? null : v.toString();
	}

	public static long getLongValue(Map map, String key, long defV) {
		String v = getStringValue(map, key);
		if (v == null) return defV;
		try {
			return Long.parseLong(v.trim());
		} catch (Exception e) {
			return defV;
		}
	}

	public static int getIntValue(Map map, String key, int defV) {
		String v = getStringValue(map, key);
		if (v == null) return defV;
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return defV;
		}
	}

	public static double getDoubleValue(Map map, String key, double defV) {
		String v = getStringValue(map, key);
		if (v == null) return defV;
		try {
			return Double.parseDouble(v.trim());
		} catch (Exception e) {
			return defV;
		}
	}

	public static String getExistNP(Map map) {
		return getStringValue(map, BaseResponse.KEY_EXISTNP);
	}

	/**
	 * Thumbnails arrive hex-encoded in the "ZZ" lines; the decoded bytes are the image (or, for
	 * contacts and schedules, the text) as the server keeps it.
	 */
	public static byte[] convertThumbImage(byte[] data) {
		return data == null ? new byte[0] : data;
	}

	/**
	 * Friend type of a jiin record (fType) to the Members.fstatus value: 1 request sent, 6 request
	 * received, 5 friends, 8 rejected; anything else is no relation.
	 */
	public static int getMemberFrndsStatusByFType(int fType) {
		switch (fType) {
		case 1: return 1;	// MEMBER_FSTATUS_SENT
		case 6: return 5;	// MEMBER_FSTATUS_RECV
		case 5: return 9;	// MEMBER_FSTATUS_OK
		case 8: return 8;	// MEMBER_FSTATUS_REJECT
		default: return 0;	// MEMBER_FSTATUS_UNDEF
		}
	}

	// *********************************************************
	// Calendar ("T:hex;S:yyyyMMddHHmmss;E:...;J:1;R:hex;L:hex;M:hex;I:...;IL:0;LP:lat,lng;")
	// *********************************************************
	public static Map<String, String> parseCalendar(String cal) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (cal == null) return params;
		String[] toks = cal.split(";");
		for (int i = 0; i < toks.length; i++) {
			int p = toks[i].indexOf(':');
			if (p <= 0) continue;
			String key = toks[i].substring(0, p).trim();
			String val = toks[i].substring(p + 1);
			// title, location, memo and the RRULE are sent as hex of their bytes
			if (key.equals("T") || key.equals("L") || key.equals("M") || key.equals("R")) {
				try {
					val = new String(ByteUtils.toBytesFromHexString(val));
				} catch (Exception e) {
				}
			}
			params.put(key, val);
		}
		return params;
	}

	/**
	 * RFC 2445 duration ("P1D", "PT1H30M", "P3600S", "-P2W") in milliseconds; 0 when it can't be read.
	 */
	public static long parseRFC2445Duration(String duration) {
		if (duration == null) return 0;
		Matcher m = Pattern.compile("([+-]?)P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?(?:(\\d+)S)?")
				.matcher(duration.trim().toUpperCase(Locale.US));
		if (!m.matches()) return 0;
		long[] unit = {0, 0, 7L * 86400, 86400, 3600, 60, 1, 1};
		long sec = 0;
		for (int g = 2; g <= 7; g++) {
			if (m.group(g) != null) sec += Long.parseLong(m.group(g)) * unit[g];
		}
		return ("-".equals(m.group(1)) ? -sec : sec) * 1000L;
	}

	private static final String[] KOR_WEEKDAY = {"일", "월", "화", "수", "목", "금", "토"};
	private static final String[] RRULE_WEEKDAY = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
	private static final String[] KOR_WEEKNO = {"첫째", "둘째", "셋째", "넷째", "다섯째"};

	/**
	 * An RRULE in Korean words, e.g. "매주 월요일", "2주마다 화요일", "매월 15일", "매월 둘째 주 월요일",
	 * "매년 3월 5일", followed by its end ("(2015.3.1까지)" or "(10회)"). Missing parts come from dtstart.
	 */
	public static String getRRule2Kor(String rrule, Date dtstart) {
		if (rrule == null) return "";
		Map<String, String> r = new HashMap<String, String>();
		for (String part : rrule.split(";")) {
			int p = part.indexOf('=');
			if (p > 0) r.put(part.substring(0, p).trim().toUpperCase(Locale.US), part.substring(p + 1).trim());
		}
		Calendar cs = Calendar.getInstance();
		if (dtstart != null) cs.setTime(dtstart);
		int interval = 1;
		try {
			if (r.get("INTERVAL") != null) interval = Integer.parseInt(r.get("INTERVAL"));
		} catch (Exception e) {
		}
		String freq = r.get("FREQ");
		String byday = r.get("BYDAY");
		StringBuilder sb = new StringBuilder();
		if ("DAILY".equals(freq)) {
			sb.append(interval > 1 ? interval + "일마다" : "매일");
		} else if ("WEEKLY".equals(freq)) {
			sb.append(interval > 1 ? interval + "주마다 " : "매주 ");
			if (byday == null) {
				sb.append(KOR_WEEKDAY[cs.get(Calendar.DAY_OF_WEEK) - 1]);
			} else {
				String[] days = byday.split(",");
				for (int i = 0; i < days.length; i++) {
					if (i > 0) sb.append(",");
					sb.append(korWeekday(days[i]));
				}
			}
			sb.append("요일");
		} else if ("MONTHLY".equals(freq)) {
			sb.append(interval > 1 ? interval + "개월마다 " : "매월 ");
			if (byday != null && byday.length() > 2) {
				String day = byday.split(",")[0];
				int n = 0;
				try {
					n = Integer.parseInt(day.substring(0, day.length() - 2).replace("+", ""));
				} catch (Exception e) {
				}
				sb.append(n < 0 ? "마지막" : (n >= 1 && n <= 5 ? KOR_WEEKNO[n - 1] : "")).append(" 주 ")
					.append(korWeekday(day)).append("요일");
			} else {
				String md = r.get("BYMONTHDAY");
				sb.append(md != null ? md : Integer.toString(cs.get(Calendar.DAY_OF_MONTH))).append("일");
			}
		} else if ("YEARLY".equals(freq)) {
			sb.append(interval > 1 ? interval + "년마다 " : "매년 ");
			String mon = r.get("BYMONTH");
			String md = r.get("BYMONTHDAY");
			sb.append(mon != null ? mon : Integer.toString(cs.get(Calendar.MONTH) + 1)).append("월 ")
				.append(md != null ? md : Integer.toString(cs.get(Calendar.DAY_OF_MONTH))).append("일");
		} else {
			return rrule;
		}
		String until = r.get("UNTIL");
		if (until != null && until.length() >= 8) {
			try {
				SimpleDateFormat in = new SimpleDateFormat("yyyyMMdd", Locale.US);
				if (until.endsWith("Z")) in.setTimeZone(TimeZone.getTimeZone("GMT"));
				Date d = in.parse(until.substring(0, 8));
				sb.append(" (").append(new SimpleDateFormat("yyyy.M.d", Locale.US).format(d)).append("까지)");
			} catch (Exception e) {
			}
		} else if (r.get("COUNT") != null) {
			sb.append(" (").append(r.get("COUNT")).append("회)");
		}
		return sb.toString();
	}

	private static String korWeekday(String rruleDay) {
		String d = rruleDay.trim();
		if (d.length() >= 2) d = d.substring(d.length() - 2);
		for (int i = 0; i < RRULE_WEEKDAY.length; i++) {
			if (RRULE_WEEKDAY[i].equals(d)) return KOR_WEEKDAY[i];
		}
		return d;
	}

	public static String getMonthDate(long time, String format) {
		return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(time));
	}

	// *********************************************************
	// Timer (seconds) of a chat room or board item, as the timer menu names it
	// *********************************************************
	private static final long[] TIMER_VALUES = {0, 2, 5, 60, 3600, 86400, 604800, 2592000};

	public static String getTimerString(Context context, long timerSet) {
		String[] menu = context.getResources().getStringArray(R.array.menu_timer_dlg);
		int idx = 0;
		for (int i = 0; i < TIMER_VALUES.length && i < menu.length; i++) {
			if (TIMER_VALUES[i] <= timerSet) idx = i;
		}
		return menu[idx];
	}

	public static String getTimerStringDisplay(Context context, long timerSet) {
		return getTimerString(context, timerSet);
	}

	// *********************************************************
	// Share targets: "type;value%" tokens. 0 all members, 1 group (gpk), 2 member (uopk, -1 all
	// friends), 3 only me, 10 SNS, 11 Wi-Fi (uopk, -1 all), 20 not registered (phone)
	// *********************************************************
	public static String getShareFileTargets(int type, String value, BaseMember[] members) {
		return (String) getShareFileTargetsInfos(type, value, members).get("_targetPks");
	}

	/**
	 * "_targetPks" the target string, "_targetNames" the members' names joined by ",", and
	 * "_notreguser" (ArrayList of BaseMember) the members without a uopk. Type -1 lists just the
	 * members' uopks ("uopk%").
	 */
	public static HashMap<String, Object> getShareFileTargetsInfos(int type, String value, BaseMember[] members) {
		HashMap<String, Object> info = new HashMap<String, Object>();
		StringBuilder pks = new StringBuilder();
		StringBuilder names = new StringBuilder();
		ArrayList<BaseMember> notReg = new ArrayList<BaseMember>();
		if (members == null) {
			pks.append(type).append(";").append(value == null ? "" : value).append("%");
		} else {
			for (BaseMember bm : members) {
				if (bm == null) continue;
				if (bm.getUOPK() > 0) {
					if (type >= 0) pks.append(type).append(";");
					pks.append(bm.getUOPK()).append("%");
				} else {
					pks.append("20;").append(bm.getPhoneNum()).append("%");
					notReg.add(bm);
				}
				if (names.length() > 0) names.append(",");
				names.append(bm.getName() != null ? bm.getName() : bm.getPhoneNum());
			}
		}
		info.put("_targetPks", pks.toString());
		info.put("_targetNames", names.toString());
		if (notReg.size() > 0) info.put("_notreguser", notReg);
		return info;
	}

	public static boolean isInTargets4Moim(String gpk, String targetPks) {
		if (targetPks == null) return false;
		for (String tok : targetPks.split("%")) {
			String[] itok = tok.split(";");
			if (itok[0].equals("0")) return true;
			if (itok[0].equals("1") && itok.length > 1 && itok[1].equals(gpk)) return true;
		}
		return false;
	}

	/**
	 * The members' uopks (tokens 2 and 11) and the quoted phones (token 20) of a target string,
	 * each joined by sep, for use in an SQL IN (...); an empty part is null.
	 */
	public static String[] getTargetUsers(String targetPks, String sep) {
		if (targetPks == null) return null;
		StringBuilder uopks = new StringBuilder();
		StringBuilder phones = new StringBuilder();
		for (String tok : targetPks.split("%")) {
			String[] itok = tok.split(";");
			if (itok.length < 2 || itok[1].equals("-1")) continue;
			if (itok[0].equals("2") || itok[0].equals("11")) {
				if (uopks.length() > 0) uopks.append(sep);
				uopks.append(itok[1]);
			} else if (itok[0].equals("20")) {
				if (phones.length() > 0) phones.append(sep);
				phones.append("'").append(itok[1].replace("'", "''")).append("'");
			}
		}
		return new String[] {uopks.length() > 0 ? uopks.toString() : null, phones.length() > 0 ? phones.toString() : null};
	}

	/**
	 * New address-book entries (phone to name) as the jiin sync target: "phone;hex(name);Y%".
	 */
	public static String makeJiinMessagePhoneNamePair(Set pnpairset) {
		StringBuilder sb = new StringBuilder();
		for (Object o : pnpairset) {
			Map.Entry e = (Map.Entry) o;
			String name = e.getValue() == null ? "" : e.getValue().toString();
			sb.append(e.getKey()).append(";").append(ByteUtils.toHexString(name.getBytes())).append(";Y%");
		}
		return sb.toString();
	}

	/**
	 * The SMS text inviting a phone to the group, with the group's join link.
	 */
	public static String getInviteMsgGroupJoin(Context context, MoimInfo mi) {
		NMConfiguration conf = NMConfiguration.getInstance(context);
		String groupUrl = "http://groups.example/join/" + conf.getSlanguageCode();
		try {
			AESCryptS aes = new AESCryptS("CHANGE_ME_KEY_16");
			aes.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
			groupUrl += "/G" + aes.encodeString(mi.getGPK() + ";" + (int) (System.currentTimeMillis() / 1000) + ";");
		} catch (Exception e) {
		}
		String name = conf.getUserName();
		if (name == null) name = conf.getPhoneNum();
		else name = name + "(" + conf.getPhoneNum() + ")";
		return String.format(context.getString(R.string.msg_invite_group1), name, mi.getTitle(), groupUrl);
	}

	// *********************************************************
	// Contact tokens: "name=..." then SEP_ADDR + "PM=number" (PH, PW, PF, PO) and "EH=mail" (EW, EO).
	// A vCard message is one token, or "CNT=n" SEP_ADDR groupType SEP_ADDR title, then one token a line.
	// *********************************************************
	public static String getTypeLabel_ContactPhone(int ptype) {
		switch (ptype) {
		case Phone.TYPE_MOBILE: return "PM";
		case Phone.TYPE_HOME: return "PH";
		case Phone.TYPE_WORK: return "PW";
		case Phone.TYPE_FAX_HOME:
		case Phone.TYPE_FAX_WORK: return "PF";
		default: return "PO";
		}
	}

	public static String getTypeLabel_ContactEmail(int etype) {
		switch (etype) {
		case Email.TYPE_HOME: return "EH";
		case Email.TYPE_WORK: return "EW";
		default: return "EO";
		}
	}

	/** Key to its values in token order, e.g. "PM" to every mobile number. */
	public static Map<String, String[]> parseContactToken(String token) {
		Map<String, ArrayList<String>> lists = new LinkedHashMap<String, ArrayList<String>>();
		if (token != null) {
			for (String item : token.split("[" + SEP_ADDR + SEP_ADDR_LINE + "]")) {
				int p = item.indexOf('=');
				if (p <= 0) continue;
				String key = item.substring(0, p);
				if (!lists.containsKey(key)) lists.put(key, new ArrayList<String>());
				lists.get(key).add(item.substring(p + 1).trim());
			}
		}
		Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, ArrayList<String>> e : lists.entrySet())
			params.put(e.getKey(), e.getValue().toArray(new String[0]));
		return params;
	}

	public static String getName_ContactToken(String token) {
		String[] v = parseContactToken(token).get("name");
		return v != null && v.length > 0 ? v[0] : "";
	}

	public static String getFirstPhone_ContactToken(String token) {
		for (Map.Entry<String, String[]> e : parseContactToken(token).entrySet()) {
			if (e.getKey().length() == 2 && e.getKey().charAt(0) == 'P' && e.getValue().length > 0)
				return e.getValue()[0];
		}
		return "";
	}

	/**
	 * type 5: the vCard text itself (rcinfo); type 7: the vCard was sent as a file, the text holds the
	 * header and the first entries.
	 */
	public static VCardInfo getVCardInfo_ConatctToken(int type, String data) {
		VCardInfo vi = new VCardInfo();
		vi.rctype = (type == 7) ? VCardInfo.VCARD_RCTYPE_FILE : VCardInfo.VCARD_RCTYPE_STR;
		vi.rcinfo = data;
		if (data == null) return vi;
		String[] lines = data.split(SEP_ADDR_LINE);
		int first = 0;
		if (lines.length > 0 && lines[0].startsWith("CNT=")) {
			String[] head = lines[0].split(String.valueOf(SEP_ADDR), -1);
			try {
				vi.cnt = Integer.parseInt(head[0].substring(4).trim());
			} catch (Exception e) {
			}
			if (head.length > 1) vi.grouptype = head[1];
			if (head.length > 2) vi.title = head[2];
			first = 1;
		}
		for (int i = first; i < lines.length; i++) {
			if (lines[i].trim().length() > 0) vi.displayItems.add(lines[i]);
		}
		if (first == 0) {
			vi.cnt = vi.displayItems.size();
			if (vi.cnt > 0) vi.title = getName_ContactToken(vi.displayItems.get(0));
		}
		return vi;
	}

	/**
	 * Saves a contact token into the address book. 1 when a contact with that name and first phone
	 * exists already, -1 on failure, 0 when saved.
	 */
	public static int saveContactToken(ContentResolver resolver, String token, long groupID, String accountName, String accountType) {
		try {
			Map<String, String[]> params = parseContactToken(token);
			String name = getName_ContactToken(token);
			String phone = getFirstPhone_ContactToken(token);
			if (phone.length() > 0) {
				Cursor c = resolver.query(Phone.CONTENT_URI, new String[] {Phone._ID},
						Phone.DISPLAY_NAME + "=? AND " + Phone.NUMBER + "=?", new String[] {name, phone}, null);
				if (c != null) {
					int n = c.getCount();
					c.close();
					if (n > 0) return 1;
				}
			}
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName).build());
			ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
			String[] pkeys = {"PM", "PH", "PW", "PF", "PO"};
			int[] ptypes = {Phone.TYPE_MOBILE, Phone.TYPE_HOME, Phone.TYPE_WORK, Phone.TYPE_FAX_HOME, Phone.TYPE_OTHER};
			for (int k = 0; k < pkeys.length; k++) {
				String[] vs = params.get(pkeys[k]);
				for (int i = 0; vs != null && i < vs.length; i++)
					ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, vs[i]).withValue(Phone.TYPE, ptypes[k]).build());
			}
			String[] ekeys = {"EH", "EW", "EO"};
			int[] etypes = {Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_OTHER};
			for (int k = 0; k < ekeys.length; k++) {
				String[] vs = params.get(ekeys[k]);
				for (int i = 0; vs != null && i < vs.length; i++)
					ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, vs[i]).withValue(Email.TYPE, etypes[k]).build());
			}
			if (groupID > 0)
				ops.add(data(GroupMembership.CONTENT_ITEM_TYPE).withValue(GroupMembership.GROUP_ROW_ID, groupID).build());
			resolver.applyBatch(ContactsContract.AUTHORITY, ops);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	private static ContentProviderOperation.Builder data(String mimeType) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, mimeType);
	}

	// *********************************************************
	// vCard views
	// *********************************************************
	/** One row for a vCard: a single contact's name and phone, or the title and count of several. */
	private static View makeVCardRow(Context context, VCardInfo vi) {
		View vv = LayoutInflater.from(context).inflate(R.layout.vcard_item_row, null, false);
		ImageView iv = (ImageView) vv.findViewById(R.id.ivIcon);
		TextView tvName = (TextView) vv.findViewById(R.id.tvName);
		TextView tvPhone = (TextView) vv.findViewById(R.id.tvPhone);
		boolean multi = vi.cnt > 1 || "G".equals(vi.grouptype);
		iv.setImageResource(multi ? R.drawable.vcardm : R.drawable.vcard);
		tvName.setText(vi.title != null ? vi.title : "");
		if (multi)
			tvPhone.setText("(" + vi.cnt + ")");
		else
			tvPhone.setText(vi.displayItems.size() > 0 ? getFirstPhone_ContactToken(vi.displayItems.get(0)) : "");
		return vv;
	}

	/** The vCard of a board attachment; the row carries tag (the attachment) for the listener. */
	public static void makeVCardUI(Context context, int type, Object tag, String data, ViewGroup parent,
			View.OnClickListener listener, int drawableBg) {
		View vv = makeVCardRow(context, getVCardInfo_ConatctToken(type, data));
		vv.setBackgroundResource(drawableBg);
		vv.setTag(tag);
		vv.setOnClickListener(listener);
		parent.addView(vv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** The vCard of a chat message (type 5 inline, 7 as a file); the row's tag is its AttachFileInfo. */
	public static void makeVCardUI4Chat(Context context, boolean isRecv, int type, long msgId, String data,
			ViewGroup parent, View.OnClickListener listener, String lcParams, View.OnLongClickListener lcL) {
		AttachFileInfo afi = new AttachFileInfo(msgId, type, isRecv, data);
		View vv = makeVCardRow(context, getVCardInfo_ConatctToken(type, afi.uri));
		vv.setTag(afi);
		if (listener != null) vv.setOnClickListener(listener);
		if (lcParams != null && lcL != null) {
			vv.setLongClickable(true);
			vv.setOnLongClickListener(lcL);
			vv.setTag(R.id.LongClick_TagKey, lcParams);
		}
		parent.addView(vv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Adds the picked contacts to the post being written: each goes into contactItems (by id, a new
	 * negative id for a contact read from a token) and gets a row in llcard.
	 */
	public static void makeVCardUI4Write(Context context, LayoutInflater inflater, int viewWidth, Parcelable[] addMembs,
			String retMsg, HashMap<Long, BaseMember> contactItems, LinearLayout llcard) {
		if (addMembs == null) return;
		for (Parcelable p : addMembs) {
			BaseMember bm = (BaseMember) p;
			long key = bm.getId();
			if (contactItems.containsKey(key)) {
				if (key >= 0) continue;
				while (contactItems.containsKey(key)) key--;
				bm.setId(key);
			}
			contactItems.put(key, bm);
			String phone = bm.getPhoneNum();
			if (phone == null && bm.thumbData != null) phone = getFirstPhone_ContactToken(new String(bm.thumbData));
			View vv = inflater.inflate(R.layout.vcard_item_row, null, false);
			((ImageView) vv.findViewById(R.id.ivIcon)).setImageResource(R.drawable.vcard);
			((TextView) vv.findViewById(R.id.tvName)).setText(bm.getName());
			((TextView) vv.findViewById(R.id.tvPhone)).setText(phone != null ? phone : "");
			llcard.addView(vv, new LinearLayout.LayoutParams(viewWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
}

/*
 * Parses a member's birthday string into a lunar flag, month and day, then checks whether a given
 * yyyyMMdd date falls on that birthday. If it does, it builds a semicolon-separated schedule
 * record. setMoimMember, or the one-argument constructor, must run before getEzCalBirth, because
 * the title uses the held member's name. For a lunar birthday, the solar date is first converted
 * with SunLunarConverter.
 */
package com.melrenia.nearbig.data;

import android.content.Context;

import com.melrenia.nearbig.R;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.SunLunarConverter;
import com.melrenia.util.ToolTip;

public class MoimMemberBirthInfo {
	private long uopk;
	private boolean isLunar;
	private int month;
	private int day;
	private MoimMember moimMember;
	
	public MoimMemberBirthInfo() {
		
	}
	
	public MoimMemberBirthInfo(MoimMember moimMember) {
		this.setMoimMember(moimMember);
	}
	
	/**
	 * Copies uopk and parses the birthday in one step; a null member throws a NullPointerException
	 * here.
	 */
	public void setMoimMember(MoimMember moimMember) {
		this.moimMember = moimMember;
		this.uopk = moimMember.getUOPK();
		setBirth(moimMember.getBirthday());
	}
	
	/**
	 * Needs at least six characters: index 0 equal to 'L' marks lunar, index 1 is skipped, indices
	 * 2–3 give the month and 4–5 the day. For example, 'L' plus any character plus "0315" gives
	 * lunar, 3, 15. Null or shorter input leaves the earlier values in place.
	 */
	public void setBirth(String birth) {
		if (null != birth && 5 < birth.length()) {
			this.isLunar = (birth.charAt(0) == 'L') ? true : false;
			this.month   = ToolTip.getIntValue(birth.substring(2, 4));
			this.day     = ToolTip.getIntValue(birth.substring(4, 6));
		}
		
	}

	public long getUopk() {
		return uopk;
	}

	public boolean isLunar() {
		return isLunar;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public MoimMember getMoimMember() {
		return moimMember;
	}

	// 입력받은 날짜(yyyyMMdd)가 생일 인지 확인
	public boolean isBirthDay(String ymd) {
		boolean isBirth = false;
		
		// Accepts only month 1–12 and day 1–31 on a valid date; an unparsed birthday leaves month
		// 0, so it never matches.
		if( (0 < month && 13 > month)
				&& (0 < day && 32 > day)
				&& DateTimeUtil.isValid(ymd, "yyyyMMdd")) {
			// Zero-pads to MMdd, e.g. month 3 and day 5 give "0305", which is compared with
			// characters 4–8 of ymd.
			String myBirth = (month<10?"0":"") + month + (day<10?"0":"") + day;
			
			if( !isLunar ) {
				isBirth = myBirth.equals(ymd.substring(4, 8));
			} else {
				// Converts the solar date to lunar and compares its MMdd; when the converter
				// reports a leap month, the result is false even if the digits match.
				SunLunarConverter sunLunarConverter = new SunLunarConverter();
				String lunDay = sunLunarConverter.sol2lun(ymd);
				isBirth = !sunLunarConverter.isLeap() && myBirth.equals(lunDay.substring(4, 8));
			}
		}
		
		return isBirth;
	}
	
	// 입력받은 날짜에 해당되는 일정생성하기
	public String getEzCalBirth(Context cx, String ymd, String gpk) {
		// Stays null when ymd is not the birthday, so callers get null rather than an empty
		// record.
		String sb = null;
		
		if( isBirthDay(ymd) ) {
			StringBuilder sbCal = new StringBuilder();
			String title = cx.getString(R.string.msg_schedule_birth_title, moimMember.getName());
			
			// A lunar title gets "(label MM.dd)" appended, e.g. "(label 03.15)".
			if( isLunar )
				title = title + "(" + cx.getString(R.string.lb_common_lunarshort) + " " + (month<10?"0":"") + month + "." + (day<10?"0":"") + day + ")";
			
			// Hex-encoding the title's default-charset bytes keeps ':' and ';' out of this field,
			// since those characters separate the record.
			sbCal.append("T:"  ).append( ByteUtils.toHexString(title.getBytes()) ).append(";");
			// The start and end times cover the whole day, from ymd000000 to ymd235959.
			sbCal.append("S:"  ).append( ymd ).append("000000").append(";");
			sbCal.append("E:"  ).append( ymd ).append("235959").append(";");
			sbCal.append("J:1" ).append(";"); // joinstatus
			sbCal.append("IL:" ).append((isLunar ? "1" : "0")).append(";"); // is lunar
			sbCal.append("SCT:").append(2).append(";");
			// Pairs the member's uopk with the gpk passed in by the caller.
			sbCal.append("GSI:").append( uopk ).append(",").append(gpk).append(";");
			sb = sbCal.toString();
		}
		
		return sb;
	}
}

/*
 * Parses a line-based rule text into a header (version, refresh period, wait time, map-delete
 * flag), a list of field indexes excluded from the PunchID info, and four rule lists: direct,
 * punch sure, punch maybe and not allowed. check tries those lists in that order and maps the
 * first matching list to a FileOwnerAccessable value. Each rule pairs a condition string for this
 * device with one for the peer. The string form of checkRule tests both conditions against the two
 * PRSData records, whose fields are named by letters, with 'a' as index 0.
 */
package com.melrenia.nearbig.protocol;

import com.melrenia.util.ToolTip;

import java.util.ArrayList;

public class PRSRule {
	public enum FileOwnerAccessable {
		AccessableDirect, // 직접접속만 가능
		AccessableDirectByServer, // 서버중계가 직접접속법으로 결정
		AccessableDirectByClient, // 피어가 직접접속법으로 결정
		AccessableInhibit, // 접속차단
		AccessablePunchSure, // 펀치, 결과 확실. 접속 가능.
		AccessablePunchSureByServer, // 펀치, 서버가 펀치접속법으로 결정
		AccessablePunchSureByClient, // 펀치, 피어가 펀치접속법으로 결정
		AccessablePunchMaybe, // 펀치, 접속 가능 여부가 결정되지 않은 상태.
		AccessableNotDefined // 규칙에 없음.
	}

	public static final int RRET_NOTDEFINED = 0; // 조건이 정의되지 않음
	public static final int RRET_DEFINED = 1; // 규칙이 정의됨.
	public static final int RRET_SERVER = 2; // 규칙이 정의됨. 내 규칙이 '{'로 시작함
	public static final int RRET_CLIENT = 3; // 규칙이 정의됨. 상대 규칙이 '{'로 시작함

	/**
	 * Indexes into _rules, filled from the L:, A:, B: and C: lines.
	 */
	public static final int RULE_DIRECT = 0;
	public static final int RULE_SURE = 1;
	public static final int RULE_MAYBE = 2;
	public static final int RULE_NOT = 3;

	private String _rules[][] = new String[4][]; // _rules[0]=Direct, _rules[1]=Punch Sure,
													// _rules[2]=Punch Maybe,
													// _rules[3]=Not Allowed
	private int version; // 규칙버전
	private int refreshPRSTime; // PRS 새로고침주기
	private int waitSecLinkerPunchLogin; // 상대편 펀치 서버 등록 대기시간
	private int deletePunchIDMap; // Punch ID Map 삭제 여부
	/**
	 * Field indexes from the U: line; setRule only appends to this list and never clears it.
	 */
	private ArrayList<Integer> _punchIDExceptFields = new ArrayList<Integer>();

	public PRSRule(String prsRule) {
		setRule(prsRule);
	}

	public int getVersion() {
		return version;
	}

	public long getRefreshPRSTime() {
		return refreshPRSTime;
	}

	public int getWaitSecLinkerPunchLogin() {
		return waitSecLinkerPunchLogin;
	}

	public int getDeletePunchIDMap() {
		return deletePunchIDMap;
	}

	/**
	 * 규칙 파일의 내용을 설정한다.
	 * 
	 * @param prsRule
	 *            줄 단위로 구분된 규칙 내용
	 */
	public void setRule(String prsRule) {
		// Every line must have at least two characters, because substring(0, 2) throws otherwise.
		String[] lines = prsRule.split("\n");

		for (String line : lines) {
			String prefix = line.substring(0, 2).trim();
			String contents = line.substring(2).trim();

			if (prefix.equals("V:")) { // V:버전;새로고침주기[;대기시간[;PunchIDMap 삭제]]
				// The header tokens come from the first line of the text; the first token keeps
				// its "V:" prefix, which substring(2) drops.
				String[] tok = lines[0].split(";");
				version = ToolTip.getIntValue(tok[0].substring(2));
				refreshPRSTime = ToolTip.getIntValue(tok[1]);

				if (tok.length > 2) {
					waitSecLinkerPunchLogin = ToolTip.getIntValue(tok[2]);
				}

				if (tok.length > 3) {
					deletePunchIDMap = ToolTip.getIntValue(tok[3]);
				}
			} else if (prefix.equals("U:")) {
				String[] tok = contents.split(";");

				for (int i = 0; i < tok.length; i++) {
					if ((tok[i] != null) && (tok[i].length() > 0)) {
						// A token's first letter gives the index, e.g. "c" is 2.
						_punchIDExceptFields.add(tok[i].charAt(0) - 'a');
					}
				}
			} else if (!prefix.equals("I:")) { // I: 줄은 무시함
				int sti = -1;

				if (prefix.equals("L:")) { // 0
					sti = RULE_DIRECT;
				} else if (prefix.equals("A:")) { // 1
					sti = RULE_SURE;
				} else if (prefix.equals("B:")) { // 2
					sti = RULE_MAYBE;
				} else if (prefix.equals("C:")) { // 3
					sti = RULE_NOT;
				}

				// A later line with the same prefix replaces the earlier list, and an empty line
				// clears it.
				if (sti >= 0) {
					if (contents.length() > 0) {
						_rules[sti] = contents.split(";");
					} else {
						_rules[sti] = null;
					}
				}
			}
		}
	}

	/**
	 * 내정보(인자1)과 상대편 정보(인자2)를 이용해 규칙이 정의되어 있는지 확인한다.
	 * 
	 * @param my
	 *            내정보
	 * @param opp
	 *            상대편 정보
	 * @param bPunch
	 *            B 규칙(PunchMaybe) 검사 여부
	 * @return 접속가능 여부
	 */
	public FileOwnerAccessable check(PRSData my, PRSData opp, boolean bPunch) {
		int result;

		if (_rules[RULE_DIRECT] != null) {
			result = checkRule(_rules[RULE_DIRECT], my, opp);

			if (result > RRET_NOTDEFINED) {
				if (result == RRET_DEFINED) {
					return FileOwnerAccessable.AccessableDirect;
				} else if (result == RRET_SERVER) {
					return FileOwnerAccessable.AccessableDirectByServer;
				} else if (result == RRET_CLIENT) {
					return FileOwnerAccessable.AccessableDirectByClient;
				}
			}
		}

		if (_rules[RULE_SURE] != null) {
			result = checkRule(_rules[RULE_SURE], my, opp);

			if (result > RRET_NOTDEFINED) {
				if (result == RRET_DEFINED) {
					return FileOwnerAccessable.AccessablePunchSure;
				} else if (result == RRET_SERVER) {
					return FileOwnerAccessable.AccessablePunchSureByServer;
				} else if (result == RRET_CLIENT) {
					return FileOwnerAccessable.AccessablePunchSureByClient;
				}
			}
		}

		if (bPunch && (_rules[RULE_MAYBE] != null)) {
			result = checkRule(_rules[RULE_MAYBE], my, opp);

			if (result > RRET_NOTDEFINED) { // 규칙이 정의되어 있으면
				return FileOwnerAccessable.AccessablePunchMaybe;
			}
		}

		if (_rules[RULE_NOT] != null) {
			result = checkRule(_rules[RULE_NOT], my, opp);

			if (result > RRET_NOTDEFINED) {
				return FileOwnerAccessable.AccessableInhibit;
			}
		}

		return FileOwnerAccessable.AccessableNotDefined;
	}

	/**
	 * Character 0 of each rule is a marker, where '{' gives the server or client role, and the
	 * rest is '&'-separated conditions. "x=" requires my field x to be non-empty and equal to the
	 * peer field named by the peer token at the same position. "x*y" requires two of a record's
	 * own fields to be equal. "x`V" requires an exact match with V. "xABC" requires the field's
	 * first character to be one of A, B or C.
	 */
	public int checkRule(String my_rule, String oppo_rule, PRSData my_info, PRSData oppo_info) {
		int role = RRET_NOTDEFINED;
		String separator = "&";
		String myTokens[], oppoTokens[] = null, temp;
		String element;

		if (my_rule.charAt(0) == '{') { // 서버(중개자)로 표기된 조건
			role = RRET_SERVER;
		}

		// A one-character rule has no conditions and matches unconditionally.
		if (my_rule.length() > 1) {
			myTokens = my_rule.substring(1).split(separator);

			for (int cc = 0; cc < myTokens.length; cc++) {
				element = myTokens[cc];

				if (element.length() < 2) {
					return RRET_NOTDEFINED;
				}

				// For example, my "{fB&h=" with peer ".fB&i=": my field 5 must start with 'B', my
				// field 7 must equal peer field 8, and the result is RRET_SERVER.
				if (element.charAt(element.length() - 1) == '=') {
					if (oppoTokens == null) {
						if (oppo_rule.length() < 2) {
							return RRET_NOTDEFINED;
						}

						oppoTokens = oppo_rule.substring(1).split(separator);
					}

					if (oppoTokens.length <= cc) {
						return RRET_NOTDEFINED;
					}

					int myIndex = (element.charAt(0) - 'a');

					if (my_info.length() <= myIndex) {
						return RRET_NOTDEFINED;
					}

					temp = oppoTokens[cc];

					if ((temp == null) || (temp.trim().length() == 0)) {
						return RRET_NOTDEFINED;
					}

					int oppoIndex = (temp.charAt(0) - 'a');

					if (oppo_info.length() <= oppoIndex) {
						return RRET_NOTDEFINED;
					}

					if ((my_info.objectAt(myIndex).length() == 0) || (!my_info.objectAt(myIndex).equals(oppo_info.objectAt(oppoIndex)))) {
						return RRET_NOTDEFINED;
					}
				} else if (element.indexOf("*") >= 0) { // 두 필드 값이 같은지 확인
					String tokens[] = element.split("\\*");

					if (tokens.length < 2) {
						return RRET_NOTDEFINED;
					}

					int myIndex = (tokens[0].charAt(0) - 'a');
					int oppoIndex = (tokens[1].charAt(0) - 'a');

					if ((my_info.length() <= myIndex) || (my_info.length() <= oppoIndex)) {
						return RRET_NOTDEFINED;
					}

					if (!my_info.objectAt(myIndex).equals(my_info.objectAt(oppoIndex))) {
						return RRET_NOTDEFINED;
					}
				} else { // 조건 있음. "`" 문자가 있으면 다음 문자가 완전히 일치하는지 확인함
					int myIndex = (element.charAt(0) - 'a');

					if (my_info.length() <= myIndex) {
						return RRET_NOTDEFINED;
					}

					element = element.substring(1);
					boolean notFound = true;

					if (element.charAt(0) == '`') {
						if (my_info.objectAt(myIndex).equals(element.substring(1))) {
							notFound = false;
						}
					} else {
						temp = my_info.objectAt(myIndex);

						if (temp.length() > 0) {
							for (myIndex = 0; myIndex < element.length(); myIndex++) {
								if (temp.charAt(0) == element.charAt(myIndex)) {
									notFound = false;
									break;
								}
							}
						}
					}

					if (notFound) {
						return RRET_NOTDEFINED;
					}
				}
			}
		}

		// The peer's '{' marks the client role only when my rule did not already claim the server
		// role.
		if (oppo_rule.length() == 1) {
			if (role <= RRET_NOTDEFINED) {
				if (oppo_rule.charAt(0) == '{') {
					role = RRET_CLIENT;
				} else {
					role = RRET_DEFINED;
				}
			}
		} else {
			if (role == RRET_NOTDEFINED) {
				if (oppo_rule.charAt(0) == '{') {
					role = RRET_CLIENT;
				} else {
					role = RRET_DEFINED;
				}
			}

			myTokens = oppo_rule.substring(1).split(separator);

			for (int cc = 0; cc < myTokens.length; cc++) {
				element = myTokens[cc];

				if (element.length() < 2) {
					return RRET_NOTDEFINED;
				}

				// The peer's "=" tokens are skipped here because they were already consumed as
				// pairs in the loop over my conditions.
				if (element.charAt(element.length() - 1) != '=') {
					if (element.indexOf("*") >= 0) { // 두 필드 값이 같은지 확인
						String tokens[] = element.split("\\*");

						if (tokens.length < 2) {
							return RRET_NOTDEFINED;
						}

						int myIndex = (tokens[0].charAt(0) - 'a');
						int oppoIndex = (tokens[1].charAt(0) - 'a');

						if ((oppo_info.length() <= myIndex) || (oppo_info.length() <= oppoIndex)) {
							return RRET_NOTDEFINED;
						}

						if (!oppo_info.objectAt(myIndex).equals(oppo_info.objectAt(oppoIndex))) {
							return RRET_NOTDEFINED;
						}
					} else { // 조건 있음. "`" 문자가 있으면 다음 문자가 완전히 일치하는지 확인함
						int myIndex = (element.charAt(0) - 'a');

						if (oppo_info.length() <= myIndex) {
							return RRET_NOTDEFINED;
						}

						boolean notFound = true;
						element = element.substring(1);

						if (element.charAt(0) != '`') {
							temp = oppo_info.objectAt(myIndex);

							if (temp.length() > 0) {
								for (myIndex = 0; myIndex < element.length(); myIndex++) {
									if (temp.charAt(0) == element.charAt(myIndex)) {
										notFound = false;
										break;
									}
								}
							}
						} else {
							if (oppo_info.objectAt(myIndex).equals(element.substring(1))) {
								notFound = false;
							}
						}

						if (notFound) {
							return RRET_NOTDEFINED;
						}
					}
				}
			}
		}

		return role;
	}

	public int checkRule(String[] rules, PRSData my_info, PRSData opp_info) {
		int result = RRET_NOTDEFINED;
		String[] tokens;

		for (String element : rules) {
			if ((element == null) || (element.length() <= 0)) {
				continue;
			}

			if (element.charAt(0) == '@') { // OR 조건 규칙
				tokens = element.split("\\^");

				if ((tokens != null) && (tokens.length > 1) && (checkRule(tokens[0], tokens[0], my_info, opp_info) > RRET_NOTDEFINED)) { // 첫번째
																																			// 조건
																																			// 규칙을
																																			// 만족하면
																																			// OR
																																			// 규칙을
																																			// 검사함

					String orRules[] = tokens[1].split("\\|");

					for (String s : orRules) {
						tokens = s.split("-");

						if ((tokens == null) || (tokens.length <= 1)) {
							continue;
						}

						result = checkRule(tokens[0], tokens[1], my_info, opp_info); // 만족되는 조건이
																						// 있으면 즉각
																						// 리턴한다.
						if (result > RRET_NOTDEFINED) {
							return result;
						}
					}
				}
			} else {
				tokens = element.split("-");

				if ((tokens != null) && (tokens.length > 1)) {
					result = checkRule(tokens[0], tokens[1], my_info, opp_info); // 만족되는
																					// 조건이 있으면
																					// 즉각 리턴한다.
					if (result > RRET_NOTDEFINED) {
						return result;
					}
				}
			}
		}

		// Every positive result returns early, so reaching this point yields RRET_NOTDEFINED.
		return result;
	}

	public boolean isExceptField(int idx) {
		return _punchIDExceptFields.contains(idx);
	}
}

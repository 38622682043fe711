/*
 * Keeps a member's identifier string, registration date and two counts, all set once by the
 * constructor and read through getters; the fields are protected, so subclasses can still change
 * them.
 */
package com.melrenia.nearbig.data;

/**
 * 	회원 인증 정보를 가진다.
 */
public class UserAuthInfo {
	protected String _uopk = null;
	protected String _regDate = null;
	protected int _moimCnt = 0;
	protected int _personCnt = 0;

	public UserAuthInfo(String uopk, String regDate, int moimCnt, int personCnt) {
		_uopk = uopk;
		_regDate = regDate;
		_moimCnt = moimCnt;
		_personCnt = personCnt;
	}

	public String getUOPK() { return _uopk; }
	public String getRegDate() { return _regDate; }
	public int getMoimCount() { return _moimCnt; }
	public int getPersonCount() { return _personCnt; }


}

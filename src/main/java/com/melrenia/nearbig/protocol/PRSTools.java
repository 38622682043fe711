package com.melrenia.nearbig.protocol;

public class PRSTools {
	static public String newPunchID(String prev) {
		// A second call within the same second gets the next value, so the result never equals
		// prev.
		long punchID = System.currentTimeMillis() / 1000; // 초 단위 시간값으로 펀치ID 생성
		String pid = Long.toHexString(punchID).toUpperCase();

		if ((prev != null) && prev.equals(pid)) { // 이전 펀치ID와 같으면 1 증가
			pid = Long.toHexString(++punchID).toUpperCase();
		}

		return pid;
	}
}

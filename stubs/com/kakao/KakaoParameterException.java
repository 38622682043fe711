// Stand-in for the Kakao link SDK (not served): a message that cannot be built or sent.
package com.kakao;

public class KakaoParameterException extends Exception {
	public KakaoParameterException(String message) {
		super(message);
	}
}

// Stand-in for the Kakao link SDK (not served): hands the built message to the KakaoTalk app
// through a plain ACTION_SEND intent.
package com.kakao;

import android.content.Context;
import android.content.Intent;

public class KakaoLink {
	public static final String TALK_PACKAGE = "com.kakao.talk";

	public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
		if (context == null) throw new KakaoParameterException("no context");
		return new KakaoLink();
	}

	public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
		return new KakaoTalkLinkMessageBuilder();
	}

	public void sendMessage(String message, Context context) throws KakaoParameterException {
		if (message == null || message.length() == 0) throw new KakaoParameterException("empty message");
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType("text/plain");
		it.setPackage(TALK_PACKAGE);
		it.putExtra(Intent.EXTRA_TEXT, message);
		if (!(context instanceof android.app.Activity)) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}
}

// Stand-in for the Kakao link SDK (not served): joins the text, image and web button into one
// plain text message.
package com.kakao;

public class KakaoTalkLinkMessageBuilder {
	private String text, imageUrl, buttonText, buttonUrl;

	public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
		if (text == null) throw new KakaoParameterException("no text");
		this.text = text;
		return this;
	}

	public KakaoTalkLinkMessageBuilder addImage(String url, int width, int height) throws KakaoParameterException {
		if (url == null || width < 1 || height < 1) throw new KakaoParameterException("bad image");
		// Width and height are only checked and then dropped; the Kakao SDK sends the image size
		// in the message.
		imageUrl = url;
		return this;
	}

	public KakaoTalkLinkMessageBuilder addWebButton(String text, String url) throws KakaoParameterException {
		buttonText = text;
		buttonUrl = url;
		return this;
	}

	public String build() throws KakaoParameterException {
		if (text == null && buttonUrl == null) throw new KakaoParameterException("empty message");
		StringBuilder sb = new StringBuilder();
		if (text != null) sb.append(text);
		if (imageUrl != null) sb.append('\n').append(imageUrl);
		if (buttonUrl != null) sb.append('\n').append(buttonText == null ? "" : buttonText + " ").append(buttonUrl);
		return sb.toString().trim();
	}
}

// Replacement for the link preview library (not served): fetches a page on a worker thread and
// reads its title, description and images (Open Graph tags first, then <title>, meta description
// and <img>), then reports on the main thread.
package com.leocardz.link.preview.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextCrawler {
	private static final int MAX_BYTES = 512 * 1024;
	private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern IMG = Pattern.compile("<img\\s[^>]*?src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
	private static final Pattern CHARSET = Pattern.compile("charset=[\"']?([\\w-]+)", Pattern.CASE_INSENSITIVE);

	private final Handler handler = new Handler(Looper.getMainLooper());

	public TextCrawler(Context context) {
	}

	public void makePreview(final LinkPreviewCallback callback, final String url) {
		callback.onPre();
		new Thread(new Runnable() {
			public void run() {
				SourceContent content = null;
				try {
					content = crawl(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final SourceContent result = content;
				handler.post(new Runnable() {
					public void run() {
						callback.onPos(result, result == null);
					}
				});
			}
		}).start();
	}

	static SourceContent crawl(String url) throws Exception {
		if (!url.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) url = "http://" + url;
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(10000);
		con.setInstanceFollowRedirects(true);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (InputStream in = con.getInputStream()) {
			byte[] buf = new byte[8192];
			for (int n; bos.size() < MAX_BYTES && (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
		} finally {
			con.disconnect();
		}
		String type = con.getContentType() == null ? "" : con.getContentType();
		Matcher cm = CHARSET.matcher(type);
		String html = bos.toString(cm.find() && Charset.isSupported(cm.group(1)) ? cm.group(1) : "UTF-8");

		SourceContent sc = new SourceContent();
		sc.finalUrl = con.getURL().toString();
		URL base = con.getURL();
		String ogTitle = "", ogDesc = "", desc = "";
		Matcher m = META.matcher(html);
		while (m.find()) {
			String tag = m.group();
			String key = attr(tag, "property");
			if (key.length() == 0) key = attr(tag, "name");
			String value = attr(tag, "content");
			if (key.equalsIgnoreCase("og:title")) ogTitle = value;
			else if (key.equalsIgnoreCase("og:description")) ogDesc = value;
			else if (key.equalsIgnoreCase("description")) desc = value;
			else if (key.equalsIgnoreCase("og:image") && value.length() > 0) sc.images.add(new URL(base, value).toString());
		}
		if (ogTitle.length() > 0) sc.title = ogTitle;
		else if ((m = TITLE.matcher(html)).find()) sc.title = m.group(1);
		sc.title = extendedTrim(Html.fromHtml(sc.title).toString());
		sc.description = extendedTrim(Html.fromHtml(ogDesc.length() > 0 ? ogDesc : desc).toString());
		if (sc.images.isEmpty()) {
			m = IMG.matcher(html);
			while (m.find()) {
				String img = new URL(base, m.group(1)).toString();
				if (!sc.images.contains(img)) sc.images.add(img);
			}
		}
		return sc;
	}

	private static String attr(String tag, String name) {
		Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE).matcher(tag);
		if (!m.find()) return "";
		return m.group(2) != null ? m.group(2) : m.group(3);
	}

	/** Trims and folds every run of white space (non-breaking spaces too) into one space. */
	public static String extendedTrim(String text) {
		return text.replaceAll("[\\s\\u00A0]+", " ").trim();
	}

	/** The host part of a URL, for showing under a preview: "http://www.a.com/b" gives "www.a.com". */
	public static String cannonicalPage(String url) {
		String page = url.replaceFirst("(?i)^[a-z][a-z0-9+.-]*://", "");
		int end = page.indexOf('/');
		return end >= 0 ? page.substring(0, end) : page;
	}
}

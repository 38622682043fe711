// Replacement for the Dropbox v1 SDK (not served): answers the two REST calls the app makes itself
// (/shares and /fileops/move) from the linked account's local folder.
package com.dropbox.client2;

import android.net.Uri;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves only GET /shares and POST /fileops/move from the local folder and throws a 404 for any
 * other path, where the SDK sends the request over HTTP; host and apiVersion are ignored.
 */
public class RESTUtility {
	public enum RequestMethod { GET, POST }

	private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss ZZZZZ";

	/** params holds name/value pairs. The answer is the JSON object as a Map. */
	public static Object request(RequestMethod method, String host, String path, int apiVersion, String[] params, Session session)
			throws DropboxException {
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i + 1 < params.length; i += 2)
			p.put(params[i], params[i + 1]);
		String shares = "/shares/" + session.getAccessType();
		if (method == RequestMethod.GET && path.startsWith(shares + "/")) {
			File f = existing(session, path.substring(shares.length()));
			Map<String, Object> ret = new HashMap<String, Object>();
			// A file URL of the local copy, not a public link.
			ret.put("url", Uri.fromFile(f).toString());
			ret.put("expires", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)));
			return ret;
		}
		if (method == RequestMethod.POST && path.equals("/fileops/move")) {
			File from = existing(session, p.get("from_path"));
			File to = DropboxAPI.local(session, p.get("to_path"));
			if (to.exists())
				throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "A file already exists at " + p.get("to_path"));
			if (!from.renameTo(to))
				throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Could not move " + p.get("from_path"));
			return DropboxAPI.meta(to, p.get("to_path"));
		}
		throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Unknown call " + path);
	}

	private static File existing(Session session, String path) throws DropboxException {
		File f = DropboxAPI.local(session, path);
		if (!f.exists())
			throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path not found: " + path);
		return f;
	}

	public static Date parseDate(String date) {
		try {
			return date == null ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}

// Replacement for the Live SDK (not served): the OneDrive REST calls the app makes, done on the
// account's local folder. Ids are "folder." or "file." and the base64 of the path under that folder;
// "me/skydrive" is the root. Sync calls throw LiveOperationException on an error; async calls do
// the work at once and report on the main thread.
package com.microsoft.live;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Every call, the async ones included, does its file work on the calling thread before it returns,
 * whereas the Live SDK's async calls run in the background; so cancelling a returned operation
 * here only suppresses its callback and never stops the work.
 */
public class LiveConnectClient {
	private static final String HOME = "me/skydrive";
	private static final int B64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
	private final File root;
	private final Handler main = new Handler(Looper.getMainLooper());

	public LiveConnectClient(LiveConnectSession session) {
		root = session.root;
	}

	private String id(File f) {
		String rel = f.getPath().substring(root.getPath().length());
		return (f.isDirectory() ? "folder." : "file.") + Base64.encodeToString(rel.getBytes(), B64);
	}

	/** The file an id, "me/skydrive" or a "file:" source names. */
	private File file(String id) throws LiveOperationException {
		File f = null;
		if (id.startsWith("/"))
			id = id.substring(1);
		if (id.equals(HOME))
			f = root;
		else if (id.startsWith("file:"))
			f = new File(Uri.parse(id).getPath());
		else if (id.startsWith("folder.") || id.startsWith("file."))
			f = new File(root, new String(Base64.decode(id.substring(id.indexOf('.') + 1), B64)));
		if (f == null || !f.exists())
			throw new LiveOperationException("resource_not_found: " + id);
		return f;
	}

	private static String type(File f) {
		if (f.isDirectory())
			return "folder";
		String n = f.getName().toLowerCase();
		if (n.matches(".*\\.(jpe?g|png|gif|bmp)$"))
			return "photo";
		if (n.matches(".*\\.(mp4|3gp|avi|mov|wmv|mkv)$"))
			return "video";
		if (n.matches(".*\\.(mp3|m4a|wav|wma|ogg)$"))
			return "audio";
		return "file";
	}

	private JSONObject json(File f) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", id(f));
		o.put("name", f.equals(root) ? "SkyDrive" : f.getName());
		String type = type(f);
		o.put("type", type);
		if (!f.isDirectory()) {
			String source = Uri.fromFile(f).toString();
			o.put("size", f.length());
			// The source is a local file URI, where the Live SDK gives a web download URL.
			o.put("source", source);
			if (type.equals("photo")) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(f.getPath(), opt);
				o.put("width", opt.outWidth);
				o.put("height", opt.outHeight);
				// Only one thumbnail entry, pointing at the full file, unlike the several image
				// sizes the Live SDK lists for a photo.
				o.put("images", new JSONArray().put(new JSONObject().put("type", "thumbnail").put("source", source)));
			}
		}
		return o;
	}

	/** Runs one request on the local folder. */
	private JSONObject call(String method, String path, String destination, JSONObject body) throws LiveOperationException {
		if (path.startsWith("/"))
			path = path.substring(1);
		if (path.startsWith(HOME))
			path = id(root) + path.substring(HOME.length());
		int slash = path.indexOf('/');
		String suffix = slash < 0 ? "" : path.substring(slash + 1);
		File f = file(slash < 0 ? path : path.substring(0, slash));
		try {
			if (method.equals("GET") && suffix.equals("files")) {
				JSONArray data = new JSONArray();
				String[] names = f.list();
				Arrays.sort(names);
				for (String n : names)
					data.put(json(new File(f, n)));
				return new JSONObject().put("data", data);
			} else if (method.equals("GET") && suffix.equals("quota")) {
				// The quota is computed locally as the bytes under the folder plus the free disk
				// space, so 2 MB stored with 100 MB free gives 102 MB.
				return new JSONObject().put("quota", used(root) + root.getUsableSpace()).put("available", root.getUsableSpace());
			} else if (method.equals("GET") && suffix.equals("shared_read_link")) {
				// A local file URI, not a shareable web link as the Live SDK returns.
				return new JSONObject().put("link", Uri.fromFile(f).toString());
			} else if (method.equals("GET") && suffix.isEmpty()) {
				return json(f);
			} else if (method.equals("POST") && suffix.isEmpty()) {
				File dir = new File(f, body.getString("name"));
				if (dir.exists() || !dir.mkdir())
					throw new LiveOperationException("resource_already_exists: " + dir.getName());
				return json(dir);
			} else if (method.equals("DELETE") && suffix.isEmpty()) {
				deleteTree(f);
				return new JSONObject();
			} else if ((method.equals("MOVE") || method.equals("COPY")) && suffix.isEmpty()) {
				File to = new File(file(destination), f.getName());
				if (to.exists())
					throw new LiveOperationException("resource_already_exists: " + to.getName());
				if (method.equals("MOVE") ? !f.renameTo(to) : !copy(f, to, null, null))
					throw new LiveOperationException("request_failed: " + f.getName());
				return json(to);
			}
		} catch (JSONException e) {
			throw new LiveOperationException("request_body_invalid: " + e.getMessage());
		}
		throw new LiveOperationException("request_url_invalid: " + path);
	}

	private static long used(File f) {
		File[] children = f.listFiles();
		if (children == null)
			return f.length();
		long sum = 0;
		for (File c : children)
			sum += used(c);
		return sum;
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}

	/** Copies a file; with an operation, stops when it is cancelled. */
	private static boolean copy(File from, File to, LiveOperation op, LiveDownloadOperation dop) {
		try (InputStream is = new FileInputStream(from); OutputStream os = new FileOutputStream(to)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				if ((op != null && op.cancelled) || (dop != null && dop.cancelled))
					return false;
				os.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private LiveOperation sync(String method, String path, String destination, JSONObject body) throws LiveOperationException {
		LiveOperation op = new LiveOperation();
		op.result = call(method, path, destination, body);
		return op;
	}

	public LiveOperation get(String path) throws LiveOperationException {
		return sync("GET", path, null, null);
	}

	public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
		return sync("POST", path, null, body);
	}

	public LiveOperation delete(String path) throws LiveOperationException {
		return sync("DELETE", path, null, null);
	}

	public LiveOperation move(String path, String destination) throws LiveOperationException {
		return sync("MOVE", path, destination, null);
	}

	/** Copies the item path into the folder destination (argument order as the app calls it). */
	public LiveOperation copy(String destination, String path) throws LiveOperationException {
		// The Live SDK's copy takes the path first and the destination second.
		return sync("COPY", path, destination, null);
	}

	public LiveOperation getAsync(String path, final LiveOperationListener listener) {
		final LiveOperation op = new LiveOperation();
		try {
			op.result = call("GET", path, null, null);
			main.post(() -> {
				if (!op.cancelled)
					listener.onComplete(op);
			});
		} catch (final LiveOperationException e) {
			main.post(() -> listener.onError(e, op));
		}
		return op;
	}

	public LiveOperation uploadAsync(String folderId, String name, File file, final LiveUploadOperationListener listener) {
		final LiveOperation op = new LiveOperation();
		try {
			File to = new File(file(folderId), name);
			if (!copy(file, to, op, null))
				throw new LiveOperationException("upload_failed: " + name);
			op.result = json(to);
			final int total = (int) file.length();
			main.post(() -> {
				if (!op.cancelled) {
					// Progress fires once, with nothing left, just before completion, not
					// repeatedly during the transfer as in the Live SDK.
					listener.onUploadProgress(total, 0, op);
					listener.onUploadCompleted(op);
				}
			});
		} catch (final LiveOperationException e) {
			main.post(() -> listener.onUploadFailed(e, op));
		} catch (JSONException e) {
			main.post(() -> listener.onUploadFailed(new LiveOperationException(e.getMessage()), op));
		}
		return op;
	}

	/** Downloads "id/content" or a "file:" source into file. */
	public LiveDownloadOperation downloadAsync(String path, File file, final LiveDownloadOperationListener listener) {
		final LiveDownloadOperation op = new LiveDownloadOperation();
		try {
			File from = file(path.endsWith("/content") ? path.substring(0, path.length() - 8) : path);
			if (!copy(from, file, null, op))
				throw new LiveOperationException("download_failed: " + file.getName());
			final int total = (int) from.length();
			main.post(() -> {
				if (!op.cancelled) {
					listener.onDownloadProgress(total, 0, op);
					listener.onDownloadCompleted(op);
				}
			});
		} catch (final LiveOperationException e) {
			main.post(() -> listener.onDownloadFailed(e, op));
		}
		return op;
	}

	/** Downloads into the operation's stream. */
	public LiveDownloadOperation downloadAsync(String path, final LiveDownloadOperationListener listener) {
		final LiveDownloadOperation op = new LiveDownloadOperation();
		try {
			op.stream = download(path).stream;
			main.post(() -> {
				if (!op.cancelled)
					listener.onDownloadCompleted(op);
			});
		} catch (final LiveOperationException e) {
			main.post(() -> listener.onDownloadFailed(e, op));
		}
		return op;
	}

	public LiveDownloadOperation download(String path) throws LiveOperationException {
		LiveDownloadOperation op = new LiveDownloadOperation();
		try {
			op.stream = new FileInputStream(file(path.endsWith("/content") ? path.substring(0, path.length() - 8) : path));
		} catch (IOException e) {
			throw new LiveOperationException(e.getMessage());
		}
		return op;
	}
}

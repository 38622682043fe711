// Replacement for the Dropbox v1 SDK (not served): the Dropbox calls the app makes, done on the
// linked account's folder on this machine (see AndroidAuthSession). Paths start with "/".
package com.dropbox.client2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the Dropbox calls from a folder on this device, the session's local root, where the SDK
 * sends each call to the Dropbox servers; every path is resolved against that root, and the
 * session must be linked.
 */
public class DropboxAPI<SESS_T extends Session> {
	public enum ThumbSize { ICON_128x128 }
	public enum ThumbFormat { JPEG }

	/** The most entries a folder's listing returns when the caller gives no limit of its own. */
	public static final int METADATA_DEFAULT_LIMIT = 25000;

	public static class Entry {
		public String path;
		public boolean isDir;
		public boolean isDeleted;
		public boolean thumbExists;
		public long bytes;
		public String size;
		public List<Entry> contents;

		public Entry(Map<String, Object> map) {
			path = (String) map.get("path");
			isDir = Boolean.TRUE.equals(map.get("is_dir"));
			isDeleted = Boolean.TRUE.equals(map.get("is_deleted"));
			thumbExists = Boolean.TRUE.equals(map.get("thumb_exists"));
			bytes = (Long) map.get("bytes");
			size = (String) map.get("size");
		}

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	public static class Account {
		public long quota;
		public long quotaNormal;
		public long quotaShared;
	}

	public static class CreatedCopyRef {
		public final String copyRef;

		CreatedCopyRef(String copyRef) {
			this.copyRef = copyRef;
		}
	}

	public interface UploadRequest {
		Entry upload() throws DropboxException;

		void abort();
	}

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/** The local file of a Dropbox path; the session must be linked. */
	static File local(Session session, String path) throws DropboxUnlinkedException {
		if (!session.isLinked())
			throw new DropboxUnlinkedException("Session is not linked.");
		return new File(session.getLocalRoot(), path);
	}

	private File existing(String path) throws DropboxException {
		File f = local(session, path);
		if (!f.exists())
			throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path not found: " + path);
		return f;
	}

	/** The metadata of a file or folder in the form the Entry constructor reads. */
	static Map<String, Object> meta(File f, String path) {
		Map<String, Object> m = new HashMap<String, Object>();
		long len = f.isDirectory() ? 0L : f.length();
		m.put("path", path);
		m.put("is_dir", f.isDirectory());
		m.put("bytes", len);
		m.put("size", len < 1024 ? len + " bytes" : String.format("%.1f KB", len / 1024.0));
		m.put("thumb_exists", !f.isDirectory() && path.toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp)$"));
		return m;
	}

	/**
	 * fileLimit, hash and rev are ignored here, unlike the SDK, which sends them to the server;
	 * the whole folder is always listed.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		File f = existing(path);
		Entry e = new Entry(meta(f, path));
		if (list && f.isDirectory()) {
			e.contents = new ArrayList<Entry>();
			String[] names = f.list();
			Arrays.sort(names);
			String base = path.endsWith("/") ? path : path + "/";
			for (String n : names)
				e.contents.add(new Entry(meta(new File(f, n), base + n)));
		}
		return e;
	}

	public Entry createFolder(String path) throws DropboxException {
		File f = local(session, path);
		if (f.exists())
			throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "A file or folder already exists at " + path);
		if (!f.mkdirs())
			throw new DropboxIOException("Could not create " + path);
		return new Entry(meta(f, path));
	}

	public void delete(String path) throws DropboxException {
		deleteTree(existing(path));
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}

	public UploadRequest putFileOverwriteRequest(String path, InputStream is, long length, ProgressListener listener)
			throws DropboxException {
		return new LocalUpload(local(session, path), path, is, length, listener);
	}

	private static class LocalUpload implements UploadRequest {
		final File f;
		final String path;
		final InputStream is;
		final long length;
		final ProgressListener listener;
		volatile boolean aborted;

		LocalUpload(File f, String path, InputStream is, long length, ProgressListener listener) {
			this.f = f;
			this.path = path;
			this.is = is;
			this.length = length;
			this.listener = listener;
		}

		@Override
		public Entry upload() throws DropboxException {
			f.getParentFile().mkdirs();
			try {
				OutputStream os = new FileOutputStream(f);
				try {
					copy(is, os, length, listener, this);
				} finally {
					os.close();
					is.close();
				}
			} catch (IOException e) {
				throw new DropboxIOException(e.getMessage());
			}
			if (aborted) {
				f.delete();
				throw new DropboxPartialFileException("Upload aborted.");
			}
			return new Entry(meta(f, path));
		}

		@Override
		public void abort() {
			aborted = true;
		}
	}

	private static void copy(InputStream is, OutputStream os, long total, ProgressListener listener, LocalUpload req) throws IOException {
		byte[] buf = new byte[8192];
		long done = 0, last = 0;
		int n;
		while ((n = is.read(buf)) > 0 && (req == null || !req.aborted)) {
			os.write(buf, 0, n);
			done += n;
			long now = System.currentTimeMillis();
			if (listener != null && (now - last >= listener.progressInterval() || done == total)) {
				last = now;
				listener.onProgress(done, total);
			}
		}
	}

	public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		File f = existing(path);
		try {
			InputStream is = new FileInputStream(f);
			try {
				copy(is, os, f.length(), listener, null);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new DropboxIOException(e.getMessage());
		}
	}

	/** A copy reference names the file in the store, so addFromCopyRef can copy it later. */
	public CreatedCopyRef createCopyRef(String path) throws DropboxException {
		existing(path);
		// The reference is the source path itself, where the SDK returns an opaque reference from
		// the server.
		return new CreatedCopyRef(path);
	}

	public Entry addFromCopyRef(String sourceCopyRef, String targetPath) throws DropboxException {
		File src = existing(sourceCopyRef);
		File dst = local(session, targetPath);
		try {
			InputStream is = new FileInputStream(src);
			OutputStream os = new FileOutputStream(dst);
			try {
				copy(is, os, src.length(), null, null);
			} finally {
				is.close();
				os.close();
			}
		} catch (IOException e) {
			throw new DropboxIOException(e.getMessage());
		}
		return new Entry(meta(dst, targetPath));
	}

	public Account accountInfo() throws DropboxException {
		File root = local(session, "/");
		Account a = new Account();
		// Only quota and quotaNormal are set: the bytes under the local root, plus the free disk
		// space for quota; quotaShared stays 0.
		a.quotaNormal = used(root);
		a.quota = a.quotaNormal + root.getUsableSpace();
		return a;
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

	/**
	 * size and format are ignored here, unlike the SDK; the image is decoded locally, scaled so
	 * its longer side is at most 128 pixels, and returned as JPEG.
	 */
	public InputStream getThumbnailStream(String path, ThumbSize size, ThumbFormat format) throws DropboxException {
		Bitmap b = BitmapFactory.decodeFile(existing(path).getPath());
		if (b == null)
			throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "No thumbnail for " + path);
		float scale = 128f / Math.max(b.getWidth(), b.getHeight());
		if (scale < 1)
			b = Bitmap.createScaledBitmap(b, Math.max(1, (int) (b.getWidth() * scale)), Math.max(1, (int) (b.getHeight() * scale)), true);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		return new ByteArrayInputStream(bos.toByteArray());
	}
}

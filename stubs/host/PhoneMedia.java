// Plain stand-in of the host: the phone's media store (MediaStore images, videos and audio; video thumbnails, none made) in a
// SQLite database, over the files in DCIM and Pictures of the phone's storage, listed as its media scanner would when queried
// (no sounds come with the phone); an insert makes the row and its file, and a row's content URI reads and writes that file.
package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class PhoneMedia extends ContentProvider {
	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String t : new String[] { "images_media", "video_media", "audio_media" })
			db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT,"
					+ " mime_type TEXT, relative_path TEXT, _size INTEGER, date_modified INTEGER, date_added INTEGER"
					+ (t.startsWith("audio") ? ", title_key TEXT, album_id INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0)" : ")"));
		db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, video_id INTEGER, kind INTEGER, _data TEXT)");
		return true;
	}

	/** What a uri (/external/images/media/12) names: {its table, the row its path picks}. */
	static String[] table(Uri uri) {
		List<String> s = uri.getPathSegments();
		return new String[] { s.get(1) + "_" + s.get(2), s.size() > 3 ? "_id=" + Long.parseLong(s.get(3)) : null };
	}

	/** The media scanner: rows for the files of the kind in DCIM and Pictures, each row with its file's size and time now. */
	void scan(String t) {
		if (t.endsWith("thumbnails")) return;
		List<File> files = new ArrayList<>();
		for (String dir : new String[] { Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES })
			walk(new File(Environment.getExternalStorageDirectory(), dir), t.startsWith("images") ? "image/" : t.replaceFirst("_.*", "/"), files);
		try (Cursor c = db.query(t, new String[] { "_data" }, null, null, null, null, null)) {
			while (c.moveToNext()) files.add(new File(c.getString(0)));
		}
		for (File f : files)
			if (f.exists()) row(t, f, new ContentValues());
			else db.delete(t, "_data=?", new String[] { f.getPath() });
	}

	static void walk(File dir, String kind, List<File> out) {
		File[] fs = dir.listFiles();
		for (int i = 0; fs != null && i < fs.length; i++) {
			String mime = URLConnection.guessContentTypeFromName(fs[i].getName());
			if (fs[i].isDirectory()) walk(fs[i], kind, out);
			else if (mime != null && mime.startsWith(kind)) out.add(fs[i]);
		}
	}

	/** The file's row, made if new, with its size and time; returns its _id. */
	long row(String t, File f, ContentValues v) {
		String p = f.getPath(), name = f.getName();
		long id = DatabaseUtils.longForQuery(db, "SELECT ifnull(max(_id), -1) FROM " + t + " WHERE _data=?", new String[] { p });
		if (id < 0) {
			v.put("_data", p);
			if (v.getAsString("_display_name") == null) v.put("_display_name", name);
			if (v.getAsString("title") == null) v.put("title", name.replaceFirst("\\.[^.]*$", ""));
			if (v.getAsString("mime_type") == null) v.put("mime_type", URLConnection.guessContentTypeFromName(name));
			v.put("date_added", System.currentTimeMillis() / 1000);
			id = db.insert(t, null, v);
		}
		db.execSQL("UPDATE " + t + " SET _size=?, date_modified=? WHERE _id=?", new Object[] { f.length(), f.lastModified() / 1000, id });
		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
		String[] t = table(uri);
		scan(t[0]);
		return db.query(t[0], cols, PhoneContacts.where(t[1], sel), args, null, null, order);
	}

	/** A row named by its file (_data), or a new picture a gallery app saves (its name, in a folder of the storage). */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String t = table(uri)[0];
		ContentValues v = new ContentValues(values);
		File f = v.getAsString("_data") != null ? new File(v.getAsString("_data")) : null;
		if (f == null) {
			String name = v.getAsString("_display_name") != null ? v.getAsString("_display_name")
					: v.getAsString("title") != null ? v.getAsString("title") : String.valueOf(System.currentTimeMillis());
			String dir = v.getAsString("relative_path") != null ? v.getAsString("relative_path")
					: t.startsWith("video") ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
			f = new File(new File(Environment.getExternalStorageDirectory(), dir), name);
			f.getParentFile().mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return ContentUris.withAppendedId(uri, row(t, f, v));
	}

	/** A column of the row the uri names, null if none. */
	String value(Uri uri, String col) {
		if (table(uri)[1] == null) return null;
		try (Cursor c = query(uri, new String[] { col }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = value(uri, "_data");
		if (path == null) throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	/** MediaStore's getThumbnail asks for a size: this phone has no thumbnails made, so none is found (the app falls back to its icon). */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String type, Bundle opts) throws FileNotFoundException {
		if (opts != null && opts.containsKey(ContentResolver.EXTRA_SIZE)) throw new FileNotFoundException("no thumbnail of " + uri);
		return super.openTypedAssetFile(uri, type, opts);
	}

	@Override
	public String getType(Uri uri) {
		return value(uri, "mime_type");
	}

	@Override
	public int update(Uri uri, ContentValues v, String sel, String[] args) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String sel, String[] args) {
		return 0;
	}
}

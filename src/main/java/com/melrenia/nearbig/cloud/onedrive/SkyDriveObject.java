/*
 * Wraps OneDrive item JSON in typed objects. create reads the "type" field and picks one of seven
 * subclasses, each of which only routes accept to its own Visitor overload. The getters read the
 * wrapped JSONObject on every call with opt methods, so a missing key gives an empty string or 0
 * and not an error.
 */
package com.melrenia.nearbig.cloud.onedrive;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One OneDrive item as the API returns it (JSON), typed by its "type" field. Callers tell the
 * kinds apart through accept and a Visitor.
 */
public abstract class SkyDriveObject {
	/**
	 * Implementers need one method per kind; adding a subclass means adding an overload here and a
	 * case in create.
	 */
	public interface Visitor {
		void visit(SkyDriveAlbum album);

		void visit(SkyDriveAudio audio);

		void visit(SkyDrivePhoto photo);

		void visit(SkyDriveFolder folder);

		void visit(SkyDriveFile file);

		void visit(SkyDriveVideo video);

		void visit(SkyDriveNotebook notebook);
	}

	/** Any type not named here (e.g. "file") is a plain file. */
	public static SkyDriveObject create(JSONObject json) {
		// optString gives an empty string when "type" is missing, which also ends as a
		// SkyDriveFile; the match is case-sensitive.
		String type = json.optString("type");
		if (type.equals("folder"))
			return new SkyDriveFolder(json);
		if (type.equals("album"))
			return new SkyDriveAlbum(json);
		if (type.equals("photo"))
			return new SkyDrivePhoto(json);
		if (type.equals("video"))
			return new SkyDriveVideo(json);
		if (type.equals("audio"))
			return new SkyDriveAudio(json);
		if (type.equals("notebook"))
			return new SkyDriveNotebook(json);
		return new SkyDriveFile(json);
	}

	/**
	 * Held by reference, and toJson returns this same object, so changes made through it show in
	 * every getter.
	 */
	protected final JSONObject mObject;

	protected SkyDriveObject(JSONObject json) {
		mObject = json;
	}

	public abstract void accept(Visitor visitor);

	public String getId() {
		return mObject.optString("id");
	}

	public String getName() {
		return mObject.optString("name");
	}

	public String getType() {
		return mObject.optString("type");
	}

	public String getSource() {
		return mObject.optString("source");
	}

	public JSONObject toJson() {
		return mObject;
	}
}

class SkyDriveFolder extends SkyDriveObject {
	SkyDriveFolder(JSONObject json) { super(json); }
	/**
	 * visitor.visit(this) is bound at compile time to the overload for this class, which is why
	 * each subclass repeats the same line.
	 */
	@Override public void accept(Visitor visitor) { visitor.visit(this); }
}

class SkyDriveAlbum extends SkyDriveObject {
	SkyDriveAlbum(JSONObject json) { super(json); }
	@Override public void accept(Visitor visitor) { visitor.visit(this); }
}

class SkyDriveFile extends SkyDriveObject {
	SkyDriveFile(JSONObject json) { super(json); }
	@Override public void accept(Visitor visitor) { visitor.visit(this); }
}

class SkyDriveVideo extends SkyDriveObject {
	SkyDriveVideo(JSONObject json) { super(json); }
	@Override public void accept(Visitor visitor) { visitor.visit(this); }
}

class SkyDriveAudio extends SkyDriveObject {
	SkyDriveAudio(JSONObject json) { super(json); }
	@Override public void accept(Visitor visitor) { visitor.visit(this); }
}

class SkyDriveNotebook extends SkyDriveObject {
	SkyDriveNotebook(JSONObject json) { super(json); }
	@Override public void accept(Visitor visitor) { visitor.visit(this); }
}

class SkyDrivePhoto extends SkyDriveObject {
	/** One stored size of the photo ("thumbnail", "small", "normal", ...). */
	static class Image {
		private final JSONObject mImage;
		Image(JSONObject image) { mImage = image; }
		String getType() { return mImage.optString("type"); }
		String getSource() { return mImage.optString("source"); }
	}

	SkyDrivePhoto(JSONObject json) { super(json); }
	@Override public void accept(Visitor visitor) { visitor.visit(this); }

	/**
	 * A missing width or height reads as 0.
	 */
	int getWidth() { return mObject.optInt("width"); }

	int getHeight() { return mObject.optInt("height"); }

	/**
	 * Builds a new list on each call, one Image per array entry in order; with no "images" array
	 * the list is empty.
	 */
	List<Image> getImages() {
		List<Image> images = new ArrayList<Image>();
		JSONArray a = mObject.optJSONArray("images");
		for (int i = 0; a != null && i < a.length(); i++)
			images.add(new Image(a.optJSONObject(i)));
		return images;
	}
}

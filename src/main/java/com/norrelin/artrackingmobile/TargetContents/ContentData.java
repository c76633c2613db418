/*
 * initFromDict fills the file name, extension, kind and wrapping from one JSON entry, splitting
 * the content path with StringUtils. The container and positioning are wired in by setters.
 * equalsContentData compares only the JSON-derived fields, so two entries loaded from the same
 * dict compare equal whatever their container.
 */
package com.norrelin.artrackingmobile.TargetContents;

import com.norrelin.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a content's sequence: the file to show, its kind and its texture wrapping. Read from
 * a JSON object with these keys:
 *   "content"  file name with its extension, as setContentAtIndex takes it: a name under
 *              res/drawable (images) or res/video (videos), an absolute path, or an http(s) URL
 *   "type"     "video", "image" or "imageSequence" (optional, default "image")
 *   "repeatX", "repeatY"  repeat the texture instead of clamping it (optional, default false)
 * The positioning and the container are set by the ContentSettings that holds the entry.
 */
public class ContentData {

	/**
	 * Neither is touched by initFromDict.
	 */
	private ContentSettings _container;
	private ContentPosition _positioning;

	private String _filename;
	private String _filetype;
	// 0 video, 1 image, 2 image sequence.
	private int _iDataType = 1;
	/**
	 * Both default to false, which means clamping.
	 */
	private boolean _repeatX;
	private boolean _repeatY;

	public ContentData() {
	}

	public ContentSettings getContainer() {
		return _container;
	}

	public void setContainer(ContentSettings container) {
		_container = container;
	}

	public ContentPosition getPositioning() {
		return _positioning;
	}

	public void setPositioning(ContentPosition positioning) {
		_positioning = positioning;
	}

	public String getFilename() {
		return _filename;
	}

	public void setFilename(String filename) {
		_filename = filename;
	}

	// The extension, without the dot.
	public String getFiletype() {
		return _filetype;
	}

	public void setFiletype(String filetype) {
		_filetype = filetype;
	}

	public int getIDataType() {
		return _iDataType;
	}

	public boolean getRepeatX() {
		return _repeatX;
	}

	public boolean getRepeatY() {
		return _repeatY;
	}

	// A null dict, or one without "content", leaves the entry as it was.
	public void initFromDict(JSONObject dict) {
		if (dict == null) return;
		try {
			// The first call that can throw, so a missing "content" aborts before any field
			// changes.
			String content = dict.getString("content");
			// "clips/intro.mp4" gives filename "clips/intro" and filetype "mp4"; "intro" gives
			// filetype "".
			_filename = StringUtils.stringByDeletingPathExtension(content);
			_filetype = StringUtils.pathExtension(content);

			String type = dict.optString("type", "image");
			// Unknown strings such as "gif" fall through to image, 1, just like a missing key.
			if (type.equals("video")) _iDataType = 0;
			else if (type.equals("imageSequence")) _iDataType = 2;
			else _iDataType = 1;

			_repeatX = dict.optBoolean("repeatX", false);
			_repeatY = dict.optBoolean("repeatY", false);
		} catch (JSONException e) {
			// Logged and swallowed; the caller gets no signal that nothing was read.
			System.out.println("ContentData: initFromDict: JSONException: " + e);
		}
	}

	// Same file, kind and wrapping; positioning and container are not compared.
	public boolean equalsContentData(ContentData other) {
		// Null-safe string comparison; two entries with the same file still differ if only repeatY
		// differs.
		return other != null && _iDataType == other._iDataType
				&& _repeatX == other._repeatX && _repeatY == other._repeatY
				&& (_filename == null ? other._filename == null : _filename.equals(other._filename))
				&& (_filetype == null ? other._filetype == null : _filetype.equals(other._filetype));
	}
}

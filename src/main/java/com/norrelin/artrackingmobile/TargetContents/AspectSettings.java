/*
 * aspectWithDict builds an aspect from JSON, tolerating any missing key. associate then links its
 * per-content overrides to the target's contents by id. Whether the aspect is active is kept in a
 * flag that callers set; this class does not test the conditions itself.
 */
package com.norrelin.artrackingmobile.TargetContents;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A named set of overrides for a target, active while all its conditions hold. Read from a JSON
 * object with these keys:
 *   "name"                 reported in the AR_ASPECTACTIVATED/DEACTIVATED events
 *   "conditions"           array of "landscape", "portrait", "fullscreen", "normalscreen"; [] is
 *                          always active, a missing array never
 *   "targetSize"           {"width", "height"} replacing the target's size (optional)
 *   "fullscreenScaleMode"  "contain" or "fill" (optional)
 *   "contentSettings"      array of per-content overrides, each naming its content by "id"
 *                          (see ContentSettingsAspect)
 */
public class AspectSettings {

	private String _name;
	private JSONArray _conditions;
	/**
	 * 0 in either size field means no size was given.
	 */
	private int _targetWidth = 0;
	private int _targetHeight = 0;
	private ARFullscreenScaleMode _fullscreenScaleMode = ARFullscreenScaleMode.Invalid;
	private Vector<ContentSettingsAspect> _contentAspects = new Vector<ContentSettingsAspect>();
	/**
	 * Starts false and changes only through setActive.
	 */
	private boolean _active = false;

	public static AspectSettings aspectWithDict(JSONObject dict) {
		AspectSettings as = new AspectSettings();

		as._name = dict.optString("name", null);
		// optJSONArray gives null when the key is missing or not an array, which is how a missing
		// array differs from [].
		as._conditions = dict.optJSONArray("conditions");

		JSONObject tsize = dict.optJSONObject("targetSize");
		if (tsize != null) {
			// A size object without width or height leaves that side 0.
			as._targetWidth = tsize.optInt("width", 0);
			as._targetHeight = tsize.optInt("height", 0);
		}

		// optString gives "" for a missing key, so sm is never null. The match is case-sensitive,
		// so "Fill" stays Invalid.
		String sm = dict.optString("fullscreenScaleMode");
		if (sm.equals("contain"))
			as._fullscreenScaleMode = ARFullscreenScaleMode.Contain;
		else if (sm.equals("fill"))
			as._fullscreenScaleMode = ARFullscreenScaleMode.Fill;

		JSONArray csettings = dict.optJSONArray("contentSettings");
		if (csettings != null) {
			for (int i = 0; i < csettings.length(); i++) {
				// Entries that are not objects are skipped.
				JSONObject csdict = csettings.optJSONObject(i);
				if (csdict != null) as._contentAspects.add(ContentSettingsAspect.aspectWithDict(csdict));
			}
		}

		return as;
	}

	// Links each override to the content with its id; overrides naming no known content are dropped.
	public void associate(HashMap<String, ContentSettings> contents) {
		for (ContentSettingsAspect csa : _contentAspects) {
			ContentSettings cs = contents.get(csa.getContentId());
			if (cs != null) {
				// Links both ways, then appends to the content's list; calling associate twice
				// appends each override again.
				csa.setAssociated(cs);
				csa.setAspect(this);
				cs.getAspects().add(csa);
			}
		}
	}

	public String getName() {
		return _name;
	}

	public JSONArray getConditions() {
		return _conditions;
	}

	public int getTargetWidth() {
		return _targetWidth;
	}

	public int getTargetHeight() {
		return _targetHeight;
	}

	public ARFullscreenScaleMode getFullscreenScaleMode() {
		return _fullscreenScaleMode;
	}

	public boolean isActive() {
		return _active;
	}

	public void setActive(boolean active) {
		_active = active;
	}
}

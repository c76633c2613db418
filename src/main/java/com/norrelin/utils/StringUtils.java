/*
 * Both public methods split at the same extensionDot index, so name, dot and extension rebuild the
 * path.
 */
package com.norrelin.utils;

/**
 * Path helpers. Only the last path component is searched for the extension.
 */
public class StringUtils {

	// Index of the extension dot in the last path component, or -1.
	private static int extensionDot(String path) {
		int dot = path.lastIndexOf('.');
		// No dot, or a dot inside a folder name, fails this test; ".hidden" still gives extension
		// "hidden" and name "".
		if (dot <= path.lastIndexOf('/')) return -1;
		return dot;
	}

	// "a/b.png" gives "a/b"; "a.d/b" stays "a.d/b".
	public static String stringByDeletingPathExtension(String path) {
		int dot = extensionDot(path);
		return dot < 0 ? path : path.substring(0, dot);
	}

	// "a/b.png" gives "png", without the dot; no extension gives "".
	public static String pathExtension(String path) {
		int dot = extensionDot(path);
		return dot < 0 ? "" : path.substring(dot + 1);
	}
}

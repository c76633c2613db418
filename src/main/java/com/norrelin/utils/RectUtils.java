/*
 * Static RectF helpers where null means no rect; the union returns a new rect, never one of its
 * arguments.
 */
package com.norrelin.utils;

import android.graphics.RectF;

/**
 * RectF helpers that accept null.
 */
public class RectUtils {

	// A null rect counts as empty.
	public static boolean RectFIsEmpty(RectF r) {
		return r == null || r.isEmpty();
	}

	// Smallest rect holding both; a null side gives a copy of the other, both null give null.
	public static RectF RectFUnion(RectF a, RectF b) {
		if (a == null) return b == null ? null : new RectF(b);
		RectF u = new RectF(a);
		// RectF.union ignores an empty b, leaving the copy of a unchanged.
		if (b != null) u.union(b);
		return u;
	}
}

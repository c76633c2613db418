/*
 * The first getInstance call stamps the origin; later calls return that same instance and Date.
 */
package com.norrelin.artrackingmobile.ARCommon;

import java.util.Date;

/**
 * One app-wide time origin: shaders, animations and the background count seconds from it.
 */
public class ARTime {

	private static ARTime instance = null;

	private Date origin;

	private ARTime() {
		origin = new Date();
	}

	/**
	 * Synchronized so two racing first calls cannot each create an origin.
	 */
	public static synchronized ARTime getInstance() {
		if (instance == null) {
			instance = new ARTime();
		}
		return instance;
	}

	public Date getOrigin() {
		return origin;
	}
}

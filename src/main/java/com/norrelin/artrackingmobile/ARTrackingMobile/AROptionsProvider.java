/*
 * Returns an AR option by name, as an untyped Object.
 */
package com.norrelin.artrackingmobile.ARTrackingMobile;

public interface AROptionsProvider {
	public Object getAROption(String optionName);
}

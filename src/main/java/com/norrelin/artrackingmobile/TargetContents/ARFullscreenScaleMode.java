/*
 * AspectSettings maps "contain" and "fill" here; any other or missing string stays Invalid.
 */
package com.norrelin.artrackingmobile.TargetContents;

/**
 * How contents fill the fullscreen rect: Contain fits them all, Fill covers the rect. Invalid means
 * no mode was given.
 */
public enum ARFullscreenScaleMode {
	Contain,
	Fill,
	Invalid
}

/*
 * Both callbacks pass the content itself, so one delegate can serve many contents.
 */
package com.norrelin.artrackingmobile.TargetContents;

/**
 * Told by a content when it has loaded and when it has played to its end.
 */
public interface ContentDelegate {

	void contentLoaded(ContentBase content);

	void contentCompleted(ContentBase content);

}

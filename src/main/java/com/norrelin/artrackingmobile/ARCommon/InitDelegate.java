/*
 * Callback interface whose one method signals that initialization has finished.
 */
package com.norrelin.artrackingmobile.ARCommon;

public interface InitDelegate {
	public void finishedInit();
}

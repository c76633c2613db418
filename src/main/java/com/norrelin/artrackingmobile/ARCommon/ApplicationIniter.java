/*
 * Each method is one init step a delegate supplies; QCARutils decides when each runs.
 */
package com.norrelin.artrackingmobile.ARCommon;

/**
 * Steps of QCARutils' init sequence handed to its delegate.
 */
public interface ApplicationIniter {
	public void initApplication();
	public void initApplicationAR();
	public void postInitQCAR();
}

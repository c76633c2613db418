package com.norrelin.artrackingmobile.ARCommon;

/**
 * Common type of the AR hosts (MyARInterface extends it); nothing is called through it.
 */
public interface ARInterface {
}

/*
 * Section contract: an AR plugin delegate and sharing subject that can be asked to show itself.
 */
package it.norrelin.ar_code;

import it.norrelin.ar_code.arplugin.SeacARPluginDelegate;

public interface ARCodeSection extends SeacARPluginDelegate, ARSharingSubject {
	public void userWantsToShow();
}

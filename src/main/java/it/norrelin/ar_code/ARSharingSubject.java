/*
 * Contract for something that decides whether to share and then shares text, optionally through an
 * Intent.
 */
package it.norrelin.ar_code;

import android.content.Intent;

public interface ARSharingSubject {
	public boolean shouldShare();
	public void shareNow(String textToShare);
	public void shareNow(Intent sharingIntent, String textToShare);
}

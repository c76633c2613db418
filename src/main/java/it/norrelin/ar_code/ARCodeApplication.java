/*
 * Application-wide registry shared by the activities. It holds the AR interface, plugin instances,
 * the current section tag and the loading screen. whenARReady queues callbacks until setAR
 * receives a non-null value, then runs them in order on setAR's thread and clears the queue.
 * setDialogue also builds the SeacARInterface that getARI returns.
 */
package it.norrelin.ar_code;

import android.app.Application;
import android.content.Intent;

import com.phonegap.facebook.ConnectPlugin;
import com.phonegap.plugins.childBrowser.ChildBrowser;
import com.norrelin.artrackingmobile.ARTrackingMobile.MyARInterface;
import com.norrelin.pgplugins.FGANotification;
import com.norrelin.pgplugins.NativeInformer;

import it.norrelin.ar_code.arplugin.DialoguePlugin;
import it.norrelin.ar_code.arplugin.SeacARInterface;
import it.norrelin.ar_code.arplugin.SeacARPlugin;
import it.norrelin.ar_code.arplugin.TextManager;

import java.util.Vector;

import org.apache.cordova.dialogs.Notification;

public class ARCodeApplication extends Application {
	private MyARInterface ar = null;
	/**
	 * Section tag, which starts as "scan".
	 */
	private String currentSection = "scan";
	
	private NativeInformer ni;
	private SeacARPlugin arPlugin;
	private DialoguePlugin dialogue;
	private SeacARInterface arInterface;
	private ChildBrowser childBrowser;
	private FGANotification fgaNotification;
	private TextManager textManager;
	
	private Loading _loading;
	
	@Override
	public void onCreate() {
		super.onCreate();
		textManager = new TextManager(this);
		
		System.out.println("AR-Code application started");
	}
	
	/**
	 * Runs the callback at once on the caller's thread if AR is set; otherwise it waits for setAR.
	 */
	public void whenARReady(Runnable cb) {
		if (ar != null) {
			cb.run();
		} else {
			this.readyCBs.add(cb);
		}
	}
	
	public TextManager getTextManager() {
		return textManager;
	}
	
	/**
	 * setAR(null) clears the queue without running anything.
	 */
	public void setAR(MyARInterface ar) {
		this.ar = ar;
		if (ar != null) {
			for (Runnable cb : readyCBs) {
				cb.run();
			}
		}
		readyCBs.removeAllElements();
	}
	
	public MyARInterface getAR() {
		return ar;
	}
	
	public void setCurrentSection(String tag) {
		this.currentSection = tag;
	}
	
	public String getCurrentSection() {
		return currentSection;
	}
	
	public void setNativeInformer(NativeInformer ni) {
		this.ni = ni;
	}
	
	public NativeInformer getNativeInformer() {
		return ni;
	}
	
	public void setARPlugin(SeacARPlugin arPlugin) {
		this.arPlugin = arPlugin;
	}
	
	public SeacARPlugin getARPlugin() {
		return arPlugin;
	}
	
	public void setDialogue(DialoguePlugin diaplugin) {
		this.dialogue = diaplugin;
		// Each call replaces the interface; getARI returns null until this has run.
		this.arInterface = new SeacARInterface(this.dialogue);
	}
	
	public SeacARInterface getARI() {
		return arInterface;
	}
	
	/**
	 * Callbacks waiting for a non-null AR, in the order they were added.
	 */
	Vector<Runnable> readyCBs = new Vector<Runnable>();
	
	private Notification notification = null;
	public void setNotification(Notification notif) {
		notification = notif;
	}
	
	public Notification getNotification() {
		return notification;
	}
	
	private ConnectPlugin facebook = null;
	public void setFacebook(ConnectPlugin fbplugin) {
		facebook = fbplugin;
	}
	
	public ConnectPlugin getFacebook() {
		return facebook;
	}
	
	public void setChildBrowser(ChildBrowser cbrowse) {
		childBrowser = cbrowse;
	}
	
	public ChildBrowser getChildBrowser() {
		return childBrowser;
	}
	
	public void setFGANotification(FGANotification fganotif) {
		fgaNotification = fganotif;
	}
	
	public FGANotification getFGANotification() {
		return fgaNotification;
	}
	
	public void setLoading(Loading loading) {
		_loading = loading;
	}
	
	/**
	 * Starts the Loading activity only when none is registered. NEW_TASK is needed because it is
	 * started from the application context rather than from an Activity.
	 */
	public void showLoading() {
		if (_loading == null) {
			Intent intent = new Intent(this.getApplicationContext(), Loading.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);
		}
	}
	
	public void hideLoading() {
		// Finishes and forgets the screen, so the next showLoading starts a new one.
		if (_loading != null) {
			_loading.finish();
			_loading = null;
		}
	}
}

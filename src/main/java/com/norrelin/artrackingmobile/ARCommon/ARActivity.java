/*
 * Fills the activity with an EAGLView and steps the QCARutils instance through the activity's
 * lifecycle. AR is created in onPostCreate with the display size in pixels. It is resumed after
 * the view and paused before it. On destroy, the view's recognizer, the AR session and the
 * instance are torn down in that order.
 */
package com.norrelin.artrackingmobile.ARCommon;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;

import com.norrelin.artrackingmobile.ARTrackingMobile.EAGLView;

import org.json.JSONObject;

/**
 * Activity that shows the AR view and drives QCARutils' lifecycle.
 */
public class ARActivity extends Activity {

	protected QCARutils qUtils;
	protected EAGLView _arView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		qUtils = QCARutils.getInstance(this, this);
		_arView = new EAGLView(this, this);
		setContentView(_arView);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Started here, after subclasses set their delegates in onCreate.
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		qUtils.createAR(size, _arView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The view resumes before AR, and onPause undoes the two steps in reverse order.
		_arView.onResume();
		resumeAR();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseAR();
		_arView.onPause();
	}

	@Override
	protected void onDestroy() {
		_arView.destroyImageRecognitor();
		qUtils.destroyAR();
		// Released only after destroyAR has used the instance held in qUtils.
		QCARutils.releaseInstance();
		super.onDestroy();
	}

	public void resumeAR() {
		qUtils.resumeAR();
	}

	public void pauseAR() {
		qUtils.pauseAR();
	}

	public EAGLView getARView() {
		return _arView;
	}

	public void forTargetPushTargetSettings(String targetName, JSONObject targetSettings) {
		_arView.forTargetPushTargetSettings(targetName, targetSettings);
	}
}

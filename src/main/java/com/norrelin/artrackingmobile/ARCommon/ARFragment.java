/*
 * Does for a fragment what ARActivity does for an activity. The QCARutils instance and the
 * EAGLView are bound to the host activity, got through getActivity, and follow the fragment's
 * lifecycle. The view is built in onCreate and handed out by onCreateView. AR is created once the
 * activity exists, with that activity's display size.
 */
package com.norrelin.artrackingmobile.ARCommon;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrelin.artrackingmobile.ARTrackingMobile.EAGLView;

import org.json.JSONObject;

/**
 * Fragment that shows the AR view and drives QCARutils' lifecycle.
 */
public class ARFragment extends Fragment {

	protected QCARutils qUtils;
	protected EAGLView _arView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		qUtils = QCARutils.getInstance(getActivity(), getActivity());
		// Built here rather than in onCreateView, so onCreateView returns this same instance every
		// time it is asked.
		_arView = new EAGLView(getActivity(), getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return _arView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Started here, after subclasses set their delegates in onCreate.
		Point size = new Point();
		// Needs the host activity, which onActivityCreated guarantees; the size is in pixels.
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);
		qUtils.createAR(size, _arView);
	}

	@Override
	public void onResume() {
		super.onResume();
		_arView.onResume();
		resumeAR();
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseAR();
		_arView.onPause();
	}

	@Override
	public void onDestroy() {
		_arView.destroyImageRecognitor();
		qUtils.destroyAR();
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

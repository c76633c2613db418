/*
 * Between resume and pause it receives accelerometer events and converts them to g. It calls the
 * listener when the total exceeds the threshold and the last shake is over a second old.
 */
package com.norrelin.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake of the device, read from the accelerometer between resume and pause.
 */
public class ShakeListener implements SensorEventListener {

	public interface OnShakeListener {
		public void onShake();
	}

	// A reading above 2.5 g counts as a shake; shakes closer than one second count once.
	private static final float SHAKE_THRESHOLD = 2.5f;
	private static final long SHAKE_INTERVAL = 1000;

	private SensorManager _sensorManager;
	private OnShakeListener _shakeListener;
	private long _lastShake = 0;

	public ShakeListener(Context context) {
		_sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		_shakeListener = listener;
	}

	public void resume() {
		Sensor accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer, resume does nothing and no shake is ever reported.
		if (accelerometer != null) {
			_sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void pause() {
		// Unregisters this listener from every sensor.
		_sensorManager.unregisterListener(this);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		// Gravity is included, so a device at rest reads about 1 g; (20, 15, 9.8) m/s² gives a
		// magnitude of about 2.74 g, which counts as a shake.
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		long now = System.currentTimeMillis();
		if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD && now - _lastShake > SHAKE_INTERVAL) {
			// Updated even when no listener is set.
			_lastShake = now;
			if (_shakeListener != null) {
				_shakeListener.onShake();
			}
		}
	}
}

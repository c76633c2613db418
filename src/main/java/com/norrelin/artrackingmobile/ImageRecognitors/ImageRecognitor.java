package com.norrelin.artrackingmobile.ImageRecognitors;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

import com.norrelin.artrackingmobile.ARCommon.QCARutils;
import com.norrelin.artrackingmobile.ARTrackingMobile.AROptionsProvider;

import java.nio.ByteBuffer;

import org.json.JSONArray;

/**
 * 
 * Base class for executing an image recognition algorithm
 *
 */
public class ImageRecognitor implements SensorEventListener {
	
	// Sensors
	private double accelX = 0d, accelY = 0d, accelZ = 0d, totAccelX, totAccelY, totAccelZ;
	private SensorManager sensorManager;
    private Sensor accelerometer;
	private Display display;

    private boolean _enabled;
    protected boolean _isSearching = false;
    protected boolean _resultsAvailable = false;
    protected ImageRecognitorDelegate _delegate = null;
    protected AROptionsProvider _optionsProvider = null;
    protected JSONArray _searchResults;
    /**
     * Static, so all instances share it. The constructor overwrites the initial value with the
     * display rotation, and onSensorChanged compares against it to detect a turn.
     */
    private static int rotation = -666;
    
    public boolean isSearching() {
		return _isSearching;
	}
    
    // Getters
	
	public ImageRecognitorDelegate getDelegate() {
		return _delegate;
	}
	
	// Setters
	
	public void setDelegate(ImageRecognitorDelegate delegate) {
		_delegate = delegate;
	}
	
	public AROptionsProvider getOptionsProvider() {
		return _optionsProvider;
	}
	
	public void setOptionsProvider(AROptionsProvider optionsProvider) {
		_optionsProvider = optionsProvider;
	}
	
	public boolean getEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}
	
	public JSONArray getSearchResults(){
		return _searchResults;
	}
	
	public void setSearchResults(JSONArray searchResults){
		_searchResults = searchResults;
	}
	
	/**
	 * 
	 * @param context used to reach the sensor and window services
	 */
	public ImageRecognitor(Context context) {
		resetAcceleration();
		configureAccelerometer(context);
		
		WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = wManager.getDefaultDisplay();
		rotation = display.getRotation();
	}
	
	private void configureAccelerometer(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // 100000 is a requested sampling period in microseconds, about ten readings per second.
        sensorManager.registerListener(this, accelerometer , 100000);
	}
	
	/**
	 * Stops the sensor readings. The sensor service holds this listener, so finalize runs only
	 * after this: the owner calls it when it discards the recognizer.
	 */
	public void release() {
		sensorManager.unregisterListener(this);
	}

	@Override
	protected void finalize() throws Throwable {
		sensorManager.unregisterListener(this);
		
		super.finalize();
	}
	
	/**
	 * 
	 * @param frame Vuforia frame
	 */
	public native void recognize(long frame);

	/**
	 * 
	 * @param qcarImage C image
	 * @return Bitmap
	 */
	public Bitmap createBitmap(long qcarImage) {
		int byteBufferBytes = getBufferCapacityRGBA8888(qcarImage);
        byte[] byteBuffer = new byte[byteBufferBytes];
        
        getImageData(qcarImage, byteBuffer);
        
        int width = getBufferWidth(qcarImage);
        int height = getBufferHeight(qcarImage);
        
        // copyPixelsFromBuffer needs at least width*height*4 bytes for ARGB_8888; e.g. 640x480
        // needs 1228800.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(byteBuffer));		
        
		return bmp;
		
	}
	
	/**
	 * Fits the image inside the width x height box, turned to the image's orientation. Aspect
	 * ratio is kept and the image is never enlarged; a square image counts as vertical. E.g.
	 * 1280x720 into (360, 270) gives 360x202.
	 */
	public Bitmap scaleImage(Bitmap image, int width, int height) {
		int scaledMaxWidth, scaledMinWidth;
		
		if(width > height) {
			scaledMaxWidth = width;
			scaledMinWidth = height;
		} else {
			scaledMaxWidth = height;
			scaledMinWidth = width;
		}
		
		int finalWidth;
		int finalHeight;
		 
		if(image.getWidth() > image.getHeight()) { // Horizontal Bitmap
			finalWidth = scaledMaxWidth;
			finalHeight = scaledMinWidth;
		} else { // Vertical Bitmap
			finalWidth = scaledMinWidth;
			finalHeight = scaledMaxWidth;
		}
		
		
		int nowWidth = image.getWidth();
		int nowHeight = image.getHeight();
		if (nowWidth > finalWidth || nowHeight > finalHeight) {
			if (nowWidth > finalWidth) {
				// Integer division rounds down; e.g. 720*360/1280 gives 202.
				nowHeight = (finalWidth * nowHeight) / nowWidth ;
				nowWidth = finalWidth;
			}
	 
			if (nowHeight > finalHeight) {
				nowWidth = (finalHeight * nowWidth) / nowHeight;
				nowHeight = finalHeight;
			}
		}
		
		return Bitmap.createScaledBitmap(image, nowWidth, nowHeight, true);
	}
	
	/**
	 * 
	 * @param qcarImage C image
	 * @return 4-byte aligned image data
	 */
	public byte[] createAlignedData(long qcarImage) {
		int byteAlignedBufferBytes = getBufferCapacity4B(qcarImage);        
        byte[] byteAlignedBuffer = new byte[byteAlignedBufferBytes];
        
        createAlignedData(qcarImage, byteAlignedBuffer);
        
        return byteAlignedBuffer;
	}
	
	/**
	 * Compute the number of bytes needed to represent the image in RGBA format
	 * @param qcarImage C image
	 * @return byte count
   	 */
    protected native int getBufferCapacityRGBA8888(long qcarImage);

    /**
     * Get the entire buffer in RGBA format and stores in buffer
     * @param qcarImage C image
     * @param buffer Will contain image data
     */
    protected native void getImageData(long qcarImage, byte[] buffer); 
    
    /**
     * 
     * @param qcarImage C image
     * @return byte count of the 4-byte aligned image data
     */
    private native int getBufferCapacity4B(long qcarImage);
    
    /**
     * 
     * @param qcarImage C image
     * @param imageData Will contain the 4-byte aligned image data
     */
    private native void createAlignedData(long qcarImage, byte[] imageData);
    
    /**
     * 
     * @param qcarImage C image
     * @return image width
     */
	protected native int getBufferWidth(long qcarImage);
	
	protected native int getBufferHeight(long qcarImage);
	
	/**
	 * Only the totals are cleared; the last reading stays, so the next change is still measured
	 * from it.
	 */
	public void resetAcceleration() {
		totAccelX = 0;
		totAccelY = 0;
		totAccelZ = 0;
	}
	
	public double maxAcceleration() {
		return (totAccelX > totAccelY ? // Max accel between the 3
				(totAccelX > totAccelZ ? totAccelX : totAccelZ)
				:
				(totAccelY > totAccelZ ? totAccelY : totAccelZ));
	}

	public void refreshOptions() {}


	public boolean shouldRenderScanline() {
		return _enabled;
	}

	/**
	 * Lets recognize accept frames again; actualizeResults clears the same flag and ignores ids.
	 */
	public void commitSearch() {
		_resultsAvailable = false;
	}

	public void actualizeResults(JSONArray ids) {
		commitSearch();
		
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		System.out.println("ImageRecognitor: onAccuracyChanged: " + accuracy);
	}

	public void onSensorChanged(SensorEvent event) {
		float gAccelX, gAccelY, gAccelZ;
		// Only using for Accelerometer
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        	// Readings are converted from m/s^2 to g.
        	gAccelX = event.values[0] / 9.81f;
        	gAccelY = event.values[1] / 9.81f;
        	gAccelZ = event.values[2] / 9.81f;
        	
        	// sum of accelerations
    		totAccelX += Math.abs(gAccelX - accelX);
    		totAccelY += Math.abs(gAccelY - accelY);
    		totAccelZ += Math.abs(gAccelZ - accelZ);
    		
    		accelX = gAccelX;
    		accelY = gAccelY;
    		accelZ = gAccelZ;
        }
        
		// Behavior that needs to be refreshed asap
		int previousRotation = rotation;
		if(display != null) {
			rotation = display.getRotation();
			if(rotation != previousRotation) {// Orientation changed
				final QCARutils qUtils = QCARutils.getInstance();
				if(qUtils != null) {
					qUtils.updateProjectionMatrix();
				}
			}
		}
	}
	
}

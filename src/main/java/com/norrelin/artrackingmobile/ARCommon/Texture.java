/*
 * Decodes an image file into raw ARGB_8888 pixel bytes and records its width, height and bytes per
 * pixel. The size and pixel getters return 0 or null until loadImage succeeds. The texture id is
 * only stored here, set and read by callers.
 */
package com.norrelin.artrackingmobile.ARCommon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class Texture {

	private Activity _activity;

	// Width of the loaded image in pixels
	private int _width;
	// Height of the loaded image in pixels
	private int _height;
	// Bytes per pixel
	private int channels;

	// Texture ID
	private int _textureID;

	private byte[] _pngData = null;

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}

	public int getTextureID() {
		return _textureID;
	}

	public void setTextureID(int textureID) {
		_textureID = textureID;
	}

	public byte[] getPngData() {
		return _pngData;
	}

	public Texture(Activity activity) {

		_activity = activity;
	}

	public boolean loadImage(String filename) {
		boolean ret = false;

		// Relative names are resolved against the drawable resources
		String fullPath;
		// A blank or empty name throws StringIndexOutOfBoundsException here; the untrimmed name is
		// the one that gets used.
		if (filename.trim().charAt(0) == '/') {
			fullPath = filename;
		} else {
			fullPath = "res/drawable/" + filename;
		}

		Bitmap bitmap = null;

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		try {
			// decodeFile returns null when the file is missing or cannot be decoded, which makes
			// loadImage return false and leaves earlier fields as they were.
			bitmap = BitmapFactory.decodeFile(fullPath, opt);
		} catch (OutOfMemoryError oomError) {
			// Report the error through the application's error reporter, if it has one
			HashMap<String, String> userDefinedValues = new HashMap<String, String>();
			userDefinedValues.put("fullPath", fullPath);

			// Looks up an ErrbitThrowable(Throwable, HashMap) method on the application class by
			// reflection; if it is absent or fails, the exception is only printed, and loadImage
			// returns false.
			try {
				Method method = _activity.getApplication().getClass()
						.getMethod("ErrbitThrowable", Throwable.class, HashMap.class);
				try {
					method.invoke(_activity.getApplication(), oomError, userDefinedValues);
				} catch (IllegalArgumentException iaEx) {
					System.out.println("Texture: loadImage: IllegalArgumentException: " + iaEx);
				} catch (IllegalAccessException iaEx) {
					System.out.println("Texture: loadImage: IllegalAccessException: " + iaEx);
				} catch (InvocationTargetException invEx) {
					System.out.println("Texture: loadImage: InvocationTargetException: " + invEx);
				}
			} catch (NoSuchMethodException nsmEx) {
				System.out.println("Texture: loadImage: NoSuchMethodException: " + nsmEx);
			}
		}

		if (bitmap != null) {

			_width = bitmap.getWidth();
			_height = bitmap.getHeight();
			// Bytes per pixel come from the row stride: a 100-pixel-wide ARGB_8888 row is 400
			// bytes, giving 4, so the buffer holds width*height*4 bytes.
			channels = bitmap.getRowBytes() / _width;

			int size = _width * _height * channels;
			_pngData = new byte[size];

			ByteBuffer buf = ByteBuffer.wrap(_pngData);
			bitmap.copyPixelsToBuffer(buf);
			// Clean up
			bitmap.recycle();
			ret = true;
		}

		return ret;
	}

}

/*
 * Downscales an image file in place, rewriting it as JPEG, when its pixel count exceeds a
 * megapixel limit. execute first reads the image size without decoding pixels and computes target
 * dimensions with the same aspect ratio. It then asks calculateInSampleSize for a subsampling
 * factor, decodes at that factor and overwrites the original file.
 */
package com.norrelin.pgplugins;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.phonegap.plugins.LegacyPlugin;

import java.io.FileOutputStream;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImageFileScale extends LegacyPlugin {

	@Override
	public PluginResult execute(String action, JSONArray args,
			String callbackId) {
		
		JSONObject options = args.optJSONObject(0);

		System.out.println("AZZ ImageFileScale with "+args);
		System.out.println("AZZ ImageFileScale with options "+args);
	
		PluginResult ret = null;
		// Any action other than "scale", when options are present, leaves ret null.
		if (options==null)
			ret = new PluginResult(PluginResult.Status.ERROR, "options required");
		else if (action.equals("scale")) {
			String imagePath = options.optString("imagePath");
			// A missing maxResolution gives NaN, and any comparison with NaN is false, so the file
			// is left untouched and OK is returned.
			double maxResolution = options.optDouble("maxResolution");
			final BitmapFactory.Options bmpoptions = new BitmapFactory.Options();
			bmpoptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, bmpoptions);
			int w = bmpoptions.outWidth;
			int h = bmpoptions.outHeight;
			
			// resolution in megapixels
			double r = (double) (w * h) / 1000000;
			
			if (r > maxResolution) {
				double aspect = (double) w / (double) h;
				// The target keeps both the aspect ratio and the pixel budget: 4000x3000 with a
				// limit of 3 gives aspect 1.333, newH = sqrt(3,000,000/1.333) = 1500 and newW =
				// 2000.
				int newH = (int) Math.sqrt( 1000000 * maxResolution / aspect );
				int newW = (int) (newH * aspect);
				
	    		// Calculate inSampleSize
				bmpoptions.inSampleSize = calculateInSampleSize(bmpoptions, newW, newH);
	    	    
	    	    // Decode bitmap with inSampleSize set
	    		bmpoptions.inJustDecodeBounds = false;
	    		Bitmap scaledBitmap = BitmapFactory.decodeFile(imagePath, bmpoptions);
	    		
				try {
					FileOutputStream out = new FileOutputStream(imagePath);
					try {
						scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					} finally {
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Write failures return ERROR with the same text used for missing options.
					return new PluginResult(PluginResult.Status.ERROR, "options required");
				}
			}
			
			ret = new PluginResult(PluginResult.Status.OK, "");
		}
		
		return ret;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    // For example, 4000x3000 against 2000x1500 gives ratios of 2 and 2, so the factor is 2.
	    // Then 12,000,000/4 = 3,000,000 is within the 6,000,000 cap, so there is no increment. A
	    // result of 1 means decode at full size.
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        // Calculate ratios of height and width to requested height and width
	        final int heightRatio = Math.round((float) height / reqHeight);
	        final int widthRatio = Math.round((float) width / reqWidth);

	        // Choose the smallest ratio as inSampleSize value, this will guarantee
	        // a final image with both dimensions larger than or equal to the
	        // requested height and width.
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	        
	        // In case the image has a strange aspect ratio (e.g. a panorama),
	        // the total pixels might still be too large, so keep increasing the
	        // sample size until the pixel count fits the cap.
	        float totalPixels = width * height;
	        // The cap is twice the requested pixel count, so the decoded image may keep up to
	        // double the target pixels.
	        float totalReqPixelsCap = reqWidth * reqHeight * 2;

	        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
	        	inSampleSize++;
	        }
	    }

	    return inSampleSize;
	}

}

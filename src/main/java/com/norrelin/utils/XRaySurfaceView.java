/*
 * Draws a 360° image sequence on a SurfaceView and lays a round, draggable lens over it that shows
 * a matching second image set inside the circle. The setup calls must run in order: setRoot, then
 * set360, then optionally setXRay, then setFrame; each step checks the flag set by the one before
 * and throws otherwise. setFrame loads the bitmaps from assets and works out where they go on
 * screen. reDraw locks the holder's canvas and paints whatever has been loaded. A one-finger drag
 * that starts inside the lens moves it; a drag that starts elsewhere steps through the frames
 * according to the horizontal distance.
 */
package com.norrelin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.InputStream;

public class XRaySurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Progress flags: the setted* flags record which setup calls have run, and frame360/frameXRay
	 * record which bitmaps exist; reDraw paints nothing until frame360 is true.
	 */
	private boolean settedRoot = false;
	private boolean setted360 = false;
	private boolean settedXRay = false;
	private boolean frame360 = false;
	private boolean frameXRay = false;
	/**
	 * Chosen on ACTION_DOWN and cleared on ACTION_UP; moving360 hides the lens while frames are
	 * being dragged.
	 */
	private boolean pickedXRay = false;
	private boolean picked360 = false;
	private boolean moving360 = false;
	
	private boolean _assets;
	private String _root;
	
	private String _dataOrigin;
	private String _dataFormat;
	private String _imgType;
	private String _replaceString;
	private int[] _frames;
	private float _sensitivity;
	
	/**
	 * Width that frame numbers are zero-padded to in file names.
	 */
	private int digit;
	
	private String _replaceValue;
	
	/**
	 * Lens centre as dragged, which may go past the edges; the limited* pair holds the clamped
	 * centre used for hit tests and drawing.
	 */
	private float _maskX;
	private float _maskY;
	private float limitedMaskX;
	private float limitedMaskY;
	/**
	 * Lens radius, half the size passed to setMask.
	 */
	private float halfMask;
	
	/**
	 * Index into _frames, not the frame number that appears in the file name.
	 */
	private int _frame;
	
	private Bitmap bitmap360;
	private Bitmap bitmapXRay;
	private Bitmap bitmapMask;
	private Rect bitmapRect;
	
	/**
	 * Reference point that drag deltas are measured from; it moves as a drag is consumed.
	 */
	private float touchX;
	private float touchY;

	public XRaySurfaceView(Context context) {
		super(context);
		construct();
	}

    public XRaySurfaceView(Context context, AttributeSet attrs) {
    	super(context, attrs);
		construct();
	}

	public XRaySurfaceView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
		construct();
	}
	
	private void construct() {
		// Registering the callback lets surfaceCreated and surfaceChanged trigger redraws.
		getHolder().addCallback(this);
		setFocusable(true);
	}
	
	public void setRoot(boolean assets, String root) {
		_assets = assets;			// localhost or assets
		_root = root;				// localhost url or assets folder
		
		settedRoot = true;
	}
	
	public void set360(String dataOrigin, String dataFormat, String imgType, String replaceString, int[] frames, float sensitivity) throws Exception {
		if (!settedRoot) { throw new Exception("set360 must be called after setRoot"); }
		
		_dataOrigin = dataOrigin;	// common sub-folder
		_dataFormat = dataFormat;	// common name
		_imgType = imgType;			// common type
		_replaceString = replaceString;	// separator
		_frames = frames;			// numbers
		_sensitivity = sensitivity;	// sensitivity
		
		// Pads to the length of the larger end value, e.g. frames 1..120 gives "120", so digit is
		// 3. An empty array throws here.
		digit = String.valueOf(Math.max(_frames[0],_frames[_frames.length-1])).length();
		
		setted360 = true;
	}
	
	public void setXRay(String replaceValue, String mask) throws Exception {
		if (!setted360) { throw new Exception("setXRay must be called after set360"); }
		
		_replaceValue = replaceValue;	// additional folder
		
		if (_assets) {
			// The mask is read only from assets, at "www/" + root + mask; when not using assets it
			// stays null.
			InputStream maskStream = this.getContext().getAssets().open("www/"+_root+mask);
			bitmapMask = BitmapFactory.decodeStream(maskStream);				// mask image
			maskStream.close();
		} else {
			bitmapMask = null;
		}
		
		settedXRay = true;
		
		// Reloads the current frame so that its x-ray bitmap is loaded as well.
		if (frame360) {					// if is already set
			setFrame(_frame);			// reset it
		}
	}
	
	public void setMask(float maskX, float maskY, float maskSize) {
		_maskX = maskX;
		_maskY = maskY;
		
		// limitMask runs before halfMask is assigned below, so the clamp uses the radius in effect
		// before this call.
		limitMask();
		
		_maskX = limitedMaskX;
		_maskY = limitedMaskY;
		
		halfMask = maskSize / 2;
	}
	
	/**
	 * Clamps each axis so the lens circle stays inside the view. Example: width 1000 and halfMask
	 * 200 turn an x of 100 into 200 and an x of 950 into 800. Only the limited* fields are
	 * written, so the raw centre keeps building up during a drag.
	 */
	private void limitMask() {
		if (_maskX-halfMask < 0) {
			limitedMaskX = halfMask;
		} else if (_maskX+halfMask > getWidth()) {
			limitedMaskX = getWidth()-halfMask;
		} else {
			limitedMaskX = _maskX;
		}
		
		if (_maskY-halfMask < 0) {
			limitedMaskY = halfMask;
		} else if (_maskY+halfMask > getHeight()) {
			limitedMaskY = getHeight()-halfMask;
		} else {
			limitedMaskY = _maskY;
		}
	}
	
	public void setFrame(int frame) throws Exception {
		if (!setted360) { throw new Exception("setFrame must be called after set360 or setXRay"); }
		
		_frame = frame;
		
		// Left-pads with zeros, then keeps the last digit characters: frame number 7 with digit 3
		// gives "007".
		String frameStr = "0000000000000000"+_frames[_frame];
		
		// Gives "www/" + root + dataOrigin + "/" + dataFormat + "_007" + imgType for the example
		// above.
		String path = "www/"+_root+_dataOrigin+"/"+_dataFormat+"_"+frameStr.substring(frameStr.length()-digit)+_imgType;
		if (_assets) {
			InputStream stream360 = this.getContext().getAssets().open(path);
			bitmap360 = BitmapFactory.decodeStream(stream360);				// 360 image
			stream360.close();
		} else {
			bitmap360 = null;
		}
		
		// Scales the image to the view height and centres it horizontally. Example: a 1080x720
		// view with an 800x600 bitmap gives a scaled width of 800*720/600 = 960, so padding is 60
		// and the rect runs from 60 to 1020. A wider image gives a negative padding, and both
		// sides are cropped.
		int bitmapPadding = (getWidth()-(bitmap360.getWidth()*getHeight()/bitmap360.getHeight()))/2;
		bitmapRect = new Rect(bitmapPadding, 0, getWidth()-bitmapPadding, getHeight());
		
		frame360 = true;
		
		if (settedXRay) {
			if (_assets) {
				// The x-ray path is the 360 path with every occurrence of _replaceString replaced
				// by _replaceValue.
				InputStream streamXRay = this.getContext().getAssets().open(path.replace(_replaceString, _replaceValue));
				bitmapXRay = BitmapFactory.decodeStream(streamXRay);				// x-ray image
				streamXRay.close();
			} else {
				bitmapXRay = null;
			}
			
			frameXRay = true;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Each surface change recentres the lens with a diameter of half the height; for 1080x720
		// that is centre (540,360) and radius 180.
		setMask(width/2, height/2, height/2);
		if (frame360) {
			// Same fitting as in setFrame, but using the size passed in.
			int bitmapPadding = (width-(bitmap360.getWidth()*height/bitmap360.getHeight()))/2;
			bitmapRect = new Rect(bitmapPadding, 0, width-bitmapPadding, height);
		}
	    reDraw();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	    reDraw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Gestures with more than one pointer go to the default handling.
		boolean commit = true;
		if (event.getPointerCount() == 1) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				touchX = event.getX();
				touchY = event.getY();
				// The hit test uses the lens's square bounding box, not the circle.
				if ((touchX > limitedMaskX-halfMask && touchY > limitedMaskY-halfMask) && (touchX < limitedMaskX+halfMask && touchY < limitedMaskY+halfMask)) {
					pickedXRay = true;
				} else {
					picked360 = true;
				}
			} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				// Movement since the reference point.
				float tmpX = event.getX() - touchX;
				float tmpY = event.getY() - touchY;
				if (pickedXRay) {
					_maskX += tmpX;
					_maskY += tmpY;

					// Updates the clamped centre, then moves the reference point to the finger so
					// the next delta starts here.
					limitMask();

					touchX = event.getX();
					touchY = event.getY();
				} else if (picked360) {
					int newFrame;
					// Pixels of drag per frame step. Example: width 1000, sensitivity 2 and 50
					// frames give 40 px. A 90 px drag to the right gives -2.25, which truncates
					// toward zero to -2, so dragging right steps backward.
					float localSens = (getWidth() * _sensitivity / _frames.length);
					tmpY = -(tmpX / localSens);
					if ((tmpY) < 0) {
						newFrame = -(int)Math.floor(-tmpY);
					} else {
						newFrame = (int)Math.floor(tmpY);
					}
					
					// Java's % can be negative, so the result is wrapped up: index 1 with a step
					// of -3 over 50 frames gives -2, then 48.
					_frame = (_frame + newFrame) % _frames.length;
					if (_frame < 0) {
						_frame += _frames.length;
					}
					
					try {
						// Reloads the bitmaps from assets on every move event, including when the
						// step is 0.
						setFrame(_frame);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Moves the reference only by the whole steps used; in the example it shifts
					// by 80 px and keeps the 10 px remainder for the next move.
					touchX -= (newFrame*localSens);
					
					moving360 = true;
				}
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				// On release the clamped centre becomes the stored centre, so the next drag starts
				// from where the lens is drawn.
				_maskX = limitedMaskX;
				_maskY = limitedMaskY;
				
				pickedXRay = false;
				picked360 = false;
				moving360 = false;
			}
			reDraw();
		} else {
			commit = super.onTouchEvent(event);
		}
		
		return commit;
	}
	
	public void reDraw() {
		if (frame360) {
			Canvas canvas = getHolder().lockCanvas();
			// No surface yet (shown again after the help page): surfaceCreated draws when it comes
			if (canvas == null)
				return;
			// The black fill covers the padding at the sides of the fitted image.
			canvas.drawColor(Color.BLACK);
			
			canvas.drawBitmap(bitmap360, null, bitmapRect, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			if (frameXRay && !moving360) {
				RectF oval = new RectF(limitedMaskX-halfMask, limitedMaskY-halfMask, limitedMaskX+halfMask, limitedMaskY+halfMask);
				Path myPath = new Path();
				myPath.addOval(oval, Path.Direction.CW);
				
				// The clip keeps the x-ray image and the mask overlay inside the lens circle.
				canvas.clipPath(myPath);
				canvas.drawBitmap(bitmapXRay, null, bitmapRect, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
				// The mask image is stretched to the lens bounds.
				canvas.drawBitmap(bitmapMask, null, oval, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			}
			
			getHolder().unlockCanvasAndPost(canvas);
		}
	}
}

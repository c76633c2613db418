/*
 * Plays a frame animation through a single GL texture. read decodes a fixed list of PNG files into
 * raw RGBA buffers. Each draw advances the frame index and uploads the current frame, creating the
 * texture on the first call. Because draw reads rawImages, read must finish before drawing.
 * finalize deletes the texture, and play and pause do nothing.
 */
package com.norrelin.artrackingmobile.TargetContents;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Vector;

public class ImageSequenceTexture extends ContentBase {

	/**
	 * A one-element array is used because glGenTextures writes the texture name into an array. A
	 * value of 0 means no texture has been created yet.
	 */
	private int[] nID = new int[1];
	private Vector<Bitmap> animationImages;
	private Vector<Buffer> rawImages;
	private int mCurrIndex;

	public ImageSequenceTexture(Context appContext, Activity activity) {
		super(appContext, activity);
		
		nID[0] = 0;
		mCurrIndex = 0;
		_contentLoaded = false;
	}
	
	@Override
	protected void finalize() throws Throwable {
		
		if ( nID[0] != 0 ) {
			GLES20.glDeleteTextures(1, nID, 0);
			nID[0] = 0;
		}
		super.finalize();
	}
	
	@Override
	public void draw() {

		// The index advances before the upload, so the frames run 1, 2, …, 17, 0, 1, …. The bound
		// of 18 matches the 18 files decoded in read.
		mCurrIndex++;
		if ( mCurrIndex >= 18 ) mCurrIndex = 0;

		// The first call allocates texture storage with glTexImage2D. Later calls overwrite it
		// with glTexSubImage2D, which expects every frame to have the size given by _width and
		// _height.
		if ( nID[0] == 0 ) {
			GLES20.glGenTextures(1, nID, 0);
			GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, nID[0] );

			GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (float)GLES20.GL_LINEAR );
			GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (float)GLES20.GL_LINEAR );
			GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
			GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
			
			// This branch does not call glActiveTexture, so the texture is bound on whichever unit
			// is currently active.
			GLES20.glTexImage2D( 
					GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, _width, _height, 0, 
					GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rawImages.get(mCurrIndex));
			

		}
		else {
			GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
			GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, nID[0] );
			
			GLES20.glTexSubImage2D( 
					GLES20.GL_TEXTURE_2D, 0, 0, 0, _width, _height, 
					GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rawImages.get(mCurrIndex));
		}
		
	}

	/**
	 * Decodes every frame into a raw RGBA byte buffer up front. _width and _height end up as the
	 * last bitmap's size. A frame that does not decode leaves the content unloaded.
	 */
	@Override
	public void read() {

		animationImages = new Vector<Bitmap>();
		
		// BitmapFactory.decodeFile takes a filesystem path and returns null when the file cannot
		// be decoded.
		animationImages.add(BitmapFactory.decodeFile("res/drawable/Blood_Splat_05_00000.png"));
		animationImages.add(BitmapFactory.decodeFile("res/drawable/Blood_Splat_05_00001.png"));		
		animationImages.add(BitmapFactory.decodeFile("res/drawable/Blood_Splat_05_00002.png"));
		animationImages.add(BitmapFactory.decodeFile("res/drawable/Blood_Splat_05_00003.png"));		
		animationImages.add(BitmapFactory.decodeFile("res/drawable/Blood_Splat_05_00004.png"));
		animationImages.add(BitmapFactory.decodeFile("res/drawable/Blood_Splat_05_00005.png"));		
		animationImages.add(BitmapFactory.decodeFile("res/drawable/Blood_Splat_05_00006.png"));
		animationImages.add(BitmapFactory.decodeFile("res/drawable/Blood_Splat_05_00007.png"));		
		animationImages.add(BitmapFactory.decodeFile("res/drawable/Blood_Splat_05_00008.png"));
		animationImages.add(BitmapFactory.decodeFile("res/drawable/Blood_Splat_05_00009.png"));		
		animationImages.add(BitmapFactory.decodeFile("res/drawable/Blood_Splat_05_00010.png"));
		animationImages.add(BitmapFactory.decodeFile("res/drawable/Blood_Splat_05_00011.png"));		
		animationImages.add(BitmapFactory.decodeFile("res/drawable/Blood_Splat_05_00012.png"));
		animationImages.add(BitmapFactory.decodeFile("res/drawable/Blood_Splat_05_00013.png"));		
		animationImages.add(BitmapFactory.decodeFile("res/drawable/Blood_Splat_05_00014.png"));
		animationImages.add(BitmapFactory.decodeFile("res/drawable/Blood_Splat_05_00015.png"));		
		animationImages.add(BitmapFactory.decodeFile("res/drawable/Blood_Splat_05_00016.png"));
		animationImages.add(BitmapFactory.decodeFile("res/drawable/Blood_Splat_05_00017.png"));		
			
		rawImages = new Vector<Buffer>();
		int animationImages_size = animationImages.size();
		for ( int i=0; i<animationImages_size; i++ ) {
			Bitmap bitmap = animationImages.get(i);
			if (bitmap == null) return;
			setContentWidthAndHeight(bitmap.getWidth(), bitmap.getHeight());
			// The buffer holds 4 bytes per pixel, so a 256x256 frame takes 262,144 bytes.
			Buffer theseRawData = ByteBuffer.wrap(new byte[_width*_height*4]);
			bitmap.copyPixelsToBuffer(theseRawData);
			// Rewinding puts the buffer position back at 0, so GL reads the frame from its start.
			theseRawData.rewind();
			rawImages.add(theseRawData);
			
		}
		
		_contentLoaded = true;
		// The delegate is told only after every frame has been converted.
		if ( _delegate != null ) _delegate.contentLoaded(this);
	}

	@Override
	public void play() {
		// do nothing
	}

	@Override
	public void pause() {
		// do nothing
	}
}

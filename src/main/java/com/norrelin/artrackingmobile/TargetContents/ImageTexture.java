/*
 * Loads one image into a GL texture without blocking the caller. read hands off to the base
 * class's local-path lookup. localPathReadyForLoad decodes the file with Texture on a new thread.
 * It then schedules readFinished through the content container to create and fill the texture.
 * draw binds the texture to unit 0 once it exists, and a failed decode produces a blank 256x256
 * texture instead.
 */
package com.norrelin.artrackingmobile.TargetContents;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;

import com.norrelin.artrackingmobile.ARCommon.Texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ImageTexture extends ContentBase {
	
	/**
	 * A value of 0 means no texture yet; readFinished fills it in.
	 */
	private int[] nID = new int[1];

	public ImageTexture(Context appContext,Activity activity) {
		super(appContext,activity);
		nID[0] = 0;
		_contentLoaded = false;
	}

	@Override
	public void unloadContent() {
		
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

		// Until readFinished has run, draw binds nothing.
		if ( nID[0] > 0 ) {
			GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
			GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, nID[0] );
		}
	}

	@Override
	public void read() {
		super.localPathFromFileName();
	}

	@Override
	public void play() {
		
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void localPathReadyForLoad( final String localpath ) {
		// Each call starts a separate thread, so decoding stays off the calling thread.
		Thread reader = new Thread( new Runnable() {
			@Override
			public void run() {
				readInBackground(localpath);
			}
		});
		
		reader.start();
		
	}
	private void readInBackground( final String localpath ) {
		
		Texture tex = new Texture(_activity);
		boolean success = tex.loadImage(localpath);
		// A failed load is passed on as null, which readFinished turns into the blank fallback
		// texture.
		if ( !success ) tex = null;
		final Texture _tex = tex;
		
		// The GL work is handed to the container rather than done on this reader thread, because
		// GL calls need the thread that owns the context.
		_contentData.getContainer().scheduleOperation(new Runnable() {
			
			@Override
			public void run() {
				readFinished( _tex );
			}
		});
	}
	
	private void readFinished( Texture tex ) {

		// Only the first completion creates the texture. Any later completion is ignored, and the
		// existing texture is kept.
		if ( nID[0] == 0 ) {
			GLES20.glGenTextures(1, nID, 0);
			GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, nID[0] );

			GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (float)GLES20.GL_LINEAR );
			GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (float)GLES20.GL_LINEAR );
			// The content data's repeat flags choose GL_REPEAT or GL_CLAMP_TO_EDGE separately for
			// each axis.
			if ( !_contentData.getRepeatX() )
				GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
			else
				GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT );
			if ( !_contentData.getRepeatY() )
				GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
			else
				GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT );

			if ( tex != null ) {
				setContentWidthAndHeight( tex.getWidth(), tex.getHeight());
				Buffer theseRawData = ByteBuffer.wrap(tex.getPngData());
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, _width, _height, 0, 
						GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, theseRawData);
			}
			else {
				// fall back to an empty (all-zero) 256x256 texture

				setContentWidthAndHeight( 256, 256);
				// 256*256*4 gives 262,144 zero bytes, which is fully transparent black in RGBA.
				Buffer theseRawData = ByteBuffer.wrap(new byte[_width*_height*4]);
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, _width, _height, 0, 
						GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, theseRawData);
				
			}
			
			// The content is marked loaded and the delegate notified on both the success path and
			// the fallback path.
			_contentLoaded = true;

			if ( _delegate != null ) _delegate.contentLoaded(this);
		}
		
	}
}

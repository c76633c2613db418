package com.norrelin.artrackingmobile.TargetContents;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

import com.norrelin.artrackingmobile.ARCommon.AR_EAGLView;
import com.norrelin.artrackingmobile.ARCommon.Object3D;
import com.norrelin.artrackingmobile.ARCommon.ShaderUtils;
import com.norrelin.artrackingmobile.ARTrackingMobile.Quad;
import com.norrelin.utils.MediaPlayerStateWrapper;

/***********************************************************************
 * Classe che implementa l'OpenGL Texture relativa a un video
 ***********************************************************************/
public class VideoTexture extends ContentBase implements OnCompletionListener, OnErrorListener, OnPreparedListener, OnVideoSizeChangedListener
{
	/*******************************************************************
	 * Variabili globali statiche
	 *******************************************************************/
	private static int videoShaderProgram = 0;
	/**
	 * Only one VideoTexture holds a media player at a time; a new read() releases the previous
	 * owner's player first.
	 */
	private static VideoTexture playerOwner = null;
	
	/*******************************************************************
	 * Variabili globali
	 *******************************************************************/
	private int[] nID; // identificativo della texture OpenGL del video
	private SurfaceTexture surfaceTexture; // SurfaceTexture
	private Surface surface; // Surface
	private MediaPlayerStateWrapper mediaPlayer; // wrapper del media player di Android
	private boolean toAcchiap = false; // flag che indica quando è disponibile un frame del video
	private boolean _videoSizeSet;
	private Runnable _deinitCallback;

	/*******************************************************************
	 * Costruttore
	 *******************************************************************/
	public VideoTexture(Context context, Activity mActivity) {
		super(context, mActivity);
		
		// setto il puntatore all'activity root
		MediaPlayerStateWrapper.mParentActivity = mActivity;
		
		// The program is compiled once and shared by all instances; deInitStatic() sets it back to
		// 0 so the next constructor compiles it again.
		if (videoShaderProgram == 0) {
			// compilo lo shader di OpenGL
			String vs = AR_EAGLView.getVertexSource();
			String fs = AR_EAGLView.getFragmentSource();
			String vb = "#extension GL_OES_EGL_image_external : require \n";
			// samplerExternalOES needs the OES external image extension, and the directive has to
			// come before any other shader code, so it is prepended. replaceFirst changes only the
			// first sampler2D.
			fs = fs.replaceFirst("sampler2D", "samplerExternalOES");
			fs = vb + fs;
			videoShaderProgram = ShaderUtils.createProgramFromBuffer(vs, fs);
		}
		
		// inizializzo la texture da usare per il video
		nID = new int[1];
		// -1 means no GL texture has been generated yet.
		nID[0] = -1;
		
		_contentLoaded = false;
	}
	
	/*******************************************************************
	 * Dealloco le variabili statiche
	 *******************************************************************/
	public static void deInitStatic() {
		playerOwner = null;
		videoShaderProgram = 0;
	}
	
	/*******************************************************************
	 * Override di "setDefaultObject3D"
	 *******************************************************************/
	@Override
	public void setDefaultObject3d(Object3D theDefaultObject3d) {
		// The argument is ignored; video always draws on a quad of 4 vertices and 6 indices. The
		// texture is null because frames arrive through the external texture.
		_defaultObject3d = new Object3D();
	    _defaultObject3d.setNumVertices(4);
	    _defaultObject3d.setVertices(Quad.quadVertices);
	    _defaultObject3d.setNormals(Quad.quadNormals);
	    _defaultObject3d.setTexCoords(Quad.quadTexCoords);
	    _defaultObject3d.setNumIndices(6);
	    _defaultObject3d.setIndices(Quad.quadIndices);
	    _defaultObject3d.setTexture(null);
	}
	
	/*******************************************************************
	 * Override di "setDefaultShaderProgram"
	 *******************************************************************/
	@Override
	public void setDefaultShaderProgram(int theDefaultShaderProgram) {
		// The argument is ignored; every video uses the shared external-texture program.
		_defaultShaderProgram = videoShaderProgram;
	}
	
	/*******************************************************************
	 * Override di "unloadContent"
	 *******************************************************************/
	@Override
	public void unloadContent() {
		// The player is reset before deinit resets and releases it.
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			
			deinit();
		} else {
			deinit();
		}
		
		super.unloadContent();
	}
	
	/*******************************************************************
	 * "unloadContent" che imposta un callback da eseguire al termine
	 * del deinit
	 *******************************************************************/
	private void unloadContentAndRun(Runnable callback) {
		_deinitCallback = callback;
		unloadContent();
	}
	
	/*******************************************************************
	 * Se va tutto a puttane resetto il video al momento del draw().
	 *******************************************************************/
	private void rebuild() {
		deinit();
		_contentLoaded = false;
		read();
	}

	/*******************************************************************
	 * Deallocatore
	 *******************************************************************/
	private void deinit() {
		System.out.println("THREAD: deinit: " + Thread.currentThread().toString());
		
		// dealloco il media player
		if (mediaPlayer!= null){
		mediaPlayer.reset();
		mediaPlayer.release();
		mediaPlayer =  null;
		}
		// the next player reports its own size and frames
		_videoSizeSet = false;
		toAcchiap = false;
		
		// nel caso ero il player...
		if (playerOwner == this) {
			playerOwner = null;
		}
		
		// dealloco SurfaceTexture e Surface
		if (surface != null) surface.release();
		if (surfaceTexture != null) surfaceTexture.release();
		surface = null;
		surfaceTexture = null;
		
		// dealloco la texture OpenGL del video
		if (nID[0] > 0) GLES20.glDeleteTextures(1, nID, 0);
		nID[0] = -1;
		
		// eventuale callback...
		if (_deinitCallback != null) {
			_deinitCallback.run();
			_deinitCallback = null;
		}
	}
	
	/*******************************************************************
	 * Override di "draw"
	 *******************************************************************/
	@Override
	public void draw() {
		System.out.println("THREAD: draw: " + Thread.currentThread().toString());
		if (_contentLoaded && mediaPlayer != null) 
		{	
			
		
			
			System.out.println("THREAD: draw: " + mediaPlayer.getState().name());	
		try {
			// A player in ERROR is torn down and loaded again from the draw call.
			if (mediaPlayer.getState() == MediaPlayerStateWrapper.State.ERROR) {
				// in case of error... rebuild from scratch
				rebuild();
			} else if (mediaPlayer.isPlaying() && mediaPlayer.getState() == MediaPlayerStateWrapper.State.STARTED) {
				// durante la fase di draw chiamo updateTexImage()
					// importantissimooooooo updateTexImage che deve andare nella funzione di DRAW!!!!
					
					if (toAcchiap && _videoSizeSet) {
						// updateTexImage latches the newest frame into the texture and needs the
						// GL context that generated it, which is why it is called from draw. The
						// transform is a 4x4 matrix, 16 floats.
						surfaceTexture.updateTexImage();
						float[] mtx = new float[16];
						surfaceTexture.getTransformMatrix(mtx);
						_defaultObject3d.setTransformMatrix(mtx);
					} else {
						// A pending frame is still latched, but the texture is unbound so nothing
						// is drawn until a frame has arrived and the size is known.
						surfaceTexture.updateTexImage();
						GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
					}
			} else {
				// video non in riproduzione: sgancio la texture
				GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
			}
		} catch (IllegalStateException e) {
			System.out.println("VideoTexture: draw: IllegalStateException: " + e);
		}
		}
	}
	
	/*******************************************************************
	 * Chi si fa DUE video non va da nessuna parte...
	 *******************************************************************/
	private static synchronized void iAmPlayerOwner(VideoTexture youAreTheNewOne, Runnable deinitCallback) {
		if (playerOwner != null) {
			// Sets the callback before unloading, so the new owner's player setup runs inside the
			// old owner's deinit, after its player, Surface and SurfaceTexture are released.
			playerOwner.unloadContentAndRun(deinitCallback);
			
			// Assigned after the old owner's deinit, which clears playerOwner because the old
			// owner was the owner.
			playerOwner = youAreTheNewOne;
		} else {
			playerOwner = youAreTheNewOne;
			
			// With no previous owner there is nothing to release, so setup runs immediately.
			if (deinitCallback != null) deinitCallback.run();
		}
	}
	
	private static synchronized void ignorePlayerOwner(VideoTexture youAreTheNewOne, Runnable deinitCallback) {
		deinitCallback.run();
	}
	
	/*******************************************************************
	 * Override di "read".
	 *******************************************************************/
	@Override
	public void read() {
		// If a player already exists, read() only tears it down; loading needs another call.
		// rebuild() relies on deinit clearing mediaPlayer first.
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			
			deinit();
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (_delegate != null) {
				_delegate.contentLoaded(this);
				_delegate.contentCompleted(this);
			}
			
			_contentLoaded = true;
		} else {
				iAmPlayerOwner(this, new Runnable() {
					@Override
					public void run() {
						if (Thread.currentThread().getName().equals("main")) {
							System.out.println("THREAD: CRISTO");
						}
						
						System.out.println("THREAD: read: " + Thread.currentThread().toString());
						
						// costruisco il file path
						String vid_fn;
						vid_fn = _contentData.getFilename().trim();
						String path;
						// The filename must not be empty after trim, or charAt(0) throws. For
						// example, "clip" with type "mp4" gives "res/video/clip.mp4", and
						// "/a/clip" gives "/a/clip.mp4".
						if (vid_fn.charAt(0) == '/') {
							path = vid_fn + "." + _contentData.getFiletype(); // se il filename comincia con "/" uso il percorso assoluto
						} else {
						    path = "res/video/" + vid_fn + "." + _contentData.getFiletype(); // altrimenti cerco nel percorso relativo res/video
						}
						
						// creo una texture OpenGL per il video
						GLES20.glGenTextures(1, nID, 0);
						surfaceTexture = new SurfaceTexture(nID[0]);
						surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
							@Override
							public void onFrameAvailable(SurfaceTexture arg0) {
								// flag che indica che è disponibile un frame del video
								toAcchiap = true;
							}
						});
						surface = new Surface(surfaceTexture);
						
						// wrapper del media player per Android
						mediaPlayer = new MediaPlayerStateWrapper();
						
						// salvo il path al file
						mediaPlayer.setDataSource(path);
						
						// audio sullo stream musicale, senza loop
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mediaPlayer.setLooping(false);
						
						// setto tutti i listener per il MediaPlayer
						mediaPlayer.setOnCompletionListener(VideoTexture.this);
						mediaPlayer.setOnErrorListener(VideoTexture.this);
						mediaPlayer.setOnPreparedListener(VideoTexture.this);
						mediaPlayer.setOnVideoSizeChangedListener(VideoTexture.this);
						
						// setto la Surface del MediaPlayer su cui il video viene renderizzato
						mediaPlayer.setSurface(surface);
	
						// asynchronously prepare everything for video playback
						mediaPlayer.prepareAsync();
					}
				});
			}
	}
	
	/*******************************************************************
	 * start del media player
	 *******************************************************************/
	@Override
	public void play() {
		if (mediaPlayer != null) {
			try {
				if (!mediaPlayer.isPlaying()) {
					mediaPlayer.start();
				}	
			} catch (IllegalStateException e) {
				System.out.println("VideoTexture: play: IllegalStateException: " + e);
			} catch (RuntimeException e) {
				System.out.println("VideoTexture: pause: RuntimeException: " + e);
			}
		}
	}
	
	/*******************************************************************
	 * Pausa mediaPlayer
	 *******************************************************************/
	@Override
	public void pause() {
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}	
			} catch (IllegalStateException e) {
				System.out.println("VideoTexture: pause: IllegalStateException: " + e);
			} catch (RuntimeException e) {
				System.out.println("VideoTexture: pause: RuntimeException: " + e);
			}
		}
	}
	
	/*******************************************************************
	 * Listener onCompletion
	 *******************************************************************/
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (_delegate != null) _delegate.contentCompleted(this);
	}
	
	/*******************************************************************
	 * Listener onError
	 *******************************************************************/
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		System.out.println("VideoTexture: onError: what=" + what + ", extra=" + extra);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
	
	/*******************************************************************
	 * Listener onPrepared (chiamato da prepareAsync)
	 *******************************************************************/
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Loading is reported only once the player is prepared and the size is known. Whichever of
		// the two callbacks arrives second reports it.
		if (!_contentLoaded && _videoSizeSet) {
			_contentLoaded = true;
			if (_delegate != null) _delegate.contentLoaded(this);
		}
		
		// Playback starts here only while the size is still unknown; otherwise it waits for
		// play().
		if (!_videoSizeSet) play();
	}
	
	/*******************************************************************
	 * Listener onVideoSizeChanged
	 *******************************************************************/
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		this.setContentWidthAndHeight(width, height);
		_videoSizeSet = true;
		
		System.out.println("MADONNA: " + mediaPlayer.getState().name());
		
		// Covers the size arriving after preparation; if it arrives first, onPrepared reports
		// loading instead.
		if (!_contentLoaded && (mediaPlayer.getState() == MediaPlayerStateWrapper.State.PREPARED || mediaPlayer.getState() == MediaPlayerStateWrapper.State.STARTED)) { // TODO: se chiama onVideoSizeChanged presto potrebbe non essere "inizializzato"...
			_contentLoaded = true;
			if (_delegate != null) _delegate.contentLoaded(this);
		}
	}
}

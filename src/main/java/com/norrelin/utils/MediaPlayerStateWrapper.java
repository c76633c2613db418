/*
 * Wraps one MediaPlayer and mirrors its state in currentState. The state is updated by each call
 * and by three internal listeners registered once in the constructor. The caller's own listeners
 * are stored apart and forwarded after the state changes, so setting them never removes the
 * tracking.
 */
package com.norrelin.utils;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

/**
 * A MediaPlayer that remembers its state. Calls throw no checked exception: a failure is logged and
 * leaves the state ERROR. The state is updated before the listener hears of the event.
 */
public class MediaPlayerStateWrapper {

	// The activity whose video this player plays; set by VideoTexture.
	public static Activity mParentActivity;

	public enum State {
		IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETE, ERROR, END
	}

	private MediaPlayer mPlayer;
	/**
	 * Reflects only calls made through this wrapper.
	 */
	private State currentState;

	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;

	public MediaPlayerStateWrapper() {
		mPlayer = new MediaPlayer();
		currentState = State.IDLE;
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				currentState = State.PREPARED;
				if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(mp);
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				currentState = State.PLAYBACK_COMPLETE;
				if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(mp);
			}
		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				currentState = State.ERROR;
				// With no caller listener this returns false. MediaPlayer then calls onCompletion,
				// which moves the state on to PLAYBACK_COMPLETE.
				return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
			}
		});
	}

	public State getState() {
		return currentState;
	}

	public void setDataSource(String path) {
		try {
			mPlayer.setDataSource(path);
			currentState = State.INITIALIZED;
		} catch (IOException e) {
			System.out.println("MediaPlayerStateWrapper: setDataSource: IOException: " + e);
			currentState = State.ERROR;
		} catch (RuntimeException e) {
			System.out.println("MediaPlayerStateWrapper: setDataSource: " + e);
			currentState = State.ERROR;
		}
	}

	public void setAudioStreamType(int streamType) {
		mPlayer.setAudioStreamType(streamType);
	}

	public void setLooping(boolean looping) {
		mPlayer.setLooping(looping);
	}

	public void setSurface(Surface surface) {
		mPlayer.setSurface(surface);
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
		// Passed straight to the player; video size events change no state.
		mPlayer.setOnVideoSizeChangedListener(listener);
	}

	// Only a player with a data source can prepare.
	public void prepareAsync() {
		// In any other state, ERROR included, the call does nothing.
		if (currentState == State.INITIALIZED) {
			// Set before the call; onPrepared arrives later, through the listener above.
			currentState = State.PREPARING;
			try {
				mPlayer.prepareAsync();
			} catch (IllegalStateException e) {
				System.out.println("MediaPlayerStateWrapper: prepareAsync: " + e);
				currentState = State.ERROR;
			}
		}
	}

	public void start() {
		mPlayer.start();
		// Set after the call, so an IllegalStateException from start propagates and leaves the old
		// state.
		currentState = State.STARTED;
	}

	public void pause() {
		mPlayer.pause();
		currentState = State.PAUSED;
	}

	public boolean isPlaying() {
		// The state test runs first, so a released player's isPlaying, which throws, is never
		// reached.
		return currentState != State.ERROR && currentState != State.END && mPlayer.isPlaying();
	}

	public void reset() {
		mPlayer.reset();
		// Back to IDLE: setDataSource is needed before prepareAsync works again.
		currentState = State.IDLE;
	}

	public void release() {
		mPlayer.release();
		// Final; the player must not be used after this.
		currentState = State.END;
	}
}

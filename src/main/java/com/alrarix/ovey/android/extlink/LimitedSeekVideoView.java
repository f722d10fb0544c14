/*
 * A VideoView that refuses forward seeking and reports control actions to an optional
 * OnControlEventListener. start, pause, resume and stopPlayback each run the VideoView method
 * first and then the matching callback, skipping the callback when no listener is set.
 */
package com.alrarix.ovey.android.extlink;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class LimitedSeekVideoView extends VideoView {

	public interface OnControlEventListener {
		public void onPlayEvent();
		public void onPauseEvent();
		public void onResumeEvent();
		public void onStopEvent();
		public void onSeekEvent(int msec);
	}
	
	private OnControlEventListener mListener;
	
	public LimitedSeekVideoView(Context context) {
		super(context);
	}
	
	public LimitedSeekVideoView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}
	
	public LimitedSeekVideoView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}
	
	public void setOnControlEventListener(OnControlEventListener listener) {
		mListener = listener;
	}
	
	@Override
	public boolean canSeekForward() {
		return false;
	}
	
	@Override
    public void start() {
		super.start();
		if (mListener != null) mListener.onPlayEvent();
    }
	
	@Override
    public void pause() {
    	super.pause();
    	if (mListener != null) mListener.onPauseEvent();
    }
	
	@Override
    public void resume() {
    	super.resume();
    	if (mListener != null) mListener.onResumeEvent();
    }
	
	@Override
	public void stopPlayback() {
		super.stopPlayback();
		if (mListener != null) mListener.onStopEvent();
	}
	
	// Only backward seeking is allowed
	@Override
	public void seekTo(int msec) {
		final int curTime = getCurrentPosition();
		// Example: at 30000 ms, seekTo(10000) seeks and reports onSeekEvent(10000). seekTo(30000)
		// or seekTo(45000) is ignored and reports no event.
		if (curTime > msec) {
			super.seekTo(msec);
			if (mListener != null) mListener.onSeekEvent(msec);
		}
	}
	
	/**
	 * Takes seconds and calls the parent seekTo directly, so it can move forward and fires no
	 * onSeekEvent. For example, 90 seeks to 90000 ms.
	 */
	public void initPlaybackTime(int sec) {
		super.seekTo(sec * 1000);
	}
}

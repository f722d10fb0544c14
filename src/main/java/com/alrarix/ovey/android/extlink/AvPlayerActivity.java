/*
 * Full-screen player for an external audio or video link that counts seconds of playback for the
 * shared ExtLinkController. A self-reposting handler message adds one second per tick. Player
 * pause and stop events, onPause and errors cancel it, while resume events and onResume post it
 * again. onPrepared passes the video size and duration to the controller, which sets the required
 * time, and a seek resets the count to the seek position. onDestroy stops the tick and asks the
 * controller to judge and report whether enough was watched.
 */
package com.alrarix.ovey.android.extlink;

import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;

import com.alrarix.ovey.android.BaseWebActivity;
import com.alrarix.ovey.android.R;

public class AvPlayerActivity extends BaseWebActivity
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, LimitedSeekVideoView.OnControlEventListener {

    private static final String TAG = ExtWebLinkActivity.class.getSimpleName();

    private LimitedSeekVideoView mVideoView;
    private boolean mTickPaused; // the tick that onPause stopped, for onResume to restart

    /**
     * Message 0x1000 is the one-second tick: each delivery adds one second to the controller's
     * count and queues the next, so the chain runs until removeMessages cancels it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x1000:
                    CheckWatched checkWatchedCallback = ExtLinkController.getInstance();
                    if (checkWatchedCallback != null) {
                        checkWatchedCallback.increaseWatchingTime();
                    }
                    mHandler.sendEmptyMessageDelayed(0x1000, 1000);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Any exception here is dropped, leaving the activity open with whatever was set up before
        // the failure.
        try {
            setContentView(R.layout.avplayer_activity);
            // Counting starts before the media is prepared; onPrepared removes this tick and posts
            // a fresh one so only one chain stays queued.
            mHandler.sendEmptyMessageDelayed(0x1000, 1000);

            /** Initialize a VideoView */
            mVideoView = (LimitedSeekVideoView) findViewById(R.id.avPlayerVideoView);

            /** Listeners for player and playback control events */
            mVideoView.setOnErrorListener(this);
            mVideoView.setOnCompletionListener(this);
            mVideoView.setOnPreparedListener(this);
            mVideoView.setOnControlEventListener(this);
            mVideoView.setKeepScreenOn(true);

            /** Set the media controller buttons */
            mVideoView.setMediaController(new MediaController(this) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    // Back in the controller finishes the activity, which reaches onDestroy and so
                    // the controller's closeLinkPage verdict.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        ((AvPlayerActivity) getContext()).finish();
                    }

                    return super.dispatchKeyEvent(event);
                }
            });

            mVideoView.requestFocus();
            String url = getIntent().getStringExtra("mediaUrl");
            playMedia(url);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counting goes on when the player comes back to the front, if onPause stopped it.
        if (mTickPaused) {
            mTickPaused = false;
            mHandler.sendEmptyMessageDelayed(0x1000, 1000);
        }
    }

    @Override
    protected void onPause() {
        // Nothing is watched in the background.
        mTickPaused = mHandler.hasMessages(0x1000);
        mHandler.removeMessages(0x1000);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The tick is removed first so the count cannot grow after closeLinkPage has judged it.
        mHandler.removeMessages(0x1000);

        CheckWatched checkWatchedCallback = ExtLinkController.getInstance();
        if (checkWatchedCallback != null) {
            checkWatchedCallback.closeLinkPage();
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // After a seek that leaves the player stopped, playback is restarted; if that
                // throws, a toast is shown and the activity closes.
                if (!mp.isPlaying()) {
                    try {
                        mVideoView.start();
                    } catch (Exception e) {
                        /**
                         * Resuming after a seek failed.
                         * Just block a watching continuous.
                         */
                        Toast.makeText(AvPlayerActivity.this,
                                "해당 기기에서 지원하지 않는 동영상 입니다.",
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
        });

        mHandler.removeMessages(0x1000);
        mHandler.sendEmptyMessageDelayed(0x1000, 1000);

        // The duration goes to the controller in whole seconds, e.g. 95400 ms becomes 95, from
        // which the controller requires 90 seconds for audio or video.
        Point pt = new Point(mp.getVideoWidth(), mp.getVideoHeight());

        CheckWatched checkWatchedCallback = ExtLinkController.getInstance();
        if (checkWatchedCallback != null) {
            checkWatchedCallback.calcRequiredTime(pt, mp.getDuration() / 1000);
        }

        // prevWatched is the controller's saved position in seconds, or 0 when the extra is
        // absent.
        int prevWatched = getIntent().getIntExtra("prevWatched", 0);
        mVideoView.initPlaybackTime(prevWatched);
    }

    public void setVideoContent(String url) {
        // A null or empty URL sets no source, leaving nothing to prepare.
        if (url != null && !url.equals("")) {
            mVideoView.setVideoURI(Uri.parse(url));
        }
    }

    public void playMedia(String mediaUrl) {
        setVideoContent(mediaUrl);
    }


    @Override
    public void onPlayEvent() {
    }

    @Override
    public void onPauseEvent() {
        // A user pause or stop cancels the tick, and onResumeEvent posts it again.
        mHandler.removeMessages(0x1000);
    }

    @Override
    public void onResumeEvent() {
        mHandler.sendEmptyMessageDelayed(0x1000, 1000);
    }

    @Override
    public void onStopEvent() {
        mHandler.removeMessages(0x1000);
    }

    @Override
    public void onSeekEvent(int msec) {
        // The seek position goes over in whole seconds, e.g. 42750 ms as 42; the controller zeroes
        // the count and takes 42 as the already-watched base.
        CheckWatched checkWatchedCallback = ExtLinkController.getInstance();
        if (checkWatchedCallback != null) {
            checkWatchedCallback.resetWatchingTime(msec / 1000);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String message;

        // Any other extra gets the generic message.
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                message = "네트워크나 파일을 점검 하십시오.";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                message = "본 기기에서는 해당 미디어의 재생을 지원하지 않습니다.";
                break;
            default:
                message = "본 기기에서는 해당 미디어 재생할 수 없습니다.";
                break;
        }

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        // Nothing plays any more, so no more seconds are counted.
        mHandler.removeMessages(0x1000);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }
}

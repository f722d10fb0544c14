/*
 * Singleton that opens an external link in a web page or the media player according to its MIME
 * type, then judges whether it was watched long enough. openUrl resets the session and starts the
 * activity. The activity reports seconds, seeks, size and scrolling through the CheckWatched
 * methods, and calcRequiredTime sets the target. closeLinkPage compares the count with the target,
 * keeps partial progress and passes the verdict and link to the opening context.
 */
package com.alrarix.ovey.android.extlink;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtLinkController implements CheckWatched {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ExtLinkController sharedInstance = null;

    private final Logger log = LoggerFactory.getLogger(ExtLinkController.class);

    private Context mContext;
    private String mExtLink;
    private int mWatchingTime;
    private int mRequiredTime;
    private int mPrevWatchedTime;
    private boolean mHasScrolledToBottom;
    private ExtLinkType mExtLinkType;
    private ExtLinkWatch extLinkWatchCallback;

    private ExtLinkController() {}

    public static ExtLinkController getInstance() {
        if (sharedInstance == null) {
            synchronized (ExtLinkController.class) {
                if (sharedInstance == null) {
                    sharedInstance = new ExtLinkController();
                }
            }
        }
        return sharedInstance;
    }

    public void openUrl(Context ctx, String url, String mimeType) {
        try {
            mContext = ctx;
            // The target starts at Integer.MAX_VALUE, so a link closed before calcRequiredTime
            // runs never counts as watched; mPrevWatchedTime is kept for resuming media.
            mRequiredTime = Integer.MAX_VALUE;
            mWatchingTime = 0;
            mHasScrolledToBottom = false;

            // A context that is not an ExtLinkWatch throws ClassCastException here, which the
            // catch logs, and no page opens.
            extLinkWatchCallback = (ExtLinkWatch)ctx;
            if (!(ctx instanceof ExtLinkWatch)) {
                log.error("Not matched class instance");
            }

            mExtLink = url;
            mExtLinkType = getLinkTypeFromMime(mimeType);

            openLinkWithProperType(url);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    public void register() {}

    public void unregister() {
        mContext = null;

        mRequiredTime = 0;
        mWatchingTime = 0;
        mPrevWatchedTime = 0;
        mExtLinkType = ExtLinkType.NORMAL;

        extLinkWatchCallback = null;
    }

    private void openLinkWithProperType(String url) {
        switch (mExtLinkType) {
            case NORMAL:
            case IMAGE:
                openWebLinkActivity(url);
                break;
            case AUDIO:
            case VIDEO:
                openAvLinkActivity(url);
                break;
        }
    }

    /**
     * Matching is a case-insensitive substring test of video, audio, then image, e.g. "Video/MP4"
     * gives VIDEO and "application/pdf" gives NORMAL.
     */
    private ExtLinkType getLinkTypeFromMime(String mimeType) {
        if (mimeType == null) {
            return ExtLinkType.NORMAL;
        }
        else if (mimeType.toLowerCase().contains("video")) {
            return ExtLinkType.VIDEO;
        }
        else if (mimeType.toLowerCase().contains("audio")) {
            return ExtLinkType.AUDIO;
        }
        else if (mimeType.toLowerCase().contains("image")) {
            return ExtLinkType.IMAGE;
        }

        return ExtLinkType.NORMAL;
    }

    private void openAvLinkActivity(String url) {
        Intent intent = new Intent(mContext, AvPlayerActivity.class)
                .putExtra("mediaUrl", url)
                .putExtra("prevWatched", mPrevWatchedTime);
        mContext.startActivity(intent);
    }

    private void openWebLinkActivity(String url) {
        try {
            Intent intent = new Intent(mContext, ExtWebLinkActivity.class)
                    .putExtra("url", url);
            mContext.startActivity(intent);
        } catch (Exception e){
            log.error(e.getMessage());
        }
    }

    @Override
    public void calcRequiredTime(Point pt, int time) {
        // Web pages need one second per 480 pixels of height by integer division, e.g. 2000 gives
        // 4 and under 480 gives 0. Media longer than 10 seconds may skip its last 5, e.g. 95 needs
        // 90, shorter media needs its full length, and 0 or less can never be met.
        int secondPerHeight = 480;
        int kLastSecond = 5;

        switch (mExtLinkType) {
            case NORMAL:
            case IMAGE:
                mRequiredTime = pt.y / secondPerHeight;
                break;
            case AUDIO:
            case VIDEO:
                if (time > kLastSecond * 2) {
                    mRequiredTime = (time - kLastSecond);
                } else if (time > 0) {
                    mRequiredTime = time;
                } else {
                    mRequiredTime = Integer.MAX_VALUE;
                }
                break;
        }
    }

    @Override
    public void increaseWatchingTime() {
        mWatchingTime++;
    }

    @Override
    public void resetWatchingTime(int time) {
        // A seek makes the seek position the watched base and restarts the count from it.
        mWatchingTime = 0;
        mPrevWatchedTime = time;
    }

    @Override
    public void closeLinkPage() {
        boolean res = true;

        switch (mExtLinkType) {
            case NORMAL:
            case IMAGE:
                // Web pages also need the scroll flag, and zeroing the base makes only this
                // session's seconds count.
                res &= mHasScrolledToBottom;
                mPrevWatchedTime = 0;
                // falls through to the watching-time check
            case AUDIO:
            case VIDEO:
                // When short of the target, progress is saved less one second, e.g. base 20, 30
                // counted, target 90: 50 < 90 fails and the base becomes 49. A target of 0 always
                // passes here.
                if (mPrevWatchedTime + mWatchingTime < mRequiredTime
                        && mRequiredTime > 0) {
                    res = false;
                    mPrevWatchedTime += mWatchingTime + (mWatchingTime > 0 ? -1 : 0);
                } else {
                    mPrevWatchedTime = 0;
                }
                break;
        }

        if (extLinkWatchCallback != null) {
            extLinkWatchCallback.watched(res, mExtLink);
        }
    }

    @Override
    public void scrolledToBottom() {
        mHasScrolledToBottom = true;
    }
}

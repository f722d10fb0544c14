/*
 * Callbacks that report watching time, seeks, content size, scroll-to-bottom and page closing.
 */
package com.alrarix.ovey.android.extlink;

import android.graphics.Point;

public interface CheckWatched {
    void scrolledToBottom();
    void resetWatchingTime(int seekTime);
    void increaseWatchingTime();
    void calcRequiredTime(Point pt, int duration);
    void closeLinkPage();
}

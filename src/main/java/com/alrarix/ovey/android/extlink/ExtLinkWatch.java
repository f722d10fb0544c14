package com.alrarix.ovey.android.extlink;

/**
 * Told by ExtLinkController when an external link page is closed: whether it was watched long
 * enough (and to the bottom for a page), and which link it was.
 */
public interface ExtLinkWatch {
    void watched(boolean bWatched, String url);
}

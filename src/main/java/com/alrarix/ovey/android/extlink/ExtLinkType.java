/*
 * Kinds of external link, picked by the controller from a MIME type: NORMAL and IMAGE open the web
 * page, AUDIO and VIDEO the media player.
 */
package com.alrarix.ovey.android.extlink;

public enum ExtLinkType {
    NORMAL, AUDIO, VIDEO, IMAGE;

    @Override
    public String toString() {
        String result;

        // Each constant prints its own name.
        switch (this) {
            case NORMAL:
                result = "NORMAL";
                break;
            case AUDIO:
                result = "AUDIO";
                break;
            case VIDEO:
                result = "VIDEO";
                break;
            case IMAGE:
                result = "IMAGE";
                break;
            default:
                result = "Unknown";
                break;
        }
        return result;
    }
}

/*
 * Stand-in for the Google Analytics logger (com.google.android.gms.analytics.Logger), which
 * cannot be had here. It only records the chosen log level.
 */
package com.google.android.gms.analytics;

public class Logger {
    private int mLogLevel = LogLevel.WARNING;

    public void setLogLevel(int level) {
        mLogLevel = level;
    }

    public static final class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
        public static final int WARNING = 2;
        public static final int ERROR = 3;

        private LogLevel() {
        }
    }
}

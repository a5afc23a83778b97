/*
 * Wraps android.util.Log so that every tag gets the "Dual" prefix and verbose and debug output can
 * be switched off globally. v and d return 0 without logging unless DEBUG is set, while i, w, e
 * and wtf always forward.
 */
package com.obritra.dualapps.utils;

public class Log {
    @SuppressWarnings("WeakerAccess")
    public static boolean DEBUG;
    @SuppressWarnings("WeakerAccess")
    public static final int VERBOSE = android.util.Log.VERBOSE;
    /**
     * The prefix is prepended without a separator, so tag "RefApi" is logged as "DualRefApi".
     */
    private final static String prefix = "Dual";

    public static int v(String tag, String msg) {
        // Returns 0 in place of the byte count android.util.Log would report.
        if (!DEBUG) return 0;
        return android.util.Log.v(prefix + tag, msg);
    }

    public static int v(String tag, String msg, Throwable th) {
        if (!DEBUG) return 0;
        return android.util.Log.v(prefix + tag, msg, th);
    }

    @SuppressWarnings("unused")
    public static int d(String tag, String msg) {
        if (!DEBUG) return 0;
        return android.util.Log.d(prefix + tag, msg);
    }

    public static int d(String tag, String msg, Throwable th) {
        if (!DEBUG) return 0;
        return android.util.Log.d(prefix + tag, msg, th);
    }

    @SuppressWarnings("WeakerAccess")
    public static int i(String tag, String msg) {
        // This is not gated by DEBUG, so info messages such as the one in
        // RefApi.isSupportSharingData always reach the system log.
        return android.util.Log.i(prefix + tag, msg);
    }

    public static int wtf(String tag, String msg) {
        return android.util.Log.wtf(prefix + tag, msg);
    }

    @SuppressWarnings("unused")
    public static int wtf(String tag, Throwable th) {
        return android.util.Log.wtf(prefix + tag, th);
    }

    @SuppressWarnings("unused")
    public static int wtf(String tag, String msg, Throwable th) {
        return android.util.Log.wtf(prefix + tag, msg, th);
    }

    @SuppressWarnings("unused")
    public static int i(String tag, String msg, Throwable th) {
        return android.util.Log.i(prefix + tag, msg, th);
    }

    @SuppressWarnings("unused")
    public static int w(String tag, String msg) {
        return android.util.Log.w(prefix + tag, msg);
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public static int w(String tag, String msg, Throwable th) {
        return android.util.Log.w(prefix + tag, msg, th);
    }

    public static int w(String tag, Throwable th) {
        return android.util.Log.w(prefix + tag, th);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(prefix + tag, msg);
    }

    public static int e(String tag, String msg, Throwable th) {
        return android.util.Log.e(prefix + tag, msg, th);
    }

    @SuppressWarnings("unused")
    public static boolean isLoggable(String tag, int level) {
        // Checks the tag exactly as given, without the prefix the logging methods add, and ignores
        // DEBUG.
        return android.util.Log.isLoggable(tag, level);
    }
}

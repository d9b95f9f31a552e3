/*
 * Logs the library's messages under one tag; only the warning methods write to Log, while the
 * verbose, debug and info ones do nothing.
 */
package moe.welvarel.droids;

import android.util.Log;

final class Logger {
    static final String TAG = "droid-utils";
    static final boolean DEBUG = false;

    static void v(String msg) {
    }

    static void d(String msg) {
    }

    static void i(String msg) {
    }

    static void i(Throwable throwable) {
    }

    static void w(String msg) {
        Log.w(TAG, msg);
    }

    static void w(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}

// Stand-in for the SafeDK logger, which no registry serves: only the call that ActivityLauncher makes,
// writing the line to android.util.Log at debug level.
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}

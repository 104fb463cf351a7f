// Stand-in for the extension maker's core library (com.elsarix.core): logging that never throws.
package com.elsarix.core.utils;

import android.util.Log;

public class FREUtils {
    public static void log(String tag, String format, Object... args) {
        try {
            Log.d(tag, String.format(format, args));
        } catch (Exception e) {
            Log.d(tag, format);
        }
    }

    public static void handleException(Exception e) {
        Log.e("FREUtils", "exception", e);
    }
}

// Stand-in for the Android support library (android.support.v4), which Maven Central does not
// serve: hands on to the framework's call.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    /**
     * No fallback below API 23, unlike the support library.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}

// Stand-in for the extension maker's core library (com.elsarix.core): the developer key check.
// The key scheme is not in this tree and no key may be made, so every key is refused.
package com.elsarix.core.utils;

import android.app.Activity;

public final class VDK {
    public static boolean v(Activity activity, String key, int extensionId) {
        return false;
    }
}

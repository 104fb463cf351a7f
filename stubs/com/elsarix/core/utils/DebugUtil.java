// Stand-in for the extension maker's core library (com.elsarix.core): a bundle as text for logs.
package com.elsarix.core.utils;

import android.os.Bundle;

public class DebugUtil {
    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder("Bundle{");
        for (String key : bundle.keySet()) {
            text.append(' ').append(key).append('=').append(bundle.get(key)).append(';');
        }
        return text.append(" }").toString();
    }
}

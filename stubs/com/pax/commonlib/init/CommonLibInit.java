// Stand-in for the terminal maker's Bluetooth library initialiser (com.pax.commonlib), which we lack.
package com.pax.commonlib.init;

import android.content.Context;

public class CommonLibInit {
    public static void init(Context context) {
    }
}

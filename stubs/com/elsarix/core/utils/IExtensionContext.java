// Stand-in for the extension maker's core library (com.elsarix.core): an extension context as the
// permission helpers see it.
package com.elsarix.core.utils;

import android.app.Activity;

public interface IExtensionContext {
    Activity getActivity();

    void dispatchEvent(String code, String data);
}

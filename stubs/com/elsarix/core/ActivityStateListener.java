// Stand-in for the extension maker's core library (com.elsarix.core), which is not served: a
// listener of the AIR activity's lifecycle and results; every callback does nothing unless overridden.
package com.elsarix.core;

import android.content.Intent;

public class ActivityStateListener {
    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}

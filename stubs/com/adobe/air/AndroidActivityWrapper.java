// Stand-in for the AIR runtime's com.adobe.air.AndroidActivityWrapper: the one wrapper of AIR's
// activity, which hands its activity results on to the extensions' listeners.
package com.adobe.air;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AndroidActivityWrapper {

    public enum ActivityState {
        STARTED, RESTARTED, RESUMED, PAUSED, STOPPED, DESTROYED
    }

    private static final AndroidActivityWrapper instance = new AndroidActivityWrapper();

    private final List<ActivityResultCallback> resultListeners = new ArrayList<ActivityResultCallback>();

    public static AndroidActivityWrapper GetAndroidActivityWrapper() {
        return instance;
    }

    public synchronized void addActivityResultListener(ActivityResultCallback callback) {
        resultListeners.add(callback);
    }

    public synchronized void removeActivityResultListener(ActivityResultCallback callback) {
        resultListeners.remove(callback);
    }

    /** The host hands on no lifecycle changes, so state listeners are not kept. */
    public void addActivityStateChangeListner(StateChangeCallback callback) {
    }

    public void removeActivityStateChangeListner(StateChangeCallback callback) {
    }

    /** Called by AIR's activity (here the host's) with each activity result. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        List<ActivityResultCallback> listeners;
        synchronized (this) {
            listeners = new ArrayList<ActivityResultCallback>(resultListeners);
        }
        for (ActivityResultCallback listener : listeners) {
            listener.onActivityResult(requestCode, resultCode, intent);
        }
    }
}

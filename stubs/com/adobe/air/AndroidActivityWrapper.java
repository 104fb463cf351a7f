// Stand-in for the AIR runtime's com.adobe.air.AndroidActivityWrapper: the one wrapper of AIR's
// activity, which hands its activity results and lifecycle changes on to the extensions' listeners.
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

    private final List<StateChangeCallback> stateListeners = new ArrayList<StateChangeCallback>();

    public static AndroidActivityWrapper GetAndroidActivityWrapper() {
        return instance;
    }

    public synchronized void addActivityResultListener(ActivityResultCallback callback) {
        resultListeners.add(callback);
    }

    public synchronized void removeActivityResultListener(ActivityResultCallback callback) {
        resultListeners.remove(callback);
    }

    public synchronized void addActivityStateChangeListner(StateChangeCallback callback) {
        stateListeners.add(callback);
    }

    public synchronized void removeActivityStateChangeListner(StateChangeCallback callback) {
        stateListeners.remove(callback);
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

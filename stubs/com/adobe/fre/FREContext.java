// Stand-in for the AIR runtime's com.adobe.fre.FREContext. The host (AIR, or here the host
// example and the tests) hands in the activity and receives the status events.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {

    /** Where status events go: the ActionScript side in AIR, the host example here. */
    public interface StatusEventListener {
        void onStatusEvent(FREContext context, String code, String level);
    }

    /** The activity AIR runs in, set by the host. */
    public static Activity activity;

    public static StatusEventListener statusEventListener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    /** The listener when this context was made: its events go to its own ActionScript side. */
    private final StatusEventListener listener = statusEventListener;

    /**
     * Calls the listener at once on this thread, while AIR delivers the event later.
     */
    public void dispatchStatusEventAsync(String code, String level) {
        if (listener != null) {
            listener.onStatusEvent(this, code, level);
        }
    }
}

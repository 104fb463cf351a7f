/*
 * Entry point the AIR runtime calls to set up the native extension: createContext relaxes
 * StrictMode for the calling thread and keeps the newest context in a static field, which dispose
 * clears.
 */
package com.lorroto.ane.ANEStarIO;

import android.os.StrictMode;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ANEStarIOExtension implements FREExtension {
	
	private static String TAG = "[ANEStarIO]";     // name for logging
	public static FREContext context;

	@Override
	public FREContext createContext(String extId) {
        Log.d(TAG, "Extension.createContext extId: " + extId);
        
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        
        context = new ANEStarIOExtensionContext();
        return context;
	}

	@Override
	public void dispose() {
		Log.d(TAG, "Extension.dispose");
		context = null;
	}

	@Override
	public void initialize() {
		Log.d(TAG, "Extension.initialize");
	}


}

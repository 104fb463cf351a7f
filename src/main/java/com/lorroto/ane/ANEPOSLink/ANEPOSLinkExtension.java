/*
 * Gives the AIR runtime its extension entry point. createContext builds a new extension context,
 * stores it in the shared static field and returns it, and dispose clears that field again.
 */
package com.lorroto.ane.ANEPOSLink;

import android.os.StrictMode;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ANEPOSLinkExtension implements FREExtension {

	public static FREContext context; 
	private static String TAG = "[ANEPOSLink]";

	@Override
    public FREContext createContext(String extId) {
    	
    	Log.d(TAG, "Extension.createContext extId: " + extId);
    	
		// LAX turns off StrictMode checks for the calling thread, so disk or network work on it is
		// not flagged.
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		
		ANEPOSLinkExtension.context = new ANEPOSLinkExtensionContext();
		
		return ANEPOSLinkExtension.context;
    }
	
	@Override
	public void dispose() {
		
		Log.d(TAG, "Extension.dispose");
		
		ANEPOSLinkExtension.context = null;
	}

	@Override
	public void initialize() {
		
		Log.d(TAG, "Extension.initialize");
	}

}

/*
 * Adobe AIR runtime entry point for the native extension. createContext builds the extension
 * context and keeps it in the static field, and dispose clears that field.
 */
package com.lorroto.ane.ANEJaltevex;

import android.os.StrictMode;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ANEJaltevexExtension implements FREExtension {
    private static String TAG = "[ANEJaltevex]";
    public static FREContext context;

    @Override
    public FREContext createContext( String extId ) {
        Log.d( TAG, "Extension.createContext extId: " + extId );

        // LAX turns off StrictMode thread checks on the thread creating the context, so disk or
        // network access there is not flagged.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);

        return context = new ANEJaltevexExtensionContext();
    }

    @Override
    public void dispose() {
        Log.d( TAG, "Extension.dispose" );
        context = null;
    }

    @Override
    public void initialize() {
        Log.d( TAG, "Extension.initialize" );
    }
}

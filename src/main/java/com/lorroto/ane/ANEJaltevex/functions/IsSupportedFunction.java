/*
 * Answers the runtime's support check. call always returns a boolean true object and ignores its
 * arguments.
 */
package com.lorroto.ane.ANEJaltevex.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class IsSupportedFunction implements FREFunction {
    private static String TAG = "[ANEJaltevex] IsSupported -";

    @Override
    public FREObject call( FREContext context, FREObject[] args ) {
        Log.d( TAG, "true" );

        FREObject value = null;

        // newObject throws FREWrongThreadException when called off the runtime's thread; then only
        // the message is logged and null is returned.
        try {
            value = FREObject.newObject( true );
        } catch( FREWrongThreadException exception ) {
            Log.d( TAG, exception.getLocalizedMessage() );
        }

        return value;
    }
}

/*
 * Logging helpers that write under one shared tag with the caller's tag as a prefix; log formats
 * its message printf-style at debug level, and handleException writes an exception and its stack
 * trace at error level.
 */
package com.elsarix.extension.cameraui.util;

import android.util.Log;

import com.adobe.fre.FREContext;

/**
 * Logging for the extension; it never throws.
 */
public class FREUtils
{
    public static final String TAG = "CameraUI";

    public static void log( String tag, String format, Object... args )
    {
        try
        {
            Log.d( TAG, tag + "::" + String.format( format, args ) );
        }
        catch (Exception e)
        {
            // A format that does not match its arguments throws, so the unformatted text is logged
            // instead.
            Log.d( TAG, tag + "::" + format );
        }
    }

    public static void handleException( Exception e )
    {
        Log.e( TAG, "exception", e );
    }

    public static void handleException( FREContext context, Exception e )
    {
        // The context is not used; both overloads log the same way.
        handleException( e );
    }
}

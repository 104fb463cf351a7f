package com.elsarix.extension.image.utils;

import android.util.Log;

/**
 * Debug logging for the image extension; it never throws.
 */
public class Logger
{
    public static final String TAG = "Image";

    public static void d( String tag, String format, Object... args )
    {
        try
        {
            Log.d( TAG, tag + "::" + String.format( format, args ) );
        }
        catch (Exception e)
        {
            // A format that does not fit its arguments falls back to the raw format text.
            Log.d( TAG, tag + "::" + format );
        }
    }
}

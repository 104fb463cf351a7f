/*
 * Entry point AIR loads for the camera UI extension: createContext returns a new CameraUIContext
 * for any type string, while initialize and dispose only write a debug line through FREUtils.log.
 */
package com.elsarix.extension.cameraui;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.elsarix.extension.cameraui.util.FREUtils;

/**
 * The extension class AIR loads: each context is a {@link CameraUIContext}.
 */
public class CameraUIExtension implements FREExtension
{
    public static final String TAG = CameraUIExtension.class.getSimpleName();

    @Override
    public FREContext createContext( String type )
    {
        FREUtils.log( TAG, "createContext( %s )", type );
        // Nothing is cached, so each call gets its own context instance.
        return new CameraUIContext();
    }

    @Override
    public void dispose()
    {
        FREUtils.log( TAG, "dispose()" );
    }

    @Override
    public void initialize()
    {
        FREUtils.log( TAG, "initialize()" );
    }
}

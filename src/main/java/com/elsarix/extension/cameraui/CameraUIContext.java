/*
 * Connects the AIR runtime to the camera controller: getFunctions exposes the callable function
 * objects by name, controller() creates a CameraUIController on first use, and events the
 * controller raises go back to the runtime through dispatchEvent. When constructed, the context
 * registers itself with the Android activity wrapper. It then passes each activity result and
 * lifecycle change to every listener in _stateListeners, and the controller joins that list when
 * it is created. dispose removes the registration and releases the controller and the listener
 * list.
 */
package com.elsarix.extension.cameraui;

import android.content.Intent;
import android.content.res.Configuration;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.cameraui.controller.CameraUIController;
import com.elsarix.extension.cameraui.functions.CanOpenDeviceSettingsFunction;
import com.elsarix.extension.cameraui.functions.ImplementationFunction;
import com.elsarix.extension.cameraui.functions.IsSupportedFunction;
import com.elsarix.extension.cameraui.functions.LaunchFunction;
import com.elsarix.extension.cameraui.functions.OpenDeviceSettingsFunction;
import com.elsarix.extension.cameraui.functions.VDKFunction;
import com.elsarix.extension.cameraui.functions.VersionFunction;
import com.elsarix.extension.cameraui.functions.authorisation.AuthorisationStatusFunction;
import com.elsarix.extension.cameraui.functions.authorisation.HasAuthorisationFunction;
import com.elsarix.extension.cameraui.functions.authorisation.RequestAuthorisationFunction;
import com.elsarix.extension.cameraui.util.FREUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * FREContext class of @{link CameraUIExtension}.
 *
 */
public class CameraUIContext extends FREContext implements
        ActivityResultCallback,
        StateChangeCallback,
        IExtensionContext
{
    public static final String TAG = CameraUIContext.class.getSimpleName();

    public static final String VERSION = "2.0";

    public static final String IMPLEMENTATION = "Android";

    public boolean v = true;

    private CameraUIController                                  _controller         = null;
    /**
     * Fetched once at construction. dispose sets it to null, which is how a second dispose call
     * knows the wrapper listeners were already removed.
     */
    private AndroidActivityWrapper                              _aaw                = AndroidActivityWrapper.GetAndroidActivityWrapper();
    /**
     * Listeners receive forwarded results and lifecycle states in the order they were added.
     * controller() adds the controller, and addStateListener adds any others.
     */
    private ArrayList<ActivityStateListener>                    _stateListeners;


    public CameraUIContext()
    {
        // Registering here means results and state changes reach the listeners from construction
        // until dispose, even before any controller exists.
        _aaw.addActivityResultListener( this );
        _aaw.addActivityStateChangeListner( this );

        _stateListeners = new ArrayList<ActivityStateListener>();
    }


    @Override
    public void dispose()
    {
        FREUtils.log( TAG, "dispose()" );
        // Each release step is null-guarded and then nulls its field, so a second dispose call
        // does nothing.
        if ( _aaw != null )
        {
            _aaw.removeActivityResultListener( this );
            _aaw.removeActivityStateChangeListner( this );
            _aaw = null;
        }
        if ( _controller != null )
        {
            _controller.dispose();
            _controller = null;
        }
        if ( _stateListeners != null )
        {
            _stateListeners.clear();
            _stateListeners = null;
        }
    }


    @Override
    public Map<String, FREFunction> getFunctions()
    {
        // A new map holding new function instances is built on every call. The keys are the names
        // the runtime side calls.
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

        // Core Functions
        //
        functionMap.put( "isSupported", new IsSupportedFunction() );
        functionMap.put( "version", new VersionFunction() );
        functionMap.put( "implementation", new ImplementationFunction() );
        functionMap.put( "vV2", new VDKFunction() );

        // Authorisation Functions
        //
        functionMap.put( "authorisationStatus", new AuthorisationStatusFunction() );
        functionMap.put( "hasAuthorisation", new HasAuthorisationFunction() );
        functionMap.put( "requestAuthorisation", new RequestAuthorisationFunction() );
        functionMap.put( "canOpenDeviceSettings", new CanOpenDeviceSettingsFunction() );
        functionMap.put( "openDeviceSettings", new OpenDeviceSettingsFunction() );

        // Extension Functions
        //
        functionMap.put( "launch", new LaunchFunction() );

        return functionMap;
    }

    /**
     * Gets the instance of the controller for this extension context.
     *
     * @return
     */
    public CameraUIController controller()
    {
        if ( _controller == null )
        {
            // The controller is created only on the first request, so later calls return the same
            // controller and its pending capture state.
            _controller = new CameraUIController( this );
            // Only this context is registered with the wrapper, so joining the listener list is
            // what lets the controller receive the camera activity result.
            _stateListeners.add( _controller );
        }
        return _controller;
    }


    public void addStateListener( ActivityStateListener context )
    {
        _stateListeners.add( context );
    }


    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        FREUtils.log( TAG, "onActivityResult: %d", _stateListeners.size() );
        // The try wraps the whole loop, so an exception from one listener skips the listeners
        // after it. The exception is printed rather than passed back to the wrapper.
        try
        {
            for ( ActivityStateListener l : _stateListeners )
            {
                l.onActivityResult( requestCode, resultCode, intent );
            }
        }
        catch ( Throwable e )
        {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityStateChanged( AndroidActivityWrapper.ActivityState state )
    {
        // Every listener gets the same state, mapped to its matching callback. Unlike
        // onActivityResult there is no try here, so an exception escapes to the wrapper.
        for ( ActivityStateListener l : _stateListeners )
        {
            switch ( state )
            {
                case STARTED:
                    l.onStart();
                    break;
                case STOPPED:
                    l.onStop();
                    break;
                case PAUSED:
                    l.onPause();
                    break;
                case RESTARTED:
                    l.onRestart();
                    break;
                case DESTROYED:
                    l.onDestroy();
                    break;
                case RESUMED:
                    l.onResume();
                    break;
                // Any state not listed is not forwarded.
                default:
                    break;
            }
        }
    }




    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
    }


    @Override
    public void dispatchEvent( String code, String data )
    {
        // Queues a status event for the runtime, with code as the event code and data in the level
        // field, rather than calling back synchronously.
        dispatchStatusEventAsync( code, data );
    }

}

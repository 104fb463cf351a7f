/*
 * Checks and requests Android runtime permissions for the image extension. The extension context
 * sits in a public static field that the constructor overwrites, so the most recently constructed
 * instance decides which context every instance and AuthorisationActivity use. requestPermissions
 * starts AuthorisationActivity, which reads that field to dispatch the result.
 */
package com.elsarix.extension.image.permissions;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.image.utils.Logger;

public class Authorisation
{

    private static final String     TAG = Authorisation.class.getSimpleName();

    /**
     * Null until an Authorisation is constructed; every method here and the activity's result
     * callback read it.
     */
    public static IExtensionContext		extContext			= null;

    
    //
    //	Permissions
    //


    /**
     * Check if application has been granted all the permissions specified
     *
     * @param permissions	String Array of permissions to check
     */
    public boolean hasPermissions( String[] permissions )
    {
        Logger.d( TAG, "hasPermissions()" );

        // Every permission is checked and logged, none skipped; an empty array returns true.
        boolean hasPermissions = true;
        for (int i = 0; i < permissions.length; i++)
        {
            if (!hasPermission( permissions[ i ] ))
            {
                hasPermissions = false;
            }
        }

        return hasPermissions;
    }


    /**
     * Check if application has been granted a particular permission
     *
     * @param permission String permission to check
     */
    public boolean hasPermission( String permission )
    {
        boolean result = true;

        // Runtime checks through ContextCompat apply from Android M; earlier versions ask the
        // activity with checkCallingOrSelfPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int response = ContextCompat.checkSelfPermission( extContext.getActivity(), permission );
            if (response != PackageManager.PERMISSION_GRANTED)
            {
                result = false;
            }
        }
        else
        {
            int response = extContext.getActivity().checkCallingOrSelfPermission( permission );
            if (response != PackageManager.PERMISSION_GRANTED)
            {
                result = false;
            }
        }

        Logger.d( TAG, "hasPermission( %s )=%s", permission, (result ? "true" : "false") );

        return result;
    }



    /**
     * Request a number of permissions
     *
     * @param permissions  String Array of permissions to request
     */
    public boolean requestPermissions( String[] permissions )
    {
        Logger.d( TAG, "requestPermissions()" );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // No context is handed over here: the activity reaches it through the static
            // extContext that the constructor set.
            Intent i = new Intent( extContext.getActivity(), AuthorisationActivity.class );
            i.putExtra( AuthorisationActivity.EXTRA_PERMISSIONS, permissions );
            extContext.getActivity().startActivity( i );
        }

        // Returns true even below M, where no request is made; the real outcome arrives later as
        // an AuthorisationEvent.CHANGED event.
        return true;
    }


    /**
     * Check if we should show an explanation
     */
    public boolean shouldExplainPermissions( String[] permissions )
    {
        Logger.d( TAG, "shouldExplainPermissions()" );
        // Becomes true if any permission needs a rationale; an empty array returns false.
        boolean shouldRequest = false;
        for (int i = 0; i < permissions.length; i++)
        {
            if (shouldExplainPermission( permissions[ i ] ))
            {
                shouldRequest = true;
            }
        }
        return shouldRequest;
    }


    public boolean shouldExplainPermission( String permission )
    {
        Logger.d( TAG, "shouldExplainPermission( %s )", permission );
        return ActivityCompat.shouldShowRequestPermissionRationale( extContext.getActivity(), permission );
    }




    /**
     * Replaces the shared static context for every instance.
     */
    public Authorisation( IExtensionContext extensionContext )
    {
        extContext = extensionContext;
    }


}

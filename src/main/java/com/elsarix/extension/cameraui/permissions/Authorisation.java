/*
 * Checks and requests Android runtime permissions for one extension context. Checks go through
 * hasPermission, which picks the API by SDK level, and through shouldExplainPermission, which asks
 * whether a rationale should be shown. A request is not answered here. requestPermissions hands
 * the context to AuthorisationActivity through a static field and starts that activity, which
 * later dispatches the outcome as an AuthorisationEvent.
 */
package com.elsarix.extension.cameraui.permissions;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.elsarix.core.utils.FREUtils;
import com.elsarix.core.utils.IExtensionContext;

public class Authorisation 
{

	private static final String TAG = Authorisation.class.getSimpleName();

	
	private IExtensionContext _extContext;
	
	//
	//	Permissions
	//
	
	
	/**
	 * Check if application has been granted all the permissions specified
	 * 
	 * @param permissions	String Array of permissions to check
	 */
	public boolean hasPermissions( String[]permissions )
	{
		FREUtils.log(TAG, "hasPermissions()");
		
		// Every permission is checked with no early exit, so each one is logged; an empty array
		// yields true.
		boolean hasPermissions = true;
		for (int i = 0; i < permissions.length; i++) 
		{
			if (!hasPermission( permissions[i] ))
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
		
		// From Android M on, permissions are granted at run time, so
		// ContextCompat.checkSelfPermission is used; older versions use
		// checkCallingOrSelfPermission on the activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
		    int response = ContextCompat.checkSelfPermission( _extContext.getActivity(), permission );
    		if (response != PackageManager.PERMISSION_GRANTED)
    		{
    			result = false;
    		}
		}
		else
		{
		    int response = _extContext.getActivity().checkCallingOrSelfPermission( permission );
		    if (response != PackageManager.PERMISSION_GRANTED )
		    {
		    	result = false;
		    }
		}
		
		FREUtils.log(TAG, "hasPermission( %s )=%s", permission, (result ? "true" : "false"));
			
		return result;
	}
	
	
	
	/**
	 * Request a number of permissions
	 *  
	 * @param permissions  String Array of permissions to request
	 */
	public boolean requestPermissions( String[]permissions )
	{
		FREUtils.log(TAG, "requestPermissions()");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// The static field must be set before the activity starts, so that its result callback
			// can dispatch the event to this context.
			AuthorisationActivity.extContext = _extContext;
			Intent i = new Intent( _extContext.getActivity(), AuthorisationActivity.class );
			i.putExtra( AuthorisationActivity.EXTRA_PERMISSIONS, permissions );
			_extContext.getActivity().startActivity( i );
		}

		// Returns true whether or not a request was started; below M nothing is requested.
		return true;
	}

	
	/**
	 * Check if we should show an explanation
	 */
	public boolean shouldExplainPermissions( String[] permissions )
	{
		FREUtils.log(TAG, "shouldExplainPermissions()");
		// Becomes true if any permission needs an explanation; an empty array yields false.
		boolean shouldRequest = false;
		for (int i = 0; i < permissions.length; i++) 
		{
			if (shouldExplainPermission( permissions[i]))
			{
				shouldRequest = true;
			}
		}
		return shouldRequest;
	}
	
	
	public boolean shouldExplainPermission( String permission )
	{
		FREUtils.log(TAG, "shouldExplainPermission( %s )", permission);
		return ActivityCompat.shouldShowRequestPermissionRationale( _extContext.getActivity(), permission );
	}
	
	
	
	

	public Authorisation( IExtensionContext extensionContext )
	{
		_extContext = extensionContext;
	}

	
}

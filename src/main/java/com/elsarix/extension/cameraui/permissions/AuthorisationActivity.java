/*
 * Asks the user for the permissions passed in its intent and reports the outcome. onCreate reads
 * the array and onStart issues the request. The result callback folds the grant results into one
 * status string, dispatches it as an AuthorisationEvent to the static extContext set by
 * Authorisation, then closes the activity.
 */
package com.elsarix.extension.cameraui.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.elsarix.core.utils.FREUtils;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.cameraui.permissions.events.AuthorisationEvent;

public class AuthorisationActivity extends Activity
{

	private static final String				TAG						= AuthorisationActivity.class.getSimpleName();

	public static final String				EXTRA_PERMISSIONS		= "extra_permissions";

	/**
	 * Lets onRequestPermissionsResult recognise the reply to this activity's own request.
	 */
	private static final int 				PERMISSIONS_REQUEST		= 1121332;
	private String[] 						_permissions;

	public static IExtensionContext			extContext				= null;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		_permissions = getIntent().getExtras().getStringArray( EXTRA_PERMISSIONS );
	}


    @Override
    protected void onStart()
    {
        super.onStart();

        ActivityCompat.requestPermissions( this,
                                           _permissions,
                                           PERMISSIONS_REQUEST );
    }


    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        FREUtils.log( TAG, "onRequestPermissionsResult( %d, %s, %s )", requestCode, "", "" );
        if (PERMISSIONS_REQUEST == requestCode)
        {
        	// an interrupted request comes back with no permissions: nothing was decided
        	String status = permissions.length > 0 ? "authorised" : "not_determined";

            // A refused permission gives should_explain if a rationale should be shown, else
            // denied, and denied is never replaced. For example, CAMERA refused with a rationale
            // and then RECORD_AUDIO refused without one gives should_explain, then denied, while
            // the reverse order stays denied. Granted entries change nothing.
            for (int i = 0; i < permissions.length; i++)
            {
            	FREUtils.log( TAG, "%s=%d", permissions[i], grantResults[i] );
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                {
                	if (!status.equals( "denied" ) &&
                 		ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[i] ))
                	{
                		status = "should_explain";
                	}
                	else
                	{
                		status = "denied";
                	}
                }
            }


            if (extContext != null)
            {
            	extContext.dispatchEvent( AuthorisationEvent.CHANGED, AuthorisationEvent.formatForEvent( status ) );
            }
            finish();
        }
    }


}

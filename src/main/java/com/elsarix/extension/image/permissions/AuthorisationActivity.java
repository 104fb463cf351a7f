/*
 * Requests the permissions listed in its intent once started and turns the grant results into one
 * status string. That string is dispatched to Authorisation.extContext as the authorisation
 * changed event defined in the cameraui events package. The activity closes after any permission
 * result, whatever the request code.
 */
package com.elsarix.extension.image.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.elsarix.extension.cameraui.permissions.events.AuthorisationEvent;
import com.elsarix.extension.image.utils.Logger;

public class AuthorisationActivity extends Activity
{

    private static final String				TAG						= AuthorisationActivity.class.getSimpleName();

    public static final String				EXTRA_PERMISSIONS		= "extra_permissions";

    /**
     * Matched against the request code in the callback before the status is dispatched.
     */
    private static final int 				PERMISSIONS_REQUEST		= 0x0b;
    private String[] 						_permissions;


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
        Logger.d( TAG, "onRequestPermissionsResult( %d, %s, %s )", requestCode, "", "" );
        // The status is computed before the request code is checked, but it is only dispatched
        // when the code matches.
        // an interrupted request comes back with no permissions: nothing was decided
        String status = permissions.length > 0 ? "authorised" : "not_determined";

        // Refusals fold into the status: should_explain when a rationale should be shown, else
        // denied, which then sticks. For example, two refusals, the first with a rationale and the
        // second without, end as denied. An empty result stays not_determined.
        for (int i = 0; i < permissions.length; i++)
        {
            Logger.d( TAG, "%s=%d", permissions[ i ], grantResults[ i ] );
            if (grantResults[ i ] != PackageManager.PERMISSION_GRANTED)
            {
                if (!status.equals( "denied" ) &&
                        ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[ i ] ))
                {
                    status = "should_explain";
                }
                else
                {
                    status = "denied";
                }
            }
        }

        // The null check covers the case where no Authorisation has been constructed yet.
        if ((PERMISSIONS_REQUEST == requestCode) &&
            (Authorisation.extContext != null))
        {
            Authorisation.extContext.dispatchEvent( AuthorisationEvent.CHANGED, AuthorisationEvent.formatForEvent( status ) );
        }

        finish();
    }


}

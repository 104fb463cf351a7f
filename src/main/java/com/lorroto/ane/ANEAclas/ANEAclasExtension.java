/*
 * Serves as the AIR native extension entry point: each createContext call builds a new
 * ANEAclasExtensionContext and keeps it in the shared static field, which dispose sets back to
 * null.
 */
package com.lorroto.ane.ANEAclas;

import android.os.StrictMode;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ANEAclasExtension implements FREExtension
{
	private static String TAG = "[ANEAclas]";
	
	public static FREContext context;
	
	public ANEAclasExtension()
	{
		super();
	}

	@Override
	public FREContext createContext(String extId)
	{
		
		Log.d( TAG, "Extension.createContext extId: " + extId );
		
		// Relaxes the thread policy so blocking calls made on this thread are not flagged.
		StrictMode.setThreadPolicy( StrictMode.ThreadPolicy.LAX );
		
		context = new ANEAclasExtensionContext();
		return context;
	}

	@Override
	public void dispose()
	{
		Log.d( TAG, "Extension.dispose" );
		context = null;
	}

	@Override
	public void initialize()
	{
		Log.d( TAG, "Extension.initialize" );
	}

}

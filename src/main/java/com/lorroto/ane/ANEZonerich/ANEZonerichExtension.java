/*
 * Entry point for the Zonerich extension: createContext relaxes StrictMode on the calling thread,
 * creates an ANEZonerichExtensionContext and keeps it in the static context field, which dispose
 * sets back to null.
 */
package com.lorroto.ane.ANEZonerich;

import android.os.StrictMode;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ANEZonerichExtension implements FREExtension
{
	private static String TAG = "[ANEZonerich]";
	
	/**
	 * Holds only the most recently created context; a later createContext replaces it.
	 */
	public static FREContext context;
	
	public ANEZonerichExtension()
	{
		super();
	}

	@Override
	public FREContext createContext(String extId)
	{
		
		Log.d( TAG, "Extension.createContext extId: " + extId );
		
		// LAX turns off every StrictMode check on the calling thread.
		StrictMode.setThreadPolicy( StrictMode.ThreadPolicy.LAX );
		
		context = new ANEZonerichExtensionContext();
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

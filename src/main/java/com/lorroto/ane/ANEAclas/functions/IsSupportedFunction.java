/*
 * Answers the ActionScript support query with a Boolean true on every call, or null if the runtime
 * refuses to create the object on this thread.
 */
package com.lorroto.ane.ANEAclas.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class IsSupportedFunction implements FREFunction
{
	private static String TAG = "[ANEAclas] IsSupported -";
	
	public FREObject call(FREContext context, FREObject[] args)
	{
		Log.d( TAG, "true" );
		FREObject theValue = null;
		
		try
		{
			theValue = FREObject.newObject( true );
		}
		catch (FREWrongThreadException exception)
		{
			Log.d( TAG, exception.getLocalizedMessage() );
		}
		
		return theValue;
	}
}

/*
 * Extension context for the Zonerich printing functions: getFunctions maps the names ActionScript
 * calls to function objects, and dispose only logs.
 */
package com.lorroto.ane.ANEZonerich;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.lorroto.ane.ANEZonerich.functions.PrintBitmapFunction;
import com.lorroto.ane.ANEZonerich.functions.PrintBitmapInThreadFunction;
import com.lorroto.ane.ANEZonerich.functions.PrintTextFunction;
import com.lorroto.ane.ANEZonerich.functions.PrintTextInThreadBMPFunction;
import com.lorroto.ane.ANEZonerich.functions.PrintTextInThreadDividedFunction;
import com.lorroto.ane.ANEZonerich.functions.PrintTextInThreadFunction;
import com.lorroto.ane.ANEZonerich.functions.PrintTextMainThreadFunction;

import java.util.HashMap;
import java.util.Map;

public class ANEZonerichExtensionContext extends FREContext
{
	private static String TAG = "[ANEZonerich]";

	@Override
	public void dispose()
	{
		Log.d( TAG, "Context.dispose" );
	}

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Log.d( TAG, "Context.getFunctions" );
		// Each call returns a new map with new function instances, so maps returned by separate
		// calls share no function objects.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		// Unlike the other contexts in this document, no isSupported entry is registered; the keys
		// cover bitmap printing and several text-printing variants.
		functionMap.put( "printBitmap", new PrintBitmapFunction() );
		functionMap.put( "printBitmapInThread", new PrintBitmapInThreadFunction() );
		functionMap.put( "printText", new PrintTextFunction() );
		functionMap.put( "printTextMainThread", new PrintTextMainThreadFunction() );
		functionMap.put( "printTextInThread", new PrintTextInThreadFunction() );
		functionMap.put( "printTextInThreadBMP", new PrintTextInThreadBMPFunction() );
		functionMap.put( "printTextInThreadDivided", new PrintTextInThreadDividedFunction() );

		return functionMap;
	}
}

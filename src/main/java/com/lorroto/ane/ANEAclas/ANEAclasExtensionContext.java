/*
 * Extension context for the Aclas functions: getFunctions builds a map from the names ActionScript
 * calls to function objects, and dispose only logs.
 */
package com.lorroto.ane.ANEAclas;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.lorroto.ane.ANEAclas.functions.IsSupportedFunction;
import com.lorroto.ane.ANEAclas.functions.PrintBitmapEpsonFunction;
import com.lorroto.ane.ANEAclas.functions.PrintBitmapFunction;
import com.lorroto.ane.ANEAclas.functions.PrintTextEpsonFunction;
import com.lorroto.ane.ANEAclas.functions.PrintTextFunction;

import java.util.HashMap;
import java.util.Map;

public class ANEAclasExtensionContext extends FREContext
{
	private static String TAG = "[ANEAclas]";

	@Override
	public void dispose()
	{
		Log.d( TAG, "Context.dispose" );
	}

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Log.d( TAG, "Context.getFunctions" );
		// Each call builds a new map with new function instances, so maps returned by separate
		// calls share no function objects.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		// The keys are the exact strings the ActionScript side calls; printText and printBitmap
		// each have a separate Epson entry under its own key.
		functionMap.put( "isSupported", new IsSupportedFunction() );
		functionMap.put( "printText", new PrintTextFunction() );
		functionMap.put( "printTextEpson", new PrintTextEpsonFunction() );
		functionMap.put( "printBitmap", new PrintBitmapFunction() );
		functionMap.put( "printBitmapEpson", new PrintBitmapEpsonFunction() );

		return functionMap;
	}
}

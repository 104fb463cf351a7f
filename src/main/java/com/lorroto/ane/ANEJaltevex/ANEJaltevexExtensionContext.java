/*
 * Extension context for the Jaltevex functions: getFunctions returns a new map of call names to
 * function objects on every call, and dispose only writes a log line.
 */
package com.lorroto.ane.ANEJaltevex;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.lorroto.ane.ANEJaltevex.functions.IsSupportedFunction;
import com.lorroto.ane.ANEJaltevex.functions.PrintJaltevexFunction;
import com.lorroto.ane.ANEJaltevex.functions.PrintTextFunction;

import java.util.HashMap;
import java.util.Map;

public class ANEJaltevexExtensionContext extends FREContext
{
	private static String TAG = "[ANEJaltevex]";

	@Override
	public void dispose()
	{
		Log.d( TAG, "Context.dispose" );
	}

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Log.d( TAG, "Context.getFunctions" );
		// Fresh map and fresh instances each call; nothing is kept on the context.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		// Keys are the call names seen from ActionScript, so renaming one here breaks that call.
		functionMap.put( "isSupported", new IsSupportedFunction() );
		functionMap.put( "printJaltevex", new PrintJaltevexFunction() );
		functionMap.put( "printText", new PrintTextFunction() );

		return functionMap;
	}
}

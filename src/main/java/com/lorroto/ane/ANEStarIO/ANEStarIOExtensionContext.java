/*
 * Extension context for the Star printer functions: getFunctions maps the names ActionScript calls
 * to function objects covering support checks, printer port discovery, bitmap printing and DHCP
 * and network information, and dispose only logs.
 */
package com.lorroto.ane.ANEStarIO;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.lorroto.ane.ANEStarIO.functions.DHCPInfoFunction;
import com.lorroto.ane.ANEStarIO.functions.IsSupportedFunction;
import com.lorroto.ane.ANEStarIO.functions.NetworkInfoFunction;
import com.lorroto.ane.ANEStarIO.functions.PortDiscoveryFunction;
import com.lorroto.ane.ANEStarIO.functions.PrintBitmapFunction;

import java.util.HashMap;
import java.util.Map;

public class ANEStarIOExtensionContext extends FREContext
{
	private static String TAG = "[ANEStarIO]";

	@Override
	public void dispose()
	{
		Log.d( TAG, "Context.dispose" );
	}

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Log.d( TAG, "Context.getFunctions" );
		// Each call builds a new map with new function instances, so the context itself holds no
		// state.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		// Keys must match the names ActionScript calls; renaming one breaks that call.
		functionMap.put( "isSupported", new IsSupportedFunction() );
		functionMap.put( "portDiscovery", new PortDiscoveryFunction() );
		functionMap.put( "printBitmap", new PrintBitmapFunction() );
		functionMap.put( "dhcpInfo", new DHCPInfoFunction() );
		functionMap.put( "networkInfo", new NetworkInfoFunction() );

		return functionMap;
	}
}

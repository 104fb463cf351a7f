/*
 * Extension context for the transport functions: getFunctions maps the names ActionScript calls to
 * function objects for the SMB, SCP and SSH operations and the support check, and dispose only
 * logs.
 */
package com.lorroto.ane.ANETransport;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.lorroto.ane.ANETransport.functions.GetSmbFileFunction;
import com.lorroto.ane.ANETransport.functions.GetSmbListFunction;
import com.lorroto.ane.ANETransport.functions.IsSupportedFunction;
import com.lorroto.ane.ANETransport.functions.PutSCPFileFunction;
import com.lorroto.ane.ANETransport.functions.PutSSHFileFunction;
import com.lorroto.ane.ANETransport.functions.PutSmbFileFunction;

import java.util.HashMap;
import java.util.Map;

public class ANETransportExtensionContext extends FREContext
{
	private static String TAG = "[ANETransport]";

	@Override
	public void dispose()
	{
		Log.d( TAG, "Context.dispose" );
	}

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Log.d( TAG, "Context.getFunctions" );
		// A new map and new function instances on every call, so the context keeps no shared state
		// between the maps it returns.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		functionMap.put( "isSupported", new IsSupportedFunction() );
		// The three Smb keys are list, get and put; putSCPFile and putSSHFile are separate
		// entries.
		functionMap.put( "getSmbList", new GetSmbListFunction() );
		functionMap.put( "getSmbFile", new GetSmbFileFunction() );
		functionMap.put( "putSmbFile", new PutSmbFileFunction() );
		functionMap.put( "putSCPFile", new PutSCPFileFunction() );
		functionMap.put( "putSSHFile", new PutSSHFileFunction() );

		return functionMap;
	}
}

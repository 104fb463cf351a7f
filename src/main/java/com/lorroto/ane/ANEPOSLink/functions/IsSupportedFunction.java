/*
 * Answers the AIR side's support query with a Boolean true; if creating that value throws
 * FREWrongThreadException, the exception is logged and null is returned.
 */
package com.lorroto.ane.ANEPOSLink.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class IsSupportedFunction implements FREFunction {
	
	private static String TAG = "[ANEPOSLink] IsSupported -";
	
	@Override
	public FREObject call(FREContext _context, FREObject[] _args) {
		
		FREObject freObject = null;
		
		Log.d(TAG, "true");
		
		try{
			freObject = FREObject.newObject(true);
		} catch (FREWrongThreadException ex) {
			Log.d(TAG, ex.getLocalizedMessage());
		}
	
		return freObject;
	}

}

/*
 * Reports to ActionScript that the extension is supported; the answer is always true, and null
 * comes back only if the Boolean object can't be created on this thread.
 */
package com.lorroto.ane.ANEStarIO.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class IsSupportedFunction implements FREFunction{

	private static String TAG = "[ANEStarIO] IsSupported -";     // name for logging
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
				
		Log.d(TAG,"true");
		
		
		FREObject object = null;
		
		try {
			object = FREObject.newObject(true);
		} catch (FREWrongThreadException e) {
			Log.d(TAG,e.getLocalizedMessage());
		}
		return object;
				
		
	}

}

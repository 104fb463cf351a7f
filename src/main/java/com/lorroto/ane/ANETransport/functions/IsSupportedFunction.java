/*
 * Answers the support query with a boolean true FRE object without checking anything. If creating
 * it throws FREWrongThreadException, the message is logged and null is returned.
 */
package com.lorroto.ane.ANETransport.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class IsSupportedFunction implements FREFunction {

	private static String TAG = "[ANETransport] IsSupported -";
	
	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		Log.d(TAG, "true");

		FREObject result = null;
		
		try {
			result = FREObject.newObject(true);
		} catch (FREWrongThreadException e) {
			Log.d(TAG, e.getLocalizedMessage());
		}
		
		return result;
	}
}

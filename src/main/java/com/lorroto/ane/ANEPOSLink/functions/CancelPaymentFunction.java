package com.lorroto.ane.ANEPOSLink.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.pax.poslink.PosLink;

public class CancelPaymentFunction implements FREFunction {
	
	private static String TAG = "[ANEPOSLink] PaymentFunction -";
	
	@Override
	public FREObject call(FREContext _context, FREObject[] _args) {
		
		FREObject freObject = null;
		
		Log.d(TAG, "true");
		
		try{
			// Builds a fresh PosLink with no comm settings applied, so it does not cancel a
			// transaction running on another PosLink instance.
			PosLink poslink = new com.pax.poslink.PosLink();
			poslink.CancelTrans();
			// Returns "start" even here; on any exception null is returned instead.
			freObject = FREObject.newObject("start");

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d(TAG, ex.getLocalizedMessage());
		}
	
		return freObject;
	}

}

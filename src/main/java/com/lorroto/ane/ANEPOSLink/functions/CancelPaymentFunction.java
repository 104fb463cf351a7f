package com.lorroto.ane.ANEPOSLink.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class CancelPaymentFunction implements FREFunction {
	
	private static String TAG = "[ANEPOSLink] PaymentFunction -";
	public PaymentFunction payment;
	
	@Override
	public FREObject call(FREContext _context, FREObject[] _args) {
		
		FREObject freObject = null;
		
		Log.d(TAG, "true");
		
		try{
			// Cancels as "payment" with no arguments does: the same context's most recent payment, if any.
			payment.call(_context, new FREObject[0]);
			// Returns "start" even here; on any exception null is returned instead.
			freObject = FREObject.newObject("start");

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d(TAG, ex.getLocalizedMessage());
		}
	
		return freObject;
	}

}

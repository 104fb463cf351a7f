package com.lorroto.ane.ANEPOSLink.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.pax.poslink.PosLink;

public class CancelPaymentFunction implements FREFunction {
	
	private static String TAG = "[ANEPOSLink] PaymentFunction -";
	public PaymentFunction payment;
	
	@Override
	public FREObject call(FREContext _context, FREObject[] _args) {
		
		FREObject freObject = null;
		
		Log.d(TAG, "true");
		
		try{
			// Cancels the transaction of the same context's most recent payment, if there was one.
			PosLink poslink = payment.poslink;
			if (poslink != null)
			{
				poslink.CancelTrans();
			}
			// Returns "start" even here; on any exception null is returned instead.
			freObject = FREObject.newObject("start");

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d(TAG, ex.getLocalizedMessage());
		}
	
		return freObject;
	}

}

package com.lorroto.ane.ANEPOSLink;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.lorroto.ane.ANEPOSLink.functions.CancelPaymentFunction;
import com.lorroto.ane.ANEPOSLink.functions.IsSupportedFunction;
import com.lorroto.ane.ANEPOSLink.functions.PaymentFunction;

import java.util.HashMap;
import java.util.Map;

public class ANEPOSLinkExtensionContext extends FREContext
{
	private static String TAG = "[ANEPOSLink]";

	@Override
	public void dispose()
	{
		Log.d( TAG, "Context.dispose" );
	}

	/**
	 * Each call returns a new map with new function instances; the keys are the names the
	 * ActionScript side calls. "payment" with no arguments, and "cancelPayment", cancel that
	 * instance's payment.
	 */
	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Log.d( TAG, "Context.getFunctions" );
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		functionMap.put( "isSupported", new IsSupportedFunction() );
		// Built before the puts so that the same instance can be handed to CancelPaymentFunction.
		PaymentFunction payment = new PaymentFunction();
		CancelPaymentFunction cancelPayment = new CancelPaymentFunction();
		// Ties cancelPayment to this map's payment; a map from another getFunctions call has its
		// own pair.
		cancelPayment.payment = payment;
		functionMap.put( "payment", payment );
		functionMap.put( "cancelPayment", cancelPayment );

		return functionMap;
	}
}

/*
 * Returns the controller's authorisation status string and logs it, but only once VDKFunction has
 * set v. Until then it returns the string unknown without asking the controller.
 */
package com.elsarix.extension.cameraui.functions.authorisation;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.FREUtils;
import com.elsarix.extension.cameraui.CameraUIContext;

public class AuthorisationStatusFunction implements FREFunction
{

	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		FREObject result = null;
		try
		{
			final CameraUIContext ctx = ((CameraUIContext)context);
			String status = "unknown";
			
            if (ctx.v) {
                status = ctx.controller().authorisationStatus();
                FREUtils.log( AuthorisationStatusFunction.class.getSimpleName(), "status=%s", status );
            }
			
			result = FREObject.newObject( status );
		}
		catch (Exception e)
		{
			// On an exception result stays null, so the caller receives null rather than unknown.
			FREUtils.handleException( e );
		}
		return result;
	}

}

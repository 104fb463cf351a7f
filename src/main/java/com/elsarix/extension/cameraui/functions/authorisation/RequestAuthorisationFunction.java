/*
 * Asks the controller to request authorisation and returns its boolean result. Until VDKFunction
 * has set v it does nothing and returns false, and an exception yields null.
 */
package com.elsarix.extension.cameraui.functions.authorisation;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.FREUtils;
import com.elsarix.extension.cameraui.CameraUIContext;

public class RequestAuthorisationFunction implements FREFunction
{

	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		FREObject result = null;
		try
		{
			final CameraUIContext ctx = ((CameraUIContext)context);
			boolean success = false;
			
            if ( ctx.v )
            {
                success = ctx.controller().requestAuthorisation();
            }

			result = FREObject.newObject(success);
		}
		catch (Exception e)
		{
			FREUtils.handleException( e );
		}
		return result;
	}

}

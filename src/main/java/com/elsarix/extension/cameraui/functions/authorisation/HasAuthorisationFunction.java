/*
 * Returns the controller's hasAuthorisation result as a boolean FREObject. While the v flag set by
 * VDKFunction is false it returns false without asking, and an exception yields null.
 */
package com.elsarix.extension.cameraui.functions.authorisation;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.FREUtils;
import com.elsarix.extension.cameraui.CameraUIContext;

public class HasAuthorisationFunction implements FREFunction
{

	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		FREObject result = null;
		try
		{
			final CameraUIContext ctx = ((CameraUIContext)context);
			boolean success = false;
			
            if (ctx.v) {
                success = ctx.controller().hasAuthorisation();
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

/*
 * Asks the context's controller to open the device settings and returns its boolean result. While
 * the v flag set by VDKFunction is false, it returns false without calling the controller, and an
 * exception leaves the result null.
 */
package com.elsarix.extension.cameraui.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.cameraui.CameraUIContext;
import com.elsarix.extension.cameraui.util.FREUtils;

public class OpenDeviceSettingsFunction implements FREFunction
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
                success = ctx.controller().openDeviceSettings();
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

/*
 * Returns to the caller, as a boolean FREObject, whether the controller can open the device
 * settings. It asks only after VDKFunction has set the context's v flag and otherwise returns
 * false; if anything throws, it returns null.
 */
package com.elsarix.extension.cameraui.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.cameraui.CameraUIContext;
import com.elsarix.extension.cameraui.util.FREUtils;

public class CanOpenDeviceSettingsFunction implements FREFunction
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
                success = ctx.controller().canOpenDeviceSettings();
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

/*
 * Starts a capture through the context's controller and returns the controller's boolean result.
 * It reads the requested media type from the first argument and the capture options from the
 * properties of the second. Until VDKFunction has set v, it reads no arguments and returns false.
 */
package com.elsarix.extension.cameraui.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.cameraui.CameraUIContext;
import com.elsarix.extension.cameraui.controller.CameraUIOptions;
import com.elsarix.extension.cameraui.util.FREUtils;

public class LaunchFunction implements FREFunction
{
	
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		FREObject result = null;
		try
		{
			CameraUIContext ctx = (CameraUIContext)context;
			
			boolean success = false;
			
			if (ctx.v) {
                String requestedMediaType = args[ 0 ].getAsString();

                CameraUIOptions options = new CameraUIOptions();
                // Each option comes from a named property of args[1]. A failure reading any of
                // them skips the launch and leaves result null.
                options.device			= args[ 1 ].getProperty( "device" ).getAsString();
                options.videoQuality	= args[ 1 ].getProperty( "videoQuality" ).getAsString();
                options.videoMaximumDuration	= args[ 1 ].getProperty( "videoMaximumDuration" ).getAsInt();
                options.saveToCameraRoll	= args[ 1 ].getProperty( "saveToCameraRoll" ).getAsBool();
                options.saveFilesInCache	= args[ 1 ].getProperty( "saveFilesInCache" ).getAsBool();

                success = ctx.controller().launch( requestedMediaType, options );
            }
			
			result = FREObject.newObject( success );
		}
		catch (Exception e)
		{
			FREUtils.handleException( context, e );
		}
		return result;
	}
	
}

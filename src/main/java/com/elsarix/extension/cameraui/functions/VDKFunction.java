/*
 * Passes a key string and an integer extension id to VDK.v, returns the boolean outcome and stores
 * it in the context's v flag, which the other functions check first.
 */
package com.elsarix.extension.cameraui.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.VDK;
import com.elsarix.extension.cameraui.CameraUIContext;

public class VDKFunction implements FREFunction
{

	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
        FREObject result = null;
        Boolean success = false;

		// Any failure reading the arguments or inside VDK.v is swallowed, so success stays false.
		try
        {
            String key = args[0].getAsString();
            int extensionId = args[1].getAsInt();
            success = VDK.v( context.getActivity(), key, extensionId );
        }
        catch (Exception e)
        {
        }

        try
		{
            result = FREObject.newObject( success );
		}
		catch (Exception e)
		{
		}
        finally
        {
            // Other functions only act when the key was validated
            ((CameraUIContext)context).v = success;
        }
		return result;
	}

}

/*
 * Names the authorisation change event and builds its JSON payload, an object with a single status
 * field, falling back to an empty object if building it throws.
 */
package com.elsarix.extension.cameraui.permissions.events;

import org.json.JSONObject;

public class AuthorisationEvent 
{

	public static final String CHANGED		= "authorisation:changed";

	
	//
	//	Static functions
	//
	
	public static String formatForEvent( String status )
	{
		String result;
		try
		{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put( "status", status );
			result = jsonObj.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = "{}";
		}

		return result;
	}
	
}

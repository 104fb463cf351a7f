package com.elsarix.extension.cameraui.events;

import org.json.JSONObject;

public class CameraUIEvent 
{
	
	public static final String CANCEL		= "cancel";
	public static final String COMPLETE		= "complete";
	
	
	//
	//	Static functions
	//
	
	/**
	 * Format an event parameter to return detailed information on the capture event
	 * 
	 * @param path			The path of the capture file
	 * @param mediaType		The media type of the captured file
	 * @param orientation	The orientation of the device at the time of the capture
	 * 
	 * @return String A JSON formatted string with the details of the event
	 */
	public static String formatForEvent( String path, String mediaType, int orientation )
	{
		// Returned unchanged as an empty JSON object if building the object throws, so callers
		// always get parseable JSON.
		String data = "{}";
		try
		{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put( "path", path );
			jsonObj.put( "mediaType", mediaType );
			// The orientation is stored as a JSON number, not a string.
			jsonObj.put( "orientation", orientation );
			data = jsonObj.toString();
		}
		catch (Exception e) { }
		return data;
	}
	
}

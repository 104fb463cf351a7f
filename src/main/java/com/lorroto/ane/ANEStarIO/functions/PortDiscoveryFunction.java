/*
 * Searches for Star printers reachable over TCP and returns an ActionScript array whose entries
 * are JSON text strings holding each printer's port name, MAC address and model. The search runs
 * on the calling thread, and any of the caught failures yields null instead of an array.
 */
package com.lorroto.ane.ANEStarIO.functions;

import android.util.Log;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

import java.util.List;

public class PortDiscoveryFunction implements FREFunction{
	
	private static String TAG = "[ANEStarIO] PortDiscovery -";     // name for logging
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
				
		Log.d(TAG,"true");
		FREArray array = null;
		try {
			List<PortInfo> TCPPortList = null;	

			TCPPortList = StarIOPort.searchPrinter ("TCP:");	
			
						
			// Sized to the result count up front, so an empty search gives an empty array and
			// index i lines up with list position i.
			array = FREArray.newArray(TCPPortList.size());
			FREObject freObject;
			
			for(int i=0; i<TCPPortList.size(); i++) {
				PortInfo portInfo = TCPPortList.get(i);
			
				freObject = FREObject.newObject("{\"portName\":\"" + portInfo.getPortName() + "\",\"mac\":\"" + portInfo.getMacAddress() + "\",\"model\":\"" + portInfo.getModelName() + "\"}");
				array.setObjectAt(i, freObject);
				
			}
			return array;
			
		} catch (StarIOPortException e) {
			e.printStackTrace();
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		} catch (FREASErrorException e) {
			e.printStackTrace();
		}
		return null;
		
	}

}

/*
 * Builds the same JSON text shape as the DHCP lookup, but from java.net interfaces instead of
 * Wi-Fi APIs. Gateway and netmask are left empty, and the ssid field carries the interface name.
 */
package com.lorroto.ane.ANEStarIO.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetworkInfoFunction implements FREFunction{
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		String gateway = "";
		String ipAddress = "";
		String mac = "";
		String netmask = "";
		String ssid = "";
				
		try {
			// Each non-loopback address overwrites the previous values, so the last one found
			// across all interfaces wins, whether IPv4 or IPv6; an exception keeps whatever was
			// gathered before it.
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						
						String sAddr = addr.getHostAddress();
						
						ipAddress = sAddr;
						ssid = intf.getName();
						byte[] macB = intf.getHardwareAddress();
						if (macB != null) {
						     
						  StringBuilder buf = new StringBuilder();
						  // Each byte becomes two uppercase hex digits plus a colon, so {0x00,
						  // 0x1A, 0xAB} gives "00:1A:AB:", and the next line drops the trailing
						  // colon.
						  for (int idx=0; idx<macB.length; idx++) 
						   buf.append(String.format("%02X:", macB[idx]));       
						  if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
						  mac = buf.toString();
						 }
					}
				}
			}
			
	     } catch (Exception ex) {
	    }
		
		FREObject object = null;
        
        try {
			object = FREObject.newObject("{" +
						    "\"ip\":\"" + ipAddress + "\"," +
						    "\"gateway\":\"" + gateway + "\"," +
						    "\"netmask\":\"" + netmask + "\"," +
						    "\"ssid\":\"" + ssid +  "\"," +
						    "\"mac\":\"" + mac + "\"" +
							"}");		
		} catch (FREWrongThreadException e) {			
			e.printStackTrace();
		}
        
		return object;
	}
	

	private String intToIp(int i) {              
      return ( i & 0xFF)+ "." +       
      ((i >> 8 ) & 0xFF) + "." +       
      ((i >> 16 ) & 0xFF) + "." +       
      ( i >> 24 & 0xFF) ;  
	}

}

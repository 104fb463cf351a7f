/*
 * Reads the Wi-Fi DHCP lease and connection details from the activity's WifiManager and returns
 * IP, gateway, netmask, SSID and MAC to ActionScript as one JSON text string, not a parsed object.
 * Each packed address field goes through intToIp before being placed in the text.
 */
package com.lorroto.ane.ANEStarIO.functions;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class DHCPInfoFunction implements FREFunction{
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		String dns1;
		String dns2;
		String gateway;
		String ipAddress;
		String leaseDuration;
		String netmask;
		String serverAddress;
		String mac;
		String ssid;
		
		
		Context androidContext = context.getActivity();
		WifiManager wifii= (WifiManager) androidContext.getSystemService(Context.WIFI_SERVICE);      
        DhcpInfo d = wifii.getDhcpInfo();
        WifiInfo wifiinfo = wifii.getConnectionInfo();
        
        dns1 = intToIp(d.dns1);        
        dns2 = intToIp(d.dns2);        
        gateway = intToIp(d.gateway);        
        ipAddress = intToIp(d.ipAddress);        
        leaseDuration = intToIp(d.leaseDuration);
        netmask = intToIp(d.netmask);
        serverAddress = intToIp(d.serverAddress);
        
        ssid = wifiinfo.getSSID();
        mac = wifiinfo.getMacAddress();
        
        // Stays null if the string can't be created on this thread, so the caller then receives
        // null.
        FREObject object = null;
        
        try {
			// the platform quotes an SSID it can decode as text; any other is quoted here
			object = FREObject.newObject("{" +
						    "\"ip\":\"" + ipAddress + "\"," +
						    "\"gateway\":\"" + gateway + "\"," +
						    "\"netmask\":\"" + netmask + "\"," +
						    "\"ssid\":" + (ssid.startsWith("\"") ? ssid : "\"" + ssid + "\"") +  "," +
						    "\"mac\":\"" + mac + "\"" +
							"}");		
		} catch (FREWrongThreadException e) {			
			e.printStackTrace();
		}
        
		return object;
	}
	

	/**
	 * DhcpInfo packs an IPv4 address with its first octet in the low byte, so octets are read from
	 * the low end up; for example 0x0101A8C0 gives 192.168.1.1.
	 */
	private String intToIp(int i) {              
      return ( i & 0xFF)+ "." +       
      ((i >> 8 ) & 0xFF) + "." +       
      ((i >> 16 ) & 0xFF) + "." +       
      ( i >> 24 & 0xFF) ;  
	}

}

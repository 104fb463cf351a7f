/*
 * Downloads one file over SMB without blocking the caller. call reads five string arguments (local
 * path, remote path, host, user, password), hands them to a BackgroundTask and returns "start" at
 * once. On a worker thread the task logs in with a fresh SmbFunction and calls smbGet. Back on the
 * main thread it sends a status event with code "smbGet" to the FRE context, carrying the local
 * path or an error text.
 */
package com.lorroto.ane.ANETransport.functions;

import android.os.AsyncTask;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetSmbFileFunction implements FREFunction {
	
	private static String TAG = "[ANETransport] GetSmbFile -";

	public FREContext context;
	

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "true");
		
		FREObject result = null;
		

		try {
			
			// Arguments are read by position. With fewer than five, the lookup throws inside the
			// try, so call returns null and no task starts.
			String in = args[0].getAsString();
			String out = args[1].getAsString();
			String host = args[2].getAsString();
			String username = args[3].getAsString();
			String password = args[4].getAsString();
			
			BackgroundTask bt = new BackgroundTask();
			bt.localPath = in;
			bt.remotePath = out;
			bt.address = host;
			bt.username = username;
			bt.password = password;
			bt.context = context;
			
	        bt.execute();
			
			result = FREObject.newObject("start");
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getLocalizedMessage());
		}

		return result;
	}
	
	class BackgroundTask extends AsyncTask<Void, Void, String> {
		
		String localPath;
		String remotePath;
		String address;
		String username;
		String password;
		
		public FREContext context;
		
		 @Override
		 protected void onPreExecute() {
			Log.d(TAG,"Start SMB Reading " + remotePath);
			super.onPreExecute();
		 }
		
	     @Override
	     protected String doInBackground(Void...args) {
	    	
	    	 String status = null;
	     	
		    	try {
		    		
		    		// status stays null only if sendCommand throws outside its own try, and that
		    		// null is then dispatched unchanged.
		    		status = sendCommand(localPath,remotePath,address,username,password);
		    		
		    	} catch (Exception e){
		    		Log.d(TAG,"BackgroundTask Exception: " + e);
		    	}
	     	
	    	return status;
	     }
	     
	     @Override
	     protected void onPostExecute(String result) {
	    	 super.onPostExecute(result);
	    	 
        	context.dispatchStatusEventAsync("smbGet", result);
	    	 
	         Log.d(TAG,"End SMB Reading: " + result);
	     }
	     
	     private String sendCommand(String localPath,String remotePath,String address,String username,String password) throws Exception {
			
			SmbFunction smb = new SmbFunction();
			
			try {
				
				smb.login(address, username, password);
				
				smb.smbGet(remotePath, localPath);

				
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, e.getLocalizedMessage());

				// This reassigns only the parameter, so the field is untouched. The caller
				// receives this text in place of the path.
				localPath = "SMB Reading Error";
			}
			
			return localPath;
		}
		 
	}
    
}

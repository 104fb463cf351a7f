/*
 * Lists a remote SMB path asynchronously. call takes four string arguments (remote path, host,
 * user, password), copies them into a BackgroundTask's fields and returns "start" right away. On a
 * worker thread the task logs in with a new SmbFunction and calls getList. The main-thread
 * callback then sends the string form of that list, or "Discovering Error", to the FRE context as
 * a status event with code "smbGetList".
 */
package com.lorroto.ane.ANETransport.functions;

import android.os.AsyncTask;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetSmbListFunction implements FREFunction {
	
	private static String TAG = "[ANETransport] GetList -";

	public FREContext context;
	

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "true");
		
		FREObject result = null;
		

		try {
			
			String remotePath = args[0].getAsString();
			String host = args[1].getAsString();
			String username = args[2].getAsString();
			String password = args[3].getAsString();
			
			// These field assignments are what the task actually uses; dropping them would leave
			// every field null when doInBackground runs.
			BackgroundTask bt = new BackgroundTask(remotePath,host,username,password);
			bt.remotePath = remotePath;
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
		
		String remotePath;
		String address;
		String username;
		String password;
		
		public FREContext context;
		
		// Arguments are ignored; the fields are assigned by the caller
		public BackgroundTask(String remotePath, String address, String username, String password) {
			
		}
		
		 @Override
		 protected void onPreExecute() {
			Log.d(TAG,"Start Discovering " + address);
			super.onPreExecute();
		 }
		
	     @Override
	     protected String doInBackground(Void...args) {
	    	
	    	 String status = null;
	     	
		    	try {
		    		
		    		status = sendCommand(remotePath,address,username,password);
		    		
		    	} catch (Exception e){
		    		Log.d(TAG,"BackgroundTask Exception: " + e);
		    	}
	     	
	    	return status;
	     }
	     
	     @Override
	     protected void onPostExecute(String result) {
	    	 super.onPostExecute(result);
	    	 
	    	// onPostExecute runs on the main thread after doInBackground. result is null only when
	    	// sendCommand threw past its own catch.
	    	context.dispatchStatusEventAsync("smbGetList", result);
	    	 
	         Log.d(TAG,"End Discovering: " + result);
	     }
	     
	     private String sendCommand(String remotePath, String address,String username,String password) throws Exception {
			
			SmbFunction smb = new SmbFunction();
			
			String response = null;
			
			try {
				
				smb.login(address, username, password);
				
				// Whatever getList returns is flattened with toString, so the event carries only
				// that text form.
				response = smb.getList(remotePath).toString();

				
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, e.getLocalizedMessage());

				response = "Discovering Error";
			}
			
			return response;
		}
		 
	}
    
}

/*
 * Prints an ActionScript BitmapData on the Star printer named by args[0]. call copies the pixels
 * into an Android Bitmap, starts a PrintTask on the thread pool and returns "start" at once. The
 * task builds raster commands, writes them inside a checked block, releases the port and recycles
 * the bitmap. The outcome reaches ActionScript later as a status event with code "status" on
 * success or "error" otherwise, and the port name as level.
 */
package com.lorroto.ane.ANEStarIO.functions;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.lorroto.ane.ANEStarIO.RasterDocument;
import com.lorroto.ane.ANEStarIO.StarBitmap;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrintBitmapFunction implements FREFunction{

	private static String TAG = "[ANEStarIO] Print -"; // name for logging
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject object = null;
		try {
			// Any failure in this block is logged and null is returned instead of "start", and no
			// task is started.
			FREBitmapData inputValue = (FREBitmapData)args[1];  // external bitmap data reference
			String portName = args[0].getAsString();  // printer port name

			// getBits is only valid while acquired, so the pixels are copied into an Android-owned
			// Bitmap before release; the background task never touches the AIR object.
			inputValue.acquire();
			int srcWidth = inputValue.getWidth();  // width of the external bitmap data
			int srcHeight = inputValue.getHeight(); // Height of the external bitmap data
			
			// create a new bitmap data and copy pixels in it
			Bitmap bm = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
			bm.copyPixelsFromBuffer(inputValue.getBits());
			inputValue.release();      // release lock on external bitmap data
			
			String portSettings = "";
			
			// The constructor ignores its arguments, so the fields assigned next are what the task
			// actually uses.
			PrintTask printTask = new PrintTask(portName, portSettings);
			printTask.portName = portName;
			printTask.portSettings = portSettings;
			printTask.bm = bm;
			printTask.context = context;
			printTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			object = FREObject.newObject("start");
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG,e.getLocalizedMessage());
		}
		return object;
	}

	class PrintTask extends AsyncTask<Void, Void, String> {

		private StarIOPort port = null;
		public String portName;
		public String portSettings;
		public FREContext context;
		public ArrayList<Byte> byteList;
		public Bitmap bm;
		
		public PrintTask(String portName, String portSettings) {
			
		
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d(TAG, "Start print");
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;

			// An exception escaping sendCommand leaves result null, which onPostExecute reports as
			// an error.
			try
			{
				result = sendCommand(portName, portSettings);				
			}
			catch(Exception e) {
				Log.d(TAG, "Print Task Exception: " + e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(port != null)
			{
				try
				{
					StarIOPort.releasePort(port);
				} catch(StarIOPortException e2) {
					Log.d(TAG, "Port release error: " + e2);
				}
			}
			// success returns the port name itself
			if(result == portName)
			{
				context.dispatchStatusEventAsync("status", result); 				
			} else {
				context.dispatchStatusEventAsync("error", portName); 								
			}
			Log.d(TAG, "End print: " + result);

		}

		private String sendCommand(String portName, String portSettings) throws Exception {
	
			// Stays the same String reference as portName unless a failure below replaces it,
			// which the identity test in onPostExecute depends on.
			String return_text = portName;
			int maxWidth = 576;
			
			Log.d(TAG, "BD Height: " + Integer.toString(bm.getHeight()));
			Log.d(TAG, "BD Width: " + Integer.toString(bm.getWidth()));
	
			
			ArrayList<Byte> commands = new ArrayList<Byte>();
			Byte[] tempList;
			byte[] command;
			
			boolean compressionEnable = true;
			RasterDocument rasterDoc = new RasterDocument(RasterDocument.RasSpeed.Medium, RasterDocument.RasPageEndMode.FeedAndFullCut, RasterDocument.RasPageEndMode.FeedAndFullCut, RasterDocument.RasTopMargin.Default, 0, 0, 0);
			
			
			StarBitmap starbitmap = new StarBitmap(bm, false, maxWidth);
			
			
			
	
			// Order matters: the document begin block, then the compressed raster image, then the
			// end block with the feed-and-full-cut page end chosen above.
			command = rasterDoc.BeginDocumentCommandData();			
			tempList = new Byte[command.length];
			CopyArray(command, tempList);
			commands.addAll(Arrays.asList(tempList));
	
			command = starbitmap.getImageRasterDataForPrinting_Standard(compressionEnable);
			tempList = new Byte[command.length];
			CopyArray(command, tempList);
			commands.addAll(Arrays.asList(tempList));
			
			
			command = rasterDoc.EndDocumentCommandData();
			tempList = new Byte[command.length];
			CopyArray(command, tempList);
			commands.addAll(Arrays.asList(tempList));
			
			
	
	
			byteList = commands;
	
			
			
	
			try {	
				Log.d(TAG, "Pre init port: " + portName + " " + portSettings);
				port = StarIOPort.getPort(portName, portSettings, 10000);
				Log.d(TAG, "Port connected: " + port.getPortName());
	
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.d(TAG, "Sleep error ", e);
					return "Sleep error";
				}
	
				StarPrinterStatus status;
				// The begin status is checked before writing, so an offline printer gets no data;
				// after writing, endCheckedBlock waits up to 15000 ms and its status is tested for
				// cover open, then paper empty, then offline.
				status = port.beginCheckedBlock();	
	
				if (status.offline) {
					Log.d(TAG, "A printer is offline");
					return "A printer is offline";
				} 
				
				byte[] commandsTest = convertFromListByteArrayTobyteArray(byteList);
				
				port.writePort(commandsTest, 0, commandsTest.length);
				port.setEndCheckedBlockTimeoutMillis(15000);
				
				
				
				status = port.endCheckedBlock();
				
				byteList.clear();
	
				if (status.coverOpen) {
					Log.d(TAG, "Printer cover is open");
					return "Printer cover is open";
				} else if (status.receiptPaperEmpty) {
					Log.d(TAG, "Receipt paper is empty");
					return "Receipt paper is empty";
				} else if (status.offline) {
					Log.d(TAG, "Printer is offline");
					return "A printer is offline";
				}
				
			}
			catch (StarIOPortException e) {
				Log.d(TAG, "Port error: " + e);
				return_text = "Port error";
			
			}
			finally {
				// Runs on every path including the early returns; if releasing throws, the return
				// below replaces any earlier result and skips the recycle.
				if(port != null)
				{
					try {
						StarIOPort.releasePort(port);
					} catch(StarIOPortException e2) {
						Log.d(TAG, "Port release error: " + e2);
						return "Port release error";
	
					}
				}
				
				bm.recycle();
			}
	
			return return_text;
		}

		// Convert from List<Byte> to byte[]
		private byte[] convertFromListByteArrayTobyteArray(List<Byte> ByteArray) {
		        // Unboxes each Byte in order; the list must hold no null entries.
		        byte[] byteArray = new byte[ByteArray.size()];
	
		        for (int index = 0; index < byteArray.length; index++)
		        {
		                byteArray[index] = ByteArray.get(index);
		        }
	
		        return byteArray;
			}

	} //End Print Task
	
	/**
	 * Copies cpyArray.length bytes with boxing, so the target must be no longer than the source;
	 * callers size it to match exactly.
	 */
	private static void CopyArray(byte[] srcArray, Byte[] cpyArray) {
		for(int i=0; i < cpyArray.length; i++) {
			cpyArray[i] = srcArray[i];
		}
	}
}

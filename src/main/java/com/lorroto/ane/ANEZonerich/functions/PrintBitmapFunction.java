/*
 * Copies a bitmap passed in from the AIR runtime into an Android Bitmap and prints it on a
 * background AsyncTask, so call returns "start" at once and the outcome arrives later as an event.
 * call hands the bitmap and the FREContext to a new task and executes it. doInBackground runs
 * sendCommand off the UI thread, and onPostExecute turns its return string into a "status" or
 * "error" event on the context. If reading the argument fails, call returns null and no task
 * starts.
 */
package com.lorroto.ane.ANEZonerich.functions;

import a1088sdk.PrnDspA1088;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * PrintBitmapFunction.java
 *
 * FREFunction for printing a bitmap using the Zonerich A1088 printer
 *
 */
public class PrintBitmapFunction implements FREFunction
{
	private static String TAG = "[ANEZonerich] PrintBitmapAclas -";

	public FREContext context;

	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		Log.d(TAG, "true" );

		FREObject result = null;

		try {

			FREBitmapData inputValue = (FREBitmapData) args[0];
			// The bitmap data must be acquired before its size and pixel buffer are read, and it
			// is released only after the pixels have been copied.
			inputValue.acquire();

			int width = inputValue.getWidth();
			int height = inputValue.getHeight();

			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// For ARGB_8888, copyPixelsFromBuffer needs width*height*4 bytes in the buffer, e.g.
			// 40000 for a 100x100 image.
			bitmap.copyPixelsFromBuffer(inputValue.getBits());
			inputValue.release();

			Log.d(TAG, "BD Height: " + Integer.toString(bitmap.getHeight()) );
			Log.d(TAG, "BD Width: " + Integer.toString(bitmap.getWidth()) );

			PrintTask printTask = new PrintTask();
			printTask.bitmap = bitmap;
			printTask.context = context;
			printTask.execute();

			result = FREObject.newObject("start");

		} catch(Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getLocalizedMessage());
			result = null;
		}

		return result;
	}

	/**
	 * Async task for sending print job.
	 */
	class PrintTask extends AsyncTask<Void, Void, String> {
		public FREContext context;
		PrnDspA1088 printer = null;
		Bitmap bitmap ;

		public PrintTask() {}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			Log.d(TAG, "Start print" );
		}

		@Override
		protected String doInBackground(Void... params) {

			String printResult = null;
			try {

				// An exception escaping sendCommand becomes null, which onPostExecute handles like
				// any other result that is not "ok".
				printResult = sendCommand(bitmap);

			} catch (Exception e) {
				printResult = null;
				Log.d(TAG, "Print Task Exception: " + e );
			}

			return printResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// This is a reference comparison. It matches on success because sendCommand returns
			// the same interned "ok" literal; null and the error string take the else branch.
			if( result == "ok" ) {
				context.dispatchStatusEventAsync("status", "Aclas Print Finished");
			} else {
				context.dispatchStatusEventAsync("error", "Aclas Print Error");
			}

			Log.d(TAG, "End print: " + result );
		}

		/**
		 * Private method for printing the bitmap on the serial printer
		 */
		private String sendCommand(Bitmap bitmap) throws Exception {
			String returnMessage = "";

			try {
				String path = "/dev/ttyUSB0";
				printer = new PrnDspA1088(context.getActivity());
				printer.PRN_Open(path, 52);
				// Printing, cutting, the one-second sleep, recycling and closing run in this order
				// on the background thread. A failure at any step skips the rest and returns the
				// error string.
				printer.PRN_PrintBitmap(bitmap, 4);
				printer.PRN_CutPaper();
				Thread.sleep(1000);
				if (bitmap != null) {
					bitmap.recycle();
				}
				printer.PRN_Close();
				returnMessage = "ok";
			} catch(Exception e) {
				e.printStackTrace();
				Log.e(TAG, e.getLocalizedMessage());
				returnMessage = "Print Aclas Error";
			}

			return returnMessage;
		}
	}

}

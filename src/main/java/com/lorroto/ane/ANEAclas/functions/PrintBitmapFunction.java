/*
 * Prints an ActionScript bitmap on the Aclas printer as raw one-bit raster rows. The call copies
 * the BitmapData into an Android Bitmap, starts an AsyncTask and returns "start" right away. The
 * task writes one packed row per image line, then feeds, cuts and closes the printer. Its
 * post-execute step sends a status or error event back to ActionScript.
 */
package com.lorroto.ane.ANEAclas.functions;

import aclasdriver.printer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class PrintBitmapFunction implements FREFunction
{
	private static String TAG = "[ANEAclas] PrintBitmapAclas -";

	public FREContext context;
	
	public FREObject call(FREContext context, FREObject[] args)
	{
		Log.d( TAG, "true" );
		FREObject theValue = null;
		
		try
		{
			// A missing or non-bitmap first argument throws, and the call then returns null.
			FREBitmapData bitmapData = (FREBitmapData) args[0];
			bitmapData.acquire();
			Bitmap bitmap = Bitmap.createBitmap(bitmapData.getWidth(),
					bitmapData.getHeight(), Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(bitmapData.getBits());
			bitmapData.release();

			Log.d(TAG, "BD Height: " +Integer.toString(bitmap.getHeight()));
			Log.d(TAG, "BD Width: " +Integer.toString(bitmap.getWidth()));

			PrintTask task = new PrintTask();
			task.bitmap = bitmap;
			task.context = context;
			task.execute();
			
			theValue = FREObject.newObject( "start" );
		}
		catch (Exception exception)
		{
			
			exception.printStackTrace();
			Log.e( TAG, exception.getLocalizedMessage() );
		}
		
		return theValue;
	}

	class PrintTask extends AsyncTask<Void, Void, String>
	{
		public FREContext context;

		Bitmap bitmap;

		protected void onPreExecute()
		{
			super.onPreExecute();
			Log.d(TAG, "Start print");
		}

		protected String doInBackground(Void... params)
		{
			String result = null;
			try {
				result = sendCommand(bitmap);
			} catch (Exception e) {
				Log.d(TAG,"Print Task Exception: " +e);
			}

			return result;
		}

		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if(result == ""){
				context.dispatchStatusEventAsync("status","Aclas Print Finished");
			}
			else {
				context.dispatchStatusEventAsync("error","Aclas Print Error");
			}

			Log.d(TAG, "End print: " + result);
		}

		private String sendCommand(Bitmap bs) throws Exception
		{
			printer mprinter=new printer();
			try {
				mprinter.Open();

			// Raster rows are written while mode 1 is set; mode 0 is restored before the feed and
			// cut bytes.
			mprinter.SetPrintMode(1);
			mprinter.SetContrast(4);
			int height = bs.getHeight();
			int width = bs.getWidth();
			// Rounds up to whole bytes: a width of 100 gives 13 bytes, the last holding columns 96
			// to 99 and four cleared padding bits.
			int byteofline = (width + 7) / 8;
			// One buffer is reused for every row, which is why each bit is explicitly cleared as
			// well as set.
			byte[] BitMapBuf = new byte[byteofline];
			int[] tmpbuf = new int[width];
			// Send the image line by line, one bit per pixel, black pixels set
			for (int ki = 0; ki < height;ki++){
				bs.getPixels(tmpbuf, 0, width, 0, ki, width, 1);
				for (int j = 0; j < width; j+=8){
					for (int k = 0; k < 8; k++){
						if (j + k < width && tmpbuf[j + k] == Color.BLACK){
							// Pixel j + k maps to byte j / 8, leftmost pixel in the high bit: j =
							// 8, k = 3 sets mask 0x10 in byte 1. Only exact opaque black prints.
							BitMapBuf[j / 8] |= 0x80 >> k;
						} else {
							BitMapBuf[j / 8] &= ~(0x80 >> k);
						}
					}
				}
				mprinter.Write(BitMapBuf);
			}

			Thread.sleep(100);
			mprinter.SetPrintMode(0);
			byte[] cutcmd = {0x1d, 0x56, 0x00};
			byte[] halfcutcmd = {0x1d, 0x56, 0x01};
			byte[] tmpfeed = {0x0d,0x0a};
			for (int i = 0;i < 10;i++) {
				mprinter.Write(tmpfeed);
			}
			// Runs once: 30 more line feeds, the half cut, then the full cut.
			for (int i = 0;i < 1;i++){

				for(int k=0;k<30;k++) {
					mprinter.Write(tmpfeed);
				}
				if (i == 0){
					mprinter.Write(halfcutcmd);
				}
				mprinter.Write(cutcmd);
			}

			Thread.sleep(1000);

			if (bs != null){
                bs.recycle();
            }
			mprinter.Close();
			return "";
			} catch (Exception ex) {

				ex.printStackTrace();
				Log.e(TAG, ex.getLocalizedMessage());
				// A failure after opening still tries to close the printer, and the returned error
				// text makes onPostExecute send the error event.
				try { mprinter.Close(); } catch (Exception closing) { closing.printStackTrace(); }
				return "Print Aclas Error";
			}
		}


	}
}

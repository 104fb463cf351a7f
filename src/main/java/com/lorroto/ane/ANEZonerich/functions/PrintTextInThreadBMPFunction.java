/*
 * Renders a semicolon-separated receipt script into a 576-pixel-wide image on a background thread,
 * prints it on the device at /dev/ttyUSB0, and reports the outcome as a status event on the
 * extension context. call copies its arguments into fields, marks a run as busy, starts the worker
 * and returns "start" at once. The worker measures the image height in one pass over the script,
 * then draws the optional logo, the text lines and any UPC-A or EAN-13 barcode in a second pass.
 * It thresholds the image to black and white, writes it as a BMP file and prints that file. Status
 * fields are written through the handler, and dispatchPrintStatus is posted after them, so the
 * event carries the final values.
 */
package com.lorroto.ane.ANEZonerich.functions;

import a1088sdk.PrnDspA1088;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.bitmap.monochrome.BitmapConvertor;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

public class PrintTextInThreadBMPFunction implements FREFunction 
{
	/**
	 * Script tokens separated by ";", either command words or text lines; read only by the worker.
	 */
	private String printString;
	/**
	 * Filesystem path of an optional logo image; if no file exists there, the logo is skipped.
	 */
	private String logoUrl;
	private static String TAG = "[ANEZonerich] PrintZonerichText -";
	
	/**
	 * Opaque ARGB colours, used for the canvas background, the paint and barcode modules.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;
	
	PrnDspA1088 printer = null;
	
	/**
	 * Created in call, so posted runnables run on the thread that invoked call, in the order they
	 * were posted.
	 */
	private Handler mHandler = null;
	boolean m_bThreadExit = false;
    /**
     * Volatile because call reads it on its own thread while the worker clears it when it
     * finishes.
     */
    volatile boolean m_bThreadRunning = false;
    /**
     * Printer result shared with the posted runnables that build the status message.
     */
    int nRet = 0;
    
    private Activity appActivity;
    
    /**
     * Event code and text sent by dispatchPrintStatus; they start as error values and are
     * overwritten after a run.
     */
    private String return_status_type;
    private String return_message;
    private String return_status = "ok";
    
    public FREContext 			context;

    
	@Override
	public FREObject call(final FREContext context, FREObject[] args) 
	{
		Log.d(TAG, "true");
		// one print at a time: the worker reads and writes this function's fields
		if (m_bThreadRunning) {
			return null;
		}
		FREObject result = null;
		this.context = context;
		try 
		{
			printString = args[0].getAsString();
			logoUrl = args[1].getAsString();
			
			m_bThreadExit = false;
	        mHandler = new Handler();
	        appActivity = context.getActivity();
	        
	        return_status_type = "error";
	        return_message = "Zonerich Print Error";
	        return_status = "error";
			
	        // Set before the thread starts so a second call made before the worker runs is already
	        // refused.
	        m_bThreadRunning = true;
			
	        new Thread(new Runnable() 
	        {
				@Override
	            public void run() 
				{
					m_bThreadRunning = true;
					
					try
					{
						int receiptwide    = 576;
								
						int y_pixel = 30;
								
						int normalTextSize = 20;
						int bigTextSize    = 40;
								
						String upcText = "";
						String ean13Text = "";
								
						int textSize = normalTextSize;
								
						// A barcode command takes the next token as its value and skips the three
						// after that as well.
						String[] subElement = printString.split(";");
							
						// First pass: measure the receipt height
						for (int i = 0; i < subElement.length; i++) 
						{
							if (subElement[i].toString().equals("commandstylenormal"))
								continue;
							
							if (subElement[i].toString().equals("commandstylebold"))
								continue;
									
							if (subElement[i].toString().equals("commandsizenormal"))
							{
								textSize = normalTextSize;
								continue;
							}
									
							if (subElement[i].toString().equals("commandupc"))
							{
								upcText = subElement[i+1].toString();
								y_pixel += 90 + 30;
								// With the loop increment, scanning resumes five tokens after the
								// command; each barcode reserves 120 pixels.
								i = i + 4;
								continue;
							}
									
							if (subElement[i].toString().equals("commandean13"))
							{
								ean13Text = subElement[i+1].toString();
								y_pixel += 90 + 30;
								i = i + 4;
								continue;
							}
									
							if (subElement[i].toString().equals("commandsizebig"))
							{
								textSize = bigTextSize;
								continue;
							} 
							else 
							{
								y_pixel += textSize + 8;
							}
						}
							
						// Bottom margin; the second pass starts 80 pixels down, after the logo
						// area, and this extra space covers that offset.
						y_pixel += 70 + 20;
								
						Bitmap bitmap;
						
						Typeface normalType;
						Typeface boldType;
								
						// If creating the monospace typefaces throws, the default family is used
						// instead.
						try 
						{
							normalType = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
							boldType = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD); 
						} 
						catch (Exception ex) 
						{
							normalType = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
							boldType = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); 
						}
						
						bitmap = Bitmap.createBitmap(receiptwide, y_pixel, Bitmap.Config.ARGB_8888) ;
								
						Canvas TextCanvas = new Canvas(bitmap);
						TextCanvas.drawColor(WHITE);
								
						Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
						mPaint.setColor(BLACK);
									
						File mFile = new File(logoUrl);
								
                            if (mFile.exists()) 
                            {
                            	Log.d(TAG, "Logo print: " + mFile.getAbsolutePath() + " : " + mFile.canRead() + " : " + mFile.length());
                            	BitmapFactory.Options options = new BitmapFactory.Options();
                            	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            	// decodeFile returns null for a file it cannot decode, so the next
                            	// line throws and the outer catch reports an error status.
                            	Bitmap logoBitmap = BitmapFactory.decodeFile(logoUrl, options);

                            	Log.d(TAG, "Logo print: " + logoBitmap.getHeight() + " x " + logoBitmap.getWidth());
                            	
                            	// Logo is drawn at its own size, 100 pixels from the left, at the
                            	// top of the receipt.
                            	TextCanvas.drawBitmap(logoBitmap, 100, 0, mPaint);
                            }
								
						y_pixel = 80;
						// lines before any size command take the normal size, as in the first pass
						textSize = normalTextSize;
								
						// Second pass: draw the text lines
						for (int i = 0; i < subElement.length; i++) 
						{
							if (subElement[i].toString().equals("commandstylenormal"))
							{
								mPaint.setTypeface(normalType);
								continue; 
							}
									
							if (subElement[i].toString().equals("commandstylebold"))
							{
								mPaint.setTypeface(boldType);
								continue;
							}
									
							if (subElement[i].toString().equals("commandsizenormal"))
							{
								mPaint.setTextSize(normalTextSize);
								textSize = normalTextSize;
								continue;
							}
									
							if (subElement[i].toString().equals("commandsizebig"))
							{
								mPaint.setTextSize(bigTextSize);
								textSize = bigTextSize;
								continue;
							}
									
							if (subElement[i].toString().equals("commandupc"))
							{
								i = i + 4;
								continue;
							}
									
							if (subElement[i].toString().equals("commandean13"))
							{
								// No continue is needed here: the else below is only for text
								// lines, so the command and its four following tokens are skipped.
								i = i + 4;
							} 
							else 
							{
								y_pixel += textSize + 8;
										
								String textToPrint = subElement[i];
									
								TextCanvas.drawText(textToPrint, 0, y_pixel, mPaint);
							}
						}
									
						// The barcode goes under the text, 100 pixels from the left, with its
						// value printed below it at x 200.
						if (upcText != "")
						{
							y_pixel += 30;								

							try
							{
								Bitmap upcabarcodebitmap;
																		
								// A null result from encodeAsBitmap makes the following calls
								// throw; the catch absorbs that and the barcode is left out.
								upcabarcodebitmap = encodeAsBitmap(upcText, BarcodeFormat.UPC_A, 340, 80);
										
								TextCanvas.drawBitmap(upcabarcodebitmap, 100, y_pixel, mPaint);
																		
								y_pixel += upcabarcodebitmap.getHeight() + 20;
										
								TextCanvas.drawText(upcText, 200, y_pixel, mPaint);
								
									
							} 
							catch (Exception e) 
							{
								e.printStackTrace();
							}
						}
									
						if (ean13Text != "")
						{
							y_pixel += 30;								

							try
							{
								Bitmap ean13barcodebitmap;
																		
								ean13barcodebitmap = encodeAsBitmap(ean13Text, BarcodeFormat.EAN_13, 340, 80);
										
								TextCanvas.drawBitmap(ean13barcodebitmap, 100, y_pixel, mPaint);
										
								y_pixel += ean13barcodebitmap.getHeight() + 20;
										
								TextCanvas.drawText(ean13Text, 200, y_pixel, mPaint);
								
							} 
							catch (Exception e) 
							{
								e.printStackTrace();
							}
						}
                            
						bitmap = toBWBitmap(bitmap);
                     
						// The image passes through this file: it is written there in BMP form, and
						// the printer reads it from this path.
						File imageFile = new File(Environment.getExternalStorageDirectory() + File.separator + "qwickserve" + File.separator + "zonerich_print.bmp");
						new BitmapConvertor().convertBitmap(bitmap, imageFile);
						
						Log.e(TAG, "Printing Zonerich: " + bitmap.getWidth() + "x" + bitmap.getHeight());
						
						String prnPortPath = "/dev/ttyUSB0";
						
						printer = new PrnDspA1088(appActivity);
					    printer.PRN_Open(prnPortPath,51,2);
				                
						nRet = 0;
						
						// nRet keeps the lowest result, so any failed printer call fails the print.
						nRet = Math.min(nRet, printer.PRN_PrintBMPFile(imageFile.getAbsolutePath(), 4));
				       		                
						nRet = Math.min(nRet, printer.PRN_LineFeed(3));
						nRet = Math.min(nRet, printer.PRN_CutPaper());
						printer.PRN_Close();
				                
						Thread.sleep(1000);
						if (bitmap != null) 
						{
							bitmap.recycle();
						}
								
						Log.d(TAG, "Zonerich Print Status: " + nRet);
						
						
						// Negative results become an error event carrying the code; others become
						// a status event with "OK" plus the code.
						if (nRet < 0)
						{
							mHandler.post(new Runnable() {
								@Override
								public void run() 
								{
									return_status_type = "error";
									return_message     = Integer.toString(nRet);
								}
							});
						} 
						else 
						{
							mHandler.post(new Runnable() {
								@Override
								public void run() 
								{
									return_status_type = "status";
									return_message     = "OK" + nRet;
									return_status 	   = "ok";
								}
							});
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
						if (printer != null) printer.PRN_Close();
						// This runnable dispatches an error event itself, before the dispatch
						// posted at the end of run.
						mHandler.post(new Runnable() {
							@Override
							public void run() 
							{
								return_status_type = "error";
								return_message = "Zonerich Print Error";
								return_status = "error";
								
								dispatchPrintStatus();
							}
						});
					}
					
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
					
					// Cleared before the final dispatch is posted, so by the time the event is
					// sent a new call is accepted.
					m_bThreadRunning = false;
					
					mHandler.post(new Runnable() {
                        @Override
                        public void run() 
                        {
                        	dispatchPrintStatus();
                        }
                    });	
				}
	        }).start();
			
	        // Only the start is reported here; the print result arrives later as a status event.
	        result = FREObject.newObject("start");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.e(TAG, e.getLocalizedMessage());
			// Sends whatever the status fields hold, since the worker never started.
			dispatchPrintStatus();
		}
		return result;
	}
	
	private void dispatchPrintStatus()
	{
		context.dispatchStatusEventAsync(return_status_type, return_message);
	}
	
	/**
	 * Builds an ARGB bitmap from a ZXing BitMatrix, one pixel per matrix cell, black where the
	 * cell is set. It returns null for null contents or for contents the chosen format rejects
	 * with IllegalArgumentException. The requested size is passed to the writer, and the bitmap
	 * takes the matrix's actual width and height.
	 */
	Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException
	{
        String contentsToEncode = contents;
        if (contentsToEncode == null) {
            return null;
        }
        Map<EncodeHintType,Object> hints = null;
        // A character set hint is added only when guessAppropriateEncoding finds one; otherwise
        // hints stay null and the writer uses its defaults.
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) 
        {
            hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = null;
        
        try 
        {
            result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
        } 
        catch (IllegalArgumentException iae) 
        {
            // Contents cannot be encoded in this format
            return null;
        }
        
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) 
        {
            // Pixels are laid out row by row, so cell (x, y) lands at index y * width + x.
            int offset = y * width;
            for (int x = 0; x < width; x++) 
            {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        
        Bitmap bitmap  = null;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
	
	/**
	 * Returns "UTF-8" as soon as a character above 0xFF is found, otherwise null, so Latin-1
	 * content gets no hint.
	 */
	private String guessAppropriateEncoding(CharSequence contents) 
    {
        for (int i = 0; i < contents.length(); i++) 
        {
            if (contents.charAt(i) > 0xFF) 
            {
                return "UTF-8";
            }
        }
        return null;
    }
        
	// Thresholds every pixel to pure black or pure white
	private Bitmap toBWBitmap(Bitmap source) 
    {
    	int sourceWidth = source.getWidth();
    	int sourceHeight = source.getHeight();
    	
		// A new bitmap is filled; the source is left unchanged.
		Bitmap bwBitmap = Bitmap.createBitmap(sourceWidth, sourceHeight, Bitmap.Config.ARGB_8888);

        int i , j , pt_color ;
        
        for (j=0 ; j < bwBitmap.getWidth() ; j++) 
        {
			for (i=0 ; i < bwBitmap.getHeight() ; i++) 
			{
         
				pt_color = source.getPixel(j,i);
				
				// The packed ARGB pixel is compared as a plain int with opaque rgb(219, 219, 219):
				// values at or below it become black, values above it white.
				if (pt_color <= Color.rgb(219, 219, 219))
				   bwBitmap.setPixel(j, i, Color.rgb(0, 0, 0));
				else
					bwBitmap.setPixel(j, i, Color.rgb(255, 255, 255));
            }
		}

		return bwBitmap;
	}
	
}

/*
 * Lays out a receipt from a semicolon-separated token string as an image and prints it on a
 * background AsyncTask. call gives the token string, a logo file path and the FREContext to a new
 * task and returns "start". sendCommand measures the height in a first pass over the tokens, then
 * draws the logo, the text lines and at most one UPC-A and one EAN-13 barcode on a 576-pixel-wide
 * canvas. It thresholds the canvas to black and white and sends it to the printer. onPostExecute
 * turns the returned string into a "status" or "error" event.
 */
package com.lorroto.ane.ANEZonerich.functions;

import a1088sdk.PrnDspA1088;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * PrintTextFunction.java
 *
 * FREFunction for printing text using the Zonerich Thermal Printer
 *
 */
public class PrintTextFunction implements FREFunction
{
	private static String TAG = "[ANEZonerich] PrintZonerichText -";

	public FREContext context;

	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		Log.d(TAG, "true" );

		FREObject result = null;

		try {

			// Both arguments are needed; a missing one throws here, is caught below, and call
			// returns null without starting a task.
			String zplCommands = args[0].getAsString();
			String logoUrl = args[1].getAsString();

			PrintTask printTask = new PrintTask();
			printTask.printString = zplCommands;
			printTask.logoUrl = logoUrl;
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
		String printString ;
		String logoUrl;
		PrnDspA1088 printer = null;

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

				printResult = sendCommand(printString);

			} catch (Exception e) {
				printResult = null;
				Log.d(TAG, "Print Task Exception: " + e );
			}

			return printResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Only the "ok" literal returned on success matches. A negative-code string and the
			// fixed error string both give the generic error event, and the code itself is not
			// passed on.
			if( result == "ok" ) {
				context.dispatchStatusEventAsync("status", "Zonerich Print Finished");
			} else {
				context.dispatchStatusEventAsync("error", "Zonerich Print Error");
			}

			Log.d(TAG, "End print: " + result );
		}

		/**
		 * Private method for rendering the text to a bitmap and printing it on the serial printer
		 */
		private String sendCommand(String data) throws Exception {
			String returnMessage = "";
			try {
				int receiptwide = 576;
				int receiptheight = 30;
				int normalTextSize = 20;
				int bigTextSize = 40;
				int textSize = normalTextSize;
				int textY = 0;
				String upctoprint = "";
				String ean13toprint = "";
				// Each token is either a command (commandstylenormal, commandstylebold,
				// commandsizenormal, commandsizebig, commandupc, commandean13) or a line of text.
				// The tokens are walked twice, once to size the bitmap and once to draw, so both
				// passes must skip the same tokens.
				String[] thermaltextcontent = data.split(";");

				// In the first pass each text line adds the current size plus 8 and each barcode
				// command adds 120. For example, "commandsizebig;TOTAL;commandsizenormal;Item"
				// gives 30 + 48 + 28 = 106, and 196 after the 90 added below.
				for (int tempsc = 0; tempsc < thermaltextcontent.length; tempsc++) {
					if (!(thermaltextcontent[tempsc].toString().equals("commandstylenormal") || thermaltextcontent[tempsc].toString().equals("commandstylebold"))) {

						if (thermaltextcontent[tempsc].toString().equals("commandsizenormal")) {
							textSize = normalTextSize;
						} else if (thermaltextcontent[tempsc].toString().equals("commandupc")) {
							// The token after the command holds the barcode value. The jump of 4
							// plus the loop increment passes over the command and the four tokens
							// after it. A later command of the same kind replaces the value, and a
							// command in last place makes this read throw, which fails the whole
							// print.
							upctoprint = thermaltextcontent[tempsc + 1].toString();
							receiptheight += 120;
							tempsc = tempsc + 4;
						} else if (thermaltextcontent[tempsc].toString().equals("commandean13")) {
							ean13toprint = thermaltextcontent[tempsc + 1].toString();
							receiptheight += 120;
							tempsc = tempsc + 4;
						} else if (thermaltextcontent[tempsc].toString().equals("commandsizebig")) {
							textSize = bigTextSize;
						} else {
							receiptheight += (textSize + 8);
						}
					}
				}
				receiptheight = receiptheight + 90;

				Typeface normaltf = null;
				Typeface boldtf = null;
				try {
					normaltf = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
					boldtf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
				} catch (Exception e) {
					normaltf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
					boldtf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
				}

				Bitmap textBitmap = Bitmap.createBitmap(receiptwide, receiptheight, Bitmap.Config.ARGB_8888);
				Canvas TextCanvas = new Canvas(textBitmap);
				TextCanvas.drawColor(Color.WHITE);
				Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				mPaint.setColor(Color.BLACK);

				File logoImg = new File(logoUrl);
				// Text starts 80 pixels down whether or not a logo exists, so the logo's own
				// height is never measured. If the path does not exist, the logo is simply left
				// out.
				if (logoImg.exists()) {

					Log.d(TAG, "Logo print: " + logoImg.getAbsolutePath() + " : " + logoImg.canRead() + " : " + logoImg.length());
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap bitmap = BitmapFactory.decodeFile(logoUrl, options);

					Log.d(TAG, "Logo print: " + bitmap.getHeight() + " x " + bitmap.getWidth() );

					TextCanvas.drawBitmap(bitmap, 100, 0, mPaint);
					textY = 80;
				} else {
					textY = 80;
				}
				// lines before any size command take the normal size, as in the measuring pass
				textSize = normalTextSize;

				// In the second pass each text line moves the baseline down by size plus 8 and
				// then draws at x 0. In the example above the two lines sit at baselines 128 and
				// 156.
				for (int tempsc = 0; tempsc < thermaltextcontent.length; tempsc++) {
					if (thermaltextcontent[tempsc].toString().equals("commandstylenormal")) {
						mPaint.setTypeface(normaltf);
					} else if (thermaltextcontent[tempsc].toString().equals("commandstylebold")) {
						mPaint.setTypeface(boldtf);
					} else if (thermaltextcontent[tempsc].toString().equals("commandsizenormal")) {
						mPaint.setTextSize(normalTextSize);
						textSize = normalTextSize;
					} else if (thermaltextcontent[tempsc].toString().equals("commandsizebig")) {
						mPaint.setTextSize(bigTextSize);
						textSize = bigTextSize;
					} else if (thermaltextcontent[tempsc].toString().equals("commandupc")) {
						tempsc = tempsc + 4;
					} else if (thermaltextcontent[tempsc].toString().equals("commandean13")) {
						tempsc = tempsc + 4;
					} else {
						textY += (textSize + 8);
						String textToPrint = thermaltextcontent[tempsc];
						TextCanvas.drawText(textToPrint, 0, textY, mPaint);
					}
				}
				// This block runs only if a commandupc token set a value. The barcode is drawn 30
				// pixels below the last baseline, and its digits go 20 pixels under it at x 200.
				// An exception here skips only the rest of this barcode.
				if (upctoprint != "") {
					textY += 30;
					try {
						Bitmap upcabarcodebitmap = encodeAsBitmap(upctoprint, BarcodeFormat.UPC_A, 340, 80);
						TextCanvas.drawBitmap(upcabarcodebitmap, 100, textY, mPaint);

						textY += (upcabarcodebitmap.getHeight() + 20);
						TextCanvas.drawText(upctoprint, 200, textY, mPaint);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The EAN-13 block uses the same layout as the UPC-A block and goes below it when
				// both are present.
				if (ean13toprint != "") {
					textY += 30;
					try {
						Bitmap ean13barcodebitmap = encodeAsBitmap(ean13toprint, BarcodeFormat.EAN_13, 340, 80);
						TextCanvas.drawBitmap(ean13barcodebitmap, 100, textY, mPaint);

						textY += (ean13barcodebitmap.getHeight() + 20);
						TextCanvas.drawText(ean13toprint, 200, textY, mPaint);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The anti-aliased drawing is reduced to pure black and white before it is sent to
				// the printer.
				textBitmap = toBWBitmap(textBitmap);

				Log.e(TAG, "Printing Zonerich: " + textBitmap.getWidth() + "x" + textBitmap.getHeight());

				Bitmap resized = textBitmap;

				Log.e(TAG, "Printing Zonerich: " + resized.getWidth() + "x" + resized.getHeight());

				String path = "/dev/ttyUSB0";
				printer = new PrnDspA1088(context.getActivity());
				printer.PRN_Open(path, 51, 2);
				// The results are folded with Math.min, so e.g. results 0, -2 and 0 leave -2.
				int nRet = printer.PRN_PrintBitmap(resized, 4, 0);
				nRet = Math.min(nRet, printer.PRN_LineFeed(3));
				nRet = Math.min(nRet, printer.PRN_CutPaper());
				printer.PRN_Close();
				Thread.sleep(1000);
				if (resized != null)
				{
					resized.recycle();
				}

				// Any negative printer code fails the print. It is returned as text, so
				// onPostExecute reports it as an error.
				if( nRet < 0 ) {
					returnMessage = Integer.toString(nRet);
				} else {
					returnMessage = "ok";
				}
			} catch(Exception e) {
				e.printStackTrace();
				Log.e(TAG, e.getLocalizedMessage());
				// If a step after the printer was created throws, the port is closed here and a
				// fixed error string is returned.
				if (printer != null) printer.PRN_Close();
				returnMessage = "Print Zonerich Error";
			}

			return returnMessage;
		}

		/**
		 * Barcodes are rendered the same way as in the bitmap thread function: set BitMatrix
		 * modules become black pixels row by row, and the Bitmap is sized from the matrix.
		 */
		Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {

			if (contents == null) {
				return null;
			}
			Map<EncodeHintType, Object> hints = null;
			String encoding = guessAppropriateEncoding(contents);
			if (encoding != null) {
				hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
				hints.put(EncodeHintType.CHARACTER_SET, encoding);
			}
			MultiFormatWriter writer = new MultiFormatWriter();

			BitMatrix result;
			try {
				result = writer.encode(contents, format, img_width, img_height, hints);
			} catch (IllegalArgumentException iae) {
				// Unsupported format
				return null;
			}

			int width = result.getWidth();
			int height = result.getHeight();
			int[] pixels = new int[width * height];

			for (int y = 0; y < height; y++) {
				int offset = y * width;
				for (int x = 0; x < width; x++) {
					pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
				}
			}
			Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			b.setPixels(pixels, 0, width, 0, 0, width, height);
			return b;
		}

		/**
		 * UTF-8 is requested only when some char is above 0xFF, so plain digits do not trigger it.
		 */
		private String guessAppropriateEncoding(CharSequence contents) {
			for (int i = 0; i < contents.length(); i++) {
				if (contents.charAt(i) > 0xFF) {
					return "UTF-8";
				}
			}
			return null;
		}

		/**
		 * Each packed pixel is compared with 0xFFDBDBDB as a signed int. On this opaque white
		 * canvas, a red channel below 219 gives black and above 219 gives white, so lighter
		 * anti-aliased edges drop out. A new bitmap is returned and the source is not changed.
		 */
		private Bitmap toBWBitmap(Bitmap _bmp) {

			int w = _bmp.getWidth();
			int h = _bmp.getHeight();
			Bitmap bwBitmap = Bitmap.createBitmap(w, h, _bmp.getConfig());

			for (int x = 0; x < bwBitmap.getWidth(); ++x) {
				for (int y = 0; y < bwBitmap.getHeight(); ++y) {

					if (_bmp.getPixel(x, y) <= Color.rgb(219, 219, 219)) {
						bwBitmap.setPixel(x, y, Color.rgb(0, 0, 0));
					} else {
						bwBitmap.setPixel(x, y, Color.rgb(255, 255, 255));
					}
				}
			}

			return bwBitmap;
		}

		private static final int WHITE = Color.WHITE;
		private static final int BLACK = Color.BLACK;
	}

}

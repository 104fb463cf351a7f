/*
 * An FRE extension function takes a text payload and a logo file path from the AIR side. It hands
 * them to a background task and returns "start" at once. The task opens the Aclas printer and, if
 * the logo file exists, renders the logo into a 576x96 black-and-white raster sent row by row. It
 * then walks the semicolon-separated payload, writing style commands, barcodes or text lines, and
 * finally feeds paper and cuts. The outcome comes back as a status or error event on the
 * FREContext, chosen by the string the task returns.
 */
package com.lorroto.ane.ANEAclas.functions;

import aclasdriver.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class PrintTextEpsonFunction implements FREFunction {
	private static String TAG = "[ANEAclas] PrintAclasText -";

	public FREContext context;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		Log.d(TAG, "true");

		FREObject result = null;

		try {

			// The first argument is the payload and the second the logo path; a missing argument
			// throws here, so no task starts and null is returned.
			String printString = args[0].getAsString();
			String logoUrl = args[1].getAsString();

			// The task receives the call's context so onPostExecute can still dispatch events
			// after call has returned.
			PrintTask printTask = new PrintTask();
			printTask.printString = printString;
			printTask.logoUrl = logoUrl;
			printTask.context = context;
			printTask.execute();

			// This is returned before any printing happens; success or failure arrives later as an
			// event.
			result = FREObject.newObject("start");

		} catch (Exception e) {
			e.printStackTrace();

			Log.e(TAG, e.getLocalizedMessage());
		}

		return result;
	}

	// PrintTask
	class PrintTask extends AsyncTask<Void, Void, String> {

		public FREContext context;
		String printString;
		String logoUrl;

		public PrintTask() {
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			Log.d(TAG, "Start print");
		}

		@Override
		protected String doInBackground(Void... params) {

			String result = null;

			try {

				result = sendCommand(printString);

			} catch (Exception e) {
				Log.d(TAG, "Print Task Exception: " + e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			// The reference comparison matches because sendCommand returns the same interned
			// literal "ok"; any other value, including null, dispatches the error event.
			if (result == "ok") {
				this.context.dispatchStatusEventAsync("status", "Aclas Print Finished");

			} else {
				this.context.dispatchStatusEventAsync("error", "Aclas Print Error");
			}

			Log.d(TAG, "End print: " + result);
		}

		private String sendCommand(String printString) throws Exception {
			String result;

			printer mprinter = new printer();
			try {
				// The printer is opened before any Write; both the success and failure paths close
				// it.
				mprinter.Open();
				File file = new File(logoUrl);
				// A width of 576 gives exactly 72 bytes per raster row, and the bitmap is created
				// even without a logo so it can be recycled at the end.
				Bitmap bitmap = Bitmap.createBitmap(576, 96, Bitmap.Config.ARGB_8888);
				if (file.exists()) {
					Log.d(TAG, "Logo print: " + file.getAbsolutePath() + " : " + file.canRead() + " : " + file.length());
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					// decodeFile returns null for an unreadable image, so the next line throws and
					// the job ends in the error path.
					Bitmap bm = BitmapFactory.decodeFile(logoUrl, options);
					Log.d(TAG, "Logo print: " + bm.getHeight() + " x " + bm.getWidth());
					Canvas TextCanvas = new Canvas(bitmap);
					TextCanvas.drawColor(Color.WHITE);
					Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					mPaint.setColor(Color.BLACK);
					// The logo is drawn 100 pixels from the left on a white canvas; any part
					// beyond 576x96 is cropped.
					TextCanvas.drawBitmap(bm, 100, 0, mPaint);
					bitmap = toBWBitmap(bitmap);

					// Raster rows are written in print mode 1, and mode 0 is set again before the
					// text.
					mprinter.SetPrintMode((byte) 1);
					mprinter.SetContrast(0x6);
					Thread.sleep(100);
					int picHeight = bitmap.getHeight();
					int picWidth = bitmap.getWidth();
					byte[] mbytesEpson = new byte[picWidth / 8];
					int[] mpixes = new int[picWidth];

					// send the logo one row at a time, 8 pixels per byte, black pixels set
					for (int i = 0; i < picHeight; i++) {

						bitmap.getPixels(mpixes, 0, picWidth, 0, i, picWidth, 1);

						// The stride of 8 relies on the width being a multiple of 8, which the
						// fixed 576 guarantees.
						for (int j = 0; j < picWidth; j += 8) {
							for (int m = 0; m < 8; m++) {
								if (mpixes[j + m] == Color.BLACK) {
									// Pixel m of each group maps to bit 0x80 >> m, so m=0 sets
									// 0x80 and m=7 sets 0x01; the else branch clears bits because
									// the buffer is reused across rows.
									mbytesEpson[j / 8] |= (0x80 >> m);
								} else {
									mbytesEpson[j / 8] &= (~(0x80 >> m));
								}
							}
						}

						mprinter.Write(mbytesEpson);
					}
				}
				Thread.sleep(100);
				mprinter.SetPrintMode((byte) 0);
				mprinter.SetContrast(0x6);
				byte[] cmGS = new byte[] { (byte) 0x1B, (byte) 0x21, (byte) 0x00 }; // text normal
				byte[] cmdB2 = new byte[] { (byte) 0x1B, (byte) 0x21, (byte) 0xB0 }; // text big
				byte[] endl = new byte[] { (byte) 0x0A }; // end line
				byte[] cmdB3 = new byte[] { (byte) 0x1B, (byte) 0x6b, (byte) 0x00 };
				byte[] cmdB4 = new byte[] { (byte) 0x1B, (byte) 0x6b, (byte) 0x00 };
				byte[] cmdB5 = new byte[] { (byte) 0x1B, (byte) 0x6b, (byte) 0x00 };
				// split drops trailing empty tokens, so a payload ending in ";" adds no extra
				// blank line.
				String[] val = printString.split(";");

				for (int i = 0; i < val.length; i++) {

					if (val[i].toString().equals("commandstylenormal") || val[i].toString().equals("commandstylebold")) {
						// style commands are ignored
					} else if (val[i].toString().equals("commandsizenormal")) {

						mprinter.Write(cmGS);

					} else if (val[i].toString().equals("commandupc")) {

						// A barcode keyword consumes the following token as its data; if the
						// keyword is the last token, val[i + 1] throws and the job ends with the
						// error result.
						byte[] bval3 = to_upca_byte(val[i + 1].toString());
						// The GS h, GS H and GS w bytes set the barcode's height, text position
						// and module width before the barcode itself.
						byte[] tmpcmdb3 = new byte[] { (byte) 0x1d, (byte) 0x68, (byte) 0x41 };
						byte[] tmpcmdb4 = new byte[] { (byte) 0x1d, (byte) 0x48, (byte) 0x3 };
						byte[] tmpcmdb5 = new byte[] { (byte) 0x1d, (byte) 0x77, (byte) 0x3 };
						mprinter.Write(tmpcmdb3);
						mprinter.Write(tmpcmdb4);
						mprinter.Write(tmpcmdb5);

						mprinter.Write(bval3);
						mprinter.Write(endl);
						i++;

					} else if (val[i].toString().equals("commandean13")) {

						byte[] bval4 = to_ean13_byte(val[i + 1].toString());
						byte[] tmpcmdb3 = new byte[] { (byte) 0x1d, (byte) 0x68, (byte) 0x41 };
						byte[] tmpcmdb4 = new byte[] { (byte) 0x1d, (byte) 0x48, (byte) 0x3 };
						byte[] tmpcmdb5 = new byte[] { (byte) 0x1d, (byte) 0x77, (byte) 0x3 };
						mprinter.Write(tmpcmdb3);
						mprinter.Write(tmpcmdb4);
						mprinter.Write(tmpcmdb5);
						mprinter.Write(bval4);
						mprinter.Write(endl);
						i++;

					} else if (val[i].toString().equals("commandsizebig")) {
						mprinter.Write(cmdB2);

					} else {
						// The token is split into single characters, and to_byte length-prefixes
						// each one, so "AB" becomes 0,0,0,1,'A',0,0,0,1,'B'.
						String[] mystring = val[i].toString().split("(?!^)");
						byte[] bval5 = to_byte(mystring);
						mprinter.Write(bval5);
						mprinter.Write(endl);

					}

				}
				Thread.sleep(100);
				byte[] cutcmd = new byte[] { 0x1d, 0x56, 0x0 };
				byte[] halfcutcmd = new byte[] { 0x1d, 0x56, 0x1 };
				byte[] tmpfeed = new byte[2];
				tmpfeed[0] = 0x0D;
				tmpfeed[1] = 0x0A;
				// Ten CR LF feeds are sent, then the single pass below adds thirty more before the
				// half-cut and full-cut commands.
				for (int n = 0; n < 10; n++) {
					mprinter.Write(tmpfeed);
				}
				for (int cutlines = 0; cutlines < 1; cutlines++) {
					for (int feedlines = 0; feedlines < 30; feedlines++) {
						tmpfeed = new byte[] { 0x0D, 0x0A };
						mprinter.Write(tmpfeed);
					}
					if (cutlines == 0) {
						mprinter.Write(halfcutcmd);
					}
					mprinter.Write(cutcmd);
				}
				Thread.sleep(200);
				if (bitmap != null) {
					bitmap.recycle();
				}

				// An exception before this line is caught below, which sets the error string and
				// closes the printer there.
				mprinter.Close();

				result = "ok";
			} catch (Exception e) {

				e.printStackTrace();

				Log.e(TAG, e.getLocalizedMessage());
				// Close is wrapped so that a failure while closing cannot replace the error result
				// below.
				try { mprinter.Close(); } catch (Exception closing) { closing.printStackTrace(); }

				result = "Print Aclas Error";

			}
			return result;
		}

		/**
		 * Each string's default-charset bytes are preceded by their byte count as a 4-byte
		 * big-endian int, the ByteBuffer default order.
		 */
		public byte[] to_byte(String[] strs) {
			ArrayList<Byte> bytes = new ArrayList<Byte>();
			for (String str : strs) {
				int len = str.getBytes().length;
				ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
				bb.putInt(len);
				byte[] result = bb.array();
				for (byte m : result)
					bytes.add(Byte.valueOf(m));
				byte[] testar = str.getBytes();
				for (byte c : testar)
					bytes.add(Byte.valueOf(c));
			}
			byte[] ret = new byte[bytes.size()];
			for (int i = 0; i < bytes.size(); i++) {
				ret[i] = bytes.get(i).byteValue();
			}
			return ret;
		}

		/**
		 * Builds GS k 0, then every character except the last, a NUL terminator and CR LF, so a
		 * 12-digit input sends 11 digits; an empty input makes substring throw.
		 */
		private byte[] to_upca_byte(String strs) {
			ArrayList<Byte> bytes = new ArrayList<Byte>();
			bytes.add(Byte.valueOf((byte) 0x1d));
			bytes.add(Byte.valueOf((byte) 0x6b));
			bytes.add(Byte.valueOf((byte) 0x0));
			String barcode = strs.substring(0, strs.length() - 1);
			byte[] testar = barcode.getBytes();
			for (byte c : testar)
				bytes.add(Byte.valueOf(c));
			bytes.add(Byte.valueOf((byte) 0x0));
			bytes.add(Byte.valueOf((byte) 0xd));
			bytes.add(Byte.valueOf((byte) 0xa));
			System.out.println(bytes.toString());
			byte[] ret = new byte[bytes.size()];
			for (int i = 0; i < bytes.size(); i++) {
				ret[i] = bytes.get(i).byteValue();
			}
			return ret;
		}

		/**
		 * Same framing as to_upca_byte, but with barcode type 2 and the whole input string kept.
		 */
		private byte[] to_ean13_byte(String strs) {
			ArrayList<Byte> bytes = new ArrayList<Byte>();
			bytes.add(Byte.valueOf((byte) 0x1d));
			bytes.add(Byte.valueOf((byte) 0x6b));
			bytes.add(Byte.valueOf((byte) 0x2));
			String codesim = strs;
			byte[] testar = codesim.getBytes();
			for (byte c : testar)
				bytes.add(Byte.valueOf(c));
			bytes.add(Byte.valueOf((byte) 0x0));
			bytes.add(Byte.valueOf((byte) 0xd));
			bytes.add(Byte.valueOf((byte) 0xa));
			System.out.println(bytes.toString());
			byte[] ret = new byte[bytes.size()];
			for (int i = 0; i < bytes.size(); i++) {
				ret[i] = bytes.get(i).byteValue();
			}
			return ret;
		}

		/**
		 * The signed ARGB ints are compared directly. For opaque pixels the comparison orders by
		 * packed RGB against 0xDBDBDB, so red dominates: red 0xDA gives black whatever the green,
		 * while red 0xDB with green 0xFF gives white. Transparent pixels are positive and turn
		 * white.
		 */
		private Bitmap toBWBitmap(Bitmap bmp) {
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			Bitmap mbitmap = Bitmap.createBitmap(w, h, bmp.getConfig());
			for (int i = 0; i < mbitmap.getWidth(); i++) {
				for (int j = 0; j < mbitmap.getHeight(); j++) {
					if (bmp.getPixel(i, j) <= Color.rgb(219, 219, 219))
						mbitmap.setPixel(i, j, Color.rgb(0, 0, 0));
					else
						mbitmap.setPixel(i, j, Color.rgb(255, 255, 255));
				}
			}
			return mbitmap;
		}
	}
}

/*
 * Renders a semicolon-separated receipt script to a 576-pixel-wide black-and-white image and sends
 * it row by row to an Aclas printer on a background thread. call reads the script and a logo file
 * path from the AIR arguments, passes them to a PrintTask on the thread-pool executor and returns
 * "start" at once. The outcome arrives later as a status event on the same FREContext. Inside the
 * task, sendCommand first measures the script to size the bitmap, then draws the logo, text lines
 * and any UPC-A or EAN-13 barcode. It then thresholds the image, packs each row into bytes, feeds
 * the paper and cuts.
 */
package com.lorroto.ane.ANEAclas.functions;

import aclasdriver.printer;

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
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

public class PrintTextFunction implements FREFunction {

    private static String TAG = "[ANEAclas] PrintAclasText -";
    public FREContext context;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // Stays null, so the AIR side gets null only when reading the two string arguments or
        // starting the task throws.
        FREObject result = null;

        Log.d(TAG, "true");

        try {
            String text = args[0].getAsString();
            String logoUrl = args[1].getAsString();

            PrintTask task = new PrintTask();
            task.printString = text;
            task.logoUrl = logoUrl;
            task.context = context;
            // The task must receive its three fields before it is executed, because doInBackground
            // and onPostExecute read them on other threads.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return FREObject.newObject("start");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Each instance prints one script once, as AsyncTask allows. The printer handle it holds is
     * opened and closed within one sendCommand run.
     */
    class PrintTask extends AsyncTask<Void, Void, String> {
        private static final int WHITE = 0xFFFFFFFF;
        private static final int BLACK = 0xFF000000;

        private Bitmap bitmap;
        private printer mprinter;

        String printString;
        String logoUrl;
        public FREContext context;

        public PrintTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d(TAG, "Start print");
        }

        @Override
        protected String doInBackground(Void... args) {
            try {
                return sendCommand(printString);
            } catch (Exception e) {
                Log.d(TAG, "Print Task Exception: " + e);
            }
            // A null result reaches onPostExecute and is reported there as an error event.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Success means sendCommand reached its final "ok" return after the cut. A null result
            // or the error string dispatches "error" instead.
            if (result == "ok") {
                context.dispatchStatusEventAsync("status", "Aclas Print Finished");
            } else {
                context.dispatchStatusEventAsync("error", "Aclas Print Error");
            }

            Log.d(TAG, "End print: " + result);
        }

        /**
         * Works in two passes over the same split elements. The first pass adds up line heights to
         * size the bitmap, and the second draws with the same size and skip rules. Any exception,
         * including a bad script, is logged, and the method returns the error string.
         */
        private String sendCommand(String buffstr) throws Exception {
            try {
                this.bitmap = null;
                // 72 bytes of 8 dots give 576 pixels, so each printed row later packs into exactly
                // 72 bytes.
                int receiptwide = 72 * 8;
                int y_pixel = 30;
                int textSize = 20;
                int textStep = 8;

                String upc = "";
                String ean13 = "";

                // Each element is either a command word or one line of text. Only the last UPC and
                // last EAN-13 code found are kept.
                String[] subElement = buffstr.split(";");

                for (int i = 0; i < subElement.length; i++) {
                    if (subElement[i].toString().equals("commandstylenormal") || subElement[i].toString().equals("commandstylebold")) {
                        // style commands take no vertical space
                    } else if (subElement[i].toString().equals("commandsizenormal")) {
                        textSize = 20;
                    } else if (subElement[i].toString().equals("commandupc")) {
                        upc = subElement[i + 1].toString();
                        y_pixel += 8 * 15;
                        // Together with the loop increment, this consumes the command, its code
                        // and three more elements. A barcode command in the last position makes
                        // subElement[i + 1] throw, which fails the whole print.
                        i += 4;
                    } else if (subElement[i].toString().equals("commandean13")) {
                        ean13 = subElement[i + 1].toString();
                        y_pixel += 8 * 15;
                        i += 4;
                    } else if (subElement[i].toString().equals("commandsizebig")) {
                        textSize = 40;
                    } else {
                        y_pixel += textSize + textStep;
                    }
                }

                y_pixel += 90;

                //Create typeface
                Typeface mtypenor;
                Typeface mtypebold;
                // Falls back to the default family if the monospace typeface cannot be created.
                try {
                    mtypenor = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
                    mtypebold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
                } catch (Exception e) {
                    mtypenor = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    mtypebold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                }


                // This local bitmap shadows the field of the same name. The rest of the method
                // draws on, converts and prints the local one.
                Bitmap bitmap = Bitmap.createBitmap(receiptwide, y_pixel, Bitmap.Config.ARGB_8888);
                Canvas TextCanvas = new Canvas(bitmap);
                TextCanvas.drawColor(WHITE);

                Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mPaint.setColor(BLACK);

                File logoFile = new File(logoUrl);
                // The logo is drawn unscaled at x 100 at the top of the receipt. A missing file is
                // skipped. If the file exists but cannot be decoded, decodeFile returns null and
                // the getHeight call throws, which fails the print.
                if(logoFile.exists()) {
                    Log.d(TAG, "Logo print: " + logoFile.getAbsolutePath() + " : " + logoFile.canRead() + " : " + logoFile.length());

                    BitmapFactory.Options mOptions = new BitmapFactory.Options();
                    mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap mbmpout = BitmapFactory.decodeFile(logoUrl, mOptions);

                    Log.d(TAG, "Logo print: " + mbmpout.getHeight() + " x " + mbmpout.getWidth());

                    TextCanvas.drawBitmap(mbmpout, 100, 0, mPaint);
                }

                // drawText takes a baseline, so each line's y grows before it is drawn. Lines before
                // any size command take the normal size, as in the measuring pass.
                int line_pixel = 80;
                textSize = 20;
                for (int j = 0; j < subElement.length; j++) {
                    if (subElement[j].toString().equals("commandstylenormal")) {
                        mPaint.setTypeface(mtypenor);
                    } else if (subElement[j].toString().equals("commandstylebold")) {
                        mPaint.setTypeface(mtypebold);
                    } else if (subElement[j].toString().equals("commandsizenormal")) {
                        mPaint.setTextSize(20);
                        textSize = 20;
                    } else if (subElement[j].toString().equals("commandsizebig")) {
                        mPaint.setTextSize(40);
                        textSize = 40;
                    } else if (subElement[j].toString().equals("commandupc")) {
                        // Skips the same elements as the measuring pass, so barcode codes and
                        // their following elements are never drawn as text.
                        j += 4;
                    } else if (subElement[j].toString().equals("commandean13")) {
                        j += 4;
                    } else {
                        line_pixel += textSize + textStep;
                        TextCanvas.drawText(subElement[j], 0, line_pixel, mPaint);
                    }
                }

                // Only a 12-character code is drawn. The barcode is placed 30 pixels below the
                // last text baseline at x 100, requested at 340 by 80. Its digits are written at x
                // 200, 20 pixels below the image's bottom edge.
                if (upc != "" && upc.length() == 12) {
                    line_pixel += 30;

                    try {
                        Bitmap mbmpouts = encodeAsBitmap(upc, BarcodeFormat.UPC_A, 340, 80);
                        TextCanvas.drawBitmap(mbmpouts, 100, line_pixel, mPaint);
                        line_pixel += mbmpouts.getHeight() + 20;
                        TextCanvas.drawText(upc, 200, line_pixel, mPaint);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Uses the same 12-character rule and layout as UPC-A, drawn below it when both
                // are present.
                if (ean13 != "" && ean13.length() == 12) {
                    line_pixel += 30;

                    try {
                        Bitmap mbmpouts = encodeAsBitmap(ean13, BarcodeFormat.EAN_13, 340, 80);
                        TextCanvas.drawBitmap(mbmpouts, 100, line_pixel, mPaint);
                        line_pixel += mbmpouts.getHeight() + 20;
                        TextCanvas.drawText(ean13, 200, line_pixel, mPaint);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // After this step every pixel is exactly opaque black or white, which the byte
                // packing below relies on.
                bitmap = toBWBitmap(bitmap);

                // The printer is opened on first use in this run. The finally block closes it and
                // clears the field.
                if (mprinter == null) {
                    mprinter = new printer();
                    mprinter.Open();
                }

                // Print mode 1 and contrast 6 are set before the raster rows are written, and mode
                // 0 is restored after them.
                mprinter.SetPrintMode(1);
                mprinter.SetContrast(6);

                int height = bitmap.getHeight();
                int width = bitmap.getWidth();

                // One 576-pixel row fits in 72 bytes. The width must be a multiple of 8, or the
                // last pixels of each row are dropped.
                byte[] BitMapBuf = new byte[width / 8];
                int[] tmpbuf = new int[width];

                for (int ki = 0; ki < height; ki++) {
                    bitmap.getPixels(tmpbuf, 0, width, 0, ki, width, 1);

                    for (int j = 0; j < width; j += 8) {
                        for (int k = 0; k < 8; k++) {
                            // The leftmost pixel of each group of 8 goes to the high bit 0x80.
                            // Every bit is set or cleared here, so reusing the buffer across rows
                            // leaves no stale dots.
                            if (tmpbuf[j + k] == BLACK)
                                BitMapBuf[j / 8] |= (0x80 >> k);
                            else
                                BitMapBuf[j / 8] &= ~(0x80 >> k);
                        }

                    }
                    // Each Write sends one full pixel row of the receipt.
                    mprinter.Write(BitMapBuf);
                }

                mprinter.SetPrintMode(0);
                Thread.sleep(100);

                // GS V followed by a mode byte is the ESC/POS paper-cut command.
                byte[] cutcmd = {(byte) 0x1D, (byte) 0x56, (byte) 0};
                byte[] tmpcmd = {(byte) 0x1D, (byte) 0x56, (byte) 1};

                byte[] tmpfeed = {(byte) 0x0D, (byte) 0x0A};

                // Twenty CR LF pairs advance the paper before the cut is sent.
                for (int j = 0; j < 20; j++)
                    mprinter.Write(tmpfeed);

                mprinter.Write(cutcmd);

                return "ok";

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getLocalizedMessage());
            } finally {
                if (this.bitmap != null) {
                    this.bitmap.recycle();
                    this.bitmap = null;
                }
                // Closing here runs on success and on failure, so the next task always opens a
                // fresh printer handle.
                if (mprinter != null) {
                    try { mprinter.Close(); } catch (Exception closing) { closing.printStackTrace(); }
                    mprinter = null;
                }
            }

            // Reached only after an exception, so onPostExecute reports an error.
            return "Print Aclas Error";
        }

        /**
         * Returns null for null contents or when the writer rejects the contents for the format
         * with an IllegalArgumentException. Otherwise it returns an ARGB image of the writer's
         * matrix size, with set modules black and the rest white.
         */
        Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
            String contentsToEncode = contents;
            if (contentsToEncode == null) {
                return null;
            }
            Map<EncodeHintType, Object> hints = null;
            // Sends a UTF-8 character-set hint only when some character is above 0xFF. For
            // digit-only barcode codes, no hints are passed.
            String encoding = guessAppropriateEncoding(contentsToEncode);
            if (encoding != null) {
                hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                hints.put(EncodeHintType.CHARACTER_SET, encoding);
            }
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix result;
            try {
                result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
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
                    // The matrix is copied row by row into a flat array at index y times width
                    // plus x.
                    pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }

        private String guessAppropriateEncoding(CharSequence contents) {
            for (int i = 0; i < contents.length(); i++) {
                if (contents.charAt(i) > 0xFF) {
                    return "UTF-8";
                }
            }
            return null;
        }

        /**
         * Builds an ESC/POS GS k barcode command in the length-prefixed form, with m set to 'A'
         * (65) for UPC-A. The data bytes are followed by a NUL and CR LF.
         */
        private byte[] to_upca_byte(String strs) {
            byte[] tmpd;

            ArrayList<Byte> tmpncat = new ArrayList<Byte>();

            tmpncat.add((byte) 0x1D);
            tmpncat.add((byte) 0x6b);
            tmpncat.add((byte) 'A');

            tmpd = strs.getBytes();
            // The length byte is always 12, whatever the length of strs.
            tmpncat.add((byte) 12);
            for (byte s : tmpd) {
                tmpncat.add(s);
            }

            tmpncat.add((byte) 0x00);

            tmpncat.add((byte) 0x0D);
            tmpncat.add((byte) 0x0A);

            System.out.println(tmpncat.toString());

            byte[] tmpSendCommand = new byte[tmpncat.size()];

            for (int j = 0; j < tmpncat.size(); j++) {
                tmpSendCommand[j] = tmpncat.get(j);
            }
            return tmpSendCommand;
        }

        /**
         * Builds an ESC/POS GS k command in the NUL-terminated form, with m set to 2 for EAN-13.
         * The string's bytes are followed by the terminating NUL and CR LF.
         */
        private byte[] to_ean13_byte(String strs) {
            byte[] tmpd;

            ArrayList<Byte> tmpncat = new ArrayList<Byte>();

            tmpncat.add((byte) 0x1D);
            tmpncat.add((byte) 0x6b);
            tmpncat.add((byte) 2);

            tmpd = strs.getBytes();

            for (byte s : tmpd) {
                tmpncat.add(s);
            }
            tmpncat.add((byte) 0x00);
            tmpncat.add((byte) 0x0D);
            tmpncat.add((byte) 0x0A);

            System.out.println(tmpncat.toString());

            byte[] tmpSendCommand = new byte[tmpncat.size()];

            for (int j = 0; j < tmpncat.size(); j++) {
                tmpSendCommand[j] = tmpncat.get(j);
            }
            return tmpSendCommand;
        }

        /**
         * Builds a copy in which every pixel is pure black or pure white, reading and writing one
         * pixel at a time in column order.
         */
        private Bitmap toBWBitmap(Bitmap orginBitmap) {
            int orginWidth = orginBitmap.getWidth();
            int orginHeight = orginBitmap.getHeight();
            Bitmap retBitmap = Bitmap.createBitmap(orginWidth, orginHeight, orginBitmap.getConfig());
            for (int i = 0; i < retBitmap.getWidth(); i++) {
                for (int j = 0; j < retBitmap.getHeight(); j++) {
                    // Compares whole packed ARGB ints. For opaque pixels, red therefore dominates:
                    // 0xFFDAFFFF (red 218) is below 0xFFDBDBDB and turns black, while 0xFFDC0000
                    // is above it and turns white.
                    if (orginBitmap.getPixel(i, j) <= Color.rgb(219, 219, 219))
                        retBitmap.setPixel(i, j, Color.rgb(0, 0, 0));
                    else
                        retBitmap.setPixel(i, j, Color.rgb(255, 255, 255));
                }
            }
            return retBitmap;
        }
    }
}

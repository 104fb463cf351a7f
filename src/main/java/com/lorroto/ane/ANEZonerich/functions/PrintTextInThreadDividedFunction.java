/*
 * Takes a semicolon-separated receipt script and a logo file path from the ActionScript side,
 * draws them into one white bitmap 576 pixels wide on a background thread, and sends that bitmap
 * to a serial-port printer in strips. The worker reads the tokens twice: first to measure the
 * height, then to draw text, followed by at most one UPC-A and one EAN-13 barcode made by
 * encodeAsBitmap. call returns "start" at once, and the outcome arrives later as a status event
 * from dispatchPrintStatus, whose values the worker sets through Runnables posted to a Handler.
 * m_bThreadRunning refuses a new call while a worker runs, because both use the same instance
 * fields.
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
import android.os.Handler;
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

public class PrintTextInThreadDividedFunction implements FREFunction {
    private static String TAG = "[ANEZonerich] PrintZonerichText -";

    /**
     * Kept in a field so the worker's catch block can close the port if a later step throws.
     */
    PrnDspA1088 printer = null;
    /**
     * Lowest printer return code; a field because the Runnables posted after printing read it.
     */
    int nRet = 0;
    public FREContext context;
    private String printString;
    /**
     * Status values read by dispatchPrintStatus; call presets all three to error, and only a
     * successful print changes them.
     */
    private String return_status = "ok";
    private String return_status_type;
    private String return_message;
    private Activity appActivity;
    private String logoUrl;

    boolean m_bThreadExit = false;
    /**
     * Volatile because the calling thread reads it while the worker clears it; call sets it before
     * start so a quick second call is already refused.
     */
    volatile boolean m_bThreadRunning = false;

    private Handler mHandler = null;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        Log.d(TAG, "true");
        // one print at a time: the worker reads and writes this function's fields
        if (m_bThreadRunning) {
            return null;
        }
        this.context = context;

        try {
            // Token script first, logo path second; if either read throws, the catch below
            // dispatches whatever status the fields hold then.
            printString = args[0].getAsString();
            logoUrl = args[1].getAsString();

            m_bThreadExit = false;
            // A Handler built here is bound to the calling thread's Looper, so every Runnable
            // posted by the worker runs on this thread, one after another in posting order.
            mHandler = new Handler();
            appActivity = context.getActivity();

            // Preset to error so that a worker which never reaches the success branch reports an
            // error.
            return_status_type = "error";
            return_message = "Zonerich Print Error";
            return_status = "error";

            m_bThreadRunning = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    m_bThreadRunning = true;
                    try {
                        int receiptwide = 576;
                        int x_pixel = 0;
                        // Top margin used only for measuring; drawing later starts from 80.
                        int y_pixel = 30;
                        int normalTextSize = 20;
                        int bigTextSize = 40;

                        int current_size = normalTextSize;
                        String upc_barcode = "";
                        String ean13_barcode = "";

                        Typeface typeface;
                        Typeface  boldTypeface;
                        // First pass: measure the receipt height
                        String[] subElement = printString.split(";");
                        for (int i = 0; i < subElement.length; i++) {
                            if (subElement[i].toString().equals("commandstylenormal")) {
                            } else if (subElement[i].toString().equals("commandstylebold")) {
                            } else if (subElement[i].toString().equals("commandsizenormal")) {
                                current_size = normalTextSize;
                            } else if (subElement[i].toString().equals("commandupc")) {
                                // The token after the command is the code; i += 4 plus the loop's
                                // i++ moves past the command and four more tokens. Example:
                                // "commandupc;012345678905;a;b;c;Total" resumes at "Total". A
                                // later UPC command replaces an earlier code.
                                upc_barcode = subElement[i + 1].toString();
                                y_pixel = y_pixel + 120;
                                i += 4;
                            } else if (subElement[i].toString().equals("commandean13")) {
                                ean13_barcode = subElement[i + 1].toString();
                                y_pixel = y_pixel + 120;
                                i += 4;
                            } else if (subElement[i].toString().equals("commandsizebig")) {
                                current_size = bigTextSize;
                            } else {
                                // Every token that is not a command counts as one text line of
                                // current_size + 8 pixels, so 28 for normal and 48 for big.
                                y_pixel = y_pixel + current_size + 8;
                            }
                        }
                        // Bottom margin. Example: three normal lines give 30 + 3 × 28 + 90 = 204
                        // pixels of height.
                        y_pixel += 90;
                        try {
                            // Monospace gives every character the same width; if creating it
                            // throws, the default family is used with the same styles.
                            typeface= Typeface.create(Typeface.MONOSPACE ,  Typeface.NORMAL);
                            boldTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD );
                        } catch (Exception e) {
                            typeface= Typeface.create(Typeface.DEFAULT ,  Typeface.NORMAL);
                            boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD );
                        }


                        // Width is fixed at 576 and height is the measured total; the canvas is
                        // filled white so areas not drawn on print blank.
                        Bitmap bmp = Bitmap.createBitmap(receiptwide,
                                y_pixel, Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(bmp);
                        canvas.drawColor(Color.WHITE);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                        paint.setColor(Color.BLACK);

                        File logoFile = new File (logoUrl);

                        // The logo is drawn only when the file exists, at its own size at x 100, y
                        // 0; its height does not enter the first pass.
                        if (logoFile.exists()){
                            Log.d(TAG, "Logo print: " + logoFile.getAbsolutePath() + " : "+ logoFile.canRead()+ " : "+ logoFile.length());

                            BitmapFactory.Options  options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            Bitmap bitmap = BitmapFactory.decodeFile(logoUrl, options);

                            Log.d(TAG, "Logo print: " + bitmap.getHeight() + " x "+bitmap.getWidth());

                            canvas.drawBitmap(bitmap, 100, 0, paint);
                        }

                        // Second pass: draw the text lines; those before any size command take
                        // the normal size, as in the first pass
                        y_pixel = 80;
                        current_size = normalTextSize;
                        // Runs over the same tokens with the same skips as the first pass, but
                        // here the style and size commands are applied to the paint.
                        for (int i = 0; i < subElement.length; i++) {
                            if(subElement[i].toString().equals("commandstylenormal")) {
                                paint.setTypeface(typeface);
                            } else if(subElement[i].toString().equals("commandstylebold")) {
                                paint.setTypeface(boldTypeface);
                            } else if(subElement[i].toString().equals("commandsizenormal")) {
                                paint.setTextSize(normalTextSize);
                                current_size = 20;
                            } else if(subElement[i].toString().equals("commandsizebig")) {
                                paint.setTextSize(bigTextSize);
                                current_size = 40;
                            } else if(subElement[i].toString().equals("commandupc")) {
                                // Barcode tokens are skipped here; the barcodes are drawn after
                                // all text, below the last line.
                                i += 4;
                            } else if(subElement[i].toString().equals("commandean13")) {
                                i += 4;
                            } else {
                                // drawText takes y as the baseline, so the step comes first: the
                                // first normal line sits at 80 + 28 = 108.
                                y_pixel = y_pixel + current_size + 8;

                                String currentText = subElement[i];

                                canvas.drawText(currentText, x_pixel, y_pixel, paint);
                            }
                        }

                        Bitmap barcodeBitmap;

                        // Each barcode is 340 by 80 pixels at x 100, 30 pixels below the last
                        // content, with its digits under it at x 200 and 20 pixels below the
                        // image's bottom edge.
                        if(upc_barcode != "") {
                            y_pixel += 30;
                            try {
                                barcodeBitmap = encodeAsBitmap(upc_barcode, BarcodeFormat.UPC_A, 340, 80);

                                canvas.drawBitmap(barcodeBitmap, 100, y_pixel, paint);
                                y_pixel += barcodeBitmap.getHeight() + 20;
                                canvas.drawText(upc_barcode, 200, y_pixel, paint);
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if(ean13_barcode != "") {
                            y_pixel += 30;
                            try {
                                barcodeBitmap = encodeAsBitmap(ean13_barcode, BarcodeFormat.EAN_13, 340, 80);

                                canvas.drawBitmap(barcodeBitmap, 100, y_pixel, paint);
                                y_pixel += barcodeBitmap.getHeight() + 20;
                                canvas.drawText(ean13_barcode, 200, y_pixel, paint);
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        Log.e(TAG, "Printing Zonerich: "+bmp.getWidth()+"x"+bmp.getHeight());
                        String filename = "";

                        filename = "/dev/ttyUSB0";
                        printer = new PrnDspA1088(appActivity);

                        printer.PRN_Open(filename, 51, 2);

                        nRet = 0;

                        // Print the receipt in horizontal strips of 100 pixels
                        int ProcessSize = 100;

                        // One more strip than whole strips fit when the height leaves a rest.
                        // Example: height 470 gives 4 + 1 = 5 strips, the last 70 px; height 400
                        // gives 4.
                        int cnt = (bmp.getHeight() / ProcessSize);
                        if (bmp.getHeight() % ProcessSize != 0) cnt += 1;

                        Bitmap[] arrayBitmap = new Bitmap[cnt];
                        // Each strip is a sub-bitmap of the full receipt taken at offset
                        // ProcessSize × i.
                        for(int i = 0; i < cnt; i++)
                        {
                            int HITHSIZE = 100;
                            // Only the last strip can be shorter: for height 470, strip 4 starts
                            // at 400 and gets 470 − 400 = 70 rows.
                            if ( (ProcessSize * i) + ProcessSize > bmp.getHeight()){
                                HITHSIZE = bmp.getHeight() - (ProcessSize * i);
                            }
                            // 576 matches receiptwide, so each strip spans the whole width.
                            Bitmap srcBitmap = Bitmap.createBitmap(bmp, 0, ProcessSize * i, 576, HITHSIZE);
                            arrayBitmap[i] = srcBitmap;
                        }

                        for (Bitmap eBitmap : arrayBitmap) {
                            // nRet keeps the lowest return code, so any failed strip, feed or
                            // cut fails the print.
                            nRet = Math.min(nRet, printer.PRN_PrintBitmap(eBitmap, 4, 0));
                        }

                        // Feeds three lines, then cuts; both return codes are folded into nRet the
                        // same way as the strips.
                        nRet = Math.min(nRet, printer.PRN_LineFeed(3));

                        nRet = Math.min(nRet, printer.PRN_CutPaper());
                        printer.PRN_Close();

                        // Pauses one second after closing the port, before the result is reported.
                        Thread.sleep(1000);

                        // Frees the full receipt's pixel memory once printing has finished.
                        if (bmp != null) {
                            bmp.recycle();
                            bmp = null;
                        }

                        Log.d(TAG, "Zonerich Print Status: " + nRet);
                        // A negative code becomes the error message, e.g. "-3", and return_status
                        // stays "error"; otherwise the message is "OK" plus the code, e.g. "OK0".
                        if (nRet < 0) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    return_status_type = "error";
                                    return_message = Integer.toString(nRet);
                                }
                            });
                        } else {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    return_status_type = "status";
                                    return_message = "OK" + nRet;
                                    return_status = "ok";
                                }
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
                        if (printer != null) printer.PRN_Close();
                        mHandler.post(new Runnable() {
                            public void run() {
                                return_status_type = "error";
                                return_message = "Zonerich Print Error";
                                return_status = "error";

                                dispatchPrintStatus();
                            }
                        });
                    }

                    // The flag is cleared only after this pause. The dispatch posted after it runs
                    // behind any result Runnable posted earlier on the same Handler, so it reads
                    // the final values.
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    m_bThreadRunning = false;
                    mHandler.post(new Runnable() {
                        public void run() {
                            dispatchPrintStatus();
                        }
                    });
                }
            }).start();

            // Returns at once; the print result comes later as a status event.
            return FREObject.newObject("start");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getLocalizedMessage());
            dispatchPrintStatus();
        }

        return null;
    }
    /**
     * Sends the type as the event code and the message as the level.
     */
    private void dispatchPrintStatus() {
        context.dispatchStatusEventAsync(return_status_type, return_message);
    }

    /**
     * Opaque ARGB values for the barcode pixels.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;


    /**
     * Returns null for null contents or when the writer throws IllegalArgumentException. Otherwise
     * it copies the writer's BitMatrix into an RGB_565 bitmap, one pixel per module cell, sized
     * from the matrix's own width and height.
     */
    Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        String contentsToEncode = contents;
        if (contentsToEncode == null) {
            return null;
        }
        Map<EncodeHintType,Object> hints = null;
        // A character-set hint is passed only when guessAppropriateEncoding finds a character
        // above 0xFF; otherwise hints stays null and the writer uses its default.
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        Bitmap bitmap = null;
        BitMatrix result;
        try {
            result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return bitmap;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Row-major index of the row start; for width 340, row 2 starts at 680.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
    /**
     * Returns "UTF-8" at the first character above 0xFF, and null when there is none, including
     * for empty input.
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
     * Builds a new ARGB_8888 image with each pixel set to pure black or pure white.
     */
    private Bitmap toBWBitmap(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for(int x=0;x<bitmap.getWidth();x++) {
            for(int y=0;y<bitmap.getHeight();y++) {
                // Compares the packed colour as a signed int against opaque (219,219,219). For
                // opaque pixels this orders by red, then green, then blue, so (218,255,255) turns
                // black and (219,219,220) turns white.
                if(source.getPixel(x, y) <= Color.rgb(219, 219, 219)) {
                    bitmap.setPixel(x, y, Color.rgb(0,0,0));
                } else {
                    bitmap.setPixel(x, y, Color.rgb(255, 255, 255));
                }
            }
        }
        return bitmap;
    }
}

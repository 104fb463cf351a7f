/*
 * Prints a bitmap from the AIR runtime on a plain worker thread and reports the outcome through a
 * status event run on the thread that made the call. call copies the pixels into the bitmap field,
 * presets the status fields to failure, creates a Handler and starts the worker. The worker writes
 * the bitmap to a BMP file, prints that file, feeds and cuts, then posts one runnable that records
 * the result and a later one that dispatches it. call, the worker and the posted runnables share
 * these fields, and m_bThreadRunning keeps a second call out while a print runs.
 */
package com.lorroto.ane.ANEZonerich.functions;

import a1088sdk.PrnDspA1088;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.adobe.fre.FREBitmapData;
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

public class PrintBitmapInThreadFunction implements FREFunction {

    private static String TAG = "[ANEZonerich] PrintBitmapInThreadFunction -";
    private String printString;
    private String return_status_type;
    private String return_message;

    public FREContext context;

    private Activity appActivity;
    PrnDspA1088 printer = null;
    private Handler mHandler = null;
    boolean m_bThreadExit = false;
    /**
     * This flag is volatile so the calling thread sees the worker clear it. It is set in call
     * before start, so a call that arrives before run begins is refused too.
     */
    volatile boolean m_bThreadRunning = false;
    private String logoUrl;

    /**
     * nRet is a field rather than a local because the anonymous Runnables posted below read it,
     * and Java lets them capture only effectively final locals.
     */
    int nRet = 0;

    private Bitmap bitmap;

    private String return_status = "ok";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        Log.d(TAG, "true");

        // one print at a time: the worker reads and writes this function's fields
        if (m_bThreadRunning) {
            return null;
        }

        this.context = context;

        FREObject result = null;

        try {

            FREBitmapData inputValue = (FREBitmapData) args[0];
            inputValue.acquire();

            int width = inputValue.getWidth();
            int height = inputValue.getHeight();

            // The bitmap is held in a field; a call while a print runs is refused above, so the
            // running thread keeps its bitmap.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(inputValue.getBits());
            inputValue.release();

            Log.d(TAG, "BD Height: " + Integer.toString(bitmap.getHeight()));
            Log.d(TAG, "BD Width: " + Integer.toString(bitmap.getWidth()));

            m_bThreadExit = false;
            // The Handler is tied to the thread running call, so the posted result runnables and
            // dispatchPrintStatus run there, not on the worker.
            mHandler = new Handler();

            appActivity = context.getActivity();

            // The status fields start in the error state, and only the success runnable sets
            // return_status to "ok".
            return_status_type = "error";
            return_message = "Zonerich Print Error";
            return_status = "error";

            m_bThreadRunning = true;
            Thread pThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    m_bThreadRunning = true;
                    try {

                        Log.e(TAG, "Printing Zonerich: " + bitmap.getWidth() + "x" + bitmap.getHeight());

                        String path = "/dev/ttyUSB0";
                        printer = new PrnDspA1088(appActivity);
                        printer.PRN_Open(path, 53, 2);
                        nRet = 0;

                        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "qwickserve" + File.separator + "zonerich_print.bmp");
                        BitmapConvertor converter = new BitmapConvertor();
                        // The bitmap is converted and written to a BMP file under the external
                        // storage directory, and the printer is given that file's path rather than
                        // the Bitmap.
                        converter.convertBitmap(bitmap, file);

                        // nRet keeps the lowest result, so any failed step fails the print below.
                        nRet = Math.min(nRet, printer.PRN_PrintBMPFile(file.getAbsolutePath(), 4));

                        nRet = Math.min(nRet, printer.PRN_LineFeed(3));
                        nRet = Math.min(nRet, printer.PRN_CutPaper());
                        printer.PRN_Close();
                        Thread.sleep(1000);

                        // The pixels are freed only after the file was written and printed.
                        // Clearing the field drops the reference until the next call fills it.
                        if (bitmap != null) {
                            bitmap.recycle();
                            bitmap = null;
                        }

                        Log.d(TAG, "Zonerich Print Status: " + nRet);

                        // For example, print 0, line feed -1 and cut 0 leave nRet at -1, so this
                        // branch runs; if all three return 0 the message is "OK0".
                        if (nRet < 0) {
                            // A negative printer code is reported as an "error" event, with the
                            // code as the message.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    return_status_type = "error";
                                    return_message = Integer.toString(nRet);
                                }
                            });
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    return_status_type = "status";
                                    return_message = "OK" + Integer.toString(nRet);
                                    return_status = "ok";
                                }
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
                        // The port is closed only if the printer object was created before the
                        // failure.
                        if (printer != null) printer.PRN_Close();

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                return_status_type = "error";
                                return_message = "Zonerich Print Error";
                                return_status = "error";
                                dispatchPrintStatus();
                            }
                        });
                    }
                    try {
                        // The 200 ms pause comes before the running flag is cleared, so new calls
                        // are refused until it ends.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    m_bThreadRunning = false;

                    // This dispatch is posted after the result runnable, so the handler runs it
                    // second and reads the updated fields.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchPrintStatus();
                        }
                    });

                }
            });
            pThread.start();

            result = FREObject.newObject("start");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getLocalizedMessage());
            // If setup fails, whatever the status fields hold is dispatched and null is returned.
            dispatchPrintStatus();
            result = null;
        }

        return result;
    }

    /**
     * Sends the type and message held in the shared fields, so they must be set before this runs.
     */
    private void dispatchPrintStatus() {
        context.dispatchStatusEventAsync(return_status_type, return_message);
    }

    /**
     * Renders contents as a barcode: the writer's BitMatrix becomes a row-major pixel array, black
     * for set modules and white otherwise, copied into a Bitmap sized from the matrix rather than
     * from the arguments. Returns null for null contents or when the writer throws
     * IllegalArgumentException.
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
            // Row y starts at y*width; e.g. with width 340, pixel (5, 2) lands at index 685.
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
     * UTF-8 is requested only when some char is above 0xFF. Otherwise this returns null, no hints
     * are passed, and the writer uses its own default.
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
     * Compares each packed ARGB pixel with 0xFFDBDBDB as a signed int. For opaque pixels the alpha
     * bytes match, so the order is by red, then green, then blue: (218,255,255) turns black, while
     * (220,0,0) and pure white turn white. Pixels with alpha below 0x80 are non-negative ints and
     * turn white. Pixels with alpha from 0x80 to 0xFE sort below the threshold and turn black.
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

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

}

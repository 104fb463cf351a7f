/*
 * Prints a semicolon-separated receipt on a serial printer from a background thread and reports
 * the outcome to the AIR runtime as a status event. call stores the text and logo path in fields,
 * presets an error status and starts a worker. The worker opens the port, prints an optional logo,
 * walks the tokens (style and size commands, barcode flags, plain text), then feeds, cuts and
 * closes. It keeps the lowest printer return code in nRet and posts the field updates and
 * dispatchPrintStatus through a Handler bound to the calling thread. While m_bThreadRunning is
 * set, further calls return null.
 */
package com.lorroto.ane.ANEZonerich.functions;

import a1088sdk.PrnDspA1088;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

public class PrintTextInThreadFunction implements FREFunction {

    private static String TAG = "[ANEZonerich] PrintZonerichText -";
    public FREContext context;
    private String return_message;
    private String return_status_type;
    private Activity appActivity;
    PrnDspA1088 printer = null;
    private Handler mHandler = null;
    boolean m_bThreadExit = false;
    /**
     * Volatile so the worker's clear at the end is seen by the thread running call; while true,
     * call returns null without starting a print.
     */
    volatile boolean m_bThreadRunning = false;
    private static final int BLACK = 0xFF000000;

    /**
     * Set by call before the worker starts and read by the worker.
     */
    private String logoUrl;
    private String printString;
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Lowest printer return code of the current job; the worker resets it to 0, so any negative
     * code from a print, feed or cut call makes the job an error. The posted runnables read the
     * field when they run, not a copy taken when they were posted.
     */
    int nRet = 0;
    private String return_status = "ok";


    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Log.d(TAG, "true");
        // one print at a time: the worker reads and writes this function's fields
        if (m_bThreadRunning) {
            return null;
        }
        this.context = context;

        FREObject response = null;
        try {
            // args[0] is the receipt text, tokens separated by ';'; args[1] is a logo file path,
            // printed only if the file exists.
            printString = args[0].getAsString();
            logoUrl = args[1].getAsString();
            m_bThreadExit = false;
            // A Handler created without a Looper argument binds to the calling thread's Looper, so
            // the runnables the worker posts change the status fields and dispatch on this thread
            // rather than the worker.
            mHandler = new Handler();
            appActivity = context.getActivity();
            // Preset to the error values so any dispatch that runs before a success update reports
            // an error.
            return_status_type = "error";
            return_message = "Zonerich Print Error";
            return_status = "error";

            // Set here as well as in the worker so a second call arriving before the thread is
            // scheduled is already rejected.
            m_bThreadRunning = true;
            new Thread(new Runnable() {
                public void run() {
                    m_bThreadRunning = true;
                    try {
                        String prnPortPath = "/dev/ttyUSB0";
                        printer = new PrnDspA1088(appActivity);
                        printer.PRN_Open(prnPortPath, 53, 2);
                        nRet = 0;
                        // Print a Logo
                        File file = new File(logoUrl);
                        // A missing file skips the logo without error. A file that exists but
                        // can't be decoded gives a null bitmap, and the size log then throws,
                        // sending the job to the catch below.
                        if (file.exists()) {
                            Log.d(TAG, "Logo print: " + file.getAbsolutePath() + " : " + file.canRead() + " : " + file.length());
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inPreferredConfig = Bitmap.Config.RGB_565;
                            Bitmap bmLogo = BitmapFactory.decodeFile(logoUrl, opt);
                            Log.d(TAG, "Logo print: " + bmLogo.getHeight() + " x " + bmLogo.getWidth());
                            nRet = Math.min(nRet, printer.PRN_PrintBitmap(bmLogo, 4, 1));
                            bmLogo.recycle();
                        }
                        // Style and size persist across text tokens until the next command; the
                        // values 2 and 16 are passed straight to PRN_PrintText.
                        int Attribute = 0;
                        int TextSize = 0;
                        String subElement[] = printString.split(";");
                        // A barcode flag arms only the next text token: both flags are cleared
                        // after any text token, whether or not a barcode was printed.
                        boolean printUPCBarcode = false;
                        boolean printEANBarcode = false;
                        // For "commandsizebig;TOTAL;commandupc;012345678905;Thanks", TOTAL prints
                        // at size 16 and the 12-character token prints as a UPC-A barcode. Thanks
                        // then prints as text at size 16, because the size persists while the flag
                        // does not.
                        for (int j = 0; j < subElement.length; j++) {
                            if (subElement[j].toString().equals("commandstylenormal")) {
                                Attribute = 0;
                            } else if (subElement[j].toString().equals("commandstylebold")) {
                                Attribute = 2;
                            } else if (subElement[j].toString().equals("commandsizenormal")) {
                                TextSize = 0;
                            } else if (subElement[j].toString().equals("commandsizebig")) {
                                TextSize = 16;
                            } else if (subElement[j].toString().equals("commandupc")) {
                                printUPCBarcode = true;
                            } else if (subElement[j].toString().equals("commandean13")) {
                                printEANBarcode = true;
                            } else {
                                String textToPrint = subElement[j];

                                // Only a 12-character token becomes a barcode; any other length
                                // falls through to plain text in the current style.
                                if (printUPCBarcode && textToPrint.length() == 12) {
                                    Bitmap upcabarcodebitmap = encodeAsBitmap(textToPrint, BarcodeFormat.UPC_A, 340, 86);
                                    // White 576-pixel strip with the barcode drawn at x 120, so a
                                    // 340-pixel-wide barcode spans x 120 to 460 and the rest stays
                                    // white.
                                    Bitmap barcodebitmap = Bitmap.createBitmap(576, 80, Bitmap.Config.ARGB_8888);
                                    Canvas TextCanvas = new Canvas(barcodebitmap);
                                    TextCanvas.drawColor(Color.WHITE);
                                    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                    mPaint.setColor(Color.BLACK);
                                    TextCanvas.drawBitmap(upcabarcodebitmap, 120, 0, mPaint);

                                    // A blank text line is printed before the barcode image.
                                    nRet = Math.min(nRet, printer.PRN_PrintText(" ", 0, 0, 0));
                                    nRet = Math.min(nRet, printer.PRN_PrintBitmap(barcodebitmap, 4, 1));

                                    // Reopen the port after the barcode image
                                    printer.PRN_Close();
                                    printer.PRN_Open(prnPortPath, 53, 2);

                                    barcodebitmap.recycle();
                                    upcabarcodebitmap.recycle();
                                    // Pause after each barcode before the next printer command.
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                } else if (printEANBarcode && textToPrint.length() == 12) {
                                    // EAN-13 path: the same strip as UPC-A, but with two blank
                                    // lines after it and without reopening the port.
                                    Bitmap ean13barcodebitmap = encodeAsBitmap(textToPrint, BarcodeFormat.EAN_13, 340, 80);
                                    Bitmap barcodebitmap = Bitmap.createBitmap(576, 80, Bitmap.Config.ARGB_8888);
                                    Canvas TextCanvas = new Canvas(barcodebitmap);
                                    TextCanvas.drawColor(Color.WHITE);
                                    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                    mPaint.setColor(Color.BLACK);
                                    TextCanvas.drawBitmap(ean13barcodebitmap, 120, 0, mPaint);
                                    nRet = Math.min(nRet, printer.PRN_PrintText(" ", 0, 0, 0));
                                    nRet = Math.min(nRet, printer.PRN_PrintBitmap(barcodebitmap, 4, 1));

                                    nRet = Math.min(nRet, printer.PRN_PrintText(" ", 0, 0, 0));
                                    nRet = Math.min(nRet, printer.PRN_PrintText(" ", 0, 0, 0));
                                    barcodebitmap.recycle();
                                    ean13barcodebitmap.recycle();
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    nRet = Math.min(nRet, printer.PRN_PrintText(textToPrint, 0, Attribute, TextSize));
                                }
                                printUPCBarcode = false;
                                printEANBarcode = false;
                            }
                        }
                        // nRet keeps the lowest result, so a failure from any print call fails
                        // the print.
                        nRet = Math.min(nRet, printer.PRN_LineFeed(4));
                        nRet = Math.min(nRet, printer.PRN_CutPaper());
                        Log.d(TAG, "Zonerich Print Status: " + nRet);
                        // The port is closed before the result is posted, so the device is
                        // released even when nRet is negative.
                        printer.PRN_Close();

                        // Posted rather than assigned here, so the status fields change on the
                        // Handler's thread, the same thread that reads them in
                        // dispatchPrintStatus. On error the message is the bare code, e.g. "-3";
                        // on success it is "OK" followed by the code, e.g. "OK0".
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
                        // Closes the port if a printer object is set.
                        if (printer != null) printer.PRN_Close();
                        // This runnable dispatches the error, and the final post after the sleep
                        // dispatches the same fields again, so a failed job raises two status
                        // events.
                        mHandler.post(new Runnable() {
                            public void run() {
                                return_status_type = "error";
                                return_message = "Zonerich Print Error";
                                return_status = "error";
                                dispatchPrintStatus();

                            }
                        });
                    }
                    // The running flag is cleared only after this pause, so new calls are refused
                    // until then; the final dispatch is posted after the flag is cleared.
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

            response = FREObject.newObject("start");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getLocalizedMessage());
            dispatchPrintStatus();
        }

        return response;
    }

    /**
     * Passes return_status_type as the event code and return_message as its level.
     */
    private void dispatchPrintStatus() {
        context.dispatchStatusEventAsync(return_status_type, return_message);
    }

    /**
     * @param contents the string to be encoded
     * @param format the format of the barcode
     * @param img_width width of the barcode
     * @param img_height height of the barcode
     * @return a bitmap object of the barcode
     * @throws WriterException
     */

    Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws com.google.zxing.WriterException {
        // Converts the ZXing bit matrix, already scaled to the requested size, into a bitmap with
        // one matrix cell per pixel. Returns null for null contents, or when ZXing rejects the
        // contents or format with IllegalArgumentException; a WriterException is passed on to the
        // caller.
        String contentsToEncode = contents;
        if (contentsToEncode == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        // A character-set hint is added only when some character is above 0xFF; digit-only barcode
        // text gets no hints.
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        Bitmap bitmap = null;
        try {
            result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return bitmap;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels are stored row-major: cell (x, y) lands at y * width + x, so in a 340-wide matrix
        // cell (5, 2) is index 685.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        // RGB_565 has no alpha, which is enough for the opaque black and white values.
        Bitmap yourBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        yourBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        bitmap = yourBitmap;

        return bitmap;
    }

    /**
     * Returns "UTF-8" at the first character above 0xFF, else null, meaning no hint; e.g.
     * "012345678905" returns null.
     */
    private String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Thresholds each pixel to pure black or white by comparing its packed ARGB int with that of
     * gray 219, 219, 219: values not greater become black, others white. It walks column by column
     * with getPixel and setPixel and returns a new ARGB_8888 bitmap of the same size, leaving the
     * source unchanged.
     */
    private Bitmap toBWBitmap(Bitmap bmpSource) {
        Bitmap bmpBWImage;
        int nWidth = bmpSource.getWidth();
        int nHeight = bmpSource.getHeight();

        bmpBWImage = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
        int GRAY;

        for (int i = 0; i < bmpBWImage.getWidth(); i++) {
            for (int j = 0; j < bmpBWImage.getHeight(); j++) {

                GRAY = bmpSource.getPixel(i, j);
                if (GRAY <= Color.rgb(219, 219, 219)) {
                    bmpBWImage.setPixel(i, j, Color.rgb(0, 0, 0));
                } else {
                    bmpBWImage.setPixel(i, j, Color.rgb(255, 255, 255));
                }
            }
        }
        return bmpBWImage;

    }

}

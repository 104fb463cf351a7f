/*
 * Renders a semicolon-separated receipt into one 576-pixel-wide bitmap and prints it within a
 * single call on the calling thread, then reports the outcome as a status event. A first pass over
 * the tokens computes the bitmap height. A second pass draws the logo and the text lines, and
 * then, below them, at most one UPC-A and one EAN-13 barcode. toBWBitmap thresholds the bitmap to
 * black and white before it goes to the printer, which is opened, fed, cut and closed inside the
 * call. The call blocks for the printing plus a one-second pause.
 */
package com.lorroto.ane.ANEZonerich.functions;

import a1088sdk.PrnDspA1088;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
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

public class PrintTextMainThreadFunction implements FREFunction {

    private static String TAG = "[ANEZonerich] PrintZonerichText -";
    public FREContext context;
    /**
     * Kept as a field so the catch can close the port opened in this call.
     */
    PrnDspA1088 printer = null;
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;


    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Log.d(TAG, "true");

        FREObject response = null;
        try {
            // Bitmap width in pixels; all x positions below are within it.
            int receiptwide = 576;
            String printString = args[0].getAsString();
            String logoUrl = args[1].getAsString();

            try {
                // The height starts at 30 and grows per token; the style commands leave it
                // unchanged.
                int y_pixel = 30;
                int default_text_size = 20;
                int textSize = default_text_size;
                int big_text_size = 40;
                String upcText = "";
                String ean13Text = "";

                // First pass: measure the receipt height
                String subElement[] = printString.split(";");
                // For "Hello;commandsizebig;TOTAL 5": Hello adds 20 + 8 = 28 (58), commandsizebig
                // sets 40, TOTAL 5 adds 48 (106), and the final 90 gives a 196-pixel-high bitmap.
                for (int i = 0; i < subElement.length; i++) {
                    if (subElement[i].toString().equals("commandstylenormal")) {
                    } else if (subElement[i].toString().equals("commandstylebold")) {
                    } else if (subElement[i].toString().equals("commandsizenormal")) {
                        textSize = default_text_size;
                    }
                    else if (subElement[i].toString().equals("commandupc")) {
                        // A barcode command takes its digits from the next token, reserves 120
                        // pixels and skips the four tokens after itself (i + 4, then the loop's
                        // i++). A second command of the same kind replaces the stored digits.
                        upcText = subElement[i + 1].toString();
                        y_pixel = y_pixel + 120;
                        i = i + 4;
                    }
                    else if (subElement[i].toString().equals("commandean13")) {
                        ean13Text = subElement[i + 1].toString();
                        y_pixel = y_pixel + 120;
                        i = i + 4;
                    }
                    else if(subElement[i].toString().equals("commandsizebig")) {
                        textSize = big_text_size;
                    }
                    else{
                        y_pixel += textSize + 8;
                    }
                }
                y_pixel +=90;
                Typeface boldTypeface;
                Typeface normalTypeface;
                // Falls back to the default typeface if creating the monospace one throws.
                try{
                    normalTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
                    boldTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
                }
                catch(Exception error){
                    normalTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                }


                // Filled white, so any area that isn't drawn prints blank.
                Bitmap bitmap = Bitmap.createBitmap(receiptwide, y_pixel, Bitmap.Config.ARGB_8888);
                Canvas TextCanvas = new Canvas(bitmap);
                TextCanvas.drawColor(Color.WHITE);
                Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mPaint.setColor(Color.BLACK);
                // Logo image
                File file = new File(logoUrl);
                // The logo is drawn unscaled with its top-left corner at (100, 0). A missing file
                // is skipped, while one that can't be decoded gives a null bitmap whose size log
                // throws into the catch below.
                if(file.exists()) {
                    Log.d(TAG, "Logo print: " + file.getAbsolutePath() + " : " + file.canRead() + " : " + file.length());
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bmLogo = BitmapFactory.decodeFile(logoUrl, opt);
                    Log.d(TAG, "Logo print: " + bmLogo.getHeight() + " x " + bmLogo.getWidth());
                    TextCanvas.drawBitmap(bmLogo, 100, 0f, mPaint);
                }

                int upc_text_Y;
                int ean_text_Y;

                // Text baselines start at 80 and advance before each line is drawn, so a first
                // line at size 20 sits on baseline 108.
                int text_Y_point = 80;
                // lines before any size command take the normal size, as in the measuring pass
                textSize = default_text_size;
                for (int j = 0; j < subElement.length; j++) {
                    if (subElement[j].toString().equals("commandstylenormal")) {
                        mPaint.setTypeface(normalTypeface);
                    } else if (subElement[j].toString().equals("commandstylebold")) {
                        mPaint.setTypeface(boldTypeface);
                    } else if (subElement[j].toString().equals("commandsizenormal")) {
                        mPaint.setTextSize(default_text_size);
                        textSize = default_text_size;
                    } else if (subElement[j].toString().equals("commandsizebig")) {
                        mPaint.setTextSize(big_text_size);
                        textSize = big_text_size;
                    } else if (subElement[j].toString().equals("commandupc")) {
                        // Skips the same four tokens as the first pass, so the barcode digits and
                        // the three tokens after them are not drawn as text.
                        j += 4;
                    }
                    else if(subElement[j].toString().equals("commandean13")) {
                        j += 4;
                    }
                    else{

                        text_Y_point += textSize + 8;
                        String textToPrint = subElement[j];
                            TextCanvas.drawText(textToPrint, 0, text_Y_point, mPaint);


                    }
                }

                // Barcodes go below the last text line: a 30-pixel gap, then the image at x 100,
                // then its digits as text at x 200 with their baseline 20 pixels below the image.
                // Any exception here, such as one from a null barcode bitmap, drops this barcode,
                // but the receipt still prints.
                if(upcText != "") {
                    text_Y_point += 30;
                    upc_text_Y = text_Y_point;
                    try {
                        Bitmap upcabarcodebitmap = encodeAsBitmap(upcText, BarcodeFormat.UPC_A, 340, 80);
                        TextCanvas.drawBitmap(upcabarcodebitmap, 100, upc_text_Y, mPaint);

                        text_Y_point += upcabarcodebitmap.getHeight() + 20;
                        TextCanvas.drawText(upcText, 200, text_Y_point, mPaint);



                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(ean13Text != "") {
                    text_Y_point += 30;
                    ean_text_Y = text_Y_point;
                    try {
                        Bitmap ean13barcodebitmap = encodeAsBitmap(ean13Text, BarcodeFormat.EAN_13, 340, 80);
                        TextCanvas.drawBitmap(ean13barcodebitmap, 100, ean_text_Y, mPaint);
                        text_Y_point += ean13barcodebitmap.getHeight() + 20;
                        TextCanvas.drawText(ean13Text, 200, text_Y_point, mPaint);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                // The thresholded copy is what is printed and later recycled.
                bitmap =  toBWBitmap(bitmap);
                Log.e(TAG, "Printing Zonerich: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                String prnPortPath = "/dev/ttyUSB0";
                printer = new PrnDspA1088(context.getActivity());
                // The port stays open only for one bitmap, a three-line feed and a cut.
                printer.PRN_Open(prnPortPath, 51, 2);
                int nRet = printer.PRN_PrintBitmap(bitmap, 4, 0);
                nRet = Math.min(nRet, printer.PRN_LineFeed(3));
                nRet = Math.min(nRet, printer.PRN_CutPaper());
                printer.PRN_Close();
                // The one-second sleep runs on the calling thread after the port is closed, so the
                // call returns at least a second after printing.
                Thread.sleep(1000);
                if(bitmap != null){
                    bitmap.recycle();
                }
                // A negative code from any printer call is the print's error.
                if(nRet < 0){
                    context.dispatchStatusEventAsync("error", Integer.toString(nRet));
                    return FREObject.newObject("error");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
                if (printer != null) printer.PRN_Close();
                context.dispatchStatusEventAsync("error", "Zonerich Print Error");
                return FREObject.newObject("error");
            }
            context.dispatchStatusEventAsync("status", "ok");
            response = FREObject.newObject("ok");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getLocalizedMessage());
        }

        return response;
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
        // Same conversion as in the threaded function, but the result is ARGB_8888. Returns null
        // for null contents or when ZXing throws IllegalArgumentException; callers that use the
        // result without a check throw inside their own try.
        String contentsToEncode = contents;
        if (contentsToEncode == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        // The hint is set only when some character is above 0xFF.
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
        // Row-major pixel array: cell (x, y) goes to y * width + x.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap yourBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        yourBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        bitmap = yourBitmap;

        return bitmap;
    }

    /**
     * "UTF-8" on the first character above 0xFF, otherwise null so the writer uses its default.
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
     * Same gray-219 threshold as in the threaded function, but the new bitmap copies the source's
     * config, here ARGB_8888, and the source is left unchanged.
     */
    private Bitmap toBWBitmap(Bitmap bmpSource) {
        Bitmap bmpBWImage;
        int nWidth = bmpSource.getWidth();
        int nHeight= bmpSource.getHeight();

        bmpBWImage = Bitmap.createBitmap(nWidth, nHeight, bmpSource.getConfig());
        int GRAY;

        for (int i = 0; i < bmpBWImage.getWidth(); i++) {
            for (int j = 0; j < bmpBWImage.getHeight(); j++) {

                GRAY = bmpSource.getPixel(i, j);
                if  (GRAY <=  Color.rgb(219, 219, 219)) {
                    bmpBWImage.setPixel(i, j, Color.rgb(0, 0, 0));
                }
                else {
                    bmpBWImage.setPixel(i, j, Color.rgb(255, 255, 255));
                }
            }
        }
        return bmpBWImage;

    }
}

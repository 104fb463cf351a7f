/*
 * Prints an ActionScript bitmap on the Aclas printer as 24-dot ESC/POS bit-image stripes. The call
 * copies the BitmapData into an Android Bitmap, hands it to an AsyncTask and returns "start" at
 * once. The task opens the printer and turns the bitmap into a row-major pixel grid. It sends each
 * 24-row stripe column by column, then feeds, cuts and closes. The outcome reaches ActionScript
 * later as an event from the task's post-execute step.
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

public class PrintBitmapEpsonFunction implements FREFunction {

    private static String TAG = "[ANEAclas] PrintBitmapAclas -";

    public FREContext context;

    public FREObject call(FREContext context, FREObject[] args) {
        Log.d( TAG, "true" );
        FREObject theValue = null;

        try {
            // A missing or non-bitmap first argument throws here, and the catch leaves the
            // returned value null.
            FREBitmapData bitmapData = (FREBitmapData) args[0];
            // The pixels are copied into the new Bitmap between acquire and release, so the
            // background task works on its own copy after the BitmapData is released.
            bitmapData.acquire();
            Bitmap bitmap = Bitmap.createBitmap(bitmapData.getWidth(),
                    bitmapData.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(bitmapData.getBits());
            bitmapData.release();

            Log.d(TAG, "BD Height: " +Integer.toString(bitmap.getHeight()));
            Log.d(TAG, "BD Width: " +Integer.toString(bitmap.getWidth()));

            PrintTask task = new PrintTask();
            task.bitmap = bitmap;
            task.context = context;
            task.execute();

            // This only means the task was queued; success or failure is reported later by event.
            theValue = FREObject.newObject( "start" );
        } catch (Exception exception) {

            exception.printStackTrace();
            Log.e( TAG, exception.getLocalizedMessage() );
        }

        return theValue;
    }

    class PrintTask extends AsyncTask<Void, Void, String> {
        public FREContext context;

        Bitmap bitmap;

        private int[][] pixels;

        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "Start print");
        }

        protected String doInBackground(Void... params) {
            String result = null;
            try {
                result = sendCommand(bitmap);
            } catch (Exception e) {
                Log.d(TAG, "Print Task Exception: " + e);
            }

            return result;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Success is the empty string sendCommand returns; its error text, or null when
            // doInBackground caught an exception, takes the error branch.
            if (result == "") {
                context.dispatchStatusEventAsync("status", "Aclas Print Finished");
            } else {
                context.dispatchStatusEventAsync("error", "Aclas Print Error");
            }

            Log.d(TAG, "End print: " + result);
        }

        private String sendCommand(Bitmap bs) throws Exception {
            byte[] linespace30 = {0x1B, 0x33, 30};
            byte[] bitimagemode = {0x1B, 0x2A, 33};

            String result;
            printer mprinter = new printer();
            try {
                mprinter.Open();

                mprinter.SetPrintMode(0);
                mprinter.SetContrast(4);

                mprinter.Write(new byte[]{0x1B, 0x40});

                pixels = getPixelsSlow(bs);

                // ESC 3 24 sets line spacing to 24 dots, the stripe height, so each line feed
                // moves to the next stripe with no gap.
                mprinter.Write(new byte[]{0x1B, 0x33, 24});
                // Each pass prints rows y to y+23; a height of 50 gives stripes at 0, 24 and 48,
                // the last holding only rows 48 and 49.
                for (int y = 0; y < pixels.length; y += 24) {
                    mprinter.Write(bitimagemode);

                    // Set nL and nH based on the width of the image
                    byte[] byteSetWidth = new byte[]{(byte) (0xFF & pixels[y].length), (byte) ((0xFF00 & pixels[y].length) >> 8)};
                    // A 384-pixel width is 0x180, sent as nL 0x80 then nH 0x01; each column then
                    // sends three bytes.
                    mprinter.Write(byteSetWidth);

                    for (int x = 0; x < pixels[y].length; x++) {
                        // for each column, send the 24-dot vertical slice
                        byte[] tmpByte = collectSlice(y, x, pixels);
                        mprinter.Write(tmpByte);

                    }
                    mprinter.Write(new byte[]{0x0A});
                }

                mprinter.Write(linespace30);

                byte[] cutcmd = {0x1d, 0x56, 0x00};
                byte[] halfcutcmd = {0x1d, 0x56, 0x01};
                byte[] feedcmd = {0x0d, 0x0a};
                for (int i = 0; i < 10; i++) {
                    mprinter.Write(feedcmd);
                }
                // Runs once: 30 more line feeds, the half cut, then the full cut.
                for (int i = 0; i < 1; i++) {

                    for (int k = 0; k < 30; k++) {
                        byte[] newLineCMD = new byte[]{0x0D, 0x0A};
                        mprinter.Write(newLineCMD);
                    }

                    if (i == 0) {
                        mprinter.Write(halfcutcmd);
                    }
                    mprinter.Write(cutcmd);
                }

                Thread.sleep(1000);

                if (bs != null) {
                    bs.recycle();
                }
                mprinter.Close();
                return "";
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, ex.getLocalizedMessage());
                try { mprinter.Close(); } catch (Exception closing) { closing.printStackTrace(); }
                result = "Print Aclas Error";
            }

            return result;
        }

        /**
         * Builds a [row][col] grid of ARGB values with one getPixel call per pixel, so the outer
         * length is the image height.
         */
        private int[][] getPixelsSlow(Bitmap image) {
            int width = image.getWidth();
            int height = image.getHeight();
            int[][] result = new int[height][width];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    result[row][col] = image.getPixel(col, row);
                }
            }
            return result;
        }

        /**
         * Returns the three bytes for column x_start of the stripe starting at y_start: byte 0
         * covers rows y_start to y_start+7, byte 1 the next 8, byte 2 the last 8.
         */
        private byte[] collectSlice(int y_start, int x_start, int[][] img) {
            // The slice vertical length
            int slice_height = 24;

            byte k = 0;
            byte[] result = new byte[3];

            // index of the byte within the slice
            int j = 0;

            for (int y = y_start; y < y_start + slice_height && j < 3; y += 8, ++j) {
                // Pack 8 vertical dots into one byte, top dot in the high bit
                k = 0;
                for (int i = 0; i < 8; i++) {
                    // Rows past the image bottom leave their bits clear, so a short last stripe
                    // prints blank below the image.
                    if (y + i < img.length) {
                        // Only pixels exactly equal to opaque black print; dark gray or
                        // semi-transparent pixels stay blank. A black pixel at i = 2 sets bit 5,
                        // giving 0x20.
                        boolean mCol = img[y + i][x_start] == Color.BLACK;
                        k |= (byte)((mCol ? 0b1 : 0b0) << (7 - i));
                    }
                }

                result[j] = k;
            }
            return result;
        }

    }


}

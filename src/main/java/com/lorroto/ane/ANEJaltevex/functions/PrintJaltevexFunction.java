/*
 * Prints an image file on a serial receipt printer without blocking the caller. call reads a file
 * path and a port path from its first two arguments, starts a PrintTask and returns the string
 * "start" at once. The task then opens the printer on a background thread, prints the bitmap,
 * feeds and half-cuts the paper. It reports the outcome as a status or error event on the context
 * passed to call.
 */
package com.lorroto.ane.ANEJaltevex.functions;

import android.os.AsyncTask;
import android.util.Log;

import cn.jaltevex.wtandroidjar2.ComIO;
import cn.jaltevex.wtandroidjar2.Printer;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class PrintJaltevexFunction implements FREFunction {
    private static String TAG = "[ANEJaltevex] PrintJaltevex -";
    Printer printer = null;
    ComIO.Baudrate baudrate;
    public FREContext context;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Log.d(TAG, "true");

        FREObject value = null;

        try {

            // A missing argument or a non-string value throws here; the catch only logs, so call
            // returns null and no task starts.
            String filePath = args[0].getAsString();
            String portPath = args[1].getAsString();

            PrintTask task = new PrintTask(filePath, portPath);
            task.filePath = filePath;
            task.devicePath = portPath;
            task.context = context;
            task.execute();

            value = FREObject.newObject("start");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,e.getLocalizedMessage());
        }

        return value;
    }

    class PrintTask extends AsyncTask<Void, Void, String> {

        String filePath;

        String devicePath;
        public FREContext context;


        /**
         * The arguments are not stored here; call assigns the fields after construction and before
         * execute, and doInBackground reads them.
         */
        public PrintTask(String filePath, String portPath) {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "Start print");
        }

        @Override
        protected String doInBackground(Void... params) {
            String response = null;
            try {
                response = sendCommand(filePath, devicePath );
            } catch ( Exception e ) {
                Log.d( TAG, "Print Task Exception: " + e );
            }

            return response;
        }

        @Override
        protected void onPostExecute(String resultCode) {
            super.onPostExecute( resultCode );
            // This is an identity comparison. On success sendCommand returns the very devicePath
            // reference, so only that case gives the status event. The error string, or a null
            // left by a thrown exception, gives the error event.
            if (resultCode == devicePath) {
                context.dispatchStatusEventAsync( "status", "Jaltevex Print Finished" );
            } else {
                context.dispatchStatusEventAsync( "error", "Jaltevex Print Error" );
            }

            Log.d(TAG, "End print: " + resultCode);
        }

        private String sendCommand(String filePath, String devicePath) throws Exception {

            try {
                // Opens the port at a fixed 38400 baud. Any failure in the init, bitmap, feed or
                // cut steps is caught below and returned as the error string.
                printer = new Printer(devicePath,ComIO.Baudrate.BAUD_38400);
                printer.PRN_Init();
                printer.PRN_PrintDotBitmap( filePath ,0);
                printer.PRN_PrintAndFeedLine( 3 );
                printer.PRN_HalfCutPaper();

            } catch ( Exception e ) {
                e.printStackTrace();
                Log.e(TAG,e.getLocalizedMessage());
                return "Print Jaltevex Error";
            }

            return devicePath;
        }

    }
}

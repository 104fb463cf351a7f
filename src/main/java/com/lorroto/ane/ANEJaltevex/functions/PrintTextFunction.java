/*
 * Prints a text job on a serial receipt printer in the background. call takes the text and a port
 * path, starts a PrintTask and returns "start" straight away. The task splits the text on
 * semicolons, treats four exact tokens as style commands and prints every other token. It then
 * feeds three lines, half-cuts the paper and reports the outcome as a status or error event on the
 * context.
 */
package com.lorroto.ane.ANEJaltevex.functions;

import android.os.AsyncTask;
import android.util.Log;

import cn.jaltevex.wtandroidjar2.ComIO;
import cn.jaltevex.wtandroidjar2.Printer;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class PrintTextFunction implements FREFunction {
    private static String TAG = "[ANEJaltevex] PrintJaltevexText -";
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
            String text = args[0].getAsString();
            String portPath = args[1].getAsString();

            PrintTask task = new PrintTask(text, portPath);
            task.printString = text;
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

        String printString;
        String devicePath;
        public FREContext context;

        /**
         * The arguments are not stored here; call sets printString, devicePath and context before
         * execute, and doInBackground reads them.
         */
        public PrintTask(String printString, String portPath) {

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
                response = sendCommand(printString, devicePath );
            } catch ( Exception e ) {
                Log.d( TAG, "Print Task Exception: " + e );
            }

            return response;
        }

        @Override
        protected void onPostExecute(String resultCode) {
            super.onPostExecute( resultCode );
            // Success returns the same devicePath reference, so this identity check is true only
            // then. The error string or a null from doInBackground produces the error event.
            if (resultCode == devicePath) {
                context.dispatchStatusEventAsync( "status", "Jaltevex Print Finished" );
            } else {
                context.dispatchStatusEventAsync( "error", "Jaltevex Print Error" );
            }

            Log.d(TAG, "End print: " + resultCode);
        }

        private String sendCommand(String text, String devicePath) throws Exception {

            try {
                printer = new Printer(devicePath,ComIO.Baudrate.BAUD_38400);
                printer.PRN_Init();
                    // For "commandstylebold;Total;commandstylenormal;Paid", bold is set, "Total"
                    // is printed, bold is cleared, then "Paid" is printed. An empty segment
                    // between two semicolons is passed to PRN_Print as an empty string, while
                    // trailing empty segments are dropped by split.
                    String[] str = text.split(";");
                    for(int i=0;i<str.length;i++)
                    {
                        if(str[i].toString().equals("commandstylenormal"))
                        {
                            printer.PRN_EnableBoldFont(0);
                        }
                        else if(str[i].toString().equals("commandstylebold"))
                        {
                            printer.PRN_EnableBoldFont(3);
                        }
                        else if(str[i].toString().equals("commandsizenormal"))
                        {
                            printer.PRN_DisableDoubleWidthandHeight();
                        }
                        else if(str[i].toString().equals("commandsizebig"))
                        {
                            printer.PRN_EnableDoubleWidthandHeight();
                        }
                        else {
                            // The text is sent encoded as GBK. Tokens match commands only on
                            // exact, case-sensitive equality, so " commandsizebig" with a leading
                            // space is printed as text.
                            printer.PRN_Print(str[i], "gbk");
                        }

                    }
                    printer.PRN_PrintAndFeedLine( 3 );
                    printer.PRN_HalfCutPaper();
                    return devicePath;
            } catch ( Exception e ) {
                e.printStackTrace();
                Log.e(TAG,e.getLocalizedMessage());
                return "Print Jaltevex Error";
            }
        }

    }
}

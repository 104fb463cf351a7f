/*
 * Runs a card payment on a PAX terminal through PosLink and reports its progress to AIR as status
 * events. call with arguments builds a new PosLink and a PaymentTask, copies the eleven strings
 * into the task and starts it, returning "start". call with no arguments cancels the transaction
 * on the PosLink stored by the latest start and returns "canceled". The task configures the
 * connection, then uses two threads: one blocks in ProcessTrans while a handler polls the reported
 * status every 500 ms. Each result or status change comes back through that handler as a
 * dispatched event.
 */
package com.lorroto.ane.ANEPOSLink.functions;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.gson.Gson;
import com.pax.poslink.CommSetting;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;

public class PaymentFunction implements FREFunction {
	
	private static String TAG = "[ANEPOSLink] PaymentFunction -";
	/**
	 * Holds only the most recently started PosLink, so a cancel reaches that transaction alone; it
	 * stays null until the first start.
	 */
	public PosLink poslink;
	
	@Override
	public FREObject call(FREContext context, FREObject[] _args) 
	{
		
		FREObject freObject = null;
		
		Log.d(TAG, "true");
		
		try{
			
			
			// Arguments are read by fixed position 0 to 10, so from one to ten arguments throw
			// here; the catch below logs this and the call returns null.
			if (_args.length > 0)
			{
			String TenderType = _args[0].getAsString();
			String TransType = _args[1].getAsString();
			String Amount = _args[2].getAsString();
			String TaxAmt = _args[3].getAsString();
			String OrderNumber =  _args[4].getAsString();
			String OrderUUID = _args[5].getAsString();
			String AppDataFolder = _args[6].getAsString();
			String CommType = _args[7].getAsString();
			String TimeOut = _args[8].getAsString();
			String DestIP = _args[9].getAsString();
			String DestPort = _args[10].getAsString();
			
			// A new PosLink per payment; the same object is shared with the task so a later cancel
			// acts on the running transaction.
			poslink = new PosLink();
			PaymentTask paymentTask = new PaymentTask();
			paymentTask.poslink = poslink;
			paymentTask.context = context;
			paymentTask.TenderType = TenderType;
			paymentTask.TransType = TransType;
			paymentTask.Amount = Amount;
			paymentTask.TaxAmt = TaxAmt;
			paymentTask.OrderNumber = OrderNumber;
			paymentTask.OrderUUID = OrderUUID;
			paymentTask.AppDataFolder = AppDataFolder;
			paymentTask.CommType = CommType;
			paymentTask.TimeOut = TimeOut;
			paymentTask.DestIP = DestIP;
			paymentTask.DestPort = DestPort;
			// execute returns at once; results arrive later as status events, not in this return
			// value.
			paymentTask.execute();
			
			freObject = FREObject.newObject("start");
			}
			else
			{
			    if (poslink != null)
			    {
					  poslink.CancelTrans();
			    }
				freObject = FREObject.newObject("canceled");
			}
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d(TAG, ex.getLocalizedMessage());
		}
	
		return freObject;
	}
	
	/**
	 * Runnable as well, so doInBackground can hand run() to a plain thread that in turn calls
	 * process().
	 */
	class PaymentTask extends AsyncTask<Void, Void, String> implements Runnable {
		CommSetting commset;
		public FREContext context;
		public PosLink poslink;
		public String TenderType;
		public String TransType;
		public String Amount;
		public String TaxAmt;
		public String OrderNumber;
		public String OrderUUID;
		public String AppDataFolder;
		/**
		 * These defaults are always overwritten by call() before execute.
		 */
		public String CommType = "TCP";
		public String TimeOut = "30000";
		public String DestIP;
		public String DestPort = "10009";
		/**
		 * Created with no Looper, so it binds to the thread that constructs the task, the one
		 * running call(); result, status and poll messages are all handled there.
		 */
		private Handler mHandler  = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Constant.TRANSACTION_SUCCESSED:
					removeCallbacks(MyRunnable);
					PaymentResponse response = (PaymentResponse)msg.obj;
					// The success path removes the poller, serializes the response and dispatches
					// it.
					setPaymentResponse(response);
					Log.i(TAG, "Trans Success ");
					break;
				case Constant.TRANSACTION_TIMEOOUT:
					// A timeout therefore yields two events: "TRANSACTION_TIMEOOUT" with an empty
					// message, then "TRANSACTION_FAILURE" with the terminal's message.
					setPaymentFailed("TRANSACTION_TIMEOOUT","");
					// falls through: a timeout is also reported as a failure
				case Constant.TRANSACTION_FAILURE:
					removeCallbacks(MyRunnable);
					String message = msg.getData().getString(Constant.DIALOG_MESSAGE);
					setPaymentFailed("TRANSACTION_FAILURE",message);
					Log.i(TAG, "Trans Failure " + message);
					break;
				case Constant.TRANSACTION_STATUS:
					String smessage = msg.obj.toString();
					setTransactionStaus("TRANSACTION_STATUS",smessage);
					Log.i(TAG, "Trans Status " + smessage);
					break;
				}
			}
		};
		/**
		 * Starts at -1 so the first status read, for example 0, differs and is sent; after that
		 * only changes produce a message.
		 */
		private int lastReportedStatus = -1;
		final Runnable MyRunnable = new Runnable() {
			public void run() {
				try {
					Thread.sleep(0);
					int status = poslink.GetReportedStatus();
					if (status != lastReportedStatus) {
						// Codes outside 0 to 4 send nothing but are still stored as the last
						// status.
						switch (status) {
						case 0:
							Message msg0 = new Message();
							msg0.what = Constant.TRANSACTION_STATUS;
							msg0.obj = "Ready for CARD INPUT";
							mHandler.sendMessage(msg0);
							break;
						case 1:
							Message msg1 = new Message();
							msg1.what = Constant.TRANSACTION_STATUS;
							msg1.obj = "Ready for PIN ENTRY";
							mHandler.sendMessage(msg1);
							break;
						case 2:
							Message msg2 = new Message();
							msg2.what = Constant.TRANSACTION_STATUS;
							msg2.obj = "Ready for SIGNATURE";
							mHandler.sendMessage(msg2);
							break;
						case 3:
							Message msg3 = new Message();
							msg3.what = Constant.TRANSACTION_STATUS;
							msg3.obj = "Ready for ONLINE PROCESSING";
							mHandler.sendMessage(msg3);
							break;
						case 4:
							Message msg4 = new Message();
							msg4.what = Constant.TRANSACTION_STATUS;
							msg4.obj = "Ready for NEW CARD INPUT";
							mHandler.sendMessage(msg4);
							break;
						}
	
						lastReportedStatus = status;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Reschedules itself every 500 ms until the result message removes it.
				mHandler.postDelayed(this, 500);
			}
		};
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the thread that called execute, before the background work, so the
			// connection settings are in place before process() reads them.
			lastReportedStatus = -1;
			commset = new CommSetting();
			
			commset.setType(CommType);
			commset.setTimeOut(TimeOut);
			commset.setSerialPort("COM");
			commset.setDestIP(DestIP);
			commset.setDestPort(DestPort);
			
			poslink.appDataFolder = AppDataFolder;
			
			poslink.SetCommSetting(commset);
		}
	
		@Override
		protected String doInBackground(Void... arg0) {
			// Returns null at once; the transaction runs on this extra thread, so the AsyncTask
			// finishes long before the payment.
			Thread thread = new Thread(this);
			thread.start();
			return null;
		}
	
		private void process() {
			PaymentRequest payrequest = new PaymentRequest();
			setPaymentRequest(payrequest);
			
			Log.i(TAG,"payrequest.TenderType" + payrequest.TenderType + "payrequest.TransType" + payrequest.TransType);
			
			poslink.appDataFolder = AppDataFolder;
			poslink.PaymentRequest = payrequest;
			// The poller and ProcessTrans below both start after about 500 ms, the poller on the
			// handler's thread and ProcessTrans on its own thread.
			mHandler.postDelayed(MyRunnable, 500);

			Runnable ProcTran = new Runnable() {
				public void run() {
					try {
						Thread.sleep(500);
						// Blocks until the terminal gives a final result; OK, TimeOut and any
						// other code each map to one message type.
						ProcessTransResult ptr = poslink.ProcessTrans();
						
						if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
							PaymentResponse response = poslink.PaymentResponse;
							Message msg = new Message();
							msg.what = Constant.TRANSACTION_SUCCESSED;
							msg.obj = response;
							mHandler.sendMessage(msg);
							Log.i(TAG, "Transaction succeed!");
						} else {
							if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
								Message msg = new Message();
								msg.what = Constant.TRANSACTION_TIMEOOUT;
								// Encode with Bundle
								Bundle b = new Bundle();
								// The code goes under DIALOG_TITLE and the text under
								// DIALOG_MESSAGE; the handler reads only the message.
								b.putString(Constant.DIALOG_TITLE, String.valueOf(ptr.Code));
								b.putString(Constant.DIALOG_MESSAGE,ptr.Msg);
								msg.setData(b);
								mHandler.sendMessage(msg);
								Log.e(TAG, "Transaction TimeOut! " + ptr.Code);
								Log.e(TAG, "Transaction TimeOut! " + ptr.Msg);
							} else {
								Message msg = new Message();
								msg.what = Constant.TRANSACTION_FAILURE;
								// Encode with Bundle
								Bundle b = new Bundle();
								b.putString(Constant.DIALOG_TITLE, String.valueOf(ptr.Code));
								b.putString(Constant.DIALOG_MESSAGE,ptr.Msg);
								msg.setData(b);
								mHandler.sendMessage(msg);
								Log.e(TAG, "Transaction Error! " + ptr.Code);
								Log.e(TAG, "Transaction Error! " + ptr.Msg);
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			Thread t = new Thread(ProcTran);
			t.start();
		}

		private void setPaymentRequest(PaymentRequest payrequest) {
			// The Parse methods turn the strings passed from AIR into PosLink's own type values.
			payrequest.TenderType = payrequest.ParseTenderType(TenderType);
			payrequest.TransType = payrequest.ParseTransType(TransType);
			payrequest.Amount = Amount;
			payrequest.CashBackAmt = "";
			payrequest.ClerkID = "";
			payrequest.Zip = "";
			payrequest.TipAmt = "";
			payrequest.TaxAmt = "";
			payrequest.Street = "";

			payrequest.SurchargeAmt = "";
			// Besides the two types and Amount, only PONum from the order number and ECRRefNum "1"
			// are non-empty.
			payrequest.PONum = OrderNumber;
			payrequest.OrigRefNum = "";
			payrequest.InvNum = "";
			payrequest.ECRRefNum = "1";
			payrequest.AuthCode = "";
			payrequest.ExtData = "<Account></Account>\r\n"
					+ "<ExpDate></ExpDate>\r\n"
					+ "<SignatureCapture></SignatureCapture>\r\n"
					+ "<ReportStatus>1</ReportStatus>";
		}
		private void setPaymentResponse(PaymentResponse response) {
			Gson gson = new Gson();
			// Gson writes the response's fields as a JSON string, which AIR gets as the event
			// level under the code "TRANSACTION_SUCCESSED".
			String jsonRepresentation = gson.toJson(response);
			context.dispatchStatusEventAsync("TRANSACTION_SUCCESSED", jsonRepresentation);
		
		}
		private void setPaymentFailed(String status, String message) {
			// dispatchStatusEventAsync takes code then level, so status becomes the event code and
			// message its level.
			context.dispatchStatusEventAsync(status, message);
		}
		private void setTransactionStaus(String status, String message) {
			context.dispatchStatusEventAsync(status, message);
		}
		
		@Override
		public void run() {
			process();
		}
	}

}

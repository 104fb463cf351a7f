/*
 * Uploads a local file over SSH using the scp protocol on a worker thread. call reads five string
 * arguments, fills a BackgroundTask and returns "start". The task opens a JSch password session on
 * port 22, runs "scp -t" remotely and streams the file through the exec channel, waiting on
 * checkAck after each protocol step. The outcome, either the remote path or "SCP Writing Error",
 * is dispatched on the main thread as a status event with code "scpPut".
 */
package com.lorroto.ane.ANETransport.functions;

import android.os.AsyncTask;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PutSCPFileFunction implements FREFunction {

	private static String TAG = "[ANETransport] PutSCPFile -";

	public FREContext context;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "true");

		FREObject result = null;

		try {

			// Arguments are read by position. A missing one throws, so call returns null and
			// nothing is uploaded.
			String in = args[0].getAsString();
			String out = args[1].getAsString();
			String host = args[2].getAsString();
			String username = args[3].getAsString();
			String password = args[4].getAsString();

			BackgroundTask bt = new BackgroundTask();
			bt.localPath = in;
			bt.remotePath = out;
			bt.address = host;
			bt.username = username;
			bt.password = password;
			bt.context = context;

			bt.execute();

			result = FREObject.newObject("start");

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getLocalizedMessage());
		}

		return result;
	}

	class BackgroundTask extends AsyncTask<Void, Void, String> {

		String localPath;
		String remotePath;
		String address;
		String username;
		String password;

		public FREContext context;

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "Start SCP Writing " + remotePath);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... args) {

			String status = null;

			try {

				status = sendCommand(localPath, remotePath, address, username,
						password);

			} catch (Exception e) {
				Log.d(TAG, "BackgroundTask Exception: " + e);
			}

			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			context.dispatchStatusEventAsync("scpPut", result);

			Log.d(TAG, "End SCP Writing: " + result);
		}

		private String sendCommand(String localPath, String remotePath,
				String address, String username, String password)
				throws Exception {
			FileInputStream fis = null;
			System.out.println("++++++SCP START");
			// This is fixed at false, so the T timestamp line below is never sent.
			boolean ptimestamp = false;

			Properties config = new Properties();

			config.put("StrictHostKeyChecking", "no");

			String command;
			Session session = null;
			try {
				JSch jsch = new JSch();
				session = jsch.getSession(username, address, 22);
				session.setPassword(password);
				session.setConfig(config);
				session.connect();
				boolean conStatus = session.isConnected();
				Log.i("Session", "is" + conStatus);

				// exec 'scp -t rfile' remotely
				command = "scp " + (ptimestamp ? "-p" : "") + " -t "
						+ remotePath;
				// -t starts the remote scp in sink mode. In that mode it reads a header line, the
				// raw bytes and a zero byte, answering each with an ack byte.
				Channel channel = session.openChannel("exec");
				((ChannelExec) channel).setCommand(command);

				// get I/O streams for remote scp
				OutputStream out = channel.getOutputStream();
				InputStream in = channel.getInputStream();

				channel.connect();

				// The remote side sends one ack byte once it is ready; anything but 0 aborts into
				// the catch.
				if (checkAck(in) != 0) throw new IOException("scp error");

				File _lfile = new File(localPath);

				if (ptimestamp) {
					command = "T " + (_lfile.lastModified() / 1000) + " 0";
					command += (" " + (_lfile.lastModified() / 1000) + " 0\n");
					out.write(command.getBytes());
					out.flush();
					if (checkAck(in) != 0) throw new IOException("scp error");
				}

				// send "C0666 filesize filename", where filename should not
				// include '/'
				long filesize = (_lfile.length());
				// The header carries mode 0666, the byte length and a bare file name. For a
				// 12-byte "/sdcard/a.txt" it becomes "C0666 12 a.txt". A slash only at index 0
				// leaves the path unchanged.
				command = "C0666 " + filesize + " ";
				if (localPath.lastIndexOf('/') > 0) {
					command += localPath.substring(localPath.lastIndexOf('/') + 1);
				} else {
					command += localPath;
				}
				command += "\n";
				out.write(command.getBytes());
				out.flush();
				if (checkAck(in) != 0) throw new IOException("scp error");

				// send a content of lfile
				fis = new FileInputStream(localPath);
				// The file is copied in 1024-byte chunks until read returns -1. The sink expects
				// exactly the size announced in the header.
				byte[] buf = new byte[1024];
				while (true) {
					int len = fis.read(buf, 0, buf.length);
					if (len <= 0)
						break;
					out.write(buf, 0, len);
				}
				fis.close();
				// send '\0'
				buf[0] = 0;
				// A single zero byte after the data marks the content as complete, and its ack
				// confirms the sink accepted the file.
				out.write(buf, 0, 1);
				out.flush();
				if (checkAck(in) != 0) throw new IOException("scp error");
				out.close();

				channel.disconnect();
				session.disconnect();

				System.out.println("++++++SCP END");

			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, e.getLocalizedMessage());

				return "SCP Writing Error";
			} finally {
				// This runs on the error path too, so a failed step still closes the session.
				if (session != null) session.disconnect();
			}

			return remotePath;
		}

	}

	/**
	 * Reads one ack byte from the remote scp. 0 (success) and -1 (end of stream) are returned at
	 * once. For 1 (error) or 2 (fatal), the text up to the next newline is read and printed to
	 * standard output before the code is returned. Callers treat any nonzero value as failure.
	 */
	static int checkAck(InputStream in) throws IOException {
		int b = in.read();
		// b may be 0 for success,
		// 1 for error,
		// 2 for fatal error,
		// -1 for end of stream
		if (b == 0)
			return b;
		if (b == -1)
			return b;

		if (b == 1 || b == 2) {
			StringBuffer sb = new StringBuffer();
			int c;
			do {
				c = in.read();
				sb.append((char) c);
			} while (c != '\n');
			if (b == 1) { // error
				System.out.print(sb.toString());
			}
			if (b == 2) { // fatal error
				System.out.print(sb.toString());
			}
		}
		return b;
	}

}

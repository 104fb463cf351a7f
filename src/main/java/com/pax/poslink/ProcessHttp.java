/*
 * Sends each queued request string as Base64 text on a fresh TCP socket and waits for an
 * HTTP-style reply before moving on to the next request. process drives the loop, calling
 * SocketSend and then SocketRecv on the socket and streams held in the fields. SocketRecv leaves
 * the parsed body in the inherited response field, which process then checks. Any failure sets
 * transResult.Msg and returns at once, so later requests are never sent, and "SUCC" is set only
 * after every request passes.
 */
package com.pax.poslink;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

class ProcessHttp extends ProcessBase {

	protected String ip = "";
	protected int port = 0;
	/**
	 * Rebuilt for each request together with the two streams below; error paths null the streams
	 * before closing it.
	 */
	protected Socket m_Socket = null;
	protected PrintWriter wStream = null;
	protected BufferedReader rStream = null;
	
	protected ProcessHttp(){}
	
	public ProcessHttp(String _ip, int _port) {
		ip = _ip;
		port = _port;
	}

	@Override
	public ProcessTransResult process() throws Exception {
		int ret = 0;
		initTran();
		for (int i = 0; i < requestsList.size(); i++){
			// Reset per request because SocketRecv reads cancelFlag and fills response; restarting
			// the timer gives each request its own timeout window.
			cancelFlag = 0;
			reportedStatus = -1;
			response = "";
			
			setTimerTick(0);
			try {
				m_Socket = new Socket();
				InetSocketAddress seraddress = new InetSocketAddress(ip, port);
				m_Socket.connect(seraddress, timeOut);
				m_Socket.setSoTimeout(timeOut);
			} catch (IOException e) {
				transResult.Msg = "CONNECT ERROR";
				m_Socket.close();
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				return transResult;
			} catch (IllegalArgumentException e) {
				transResult.Msg = "IP FORMAT ERROR";
				m_Socket.close();
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				return transResult;
			} catch (Exception e) {
				transResult.Msg = "CONNECT ERROR";
				m_Socket.close();
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				return transResult;
			}
			
			try {
				// Auto-flush applies only to println, printf and format, so SocketSend's write
				// still needs an explicit flush.
				wStream = new PrintWriter(m_Socket.getOutputStream(), true);
				rStream = new BufferedReader(new InputStreamReader(m_Socket.getInputStream()));
			} catch (IOException e) {
				Log.exceptionLog(e.getMessage());
			}
			
			if(isTimeout()){
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				rStream = null;
				wStream = null;
				m_Socket.close();
				return transResult;
			}
			
			ret = SocketSend(requestsList.get(i), timeOut);
			if(ret<0){
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg+ret);
				rStream = null;
				wStream = null;
				m_Socket.close();
				return transResult;
			}
			
			if(isTimeout()){
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				rStream = null;
				wStream = null;
				m_Socket.close();
				return transResult;
			}
			
			String recv = "";
			// recv is never written back; the reply body arrives only through response.
			ret = SocketRecv(recv, timeOut);
			// -2 means a failed LRC check, while -1 and -3 mean a timeout or a malformed reply. In
			// every failure case response is still empty, so the check below then returns with
			// RECV DATA ERROR.
			if(ret < 0){
				if(-2==ret)
					transResult.Msg = "SESSION END";
				else{
					transResult.Msg = "RECV DATA ERROR";
					m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg+ret);
				}
			}

			// the response code field must report success before the next request is sent
			if(response.length()<15 || !response.substring(9, 15).contains("000000")){
				// Reached when response is under 15 characters, which the length test catches
				// before substring can throw, or when characters 9 to 14 are not exactly six
				// zeros.
				transResult.Msg = "RECV DATA ERROR";
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				rStream = null;
				wStream = null;
				m_Socket.close();
				return transResult;
			}			
			m_Socket.close();
		}
		
		rStream = null;
		wStream = null;
		transResult.Msg = "SUCC";
		m_Socket.close();
		return transResult;
	}
	
	private int SocketSend(String buf, int timeout) throws IOException {
		int ret = 0;
		m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(buf, 0));
		String base64 = BASE64Encoder.encode(buf.getBytes());

		// The wire payload is just this URL text, with the Base64 string as its query; no request
		// line or headers are added.
		String urlNameString="http://"+ip+":"+port + "?" +base64;
		m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "URL= "+urlNameString);

		if(isTimeout()){
			m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
			return -1;
		}
			
		wStream.write(urlNameString);
		wStream.flush();
		try {
			// Pauses one millisecond per ten characters sent, so a 500-character URL waits 50 ms.
			Thread.sleep(urlNameString.length()/10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	private int SocketRecv(String recv, int timeout){
		int ret = 0;
		char myReadBuffer[] = new char[1024]; 
		String myCompleteMessage = "";
		int numberOfBytesRead = 0; 

		int iStart = 0;
		iStart = getTimerTick();

		// Waits up to timeout/100 ticks of getTimerTick for data, for example 600 ticks when
		// timeout is 60000, polling every 200 ms. When that time runs out without data, control
		// still falls through to the read below.
		while(getTimerTick() - iStart < (timeout/100)){
			if(isTimeout()){
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				return -1;
			}
			
			// A pending cancel is sent once as its own Base64 URL; moving cancelFlag to 2 stops it
			// from being resent on later polls.
			if(1 == cancelFlag){
				StringBuffer s = new StringBuffer();
				packCancelCommand(s);
				String base64 = BASE64Encoder.encode(s.toString().getBytes());
				String urlNameString = "http://" + ip + ":" + port + "?" + base64;
				m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Cancelling... "+Log.Convert2Hex(s.toString(), 0));
				m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "URL= "+urlNameString);
				
				wStream.write(urlNameString);
				wStream.flush();
				cancelFlag = 2;
			}
			try {
				if (rStream.ready()) {
					break;
				} 
				else {
					Thread.sleep(200);
				}
			} catch (Exception e) {
				Log.exceptionLog(e.getMessage());
			}
		}	
		try 
		{
			// Reads in chunks of up to 1024 chars and keeps going while the reader still reports
			// data after a 100 ms pause.
			do
			{
				try
				{
					numberOfBytesRead = rStream.read(myReadBuffer, 0, myReadBuffer.length);	
				} catch (IOException e) {
					Log.exceptionLog(e.getMessage());
				}
				
				if(numberOfBytesRead >0)
				{
					StringBuilder builder = new StringBuilder(myCompleteMessage);
					builder.append(myReadBuffer ,0,numberOfBytesRead); 
					myCompleteMessage = builder.toString();
					m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "mes ="+myCompleteMessage.length());
				}
				
				Thread.sleep(100);
			} while(rStream.ready());
		} catch (Exception e) {
			Log.exceptionLog(e.getMessage());
		}
			
		if(myCompleteMessage.length()<=0){
			transResult.Msg = "BAD REQEUST";
			m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
			return -3;
		}
	
		// The three characters after the first space must be 200; a reply that starts with a
		// space, or has no space at all, is rejected.
		int start = myCompleteMessage.indexOf(" ");
	
		if(start<=0){
			transResult.Msg = "BAD REQEUST";
			m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
			return -3;
		}
		
		if(!myCompleteMessage.substring(start+1,start+4).equals("200")){
			transResult.Msg = "BAD REQEUST";
			m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
			return -3;
		}
	
		// The body begins after the first blank line; when there is none, indexOf gives -1 and the
		// cut falls at index 3.
		myCompleteMessage = myCompleteMessage.substring(myCompleteMessage.indexOf("\r\n\r\n")+4);
		
		if(!common.checkLrc(myCompleteMessage)){
			m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "check lrc error.");
			return -2;
		}
		
		// Drops the body's first three and last two characters, so a 20-character body yields
		// characters 3 to 17.
		response = myCompleteMessage.substring(3, myCompleteMessage.length()-2);

		return ret;
	}
}

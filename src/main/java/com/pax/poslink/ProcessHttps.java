/*
 * Sends each queued request as Base64 text inside a URL over a TLS channel and waits for an
 * HTTP-style reply before sending the next. process connects a non-blocking SocketChannel, hands
 * it to SSLSocketChannel for the handshake, and starts that channel on its own thread. It then
 * calls SocketSend and SocketRecv, and SocketRecv leaves the parsed body in response. Any failure
 * sets transResult.Msg and returns at once, and "SUCC" is set only after every request passes its
 * response-code check.
 */
package com.pax.poslink;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

class ProcessHttps extends ProcessTcp
{
	/**
	 * Recreated on each connection attempt and shared by the send and receive helpers; later code
	 * closes it without a null check.
	 */
	private SSLSocketChannel m_sslSocketChannel = null;
	private byte[] nak = new byte[2];
	private byte[] ack = new byte[2];
	/**
	 * Holds the thread that runs the current channel; a new thread is started for each request.
	 */
	private Thread readThread = null;

	public ProcessHttps(String _ip, int _port) {
		this.ip = _ip;
		this.port = _port;
		nak[0] = 21;
		ack[0] = 6;
	}

	@SuppressWarnings("deprecation")
	@Override
	public ProcessTransResult process() throws Exception {
		int ret = 0;

		initTran();

		for (int i = 0; i < requestsList.size(); i++) {
			cancelFlag = 0;
			reportedStatus = -1;
			response = "";

			setTimerTick(0);
			ret = 0;

			// up to three connection and handshake attempts
			int m;
			// Only a negative doHandShake result leads to a retry. A connect exception or a timer
			// expiry returns at once, and after three failed handshakes m equals 3.
			for (m = 0; m < 3; m++) {
				try {
					SocketChannel socketChannel = SocketChannel.open();
					socketChannel.configureBlocking(false);
					socketChannel.connect(new InetSocketAddress(ip, port));

					// Polls finishConnect without sleeping until the connection completes or the
					// transaction timer expires.
					while (true) {
						if (socketChannel.finishConnect()) {
							break;
						} else {
							if (isTimeout()) {
								m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
								return transResult;
							}
						}
					}

					// 5600 is passed to SSLSocketChannel as given.
					m_sslSocketChannel = new SSLSocketChannel(socketChannel, 5600);
					ret = m_sslSocketChannel.doHandShake();
					if (ret >= 0) {
						break;
					} else {
						m_sslSocketChannel.close();
						continue;
					}
				} catch (IOException e) {
					transResult.Msg = "CONNECT ERROR";
					if (m_sslSocketChannel != null)
						m_sslSocketChannel.close();
					m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
					return transResult;
				} catch (IllegalArgumentException e) {
					transResult.Msg = "IP FORMAT ERROR";
					if (m_sslSocketChannel != null)
						m_sslSocketChannel.close();
					m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
					return transResult;
				} catch (Exception e) {
					transResult.Msg = "CONNECT ERROR";
					if (m_sslSocketChannel != null)
						m_sslSocketChannel.close();
					m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
					return transResult;
				}
			}

			if (m >= 3) {
				transResult.Msg = "CONNECT ERROR";
				m_sslSocketChannel.close();
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				return transResult;
			}

			// The channel runs as the thread's Runnable, and the thread starts before the first
			// write.
			readThread = new Thread(m_sslSocketChannel);
			readThread.start();

			ret = SocketSend(requestsList.get(i), timeOut);
			if (ret < 0) {
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + ret);
				m_sslSocketChannel.close();
				return transResult;
			}

			if (isTimeout()) {
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				m_sslSocketChannel.close();
				return transResult;
			}

			String recv = "";
			ret = SocketRecv(recv, timeOut);
			// response stays empty whenever SocketRecv fails, so the check below then returns with
			// RECV DATA ERROR, whatever message was set here.
			if (ret < 0) {
				if (-2 == ret)
					transResult.Msg = "SESSION END";
				else {
					transResult.Msg = "RECV DATA ERROR";
					m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + ret);
				}
			}
			// the response code field must report success before the next request is sent
			if (response.length() < 15
					|| !response.substring(9, 15).contains("000000")) {

				transResult.Msg = "RECV DATA ERROR";
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);

				m_sslSocketChannel.close();
				return transResult;
			}

			m_sslSocketChannel.close();
		}

		transResult.Msg = "SUCC";
		m_sslSocketChannel.close();
		return transResult;
	}

	private int SocketSend(String buf, int _timeout) throws IOException  {

		int ret = 0;		
		m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(buf, 0));
		String base64 = BASE64Encoder.encode(buf.getBytes());
		// The full URL is written as one buffer of default-charset bytes; any exception during the
		// write becomes Send Data Error and -1.
		String urlNameString = "https://" + ip + ":" + port + "?" + base64;
		m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "URL= " + urlNameString);

		if (isTimeout()) {
			m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
			return -1;
		}

		try {
			m_sslSocketChannel.write(ByteBuffer.wrap(urlNameString.getBytes()));   
		} catch (Exception e) {
			transResult.Msg = "Send Data Error";
			m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
			return -1;
		}

		return ret;
	}

	@SuppressWarnings("deprecation")
	private int SocketRecv(String recv, int _timeout) throws IOException {
		int ret = 0;
		String myCompleteMessage = "";
		int iStart = 0;
		iStart = getTimerTick();
		
		// Waits up to _timeout/100 ticks for available() to report bytes, polling every 100 ms.
		// When that time runs out, control falls through to the drain loop, which ends after a
		// single empty 200 ms check.
		while(getTimerTick() - iStart < (_timeout/100)){
			if(isTimeout()){
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
				return -1;
			}
			
			// A pending cancel goes out once as its own Base64 URL; moving cancelFlag to 2 stops
			// it from being resent on later polls.
			if(1 == cancelFlag){
				StringBuffer s = new StringBuffer();
				packCancelCommand(s);
				String base64 = BASE64Encoder.encode(s.toString().getBytes());
				String urlNameString = "https://" + ip + ":" + port + "?" + base64;
				m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Cancelling... "+Log.Convert2Hex(s.toString(), 0));
				m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "URL= "+urlNameString);
				m_sslSocketChannel.write(ByteBuffer.wrap(urlNameString.getBytes()));
				cancelFlag = 2;
			}
			try {

				if(m_sslSocketChannel.available()>0){
					break;
				}
				else{
					Thread.sleep(100);
				}
			}
			catch(Exception e){
				Log.exceptionLog(e.getMessage());
			}
		}

		try  
		{ 
			// Keeps reading while bytes are available; a poll that is still empty after a 200 ms
			// grace sleep ends the reply.
			while(true){
				// Each read asks for exactly the count available() reported, for example 300
				// bytes, and decodes the result with the default charset. An IOException from the
				// read escapes this method and then process.
				int len =  m_sslSocketChannel.available();
				if(len>0){
					byte [] buffer = new byte [len];

					byte [] myReadBuffer = m_sslSocketChannel.read(buffer.length); 				
				
					myCompleteMessage += new String(myReadBuffer);
					m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "mes ="+myCompleteMessage.length());
					
					Thread.sleep(50);
				}
				else{
					Thread.sleep(200);
					if (m_sslSocketChannel.available() == 0) break;
				}
			}
		}
		catch(InterruptedException e) 
		{ 
			Log.exceptionLog(e.getMessage());
		} 
		if(myCompleteMessage.length()==0){
			transResult.Msg = "BAD REQEUST";
			m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
			return -3;
		}
	
		// The three characters after the first space must be 200; a reply that starts with a
		// space, or has no space at all, gives -3.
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
		
		// The body begins after the first blank line; without one, indexOf gives -1 and the cut
		// falls at index 3.
		myCompleteMessage = myCompleteMessage.substring(myCompleteMessage.indexOf("\r\n\r\n")+4);
		
		// A failed LRC check returns -2, which process reports as SESSION END before its
		// response-code check runs.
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

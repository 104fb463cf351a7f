/*
 * Runs client-mode TLS over an already connected SocketChannel using an SSLEngine, keeping its own
 * buffers for plaintext, outgoing ciphertext and incoming ciphertext. After construction,
 * doHandShake must succeed before write or reading is used. run() is meant for a background
 * thread: it loops, decrypting socket data into total while holding lock4read. available() and
 * read(int) drain total under the same lock. close() sets isDone so the loop stops, then sends a
 * TLS close before closing the channel.
 */
package com.pax.poslink;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

class SSLSocketChannel implements Runnable {

	private SSLEngine sslEngine; // 管理SSL协议操作所需的信息
	private SSLEngineResult result; // 保存SSLEngine调用的结果
	private ByteBuffer appInBuffer; // App输入缓冲区
	private ByteBuffer netInBuffer; // Net输入缓冲区
	private ByteBuffer netOutBuffer; // Net输出缓冲区
	private ByteBuffer dummy = ByteBuffer.allocate(0); // 空输出缓冲区

	/**
	 * Must already be connected, because the constructor reads its remote address.
	 */
	private SocketChannel sc = null;
	/**
	 * Written only by close under lock4read; run checks it once per pass and exits when it is
	 * true.
	 */
	private boolean isDone = false;

	/**
	 * Guards total and isDone, which the reading thread and the callers of available, read(int)
	 * and close all share.
	 */
	private Lock lock4read = new ReentrantLock();;
	/**
	 * Stays in write mode between calls, so its position equals the count of decrypted bytes not
	 * yet taken.
	 */
	private ByteBuffer total = null;
	
	/**
	 * size fixes the capacity of total. Any setup exception is only logged, which leaves sslEngine
	 * and the buffers null.
	 */
	public SSLSocketChannel(SocketChannel socketChannel, int size) {
		this.total = ByteBuffer.allocate(size);
		this.sc = socketChannel;
		try {
			// 初始化sslEngine
			// 1、创建SSLContext实例；
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// 2、初始化SSLContext实例；
			sslContext.init(null, null, new SecureRandom());
			// 3、创建SSLEngine
			InetSocketAddress peer = (InetSocketAddress) socketChannel.getRemoteAddress();
			// Passing the peer's host and port gives the engine the name that the HTTPS endpoint
			// check below verifies against.
			sslEngine = sslContext.createSSLEngine(peer.getHostString(), peer.getPort());
			// the certificate must name the host connected to
			SSLParameters parameters = sslEngine.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			sslEngine.setSSLParameters(parameters);
			// 指定使用客户端模式
			sslEngine.setUseClientMode(true);
			sslEngine.setEnableSessionCreation(true);
			// 4、创建Buffer
			SSLSession session = sslEngine.getSession();
			// Sizing from the session's maximum application and packet sizes lets a single record
			// fit in each buffer.
			createBuffers(session);
			
		} catch (Exception i_e) {
			Log.exceptionLog(i_e.getMessage());
		}
	}

	/**
	 * Polls the socket 200 times at 20 ms for each handshake reply, so about 4 s of silence
	 * returns -1; an exception, such as a failed handshake, is logged and returns -1.
	 */
	public int doHandShake() throws IOException {
		try {
			int ret = 0;
			// 若是连接需要做handshake
			sc.write(wrap(dummy));
			// The loop depends on result having already been set by the wrap of the empty buffer
			// just above, which starts the handshake.
			while (result.getHandshakeStatus() != HandshakeStatus.FINISHED) {
				if (result.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP) {
					ret = 0;
					netInBuffer.clear();
					while (sc.read(netInBuffer) < 1) {
						if (ret >= 200) {
							ret = -1;
							// Waits one more second before reporting the timeout.
							Thread.sleep(1000);
							return ret;
						}
						Thread.sleep(20);
						ret++;
					}

					netInBuffer.flip();
					// unwrap runs any delegated tasks and updates result, which the checks below
					// read.
					unwrap(netInBuffer);
					appInBuffer.flip();

					if (result.getHandshakeStatus() != HandshakeStatus.FINISHED) {
						sc.write(wrap(dummy)); // 继续发送handshake
					}
					if (result.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING) {
						break;
					}

				} else if (result.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
					sc.write(wrap(dummy)); // 继续发送handshake
				} else {
					// Any other status makes the loop wait 500 ms before checking result again.
					Thread.sleep(500);
				}
			}
			// Clear then flip leaves appInBuffer empty in read mode, so read(ByteBuffer) sees no
			// leftover handshake bytes.
			appInBuffer.clear();
			appInBuffer.flip();

		} catch (Exception ie) {
			Log.exceptionLog(ie.getMessage());
			return -1;
		}

		return 0;
	}

	/**
	 * Encrypts b into the shared netOutBuffer and flips it, ready for a channel write. The
	 * returned buffer is only valid until the next wrap call.
	 */
	private synchronized ByteBuffer wrap(ByteBuffer b) throws SSLException {
		netOutBuffer.clear();
		result = sslEngine.wrap(b, netOutBuffer);
		netOutBuffer.flip();
		return netOutBuffer;
	}

	/**
	 * Decrypts records from b until b is empty, the handshake finishes, or only part of a record
	 * is left. appInBuffer is left in write mode, so callers must flip it before reading.
	 */
	private synchronized ByteBuffer unwrap(ByteBuffer b) throws SSLException {
		appInBuffer.clear();
		while (b.hasRemaining()) {
			result = sslEngine.unwrap(b, appInBuffer);
			if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
				Runnable task;
				while ((task = sslEngine.getDelegatedTask()) != null) {
					task.run();
				}
				continue;
			}
			if (result.getHandshakeStatus() == HandshakeStatus.FINISHED) {
				break;
			} else if (result.getStatus() == Status.BUFFER_UNDERFLOW) {
				break; // b holds only part of a packet
			}
		}
		return appInBuffer;
	}

	private void createBuffers(SSLSession session) {
		int appBufferMax = session.getApplicationBufferSize();
		int netBufferMax = session.getPacketBufferSize();
		appInBuffer = ByteBuffer.allocate(appBufferMax);
		netOutBuffer = ByteBuffer.allocate(netBufferMax);
		netInBuffer = ByteBuffer.allocate(netBufferMax);
	}

	/**
	 * Calls wrap once and returns the number of ciphertext bytes written to the socket, not the
	 * number of plaintext bytes.
	 */
	public int write(ByteBuffer src) throws IOException {
		return sc.write(wrap(src));
	}

	/**
	 * Tries three sources in order: leftover plaintext, then leftover ciphertext, then a fresh
	 * socket read. For example, with 10 plaintext bytes left and dst having room for 4, it copies
	 * 4, returns 4, and keeps 6 for the next call. It returns -1 only when the socket read reports
	 * end of stream.
	 */
	private synchronized int read(ByteBuffer dst) throws IOException {
		int r = -1;
		int n = 0;
		int amount = 0;
		byte[] tempPak;
		if (appInBuffer.hasRemaining()) {
			n = Math.min(appInBuffer.remaining(), dst.remaining());
			tempPak = new byte[n];
			appInBuffer.get(tempPak, 0, n);
			dst.put(tempPak);
			return n;
		}

		if (netInBuffer.hasRemaining()) {
			unwrap(netInBuffer);
			appInBuffer.flip();
			// The limit is used because flip has just set position to 0 and limit to the decrypted
			// length.
			n = Math.min(appInBuffer.limit(), dst.remaining());
			tempPak = new byte[n];
			appInBuffer.get(tempPak, 0, n);
			dst.put(tempPak);
			amount += n;

			// an incomplete packet stays in netInBuffer and is completed from the socket below
			if (this.result.getStatus() != SSLEngineResult.Status.BUFFER_UNDERFLOW) {
				netInBuffer.clear();
				netInBuffer.flip();
				return amount;
			}
		}

		// compact keeps a partial record at the front, so new socket bytes are appended after it
		// and the record can be completed.
		if (!netInBuffer.hasRemaining()) {
			netInBuffer.clear();
		} else {
			netInBuffer.compact();
		}
		if (sc.read(netInBuffer) == -1) {
			// At end of stream, clear then flip leaves netInBuffer empty in read mode.
			netInBuffer.clear();
			netInBuffer.flip();
		} else {
			netInBuffer.flip();
			unwrap(netInBuffer);
			appInBuffer.flip();
			n = Math.min(appInBuffer.limit(), dst.remaining());
			tempPak = new byte[n];
			appInBuffer.get(tempPak, 0, n);
			dst.put(tempPak);
			amount += n;
			r = amount;
		}

		return r;
	}

	/**
	 * Because total stays in write mode, its position is the number of bytes waiting to be read.
	 */
	public int available() {
		int len;
		
		this.lock4read.lock();
		len = this.total.position();
		this.lock4read.unlock();

		return len;
	}

	/**
	 * Takes the first nlen bytes of total and moves the unread tail to the front; nlen must not
	 * exceed available(), since get throws otherwise.
	 */
	public byte[] read(int nlen) {

		byte[] recv = new byte[nlen];

		this.lock4read.lock();

		// flip switches total to read mode, and compact then restores write mode with any
		// remaining bytes at the front.
		total.flip();
		total.get(recv);
		total.compact();
		this.lock4read.unlock();
		return recv;
	}

	/**
	 * The close is only sent when the channel is connected. The 200 ms pause gives the
	 * close_notify time to leave before the channel shuts.
	 */
	public void close() throws IOException {
		if (sc.isConnected()) {
			lock4read.lock();
			isDone = true;
			lock4read.unlock();
			
			sslEngine.closeOutbound();
			sc.write(wrap(dummy));
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Log.exceptionLog(e.getMessage());
			}
			sc.close();
		}
	}

	/**
	 * The lock is held for each whole read pass, so available and read(int) wait until the current
	 * pass ends. An IOException releases the lock, is logged, and ends the thread.
	 */
	@Override
	public void run() {
		// Runnable #1 (read data)
		try {
			while (true) {
				this.lock4read.lock();
				if (isDone) {
					this.lock4read.unlock();
					break;
				}

				read(this.total);

				this.lock4read.unlock();
			}
		} catch (IOException e) {
			this.lock4read.unlock();
			Log.exceptionLog(e.getMessage());
		}
	}
}

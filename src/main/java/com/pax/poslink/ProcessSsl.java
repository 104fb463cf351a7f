/*
 * Runs each queued request over a TLS-wrapped socket channel, opening a new connection for every
 * entry of requestsList. For each request it connects in non-blocking mode, tries the handshake up
 * to three times, sends the request and waits for a one-byte ACK, then reads reply packets,
 * answering NAK or ACK to each. A reader thread is started on the SSL channel before sending, and
 * SocketSend and SocketRecv poll its available() count instead of blocking. The shared fields
 * transResult, response, cancelFlag and reportedStatus carry state between process() and the two
 * helpers.
 */
package com.pax.poslink;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Keeps ip, port and the request loop of ProcessTcp, but talks through an SSLSocketChannel instead
 * of the socket streams.
 */
class ProcessSsl extends ProcessTcp {
    /**
     * Assigned on each handshake attempt and closed on the exit paths of process(); null until the
     * first TCP connect finishes.
     */
    private SSLSocketChannel m_sslSocketChannel = null;

    /**
     * Only the first byte is set, so writing this array sends the control code followed by a zero
     * byte.
     */
    private byte[] nak = new byte[2];

    private byte[] ack = new byte[2];

    /**
     * Started once per connection before the request is sent; SocketSend and SocketRecv only poll
     * the channel it runs on.
     */
    private Thread readThread = null;

    public ProcessSsl(String ip, int port) {
        this.ip = ip;
        this.port = port;
        nak[0] = 21; // NAK
        ack[0] = 6;  // ACK
    }

    @Override
    public ProcessTransResult process() throws Exception {
        initTran();
        int i = 0;
        while (i < requestsList.size()) {
            // Per-request state is reset here because SocketRecv fills response and the check
            // after it reads that value.
            cancelFlag = 0;
            reportedStatus = -1;
            response = "";

            // TCP connecting
            setTimerTick(0);
            // Counts failed handshakes only; a TCP connect that has not finished when isTimeout()
            // fires returns at once without another try.
            int retry = 0;
            connect:
            while (retry < 3) {
                try {
                    SocketChannel socketChannel = SocketChannel.open();
                    // Non-blocking mode makes connect() return immediately, so finishConnect() is
                    // polled in the do-while until it succeeds or the overall timeout fires.
                    socketChannel.configureBlocking(false);
                    socketChannel.connect(new InetSocketAddress(ip, port));
                    do {
                        if (socketChannel.finishConnect()) {
                            m_sslSocketChannel = new SSLSocketChannel(socketChannel, 5600);
                            // A negative handshake result closes this channel and restarts the
                            // outer loop with a new SocketChannel; the third failure leaves retry
                            // at 3 and sends control to the else branch below.
                            if (m_sslSocketChannel.doHandShake() < 0) {
                                retry++;
                                m_sslSocketChannel.close();
                                continue connect;
                            }
                            break connect;
                        }
                    } while (!isTimeout());

                    // Reached only when the timer expires before the TCP connect completes;
                    // transResult keeps whatever Msg it already holds.
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return transResult;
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

            // send and receive data
            if (retry < 3) {
                int iRet;

                readThread = new Thread(m_sslSocketChannel);
                readThread.start();

                // A negative result means the write failed, the timer expired or the byte received
                // was not ACK.
                iRet = SocketSend(requestsList.get(i), timeOut);
                if (iRet < 0) {
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + iRet);
                    m_sslSocketChannel.close();
                    return transResult;
                } else if (isTimeout()) {
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    m_sslSocketChannel.close();
                    return transResult;
                }

                String recv = "";
                // The reply is taken from the response field that SocketRecv sets, not from its
                // return value.
                iRet = SocketRecv(recv, timeOut);
                if (iRet < 0) {
                    // -2 means EOT arrived before any valid packet; other negatives are timeouts
                    // or exhausted rounds. In every case the response check below decides the
                    // outcome.
                    if (iRet == -2) {
                        transResult.Msg = "SESSION END";
                    } else {
                        transResult.Msg = "RECV DATA ERROR";
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + iRet);
                    }
                }

                // Success needs characters 9 to 14 of response to be 000000; a reply shorter than
                // 15 characters, including the empty string SocketRecv leaves on failure, fails.
                if (response.length() < 15 || !(response.substring(9, 15).contains("000000"))) {
                    transResult.Msg = "RECV DATA ERROR";
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    m_sslSocketChannel.close();
                    return transResult;
                }

            } else {
                // handshake failed three times
                transResult.Msg = "CONNECT ERROR";
                m_sslSocketChannel.close();
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }
            // Each request uses its own connection, so the channel is closed before the next
            // iteration opens a new one.
            m_sslSocketChannel.close();
            i++;
        }
        transResult.Msg = "SUCC";
        m_sslSocketChannel.close();
        return transResult;
    }

    // 发送数据
    private int SocketSend(String buf, int timeout) throws IOException {

        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(buf, 0));

        int iStart;
        byte[] bRecv = new byte[2];

        bRecv[0] = 0;

        // Up to three write attempts; an exception is logged and retried, and a completed write
        // leaves the loop with k below 3.
        int k = 0;
        while (k < 3) {
            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -1;
            }
            try {
                m_sslSocketChannel.write(ByteBuffer.wrap(buf.getBytes()));
                // Sleeps one millisecond per ten characters of the request, e.g. 25 ms for 250
                // characters, before the ACK wait starts.
                Thread.sleep(buf.length() / 10);
                break;
            } catch (Exception e) {
                Log.exceptionLog(e.getMessage());
            }
            k++;
        }

        if (k == 3)  //send failed
        {
            transResult.Msg = "Send Data Error";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return -1;
        }
        // The ACK wait is bounded by 90 ticks of getTimerTick() as well as by the overall
        // isTimeout() check.
        iStart = getTimerTick();
        // wait for the ACK
        while (getTimerTick() - iStart < 90) {
            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -1;
            }

            // available() counts bytes the reader thread has already buffered; when there are none
            // the loop sleeps 200 ms and polls again.
            int i = m_sslSocketChannel.available();
            if (i <= 0)           //reader not ready 
            {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    Log.exceptionLog(e.getMessage());
                }
                continue;
            } else {
                // Reads one byte; bRecv is replaced by the array the channel returns.
                bRecv = m_sslSocketChannel.read(1);
                break;
            }
        }
        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(new String(bRecv), 1));
        // If the wait ran out without data, bRecv still holds 0 from its initialization and is
        // treated as a missing ACK.
        if (bRecv[0] == ack[0])   //send data successful, recv ACK successful
        {
            return 0;
        } else                   //recv ACK failed
        {
            transResult.Msg = "Recv ACK Error";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return -1;
        }
    }


    //接收数据
    private int SocketRecv(String recv, int timeout) throws IOException {
        byte[] myReadBuffer;
        int i, len;

        // field separator
        String sep = "";
        // ASCII 28 (FS) separates the fields of a reply and is used below to split A35 packets.
        sep += (char) 28;

        // Set once a packet passes the LRC check, so a later timeout or EOT counts as success
        // instead of failure.
        boolean receiveFlag = false;

        // Up to six read rounds; a NAKed packet or a stored-and-ACKed reply moves on to the next
        // round, while a status packet does not use one up.
        for (int nRetryNum = 0; nRetryNum < 6; nRetryNum++) {
            String myCompleteMessage = "";

            int iStart = getTimerTick();
            // Waits up to timeout/100 ticks for the reader to report data; e.g. a timeout of 60000
            // allows 600 ticks.
            while (getTimerTick() - iStart < timeout / 100) {
                if (isTimeout()) {
                    if (receiveFlag)
                        return 0;
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -1;
                } else if (1 == cancelFlag) {
                    StringBuffer sb = new StringBuffer();
                    packCancelCommand(sb);
                    m_sslSocketChannel.write(ByteBuffer.wrap(sb.toString().getBytes()));
                    cancelFlag = 2;
                    m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Cancelling... " + Log.Convert2Hex(sb.toString(), 0));
                }
                try {
                    i = m_sslSocketChannel.available();
                    if (i <= 0) //reader not ready 
                    {
                        Thread.sleep(200);
                        continue;
                    } else {
                        // Once data appears it waits 500 ms so more of the frame can arrive before
                        // draining.
                        Thread.sleep(500);
                        break;
                    }
                } catch (InterruptedException e) {   //thread exception
                    Log.exceptionLog(e.getMessage());
                    continue;
                }
            }
            try {
                // Drains all available bytes in chunks, pausing 50 ms between reads, and stops at
                // the first poll that finds nothing.
                do {
                    len = m_sslSocketChannel.available();
                    if (len <= 0)     //no data or data incomplete...
                    {
                        Thread.sleep(200);
                        break;
                    } else {
                        myReadBuffer = new byte[len];
                        myReadBuffer = m_sslSocketChannel.read(len);
                    }
                    if (len > 0) {
                        myCompleteMessage += new String(myReadBuffer);
                        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "mes =" + myCompleteMessage.length());
                    }
                    Thread.sleep(50);
                }

                while (true);
            } catch (InterruptedException e)   //thread exception
            {
                Log.exceptionLog(e.getMessage());
            }
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(myCompleteMessage, 1));
            // A round with no data sends NAK and leaves the loop, so the method returns -3 with
            // response cleared.
            if (myCompleteMessage.length() == 0) {
                m_sslSocketChannel.write(ByteBuffer.wrap(nak));
                break;
            } else if (myCompleteMessage.charAt(0) == 4) {
                if (receiveFlag)   // 说明之前收到了正确的数据包
                {
                    return 0;
                } else {
                    return -2;   // 未收到正确的数据包
                }
            } else if (nRetryNum == 5) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "TIME OUT");
                return -1;
            } else if (!common.checkLrc(myCompleteMessage)) {
                m_sslSocketChannel.write(ByteBuffer.wrap(nak));
                m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(String.valueOf((char) 21), 1));
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "check lrc error,socket send NAK");
                continue;
            }
            receiveFlag = true;
            // Characters 3 to 5 hold the command code; an A35 packet whose fifth field is
            // non-empty is stored as a status in reportedStatusFlag, not ACKed, and nRetryNum--
            // keeps it from using a round.
            if (myCompleteMessage.substring(3, 3 + 3).contentEquals("A35")) {
                String[] items;
                items = myCompleteMessage.substring(3, myCompleteMessage.length() - 2).split(sep);
                if (!items[4].isEmpty()) {
                    reportedStatusFlag = Integer.parseInt(items[4]);
                    reportedStatus = 1;
                    iStart = getTimerTick();
                    nRetryNum--;
                    receiveFlag = false;
                    continue;
                }
            }
            // Stores the packet without its first three and last two characters, then ACKs it.
            response = myCompleteMessage.substring(3, myCompleteMessage.length() - 2);
            m_sslSocketChannel.write(ByteBuffer.wrap(ack));
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(String.valueOf((char) 6), 0));
        }
        // Reached after all six rounds or an empty round; clearing response makes process() report
        // RECV DATA ERROR.
        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "socket recv error over 6 times");
        response = "";
        return -3;
    }
}

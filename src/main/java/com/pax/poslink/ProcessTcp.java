/*
 * Sends each queued request over a plain TCP socket and collects the reply, with one connection
 * per request. process() connects using timeOut as both connect and read timeout, wraps the socket
 * in a PrintWriter and BufferedReader, then calls SocketSend, which writes the request and waits
 * for ACK (6), and SocketRecv, which polls the reader, checks each packet's LRC, answers NAK (21)
 * or ACK, and leaves the reply in response. A request is accepted only when characters 9 to 14 of
 * response read 000000, and Msg becomes "SUCC" once every request passes. The stream fields are
 * shared between process() and both helpers.
 */
package com.pax.poslink;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * ProcessSsl extends this class, reusing ip and port but not these stream fields.
 */
class ProcessTcp extends ProcessBase {

    protected String ip = "";

    protected int port = 0;

    /**
     * socket
     */
    protected java.net.Socket m_Socket = null;

    /**
     * write stream
     */
    protected java.io.PrintWriter wStream = null;

    /**
     * read stream
     */
    protected java.io.BufferedReader rStream = null;

    /**
     * Lets subclasses set ip and port themselves.
     */
    protected ProcessTcp() {
    }

    public ProcessTcp(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public ProcessTransResult process() throws Exception {
        initTran();
        int i = 0;
        while (i < requestsList.size()) {
            cancelFlag = 0;
            reportedStatus = -1;
            response = "";
            setTimerTick(0);
            // Pauses 500 ms before connecting for every request after the first.
            if (i > 0)
                Thread.sleep(500);
            try {
                m_Socket = new java.net.Socket();
                InetSocketAddress seraddress = new InetSocketAddress(ip, port);
                // timeOut bounds the connect, and setSoTimeout makes later blocking reads throw
                // SocketTimeoutException after the same interval.
                m_Socket.connect(seraddress, timeOut);
                m_Socket.setSoTimeout(timeOut);
            } catch (IOException e) {
                transResult.Msg = "CONNECT ERROR";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            } catch (IllegalArgumentException e) {
                transResult.Msg = "IP FORMAT ERROR";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            } catch (Exception e) {
                transResult.Msg = "CONNECT ERROR";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }
            try {
                // autoFlush only acts on println, printf and format, so the print and write calls
                // below are followed by an explicit flush().
                wStream = new java.io.PrintWriter(m_Socket.getOutputStream(), true);
                rStream = new java.io.BufferedReader(new java.io.InputStreamReader(m_Socket.getInputStream()));
            } catch (IOException e) {
                Log.exceptionLog(e.getMessage());
            }

            // Checked before sending so a slow connect does not start a send after the overall
            // time is used up.
            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                rStream = null;
                wStream = null;
                m_Socket.close();
                return transResult;
            }

            int iRet;

            iRet = SocketSend(requestsList.get(i), timeOut);
            if (iRet < 0) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + iRet);
                rStream = null;
                wStream = null;
                m_Socket.close();
                return transResult;
            } else if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                rStream = null;
                wStream = null;
                m_Socket.close();
                return transResult;
            }
            String recv = "";
            // The reply is read from response, which SocketRecv sets, not from its return value.
            iRet = SocketRecv(recv, timeOut);
            if (iRet < 0) {
                if (iRet == -2) {
                    transResult.Msg = "SESSION END";
                } else {
                    transResult.Msg = "RECV DATA ERROR";
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + iRet);
                }
            }
            // Same acceptance rule as ProcessSsl: characters 9 to 14 must be 000000, and anything
            // shorter than 15 characters fails.
            if (response.length() < 15 || !(response.substring(9, 15).contains("000000"))) {
                transResult.Msg = "RECV DATA ERROR";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                rStream = null;
                wStream = null;
                m_Socket.close();
                return transResult;
            }
            // The socket is closed after each request; the next iteration opens a fresh one.
            m_Socket.close();
            i++;
        }
        rStream = null;
        wStream = null;
        transResult.Msg = "SUCC";
        m_Socket.close();
        return transResult;
    }

    private int SocketSend(String buf, int timeout) throws IOException {
        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(buf, 0));
        int iStart;
        // Stays 0 if no character arrives within the wait, which is then reported as Recv ACK
        // Error.
        char[] bRecv = new char[2];

        bRecv[0] = 0;

        if (isTimeout()) {
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return -1;
        }

        //send data
        wStream.write(buf);
        wStream.flush();
        iStart = getTimerTick();
        // wait for the ACK
        while (getTimerTick() - iStart < 90) {
            int i;
            try {
                if (isTimeout()) {
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -1;
                }
                // ready() is true only when a read will not block; then one character is read and
                // compared with ACK (6).
                i = rStream.ready() ? 0 : 1;
                if (i == 0) {
                    i = rStream.read(bRecv, 0, 1);
                    break;
                }
            } catch (IOException e) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), e.getMessage());
            }
        }
        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(String.valueOf(bRecv[0]), 1));
        if (bRecv[0] == 6)   //send data successful, recv ACK successful
        {
            return 0;
        } else                   //recv ACK failed
        {
            transResult.Msg = "Recv ACK Error";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return -1;
        }
    }

    private int SocketRecv(String recv, int timeout) {
        char[] myReadBuffer = new char[1024];
        int numberOfBytesRead = 0;

        // field separator
        String sep = "";
        // ASCII 28 (FS) separates reply fields and is used below to split A35 packets.
        sep += (char) 28;

        boolean receiveFlag = false;

        // Up to six read rounds; a status packet decrements nRetryNum so it does not count against
        // them.
        for (int nRetryNum = 0; nRetryNum < 6; nRetryNum++) {
            String myCompleteMessage = "";

            int iStart = getTimerTick();
            // Waits up to timeout/100 ticks for input, e.g. 600 ticks for a timeout of 60000.
            while (getTimerTick() - iStart < timeout / 100) {
                if (isTimeout()) {
                    if (receiveFlag)
                        return 0;
                    else {
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        return -1;
                    }
                } else if (1 == cancelFlag) {
                    StringBuffer sb = new StringBuffer();
                    packCancelCommand(sb);
                    wStream.print(sb.toString());
                    wStream.flush();
                    cancelFlag = 2;
                    m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Cancelling... " + Log.Convert2Hex(sb.toString(), 0));
                }

                try {
                    // Leaves the wait as soon as the reader has input buffered, otherwise polls
                    // every 200 ms.
                    if (rStream.ready()) //reader is ready 
                    {
                        break;
                    } else    //reader not ready, sleep
                    {
                        Thread.sleep(200);
                    }
                } catch (Exception e) {   //thread exception
                    Log.exceptionLog(e.getMessage());
                }
            }
            try {
                // Reads up to 1024 characters at a time and keeps appending while ready() still
                // reports input, sleeping 100 ms between reads so more of the frame can arrive.
                do {
                    try {
                        numberOfBytesRead = rStream.read(myReadBuffer, 0, myReadBuffer.length);
                    } catch (IOException e) {
                        Log.exceptionLog(e.getMessage());
                    }
                    if (numberOfBytesRead > 0) {
                        StringBuilder sb = new StringBuilder(myCompleteMessage);
                        sb.append(myReadBuffer, 0, numberOfBytesRead);
                        myCompleteMessage = sb.toString();
                        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "mes =" + myCompleteMessage.length());
                    }
                    Thread.sleep(100);
                }
                // if data is incomplete, read again
                while (rStream.ready());
            } catch (Exception e) {   //thread exception
                Log.exceptionLog(e.getMessage());
            }
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(myCompleteMessage, 1));
            // A round with no data sends NAK and leaves the loop, so the method returns -3 with
            // response cleared.
            if (myCompleteMessage.length() == 0) {
                try {
                    rStream.reset();
                } catch (IOException e) {
                    Log.exceptionLog(e.getMessage());
                }
                wStream.print((char) 21);
                wStream.flush();
                break;
            } else if (myCompleteMessage.charAt(0) == 4) {
                if (receiveFlag)   // correct data before
                {
                    return 0;
                } else {
                    return -2;
                }
            } else if (nRetryNum == 5) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "TIME OUT");
                return -1;
            } else if (!common.checkLrc(myCompleteMessage)) {
                try {
                    rStream.reset();
                } catch (IOException e) {
                    Log.exceptionLog(e.getMessage());
                }
                wStream.print((char) 21);
                wStream.flush();
                m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(String.valueOf((char) 21), 1));
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "check lrc error,socket send NAK");
                continue;
            }
            receiveFlag = true;
            // An A35 packet whose fifth field is non-empty is a status report: it is stored in
            // reportedStatusFlag, not ACKed, and receiveFlag is cleared.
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
            wStream.print((char) 6);
            wStream.flush();
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(String.valueOf((char) 6), 0));
        }
        // Clearing response makes process() report RECV DATA ERROR for this request.
        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "socket recv error over 6 times");
        response = "";
        return -3;
    }
}

/*
 * Runs a batch of requests over a Bluetooth link and collects each reply, using a framed protocol
 * of STX, body, ETX and an LRC byte, answered with single ACK, NAK or EOT bytes. process()
 * connects once and then handles each queued request in turn. BLUETOOTHSend splits the request
 * text into 255-character pieces and passes them to BLUETOOTHSendLimit. BLUETOOTHRecv reads the
 * first reply frame with RecvBlueToothByETX and any further frames with
 * RecvBlueToothtByETXwithoutSTX. Results travel through state inherited from ProcessBase:
 * transResult holds the code and message, response holds the last reply, and cancelFlag and the
 * timer tick steer the receive loops. The helpers use icomm, which only process() creates, so they
 * must run inside process().
 */
package com.pax.poslink;

import java.util.Arrays;

/**
 * Bluetooth variant of ProcessBase; an instance keeps the connection target it was built with and
 * opens a new link on each process() call.
 */
class ProcessBt extends ProcessBase
{
    /**
     * Link used by every helper below; null until process() creates it, and replaced on each call.
     */
    private bluetooth     icomm          = null;
    /**
     * Passed unchanged to the bluetooth constructor, together with contextType.
     */
    private Object      context        = null;
    private Class<?>    contextType    = null;
    /**
     * Address handed to the bluetooth constructor; it is package-private, so code in the same
     * package can change it before process() runs.
     */
    String                    macAddr        = "";

    /**
     * Only stores the connection target; no link is opened until process().
     */
    public ProcessBt(Object context, Class<?> contextType, String macAddr)
    {
        this.context = context;
        this.contextType = contextType;
        this.macAddr = macAddr;
    }

    /**
     * Returns the shared transResult, whose code is set to OK only when every request in
     * requestsList was sent, answered and accepted; each failure path sets or keeps a message in
     * Msg. An empty requestsList still connects, disconnects and reports success.
     */
    public ProcessTransResult process() throws Exception
    {
        int iRet = 0;
        // This check comes before initTran(), so the early return hands back transResult without
        // that reset and without opening a link.
        if (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.BT) == null)
        {
            transResult.Msg = "No External BLUETOOTH Jar";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return transResult;
        }

        initTran();
        // A new link object is built on each call, so a second process() call does not reuse the
        // first connection.
        icomm = new bluetooth(context, contextType, macAddr);
        // bluetooth connection
        try
        {
            // timeOut, inherited from ProcessBase, also bounds each reply wait in BLUETOOTHRecv.
            icomm.setConnectTimeout(timeOut);
            icomm.connect();
        }
        catch (BluetoothException e)
        {
            Log.exceptionLog(e.getMessage());
            transResult.Msg = "CONNECT ERROR";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return transResult;
        }

        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "CONNECTED");
        for (int i = 0; i < requestsList.size(); i++) {
            // Per-request state is reset here because the receive loops read cancelFlag, write
            // reportedStatus and response, and measure their time windows from the timer tick.
            cancelFlag = 0;
            reportedStatus = -1;
            response = "";
            setTimerTick(0);
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Sending Start " + i);
            // send data
            iRet = BLUETOOTHSend(requestsList.get(i));
            if (iRet < 0)
            {
                transResult.Msg = "SEND DATA ERROR";
                icomm.disconnect();
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + " " + iRet);
                return transResult;
            }

            // Checked after sending; the message logged and returned is whatever transResult.Msg
            // already holds.
            if (isTimeout())
            {
                icomm.disconnect();
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }

            // receiving data
            String recv = "";
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Recving Start " + i);
            // On success the reply text arrives through the response field, which is checked next.
            iRet = BLUETOOTHRecv(recv, timeOut);
            if (iRet < 0)
            {
                transResult.Msg = "RECV DATA ERROR";
                icomm.disconnect();
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + " " + iRet);
                return transResult;
            }

            // A reply is accepted only when its characters 9 to 14 hold 000000; a reply shorter
            // than 15 characters also fails, which keeps substring from throwing. A 20-character
            // reply with 000000 at index 9 passes, while one with 000100 there fails.
            if(response.length() < 15 || !response.substring(9, 15).contains("000000")){
                transResult.Msg = "RECV DATA ERROR";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                icomm.disconnect();
                return transResult;
            }
        }

        // Reached only after every request passed the send, timeout and reply checks.
        icomm.disconnect();
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";

        return transResult;
    }

    /**
     * Returns 0 when every piece was sent and the last one acknowledged, or the first negative
     * code from BLUETOOTHSendLimit. Text of at most 255 characters goes out as one piece. The
     * limit counts String characters, and each piece is encoded with getBytes() on its own.
     */
    private int BLUETOOTHSend(String buf)
    {
        int iRet;
        if (buf.length() > 255)
        {
            // Resets the link once before the first piece; BLUETOOTHSendLimit resets it again
            // before each send.
            icomm.reset();
            // Ceiling division: 600 characters give 600 / 255 = 2 with a remainder of 90, so count
            // is 3 and the pieces are 0-255, 255-510 and 510-600.
            int count = buf.length() / 255;
            if (buf.length() % 255 != 0)
                count++;

            String temp;
            int offsetcount = 0;
            boolean isMulti;
            for (int i = 0; i < count; i++)
            {
                // Only the last piece is sent with isMulti false, so only that piece waits for the
                // device's ACK; earlier pieces return as soon as they are written.
                if (i == (count - 1))
                {
                    isMulti = false;
                    temp = buf.substring(offsetcount);
                }
                else
                {
                    isMulti = true;
                    temp = buf.substring(offsetcount, offsetcount + 255);
                }
                m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "count " + count + " send str:" + temp);
                iRet = BLUETOOTHSendLimit(isMulti, temp);
                if (iRet < 0)
                {
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "SendLimit error " + iRet);
                    return iRet;
                }
                offsetcount += 255;
            }
        }
        else
        {
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "buf =" + buf);
            iRet = BLUETOOTHSendLimit(false, buf);
            if (iRet < 0)
            {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "SendLimit error " + iRet);
                return iRet;
            }
        }
        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "send all data success");
        return 0;
    }

    // sendLimit in 255bytes
    private int BLUETOOTHSendLimit(boolean isMulti, String buf)
    {
        // Sends one piece and, unless isMulti is true, waits for a one-byte ACK, resending the
        // whole piece up to three times. Returns 0 on success, -1 when isTimeout() fires, -2 when
        // the send itself throws, and -3 after three attempts without ACK.
        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "start bluetooth send");
        int iSend = 0;
        while (iSend < 3)
        {
            if (isTimeout())
            {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -1;
            }

            //send message
            try
            {
                icomm.reset();
                // A send exception ends the loop at once with -2; only a missing or wrong ACK
                // leads to a resend.
                icomm.send(buf.getBytes());
                if (isMulti)
                {
                    return 0;
                }
            }
            catch (BluetoothException e2)
            {
                Log.exceptionLog(e2.getMessage());
                transResult.Msg = "SEND DATA ERROR";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -2;
            }

            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "wait for ACK...");
            // A single reply byte of 0x06 (ACK) returns 0. Any other byte, an empty read or a
            // receive exception counts as a failed attempt.
            icomm.setTransTimeout(3000);
            // read DLL ACK
            try
            {
                //if ACK return 0
                byte[] bRecv = icomm.recv(1);
                if (bRecv.length != 0)
                {
                    if (bRecv[0] == 0x06)
                    {
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "RECV ACK, return");
                        return 0;
                    }
                    else
                    {
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "READ Not ACK" + bRecv[0] + " TRY RESEND");
                    }
                }
            }
            catch (BluetoothException e2)
            {
                Log.exceptionLog(e2.getMessage());
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "RECV ERROR, TRY RESEND");
            }

            iSend++;

        }

        // The loop ends only by returning or after the third failed attempt, so this branch
        // returns -3 with Msg set.
        if (iSend == 3)
        {
            transResult.Msg = "SEND DATA ERROR";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "SEND DATA ADD RECV ACK ERROR");
            return -3;
        }
        else
        {
            transResult.Msg = "SEND DATA ERROR";
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return -4;
        }		
    }

    private int BLUETOOTHRecv(String recv, final int iTimeOut)
    {
        // Reads the reply frames for one request and, on success, stores the data without its
        // framing in the response field and returns 0. Returns -1 on a link or format error and -3
        // on a timeout or after five failed tries. Returns -2 only when isTimeout() fires between
        // frames. The recv argument is not written.
        int iTry = 0, i = 0;
        int[] iRecvLen = new int[2];
        byte[] sRecvBuf = new byte[5 * 1024];
        Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte) 0);

        // iRecvLen[0] goes in as the most bytes the frame reader may store and comes back as the
        // length it copied out, which includes the trailing ETX.
        iRecvLen[0] = 5 * 1024;
        int iRet = RecvBlueToothByETX(sRecvBuf, iRecvLen, iTimeOut);

        // The header is parsed even when the first read failed; a zero-filled buffer splits into
        // one item, so the default size is used.
        String sr = new String(sRecvBuf);
        String seq = "\u001c";
        String[] items = sr.split(seq);

        int reqlen;

        // Defaults to 20 KB. An A09 reply with a parsable total length between 0 and 20480 sets
        // the size instead; anything else keeps the default. Both buffers get 100 extra bytes, so
        // a total of 1000 gives 1100-byte buffers.
        reqlen = 20 * 1024;
        // items[0] is STX and the status, so the command is items[1] and A09's total length items[5]
        if (items.length >= 7 && items[1].equals("A09"))
        {
            try
            {
                int len = Integer.parseInt(items[5].trim());
                if (len >= 0 && len <= reqlen)
                {
                    reqlen = len;
                }
            }
            catch (NumberFormatException e)
            {
                Log.exceptionLog(e.getMessage());
            }
        }
        byte[] returnBuf = new byte[reqlen + 100];
        byte[] sRecvBufStatus = new byte[reqlen + 100];

        Arrays.fill(returnBuf, 0, returnBuf.length, (byte) 0);
        Arrays.fill(sRecvBufStatus, 0, sRecvBufStatus.length, (byte) 0);
        // First recv package
        if (iRet == 0)
        {
            iTry = 0;
            i = 0;
            // Waits for control bytes after each frame: STX starts another frame and EOT ends the
            // reply. An empty read loops without using a try, so only isTimeout() ends a silent
            // wait.
            while (iTry < 5)
            {
                if (isTimeout())
                {
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -2;
                }
                try
                {
                    // Set again on every pass because the frame readers called inside the loop
                    // change the link timeout to 500.
                    icomm.setTransTimeout(30000);
                    byte[] sTmp = icomm.recv(1);
                    if (sTmp.length == 0)
                    {
                        continue;
                    }
                    if (sTmp[0] != 0x04) // if EOT, receive end
                    {
                        if (sTmp[0] == 0x02) // STX received
                        {
                            // Another frame is accepted only when the frame just stored starts
                            // with 0x31; otherwise the STX is treated as an error.
                            if (sRecvBuf[0] == 0x31)
                            {
                                // Guards the copy below: the stored frame must be at least 3
                                // bytes, and its data must end before the last byte of
                                // sRecvBufStatus, which leaves room for the closing ETX and a zero
                                // after it.
                                if (iRecvLen[0] < 3 || i + iRecvLen[0] - 3 >= sRecvBufStatus.length - 1)
                                {
                                    transResult.Msg = "Recv Error";
                                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                                    return -1;
                                }
                                // Stored frames end in ETX, so copying from index 2 for the length
                                // minus 3 drops the first two bytes and that ETX. A 10-byte frame
                                // adds its bytes 2 to 8, seven bytes in all, and i advances by 7.
                                System.arraycopy(sRecvBuf, 2, sRecvBufStatus, i, iRecvLen[0] - 3);
                                i = iRecvLen[0] + i - 3;
                                iTry = 0;
                                iRecvLen[0] = 5 * 1024;
                                Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte) 0);
                                // The STX of the next frame was already read by recv(1), so this
                                // uses the reader that expects no STX. It leaves the frame in the
                                // same body-plus-ETX layout.
                                int ii = RecvBlueToothtByETXwithoutSTX(sRecvBuf, iRecvLen, iTimeOut);
                                if (ii != 0)
                                {
                                    // -1 from the reader means a send failed; -2 and -3 are both
                                    // reported as a timeout.
                                    if (ii == -1)
                                    {
                                        transResult.Msg = "Recv Error";
                                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                                        return -1;
                                    }
                                    else
                                    {
                                        transResult.Msg = "TIME OUT";
                                        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
                                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                                        return -3;
                                    }
                                }
                            }
                            else
                            {
                                transResult.Msg = "Recv Error";
                                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                                return -1;
                            }
                        }
                        else
                        {
                            // send NAK
                            iTry++;
                            // Any byte other than STX or EOT is answered with NAK (0x15) and
                            // counts toward the five tries.
                            icomm.reset();
                            String sSednTmp = "";
                            byte[] str = new byte[1];
                            str[0] = 0x15;
                            sSednTmp += new String(str);
                            try
                            {
                                icomm.send(sSednTmp.getBytes());
                            }
                            catch (BluetoothException e)
                            {
                                Log.exceptionLog(e.getMessage());
                                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "send NAK error");
                                return -1;
                            }
                            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "recv not STX or EOT, continue");
                            continue;
                        }
                    }
                    else
                    {
                        // EOT ends the reply, but the frame still waiting in sRecvBuf has to be
                        // stored first, under the same bound check as above.
                        if (iRecvLen[0] < 3 || i + iRecvLen[0] - 3 >= sRecvBufStatus.length - 1)
                        {
                            transResult.Msg = "Recv Error";
                            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                            return -1;
                        }
                        // Single-frame case: a 10-byte stored frame puts its bytes 2 to 8 at
                        // returnBuf[0..6], returnBuf[7] becomes ETX, and iRecvLen[0] becomes 8.
                        if (i == 0)
                        {
                            Arrays.fill(sRecvBufStatus, 0, sRecvBufStatus.length, (byte) 0);
                            System.arraycopy(sRecvBuf, 2, sRecvBufStatus, i, iRecvLen[0] - 3);
                            Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte) 0);
                            System.arraycopy(sRecvBufStatus, 0, returnBuf, 0, iRecvLen[0] - 3);
                            returnBuf[iRecvLen[0] - 3] = 0x03;
                            iRecvLen[0] -= 2;
                        }
                        else
                        {
                            // Multi-frame case: with 7 bytes already stored and a last frame of 6,
                            // three bytes are appended, i becomes 10, ETX goes at index 10, and 11
                            // bytes are copied to returnBuf.
                            System.arraycopy(sRecvBuf, 2, sRecvBufStatus, i, iRecvLen[0] - 3);
                            i = iRecvLen[0] + i - 3;
                            sRecvBufStatus[i] = 0x03;
                            Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte) 0);
                            System.arraycopy(sRecvBufStatus, 0, returnBuf, 0, i + 1);
                            iRecvLen[0] = i + 1;
                        }

                        break;
                    }
                }
                catch (BluetoothException e)
                {
                    Log.exceptionLog(e.getMessage());
                    // A receive exception counts as a try and is answered with ACK (0x06), not
                    // NAK.
                    iTry++;

                    // send ACK
                    icomm.reset();
                    String sSednTmp = "";
                    byte[] str = new byte[1];
                    str[0] = 0x06;
                    sSednTmp += new String(str);
                    try
                    {
                        icomm.send(sSednTmp.getBytes());
                    }
                    catch (BluetoothException e2)
                    {
                        Log.exceptionLog(e2.getMessage());
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "send ACK error");
                        return -1;
                    }
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "recv error, continue to recv");
                    continue;
                }
            }
            // Five counted tries without EOT return -3 and leave Msg unchanged.
            if (iTry == 5)
            {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "recv error");
                return -3;
            }
            response = "";
            // convert the whole buffer to a String first, then cut it
            String changeTmp = new String(returnBuf);
            // returnBuf was zero-filled and the bound checks keep at least one zero after the ETX,
            // so indexOf(0) marks the end of the data. For data AB followed by ETX, indexOf(0) is
            // 3 and response becomes AB.
            response = changeTmp.substring(0, changeTmp.indexOf(0) - 1); // drop the trailing ETX
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "recv success, m_sResponse = " + response);

        }
        // recv error
        else if (iRet == -1)
        {
            // -1 from the first read means a send failed there. Both -2 (isTimeout) and -3
            // (windows used up) fall through to the timeout branch below.
            transResult.Msg = "Recv First Error";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return -1;
        }
        // timeout
        else
        {
            transResult.Msg = "Recv timeout";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return -3;
        }
        return 0;

    }

    //response STX ETX format
    private int RecvBlueToothByETX(byte[] sRecvBuf, int[] iRecvLen, int iTimeOut)
    {
        // Reads one STX, body, ETX, LRC frame byte by byte and answers each finished frame with
        // ACK or NAK. On ACK it copies the frame into sRecvBuf without STX and LRC, so the copy
        // ends in ETX. Returns 0 on success, -1 when a send fails, -2 when isTimeout() fires and
        // -3 when the time windows run out; -2 and -3 also set iRecvLen[0] to 0. A frame of STX,
        // A, B, ETX, LRC gives iRecvLen[0] = 3 and sRecvBuf holding A, B, ETX.
        int iGotETX = 0;
        int iGotLRC = 0;
        int iRetries = 0;
        byte cRecvCh = 0;
        int iRecved = 0;
        // 20 KB scratch buffer; iMax, taken from iRecvLen[0], caps how much of it one frame may
        // fill.
        byte[] sRecved = new byte[20 * 1024];
        byte[] sRecv = new byte[2];

        String sep = "";
        sep += (char) 0x1C;

        int iStart = getTimerTick();
        int iMax = iRecvLen[0];

        Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
        // Three outer passes each run the inner window. iStart is set on entry and reset only when
        // an A35 status frame arrives, so each window is measured from one of those two points.
        while (iRetries++ < 3)
        {
            // The window is iTimeOut / 100 timer ticks, so an iTimeOut of 60000 allows 600 ticks.
            while (getTimerTick() - iStart < iTimeOut / 100)
            {
                if (isTimeout())
                {
                    iRecvLen[0] = 0;
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -2;
                }
                // A cancelFlag of 1 asks for a cancel. The command from packCancelCommand is sent
                // once, and the flag then moves to 2 so later passes skip it.
                if (cancelFlag == 1)
                {
                    StringBuffer sb = new StringBuffer();
                    packCancelCommand(sb);
                    try
                    {
                        icomm.reset();
                        icomm.send(sb.toString().getBytes());
                    }
                    catch (BluetoothException e)
                    {
                        Log.exceptionLog(e.getMessage());
                        transResult.Msg = "Send cancel command error";
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        return -1;
                    }
                    cancelFlag = 2;
                }
                Arrays.fill(sRecv, 0, sRecv.length, (byte) 0);
                try
                {
                    // Short reads keep the loop cycling, so isTimeout() and cancel requests are
                    // checked between bytes.
                    icomm.setTransTimeout(500);
                    sRecv = icomm.recv(1);
                    if (sRecv.length == 0)
                    {
                        continue;
                    }
                    if (iRecved == 0) // Got first char
                    {
                        // A first byte that is not STX is still stored, but NAK is chosen, and the
                        // partial frame is dropped once that NAK has been sent.
                        if (sRecv[0] != 0x02) // not STX
                        {
                            cRecvCh = 0x15;
                        }
                    }
                    else
                    // Not first char
                    {
                        // The LRC test runs before the ETX test, so the ETX byte itself does not
                        // count as the LRC; the byte after it does.
                        if (iGotETX == 1) // the byte after ETX is the LRC
                        {
                            iGotLRC = 1;
                        }
                        if (sRecv[0] == 0x03) // got ETX
                        {
                            iGotETX = 1;
                        }
                    }
                    sRecved[iRecved++] = sRecv[0];
                    // A frame that reaches iMax bytes without an LRC is refused with NAK.
                    if (iMax == iRecved)
                    {
                        cRecvCh = 0x15;
                    }
                    if (cRecvCh != 0 || iGotLRC != 0)
                    {
                        if (iGotLRC != 0)
                        {
                            // Check LRC
                            String sLrc = new String(sRecved);
                            // The LRC is computed over everything between the STX and the LRC
                            // byte, ETX included.
                            sLrc = sLrc.substring(1, iRecved - 1);
                            if (sRecved[iRecved - 1] != common.lrc(sLrc))
                            {
                                transResult.Msg = "LRC Verify Error";
                                cRecvCh = 0x15;
                            }
                            else if (sLrc.substring(2, 5).contentEquals("A35"))
                            {
                                // An A35 frame with a non-empty fifth field is a status report.
                                // Its value goes to reportedStatusFlag and reportedStatus becomes
                                // 1. No ACK or NAK is sent, and reading restarts with an empty
                                // buffer and a fresh window.
                                String[] items = sLrc.substring(2, sLrc.length() - 1).split(sep);
                                if (!items[4].isEmpty())
                                {
                                    reportedStatusFlag = Integer.parseInt(items[4]);
                                    reportedStatus = 1;
                                    cRecvCh = 0;
                                    iRecved = 0;
                                    Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
                                    iGotLRC = 0;
                                    iGotETX = 0;
                                    iStart = getTimerTick();
                                    continue;
                                }
                                else
                                {
                                    cRecvCh = 0x06;
                                }
                            }
                            else
                            {
                                cRecvCh = 0x06;
                            }
                        }
                        // send ACK or NAK
                        icomm.reset();
                        // cRecvCh is ACK (0x06) or NAK (0x15) at this point and is sent as a
                        // single byte.
                        byte[] bTmp = new byte[1];
                        bTmp[0] = cRecvCh;
                        String sSendTmp = new String(bTmp);
                        try
                        {
                            icomm.send(sSendTmp.getBytes());
                        }
                        catch (BluetoothException e)
                        {
                            Log.exceptionLog(e.getMessage());
                            transResult.Msg = "send data Error";
                            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                            return -1;
                        }

                        if (cRecvCh == 0x06) // AND got correct lrc
                        {
                            // Drops STX and LRC: iRecved minus 2 bytes, copied from index 1.
                            iRecvLen[0] = iRecved - 2;
                            Arrays.fill(sRecvBuf, 0, iRecvLen[0] + 1, (byte) 0);
                            System.arraycopy(sRecved, 1, sRecvBuf, 0, iRecvLen[0]);
                            return 0; // Got correct data
                        }
                        else
                        {
                            // After a NAK the partial frame is cleared, and reading continues in
                            // the same window for the resent frame.
                            iRecved = 0;
                            cRecvCh = 0;
                            Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
                            iGotLRC = 0;
                            iGotETX = 0;
                        }
                    }
                }
                catch (BluetoothException e)
                {
                    Log.exceptionLog(e.getMessage());
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "recv error, continue to recv...");
                }
            }
        }

        // Reached when the window has expired on all three passes without an accepted frame.
        iRecvLen[0] = 0;
        transResult.Msg = "TIME OUT";
        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
        return -3;
    }

	//response ETX format, leading STX already consumed
    private int RecvBlueToothtByETXwithoutSTX(byte[] sRecvBuf, int[] iRecvLen, int iTimeOut)
    {
        // Works like RecvBlueToothByETX, but for a frame whose STX was already read: every byte
        // from the first belongs to the body, cancelFlag is not checked, and the LRC covers the
        // bytes from index 0 up to and including ETX. On ACK it copies iRecved minus 1 bytes from
        // index 0, so A, B, ETX, LRC gives iRecvLen[0] = 3 and A, B, ETX, the layout BLUETOOTHRecv
        // expects. Returns -1 on a failed send, -2 on isTimeout() and -3 when the windows run out.
        int iGotETX = 0;
        int iGotLRC = 0;
        int iRetries = 0;
        byte cRecvCh = 0;
        int iRecved = 0;
        byte[] sRecved = new byte[20 * 1024];
        byte[] sRecv = new byte[2];

        String sep = "";
        sep += (char) 0x1C;

        int iStart = getTimerTick();
        int iMax = iRecvLen[0];

        Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
        while (iRetries++ < 3)
        {
            while (getTimerTick() - iStart < iTimeOut / 100)
            {
                if (isTimeout())
                {
                    iRecvLen[0] = 0;
                    // Unlike the STX reader, this timeout path writes no log line.
                    return -2;
                }

                Arrays.fill(sRecv, 0, sRecv.length, (byte) 0);
                try
                {
                    icomm.setTransTimeout(500);
                    sRecv = icomm.recv(1);
                    if (sRecv.length == 0)
                    {
                        continue;
                    }
                    if (iGotETX == 1) // the byte after ETX is the LRC
                    {
                        iGotLRC = 1;
                    }
                    if (sRecv[0] == 0x03) // got ETX
                    {
                        iGotETX = 1;
                    }
                    sRecved[iRecved++] = sRecv[0];
                    if (iMax == iRecved)
                    {
                        cRecvCh = 0x15;
                    }
                    if (cRecvCh != 0 || iGotLRC != 0)
                    {
                        if (iGotLRC != 0)
                        {
                            // Check LRC
                            String sLrc = new String(sRecved);
                            // Leaves out only the trailing LRC byte, since there is no STX to
                            // skip.
                            sLrc = sLrc.substring(0, iRecved - 1);
                            if (sRecved[iRecved - 1] != common.lrc(sLrc))
                            {
                                // A mismatch here sets no message in Msg; the NAK asks the device
                                // to resend.
                                cRecvCh = 0x15;
                            }
                            else if (sLrc.substring(2, 5).contentEquals("A35"))
                            {
                                // A status frame is handled as in RecvBlueToothByETX: no reply
                                // byte is sent and reading restarts with a fresh window.
                                String[] items = sLrc.substring(2, sLrc.length() - 1).split(sep);
                                if (!items[4].isEmpty())
                                {
                                    reportedStatusFlag = Integer.parseInt(items[4]);
                                    reportedStatus = 1;
                                    cRecvCh = 0;
                                    iRecved = 0;
                                    Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
                                    iGotLRC = 0;
                                    iGotETX = 0;
                                    iStart = getTimerTick();
                                    continue;
                                }
                                else
                                {
                                    cRecvCh = 0x06;
                                }
                            }
                            else
                            {
                                cRecvCh = 0x06;
                            }
                        }
                        // send ACK or NAK
                        icomm.reset();
                        byte[] bTmp = new byte[1];
                        bTmp[0] = cRecvCh;
                        String sSendTmp = new String(bTmp);
                        try
                        {
                            icomm.send(sSendTmp.getBytes());
                        }
                        catch (BluetoothException e)
                        {
                            Log.exceptionLog(e.getMessage());
                            transResult.Msg = "send data Error";
                            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                            return -1;
                        }

                        if (cRecvCh == 0x06) // AND got correct lrc
                        {
                            // Drops only the LRC: iRecved minus 1 bytes, copied from index 0.
                            iRecvLen[0] = iRecved - 1;
                            Arrays.fill(sRecvBuf, 0, iRecvLen[0] + 1, (byte) 0);
                            System.arraycopy(sRecved, 0, sRecvBuf, 0, iRecvLen[0]);
                            return 0; // Got correct data
                        }
                        else
                        {
                            iRecved = 0;
                            cRecvCh = 0;
                            Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
                            iGotLRC = 0;
                            iGotETX = 0;
                        }
                    }
                }
                catch (BluetoothException e)
                {
                    Log.exceptionLog(e.getMessage());
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "recv error, continue to recv...");
                }
            }
        }

        // Reached when the window has expired on all three passes; Code is set to TimeOut as well
        // as Msg.
        iRecvLen[0] = 0;
        transResult.Msg = "TIME OUT";
        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), ">recv timeout");
        return -3;
    }
}

package com.pax.poslink;

import java.util.Arrays;

class ProcessUart extends ProcessBase {    
    private serialPort m_uart = null;
    private String portNum = "";
    private String  baudRate = "";
   
    public ProcessUart(String portNum, String baudRate) {
        this.portNum = portNum;
        this.baudRate = baudRate;
        m_log.writeLog(1, Log._FILE_(),
                       Log._LINE_(), Log._FUNC_(),
                       "CommType = UART, SerialPort = " + portNum + ", Baudrate = " + baudRate);
    }

    @Override
    public ProcessTransResult process() throws Exception {
        if(ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) != null && ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) == null) {
            m_uart = new com.pax.poslink.serialPort_VR100();
        }else if(ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) == null && ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) != null){
            m_uart = new com.pax.poslink.serialPort_VR7000();
        }else if(ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) != null && ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) != null){
            transResult.Msg = "Loaded Multiple External UART Jar";
            m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
            return transResult;
        }else{
            transResult.Msg = "No External UART Jar";
            m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
            return transResult;
        }

        initTran();
        int ret = m_uart.open(portNum, baudRate);
        if (ret < 0) {  
        	transResult.Msg = "OPEN SERIAL PORT FAILED" + ret;
            m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
            return transResult;
        } else {
        	if (isTimeout()) {
            	m_uart.close();
                m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
                return transResult;
            }
            for (int i = 0; i < requestsList.size(); i ++) {                 
                reportedStatusFlag = -1;
                cancelFlag = 0;
                response = "";
                setTimerTick(0);
                m_log.writeLog(1, Log._FILE_(),Log._LINE_(), Log._FUNC_(),"Sending Start " + i);
                int iRet = UARTSendLimit(requestsList.get(i));
                m_log.writeLog(1, Log._FILE_(),Log._LINE_(), Log._FUNC_(),"Sending Ret " + i + ":" + iRet);
                if (iRet < 0) {  
                    transResult.Msg = "SEND DATA ERROR";
                    m_uart.close();
                    m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
                    return transResult;
                }
                if (isTimeout()) {
                    m_uart.close();
                    return transResult;
                }
                                    
                String recv = "";                 
                m_log.writeLog(1, Log._FILE_(),Log._LINE_(), Log._FUNC_(),"Recving Start " + i);
                iRet = UARTRecv(recv, timeOut);
                m_log.writeLog(1, Log._FILE_(),Log._LINE_(), Log._FUNC_(),"Recving Ret" + i + ":" + iRet);
                if (iRet == -2) {
                    transResult.Msg = "SESSION END";
                    m_uart.close();
                    response = "";
                    return transResult;
                } else if (iRet < 0)  {
                    transResult.Msg = "RECV DATA ERROR";                        
                    m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
                    m_uart.close();
                    response = "";
                    return transResult;
                }else{
                    if ((response.length() >= 15) && (response.substring(9, 15).contains("000000"))) {
                    }else{
                        transResult.Msg = "RECV DATA ERROR";
                        m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
                        m_uart.close();
                        return transResult;
                    }
                }
            }
            m_uart.close();
            transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
            transResult.Msg = "SUCC";
            return transResult;
        }
    }
    
    private int UARTSendLimit(String buf) {
        if (buf.length() > 255) {
            m_uart.reset();
            int count = buf.length() / 255;
            if (buf.length() % 255 != 0) {
                count ++;
            }               
            int ii;
            for (ii = 0; ii < 3; ii ++) {
                int offsetcount = 0; 
                for (int i = 0; i < count; i ++) {
                    String temp;

                    if (i == (count - 1)) {
                        temp = buf.substring(offsetcount);
                    }	
                    else {
                        temp = buf.substring(offsetcount, offsetcount + 255);
                    }
                    offsetcount += 255;
                    
                    if (isTimeout()) {
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        return -1;
                    }
                    
                    int wRet = m_uart.writeData(temp);
                    if (wRet < 0) {
                        transResult.Msg = "Send Data Error";
                        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        return -2;
                    }
                }

                byte[] bRecv = new byte[2];                              
                int iRead = 0;
                int iStart = getTimerTick();
                while(true) {
                    if (isTimeout()) {
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        return -1;
                    }
                    iRead = m_uart.readData(bRecv, 1);
                    m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), String.valueOf(iRead) + bRecv.toString());
                    if (iRead == 1) {
                        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "+++READ CHAR" + (int) bRecv[0]);
                        break;
                    } else {
                        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "+++READ CHAR ERROR");
                        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "+++READ CHAR LEN" + String.valueOf(iRead));
                    }
                    if ((getTimerTick() - iStart) >= 30) {
                        break;
                    }
                }
                if (bRecv[0] == 6) {
                    m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "+++ACK RECEIVED" + (getTimerTick()-iStart));
                    return 0;
                } else {
                    continue;
                }
            }
                   
            if (ii == 3) {
                transResult.Msg = "SEND DATA ERROR";
                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -3;
            }
        } else {            
            int iRet = UARTSend(buf);
            if (iRet < 0) {
                return iRet;
            }
        }      
        return 0;
    }
    
    private int UARTSend(String buf) {
        int iRetryCount = 0;
        byte[] bRecv = new byte[2];

        while(iRetryCount < 3) {            
            bRecv[0] = 0;
            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
                return -1;
            }
            m_uart.reset();
            int wRet = m_uart.writeData(buf);
            if (wRet < 0) {
                transResult.Msg = "SEND DATA ERROR";
                m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
                return -2;
            } 
            
            int iRead = 0;
            int iStart = getTimerTick();
            while(true) {
                if (isTimeout()) {
                    m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
                    return -1;
                }
                iRead = m_uart.readData(bRecv, 1);
                if (iRead == 1) {
                    break;
                }
                if ((getTimerTick() - iStart) >= 30) {
                    break;
                }
            }
            if (bRecv[0] != 6) {
                iRetryCount ++;
            } else {
                return 0;
            }
        }
        
        if (iRetryCount == 3) {
            transResult.Msg = "SEND DATA ERROR";
            m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
            return -3;
        } else {
            transResult.Msg = "SEND DATA ERROR";
            m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
            return -1;
        }
    }
    
    private int UARTRecv(String recv, int iTimeOut) {
        int iRet = 0;
        int iRecvLen[] = new int[2];
        byte[] sRecvBuf = new byte[5120];
        Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte)0);
        int statusLen = 0;
        iRecvLen[0] = sRecvBuf.length;            
        iRet = RecvUartByETX(sRecvBuf, iRecvLen, iTimeOut);
                    
        String seq = "\u001C";
        String temp = new String(sRecvBuf);
        String[] items;
        items = temp.split(seq);
        int reqlen;
        // items[0] is STX and the status, so the command is items[1] and A09's total length items[5]
        if(items.length >= 7 && items[1].equals("A09")){
            reqlen = Integer.parseInt(items[5]);
        }else{
            reqlen = 20480; 
        }
        byte[] returnBuf =  new byte[reqlen + 100];
        byte[] sRecvBufStatus =  new byte[reqlen + 100];
        Arrays.fill(returnBuf, 0, returnBuf.length, (byte)0);
        Arrays.fill(sRecvBufStatus, 0, sRecvBufStatus.length, (byte) 0);
        if (iRet == 0) {
            byte[] sTmp = new byte[2];
            int iTmp;
            int iNak = 0;
            while (iNak < 5) {	
                if (isTimeout()) {
                    m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
                    return -2;
                }

                iTmp = uart_read(sTmp, 1, 3000);
                if (iTmp <= 0) {
                    iNak++;
                    m_uart.reset();
                    String sSednTmp = "";
                    sSednTmp += '\u0006';
                    m_uart.writeData(sSednTmp);
                    continue;
                }

                if (sTmp[0] == 0x04) {
                    if (statusLen == 0) {
                        Arrays.fill(sRecvBufStatus, 0, sRecvBuf.length, (byte)0);
                        System.arraycopy(sRecvBuf, 2, sRecvBufStatus, 0, iRecvLen[0] -3);
                        Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte)0 );
                        System.arraycopy(sRecvBufStatus, 0, returnBuf, 0, iRecvLen[0] -3);
                        returnBuf[iRecvLen[0] -3] = 3;
                        iRecvLen[0] -= 2;
                        break;
                    } else {
                        if (statusLen + iRecvLen[0] - 3 >= sRecvBufStatus.length) {
                            transResult.Msg = "Recv size beyond Max size";
                            m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
                            return -1;
                        }
                        System.arraycopy(sRecvBuf, 2, sRecvBufStatus, statusLen, iRecvLen[0] -3);
                        statusLen += iRecvLen[0] -3;
                        sRecvBufStatus[statusLen] = 3;
                        Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte)0 );
                        System.arraycopy(sRecvBufStatus, 0, returnBuf, 0, statusLen+1);
                        iRecvLen[0] = statusLen + 1;
                        break;
                    }
                }
                else if (sTmp[0] == 0x02) {
                
                    if (sRecvBuf[0] == 0x31) {
                        if (statusLen + iRecvLen[0] - 3 >= sRecvBufStatus.length) {
                            transResult.Msg = "Recv size beyond Max size";
                            m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
                            return -1;
                        }
                        System.arraycopy(sRecvBuf, 2, sRecvBufStatus, statusLen, iRecvLen[0] - 3);
                        statusLen = statusLen + iRecvLen[0] - 3;
                        iNak = 0;
                        iRecvLen[0] = sRecvBuf.length;                   
                        Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte)0 );
                        iRet = RecvUartByETXwithoutSTX(sRecvBuf, iRecvLen, iTimeOut);
                        if (iRet != 0) {
                            if (iRet == -1) {
                                return -1;
                            } else {
                                return -3;
                            }
                        }
                    } else {
                        transResult.Msg = "Recv Error";
                        m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
                        return -1;
                    }
                } else {
                    iNak++;
                    m_uart.reset();
                    String sSednTmp = "";
                    sSednTmp += '\u0015';
                    m_uart.writeData(sSednTmp);
                    continue;
                }
            }

            if (iNak == 5) {
                return -3;
            }
            
            response = "";
            String changeTmp = new String(returnBuf);
            response = changeTmp.substring(0, changeTmp.indexOf(0) - 1);
            
            return 0;
        } else {
            if (iRet == -1) {
                transResult.Msg = "Recv First Error";
                m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
                return -1;
            } else if (iRet == -2) {
                transResult.Msg = "Session End";
                m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
                return -2;
            } else {
                transResult.Msg = "Recv timeout";
                m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
                return -3;
            }
        }
    }
    
    private int RecvUartByETX(byte[] sRecvBuf, int[] iRecvLen, int iTimeOut) {
        int ii = 0;
        int iRecved = 0;
        int iGotETX = 0;
        int iGotLRC = 0;
        byte cRecvCh = 0;
        byte[] sRecved = new byte[20480];  
        byte[] sRecv = new byte[2];
	int iStart = getTimerTick();
        int iMax = iRecvLen[0];
        Arrays.fill(sRecved, 0, sRecved.length, (byte)0 );
        String sep = "";
        sep = sep.concat( "\u001C" );
        String sLic = "";
        while (ii++ < 3) {
            while (getTimerTick() - iStart < iTimeOut / 100) {
                if (isTimeout()) {
                    iRecvLen[0] = 0;
                    m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
                    return -2;
                }
                if (1 == cancelFlag) { 
                    StringBuffer sb = new StringBuffer();
                    packCancelCommand(sb);
                    m_uart.reset();
                    int ret = m_uart.writeData(sb.toString());
                    if (ret < 0) {
                        transResult.Msg = "Send cancel command error";
                        m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
                        return -1;	
                    }
                    cancelFlag = 2;
                }
                
                Arrays.fill(sRecv, 0, sRecv.length, (byte)0 );
                int iRet = uart_read(sRecv, 1, 500);
                switch (iRet){
                    case -1:
                        m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),"Recv data error");
                        return -1;
                    case 0:
                        continue;
                    case 1:
                        break;
                    default:
                        continue;
                }
                if (iRecved == 0) {
                    // If EOT received return SESSION END
                    if (sRecv[0] == 0x04) {
                        sLic = "";
                        sLic = Log.Convert2Hex(sLic.valueOf(sRecv),1);
                        m_log.writeLog(1, Log._FILE_(),Log._LINE_(), Log._FUNC_(),sLic);
                        return -2;
                    } else if (sRecv[0] != 0x02) {
                        continue;
                    }
                } else {
                    if (iGotETX == 1) {
                       iGotLRC = 1;
                    }
                    if (sRecv[0] == 0x03) {
                        iGotETX = 1;
                    }
                }
                sRecved[iRecved++] = sRecv[0];
                
                if (iMax == iRecved) {
                    m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),"Recv size beyond Max size 4096 bytes");
                    cRecvCh = 0x15;
                }
                
                if ((cRecvCh != 0) || ((iGotLRC != 0))) {

                    if (iGotLRC != 0) {
                       String sLrc = new String(sRecved);
                       sLrc = sLrc.substring(1,iRecved-1);
                       if (sRecved[iRecved - 1] != common.lrc(sLrc)) {
                           transResult.Msg = "LRC Verify Error";
                           m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
                           cRecvCh = 0x15;
                       } else {
                           if(sLrc.substring(2,5).contentEquals("A35")) {
                               String[] items;
                               items = sLrc.substring(2,sLrc.length() - 1).split(sep);
                               if (!items[4].isEmpty()) {
                                   reportedStatusFlag = Integer.parseInt(items[4]);
                                   reportedStatus = 1;
                                   cRecvCh = 0;
                                   iRecved = 0;
                                   Arrays.fill(sRecved, 0, sRecved.length, (byte)0 );
                                   iGotLRC = 0;
                                   iGotETX = 0;
                                   iStart = getTimerTick();
                                   continue;
                               }
                           }
                           cRecvCh = 0x06;
                       }
                    }
                    m_uart.reset();
                    byte[] bTmp = {cRecvCh};
                    String sSendTmp = new String( bTmp ); 
                    if (m_uart.writeData(sSendTmp) < 0) {
                        transResult.Msg = "send data Error";
                        m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
                        return -1;
                    }

					if(cRecvCh == 0x06){
						iRecvLen[0] = iRecved - 2;
						Arrays.fill(sRecvBuf, 0, (iRecvLen[0] + 1), (byte)0 );
						System.arraycopy(sRecved, 1, sRecvBuf, 0, iRecvLen[0]);
						return 0;
					}

                    cRecvCh = 0;
					iRecved = 0;
					Arrays.fill(sRecved, 0, sRecved.length, (byte)0 );
					iGotLRC = 0;
					iGotETX = 0;
					break;
				}
			}
		}
		iRecvLen[0] = 0;
		transResult.Msg = "TIME OUT";
		transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
		m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
		return -3;
    }
    private int RecvUartByETXwithoutSTX(byte[] sRecvBuf, int[] iRecvLen, int iTimeOut) {
        int ii = 0;
        int iRecved = 0;
        int iGotETX = 0;
        int iGotLRC = 0;
        byte cRecvCh = 0;
        
        byte[] sRecved = new byte[ 20480 ];
        byte[] sRecv = new byte[2];
	int iStart = getTimerTick();
        int iMax = iRecvLen[0];
        Arrays.fill(sRecved, 0, sRecved.length, (byte)0 );
        
        String sep = "";
        sep = sep.concat( "\u001C" );
        while (ii++ < 3) {
			while (getTimerTick() - iStart < iTimeOut / 100) {
				if (isTimeout()) {
					iRecvLen[0] = 0;
					m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
					return -2;
				}
				
				Arrays.fill(sRecv, 0, sRecv.length, (byte)0 );
                 
				int iRet = uart_read(sRecv, 1, 500);
                switch (iRet){
                    case -1:
                        m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),"Recv error");
                        return -1;
                    case 0:
                        continue;
                    case 1:
                        break;
                    default:
                        continue;
                }
				// A leading STX is skipped; data is stored from the first byte after it
				if (iRecved == 0 && sRecv[0] == 0x02) {
					continue;
				}
				if (iGotETX == 1) {
					iGotLRC = 1;
				}
				if (sRecv[0] == 0x03) {
					iGotETX = 1;
				}
				sRecved[iRecved++] = sRecv[0];
				
				if (iMax == iRecved) {
					cRecvCh = 0x15;
					m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),"Recv size beyond Max size");
				}
				if ((cRecvCh != 0) || ((iGotLRC != 0))) {
					
					if (iGotLRC != 0) {
						String sLrc = new String(sRecved);
                                                sLrc = sLrc.substring(0,iRecved-1);
						if (sRecved[iRecved - 1] != common.lrc(sLrc)) {
							transResult.Msg = "LRC Verify Error";
							cRecvCh = 0x15;
							m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
						} else {
							if(sLrc.substring(2,5).contentEquals("A35")) {
								String[] items;
								items = sLrc.substring(2,sLrc.length() - 1).split(sep);
								if (!items[4].isEmpty()) {
									reportedStatusFlag = Integer.parseInt(items[4]);
									reportedStatus = 1;
									cRecvCh = 0;
									iRecved = 0;
									Arrays.fill(sRecved, 0, sRecved.length, (byte)0 );
									iGotLRC = 0;
									iGotETX = 0;
									iStart = getTimerTick();
									continue;
								}
							}
							cRecvCh = 0x06;
						}
					}
					m_uart.reset();
					byte[] bTmp = {cRecvCh};
					String sSendTmp = new String( bTmp ); 
					if (m_uart.writeData(sSendTmp) < 0) {
						transResult.Msg = "send data Error";
						m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
						return -1;
					}

					if(cRecvCh == 0x06){
						iRecvLen[0] = iRecved - 1;
						Arrays.fill(sRecvBuf, 0, (iRecvLen[0] + 1), (byte)0 );
						System.arraycopy(sRecved, 0, sRecvBuf, 0, iRecvLen[0]);
						return 0;
					}

					cRecvCh = 0;
					iRecved = 0;
					Arrays.fill(sRecved, 0, sRecved.length, (byte)0 );
					iGotLRC = 0;
					iGotETX = 0;
					break;
				}
			}
		}
		iRecvLen[0] = 0;
        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
		transResult.Msg = "TIME OUT";
        m_log.writeLog(0, Log._FILE_(),Log._LINE_(), Log._FUNC_(),transResult.Msg);
		return -3;
    }
    private int uart_read(byte[] buf, int expLen, int timems){
        int recvLen = 0;
        int iStart = getTimerTick();
        byte[] recv = new byte[1024];
        
        while ((getTimerTick() - iStart) < (timems/100) && (recvLen < expLen)) {
            int iRet = m_uart.readData(recv, (expLen - recvLen));
            if(iRet > 0) {
                System.arraycopy(recv, 0, buf, recvLen, iRet);
                recvLen += iRet;
            } else if(iRet < 0) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(),"ReadData error");
                return -1;
            } else { 
                continue;
            }
        }
        return recvLen;
    }
}

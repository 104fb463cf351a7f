/*
 * Drives a serial port through a SerialCom class loaded from an external class loader, invoking
 * every device method by reflection. open turns a port name and baud rate into SerialCom
 * constants, opens the device and sets 8 data bits, no parity, one stop bit and no flow control;
 * close, writeData, readData and reset then act on that instance. readData returns at most iMax
 * bytes per call and parks the surplus in the static buffer shared with every serialPort.
 */
package com.pax.poslink;

import java.util.Arrays;

class serialPort_VR100 extends serialPort {
	public serialPort_VR100(){
		try {
			// If loading fails the exception is only printed and SerialCom stays null, so a later
			// open fails inside its try and returns -4.
			ClassLoader classLoader = ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100);
			SerialCom = classLoader.loadClass("jp.co.casio.caios.framework.device.SerialCom");
			DeviceCommon = classLoader.loadClass("jp.co.casio.caios.framework.device.DeviceCommon");
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	public int open(String id, String bps)
	{
		try {
			int SERIAL_BOUDRATE_9600 = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);  
			mSerialPort =  SerialCom.newInstance(); 
			m_uart_buffer = new byte[1*1024];

			int selectCOM = -1;
			// Only exact "COMn" or "comn" names with n from 1 to 6 are accepted; a mixed-case name
			// such as "Com1" reaches the else branch and returns -1.
			if ((id.compareTo("COM1") == 0) || (id.compareTo("com1") == 0)) 
				selectCOM = SerialCom.getField("SERIAL_TYPE_COM1").getInt(SerialCom);  
			else if ((id.compareTo("COM2") == 0) || (id.compareTo("com2") == 0)) 
				selectCOM = SerialCom.getField("SERIAL_TYPE_COM2").getInt(SerialCom);  
			else if ((id.compareTo("COM3") == 0) || (id.compareTo("com3") == 0)) 
				selectCOM = SerialCom.getField("SERIAL_TYPE_COM3").getInt(SerialCom);  
			else if ((id.compareTo("COM4") == 0) || (id.compareTo("com4") == 0))
				selectCOM = SerialCom.getField("SERIAL_TYPE_COM4").getInt(SerialCom);  
			else if ((id.compareTo("COM5") == 0) || (id.compareTo("com5") == 0)) 
				selectCOM = SerialCom.getField("SERIAL_TYPE_COM5").getInt(SerialCom);  
			else if ((id.compareTo("COM6") == 0) || (id.compareTo("com6") == 0)) 
				selectCOM = SerialCom.getField("SERIAL_TYPE_COM6").getInt(SerialCom);  
			else{
				mSerialPort = null;
				m_uart_buffer =null;
				return -1;
			}

			int selectBPS = SERIAL_BOUDRATE_9600;
			// A non-numeric bps throws NumberFormatException, which the catch turns into -4; a
			// numeric rate not listed below falls back to 9600.
			int LBPS = Integer.parseInt(bps);
			switch (LBPS)
			{
				case 19200:  
					selectBPS = SerialCom.getField("SERIAL_BOUDRATE_19200").getInt(SerialCom);   	
					break;
				case 115200:
					selectBPS = SerialCom.getField("SERIAL_BOUDRATE_115000").getInt(SerialCom);
					break;
				case 38400:
					selectBPS = SerialCom.getField("SERIAL_BOUDRATE_38400").getInt(SerialCom);;
					break;
				case 9600:
					selectBPS = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);;
					break;
				case 4800:
					selectBPS = SerialCom.getField("SERIAL_BOUDRATE_4800").getInt(SerialCom);;
					break;
				case 2400:
					selectBPS = SerialCom.getField("SERIAL_BOUDRATE_2400").getInt(SerialCom); 
					break;
				case 1200:
					selectBPS = SerialCom.getField("SERIAL_BOUDRATE_1200").getInt(SerialCom);;
					break;
				case 14400:
					selectBPS = SerialCom.getField("SERIAL_BOUDRATE_14400").getInt(SerialCom);; 
					break;
				default:
					selectBPS = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);     
					break;
			}  
			method = SerialCom.getDeclaredMethod("open", new Class[]{int.class, int.class, String.class});
			// Opens the chosen port in DeviceCommon's common mode on the local host; a negative
			// result drops the instance and buffer and returns -2.
			Object result = method.invoke(mSerialPort,new Object[]{selectCOM,DeviceCommon.getField("DEVICE_MODE_COMMON").getInt(DeviceCommon),(String)DeviceCommon.getField("DEVICE_HOST_LOCALHOST").get(DeviceCommon)});  
			int iRet = ((Integer)result).intValue();
			if (iRet < 0)
			{
				mSerialPort = null;
				m_uart_buffer =null;
				return -2;
			}

			method = SerialCom.getDeclaredMethod("connectCom", new Class[]{int.class, int.class, int.class, int.class,int.class});
			result = method.invoke(mSerialPort,new Object[]{selectBPS,
						                                            SerialCom.getField("SERIAL_BITLEN_8").getInt(SerialCom),
						                                            SerialCom.getField("SERIAL_PARITY_NON").getInt(SerialCom),
						                                            SerialCom.getField("SERIAL_STOP_1").getInt(SerialCom),
						                                            SerialCom.getField("SERIAL_FLOW_NON").getInt(SerialCom)
			                                                   });  
			// Here connectCom reports success as a Boolean, so false gives -3.
			boolean bRet = ((Boolean)result).booleanValue();
			if (bRet == false)
			{
				mSerialPort = null;
				m_uart_buffer =null;
				return -3;
			}
		}
		catch (Exception e) 
		{
			Log.exceptionLog(e.getMessage());
			return -4;
		}

		return 0;
	}
	

	public void close()
	{				
		try {
			// Does nothing when the port was never opened or is already closed; otherwise it
			// disconnects before closing and empties the shared overflow buffer.
			if (mSerialPort != null)  
			{					
				method = SerialCom.getDeclaredMethod("disconnectCom");
				method.invoke(mSerialPort);  					
				method = SerialCom.getDeclaredMethod("close");
				method.invoke(mSerialPort);       				
				mSerialPort = null;
				m_uart_buffer =null;
				m_uart_bufferLen = 0;				
			}
		}
		catch (Exception e) 
		{
			Log.exceptionLog(e.getMessage());
		}						

	}
	public int writeData(String dataIn)
	{
		int iRet = -1;
		byte[] buffer =  dataIn.getBytes();		
		try {					
			method = SerialCom.getDeclaredMethod("writeData" , new Class[]{byte[].class,int.class});
            method.invoke(mSerialPort, buffer, buffer.length);	    					
            method = SerialCom.getDeclaredMethod("getEndStatus");
            Object result = method.invoke(mSerialPort);
			// The bytes come from the platform default charset; 0 is returned only when
			// getEndStatus reports 0 after the write, and any other status or any exception leaves
			// -1.
			int intStatus = ((Integer)result).intValue();
			if (intStatus == 0) iRet = 0;
		}
		catch (Exception e) 
		{
			Log.exceptionLog(e.getMessage());
		}

		return iRet;
	}
	public int readData(byte[] dataOut, int iMax)
	{
		int iReceived = 0;
		byte[] tmpbuffer = new byte[1*1024];
		
		// Leftover bytes from an earlier call are served first: with 10 buffered and iMax 4, four
		// are copied out, the other six move to the front through tmpbuffer, and m_uart_bufferLen
		// becomes 6.
		if (serialPort.m_uart_bufferLen > 0)
		{
			int iCopyLen = 0;
			if (serialPort.m_uart_bufferLen > iMax)
				iCopyLen = iMax;
			else
				iCopyLen = serialPort.m_uart_bufferLen;
			
			System.arraycopy(serialPort.m_uart_buffer, 0, dataOut, 0, iCopyLen);				
			iReceived += iCopyLen;
			System.arraycopy(serialPort.m_uart_buffer, iCopyLen, tmpbuffer, 0, serialPort.m_uart_bufferLen - iCopyLen);
			Arrays.fill(serialPort.m_uart_buffer, 0, serialPort.m_uart_buffer.length, (byte) 0);
			System.arraycopy(tmpbuffer, 0, serialPort.m_uart_buffer, 0, serialPort.m_uart_bufferLen - iCopyLen);
			
			serialPort.m_uart_bufferLen -= iCopyLen;
		}
		
		// The device is read only when the leftover did not fill the request, which also means the
		// shared buffer was fully drained, so overwriting it below loses nothing.
		if (iReceived != iMax) 
		{			
			Arrays.fill(tmpbuffer, 0, tmpbuffer.length, (byte) 0);								
			int iRet = -1;
			try {	
				method = SerialCom.getDeclaredMethod("readData" , new Class[]{byte[].class});
				Object result = method.invoke(mSerialPort, new Object[]{tmpbuffer});
				iRet = ((Integer)result).intValue();					
			}   
			catch (Exception e) 
			{
				Log.exceptionLog(e.getMessage());
			}
			
			// A reflective failure leaves iRet at -1, so the call returns -1 even when buffered
			// bytes were already copied into dataOut.
			if (iRet < 0)  
				iReceived = -1;
			else if ((iRet + iReceived) <= iMax)
			{
				System.arraycopy(tmpbuffer, 0, dataOut, iReceived, iRet);
				iReceived += iRet;
			}
			else
			{						        			
				// Overflow case, e.g. 3 buffered bytes, iMax 8 and 7 read: 5 bytes fill dataOut up
				// to 8 and the remaining 2 are kept in m_uart_buffer for the next call.
				System.arraycopy(tmpbuffer, 0, dataOut, iReceived, iMax - iReceived);							        			
				serialPort.m_uart_bufferLen = iRet - (iMax - iReceived);				
				Arrays.fill(serialPort.m_uart_buffer, 0, serialPort.m_uart_buffer.length, (byte) 0);
				System.arraycopy(tmpbuffer, iMax - iReceived, serialPort.m_uart_buffer, 0, serialPort.m_uart_bufferLen);
			
				iReceived = iMax;
			}       					
		}
		return iReceived;
	}

	public void reset()
	{
		// Reads up to 5 KB from the device into a throwaway array, then queries the end status,
		// ignoring both results; bytes already in the shared overflow buffer stay where they are.
		byte[] tmp = new byte[5*1024];
		try {

			method = SerialCom.getDeclaredMethod("readData" ,  new Class[]{byte[].class});
			Object result = method.invoke(mSerialPort, new Object[]{tmp});					

			method = SerialCom.getDeclaredMethod("getEndStatus");
			result = method.invoke(mSerialPort);	  				
		}
		catch (Exception e) 
		{
			Log.exceptionLog(e.getMessage());
		}
	}
}

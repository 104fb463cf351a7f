/*
 * Abstract serial-port contract whose subclasses drive a device class through reflection; the
 * static buffer keeps received bytes beyond a caller's read limit, shared by all instances.
 */
package com.pax.poslink;

import java.lang.reflect.Method;

abstract class serialPort {

	public abstract int open(String id, String bps);
	public abstract void close();
	public abstract int writeData(String dataIn);
	public abstract int readData(byte[] dataOut, int iMax);
	public abstract void reset();

	protected Object mSerialPort = null;
	protected Class<?> SerialCom =null;
	protected Class<?> DeviceCommon =null;
	protected Method method = null;
	//缓存 
	protected static int m_uart_bufferLen = 0;
	protected static byte[] m_uart_buffer;
	
	
}

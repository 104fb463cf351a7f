/*
 * Wraps an externally loaded Bluetooth library through reflection. The constructor loads two
 * classes from the BT class loader, initialises the library with the context, and gets an instance
 * for the MAC address. Every later method looks up its target method by name on each call, stores
 * it in the shared method field, and invokes it on that instance. Failures in setters, disconnect
 * and reset are only logged, getters return 0, and connect, send and recv throw
 * BluetoothException.
 */
package com.pax.poslink;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class bluetooth {

	private Class<?> CommBluetooth = null;
	private Class<?> CommonLibInit = null;
	private Method method = null;
	private Object icomm = null;

	/**
	 * contextType must match the library's declared parameter type exactly, since
	 * getDeclaredMethod does no widening. If this fails, the fields stay null and every later call
	 * fails through the catch blocks.
	 */
	public bluetooth(Object context, Class<?> contextType, String MacAddr) {
		try
		{
			ClassLoader classLoader = ExternalClass.getExtClass(ExternalClass.CLASSTYPE.BT);
			
			CommBluetooth = classLoader.loadClass("com.pax.commonlib.comm.CommBluetooth");
			CommonLibInit = classLoader.loadClass("com.pax.commonlib.init.CommonLibInit");
			method = CommonLibInit.getDeclaredMethod("init", contextType); 
			// init is static, so it is invoked with a null receiver.
			method.invoke(null, context);
			
			method = CommBluetooth.getDeclaredMethod("getInstance", contextType, String.class);
			// The instance returned here is the receiver for every later call.
			icomm = method.invoke(null, context, MacAddr);
		} catch (Exception e)
		 {
			Log.exceptionLog(e.getMessage());
		}
	}

	public void setConnectTimeout(int timeout) 
	{
		try {
			method = CommBluetooth.getDeclaredMethod("setConnectTimeout", int.class);
			method.invoke(icomm, timeout);
		} catch (Exception e)
		 {
			Log.exceptionLog(e.getMessage());
		}
	}

	public int getConnectTimeout() {
		try {
			method = CommBluetooth.getDeclaredMethod("getConnectTimeout");
			// The cast unboxes the result, and a failure returns 0, which cannot be told apart
			// from a real 0.
			return (Integer) method.invoke(icomm);
		} catch (Exception e)
		 {
			Log.exceptionLog(e.getMessage());
			return 0;
		}

	}

	public void setTransTimeout(int timeout) {
		try {
			method = CommBluetooth.getDeclaredMethod("setTransTimeout", int.class);
			method.invoke(icomm, timeout);
		} catch (Exception e)
		 {
			Log.exceptionLog(e.getMessage());
		}
	}

	public int getTransTimeout() {
		try {
			method = CommBluetooth.getDeclaredMethod("getTransTimeout");
			return (Integer) method.invoke(icomm);
		} catch (Exception e)
		 {
			Log.exceptionLog(e.getMessage());
			return 0;
		}
	}

	public void connect() throws BluetoothException {
		try {
			method = CommBluetooth.getDeclaredMethod("connect");
			method.invoke(icomm);
		} catch (Exception e)
		 {
			// Errors thrown inside the invoked method become BluetoothException; lookup or access
			// errors are logged first.
			if (e.getClass().equals(InvocationTargetException.class)) {
				// A null CommBluetooth or icomm gives a NullPointerException, which falls to the
				// else branch and is logged before being rethrown.
				throw new BluetoothException(e.getMessage());
			} else {
				Log.exceptionLog(e.getMessage());
				throw new BluetoothException(e.getMessage());
			}
		}
	}

	public void disconnect() {
		try {
			method = CommBluetooth.getDeclaredMethod("disconnect");
			method.invoke(icomm);
		} catch (Exception e)
		 {
			Log.exceptionLog(e.getMessage());
		}
	}

	public void reset() {
		try {
			method = CommBluetooth.getDeclaredMethod("reset");
			method.invoke(icomm);
		} catch (Exception e)
		 {
			Log.exceptionLog(e.getMessage());
		}
	}

	public void send(byte[] data) throws BluetoothException {
		try {
			method = CommBluetooth.getDeclaredMethod("send", byte[].class);
			method.invoke(icomm, data);
		} catch (Exception e)
		 {
			if (e.getClass().equals(InvocationTargetException.class)) {
				throw new BluetoothException(e.getMessage());
			} else {
				Log.exceptionLog(e.getMessage());
				throw new BluetoothException(e.getMessage());
			}
		}
	}

	public byte[] recv(int len) throws BluetoothException {
		byte[] tmp = new byte[len];
		try {
			method = CommBluetooth.getDeclaredMethod("recv", int.class);
			// The array returned is whatever the library gives back, not the len-sized buffer
			// allocated above.
			tmp = (byte[]) method.invoke(icomm, len);
		} catch (Exception e)
		 {
			if (e.getClass().equals(InvocationTargetException.class)) {
				throw new BluetoothException(e.getMessage());
			} else {
				Log.exceptionLog(e.getMessage());
				throw new BluetoothException(e.getMessage());
			}
		}
		return tmp;
	}
}

/*
 * Sends short fixed command sequences to a serial device through ComIO. Each command method writes
 * once and returns false only when the write throws IOException, after printing its stack trace.
 * Nothing here reads replies; closing only stops ComIO's native read handle.
 */
package cn.jaltevex.wtandroidjar2;

import java.io.IOException;

public class Dsp110 {
	ComIO comio;
	public Dsp110(String device) {
		comio = new ComIO(device);
	}
	
	public Dsp110(String device, ComIO.Baudrate baudrate) {
		comio = new ComIO(device);
		comio.setSerialBaudrate(baudrate);
	}

	public void DSP_Close() {
		comio.readFinish();
	}

	public boolean DSP_ClearScreen() {
		boolean ret = true;

		try {
			// Each write opens and closes the device, so no call order between these methods is
			// needed.
			comio.write(new byte[] { 0x0C });
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;

	}

	public boolean DSP_ClearLine() {
		boolean ret = true;
		try {
			comio.write(new byte[] { 0x18 });
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	public boolean DSP_Init() {
		boolean ret = true;
		try {
			comio.write(new byte[] { 0x1B, 0x40 });
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * Frame is 1B 51 41, the text in GBK, then 0D, so it is four bytes longer than the text; "12"
	 * becomes 1B 51 41 31 32 0D. An unsupported charset throws an IOException subtype, so it also
	 * returns false.
	 */
	public boolean DSP_Dispay(String data) {
		boolean ret = true;

		try {
			byte[] temp = data.getBytes("gbk");
			byte[] send = new byte[4 + temp.length];
			send[0] = 0x1B;
			send[1] = 0x51;
			send[2] = 0x41;
			System.arraycopy(temp, 0, send, 3, temp.length);
			send[send.length - 1] = 0x0D;
			comio.write(send);
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	public boolean DSP_SetCursorState(int state) {

		boolean ret = true;
		// The cast keeps only the low 8 bits of state, so 256 is sent as 0; the same applies to
		// the position and brightness arguments below.
		byte[] cmd = new byte[] { 0x1B, 0x5F, (byte) state };
		try {
			comio.write(cmd);
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	public boolean DSP_MoveCursor(int pos_char) {
		boolean ret = true;
		byte[] cmd = new byte[] { 0x1B, 0x6C, (byte) pos_char };
		try {
			comio.write(cmd);
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	public boolean DSP_SetWords1State(int state) {
		boolean ret = true;
		byte[] cmd = new byte[] { 0x1B, 0x73, (byte) state };
		try {
			comio.write(cmd);
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	public boolean DSP_SetWords2State(int state) {
		boolean ret = true;
		byte[] cmd = new byte[] { 0x1F, 0x50, (byte) state };
		try {
			comio.write(cmd);
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	public boolean DSP_SetBrightness(int brightness) {
		boolean ret = true;
		byte[] cmd = new byte[] { 0x14, (byte) brightness };
		try {
			comio.write(cmd);
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

}

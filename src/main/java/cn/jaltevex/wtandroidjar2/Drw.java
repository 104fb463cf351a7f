/*
 * Talks to a device over a ComIO serial link: opening sends a fixed five-byte command, a status
 * query sends one of two commands and waits briefly for up to three reply bytes, and closing stops
 * ComIO's native read handle.
 */
package cn.jaltevex.wtandroidjar2;

import java.io.IOException;

public class Drw {
	private ComIO comio;

	public Drw(String uart) {
		comio = new ComIO(uart);
	}

	public Drw(String uart, ComIO.Baudrate baudrate) {
		comio = new ComIO(uart);
		comio.setSerialBaudrate(baudrate);
	}

	public void DRW_Close(){
		comio.readFinish();
	}
	
	public boolean DRW_Open() {
		boolean ret = true;
		// Bytes 2 and 4 keep Java's default of 0.
		byte[] coding = new byte[5];
		coding[0] = 0x1B;
		coding[1] = 0x70;
		coding[3] = 0x20;
		try {
			comio.write(coding);
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	public boolean DRW_GetStatus(byte buff[], int type) {
		byte[] command;
		byte[] result = new byte[3];
		int len;
		boolean ret = false;
		// A null, zero-length read runs startReadFile before the query is written.
		comio.read(null, 0, 0);
		if (type == 1) {
			command = new byte[] { 0x10, 0x04, 0x01 };
		} else if (type == 2) {
			command = new byte[] { 0x1D, 0x72, 0x02, 0x50 };
		} else {
			return ret;
		}
		try {
			comio.write(command);
			Thread.sleep(20);
			len = comio.read(result, 0, 3, 300);
			if (len > 0) {// 有反馈；
				// For type 1, a reply other than 0x12 or 0x16 leaves buff unchanged but still
				// returns true; for type 2, a reply shorter than three bytes copies the zero left
				// in result.
				if (type == 1) {
					if (result[0] == 0x12) {
						buff[0] = 0x1;
					} else if (result[0] == 0x16) {
						buff[0] = 0x0;
					}
				} else if (type == 2) {
					buff[0] = result[2];
				}
				ret = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ret;
	}
}

// Stand-in for the Casio cash register's serial port (jp.co.casio.caios.framework.device.SerialCom,
// the VR100 form: connectCom answers a Boolean), which we lack. The serial line is a loopback TCP
// link: COMn is the "host:port" that the system property "casio.serial.COMn" names (a stand-in
// terminal's port); the line settings are accepted as they are.
package jp.co.casio.caios.framework.device;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SerialCom {
    public static int SERIAL_TYPE_COM1 = 1, SERIAL_TYPE_COM2 = 2, SERIAL_TYPE_COM3 = 3, SERIAL_TYPE_COM4 = 4,
            SERIAL_TYPE_COM5 = 5, SERIAL_TYPE_COM6 = 6;
    public static int SERIAL_BOUDRATE_1200 = 1200, SERIAL_BOUDRATE_2400 = 2400, SERIAL_BOUDRATE_4800 = 4800,
            SERIAL_BOUDRATE_9600 = 9600, SERIAL_BOUDRATE_14400 = 14400, SERIAL_BOUDRATE_19200 = 19200,
            SERIAL_BOUDRATE_38400 = 38400, SERIAL_BOUDRATE_115000 = 115200;
    public static int SERIAL_BITLEN_8 = 8, SERIAL_PARITY_NON = 0, SERIAL_STOP_1 = 1, SERIAL_FLOW_NON = 0;

    private String line;
    private Socket socket;
    private int endStatus;

    public SerialCom() {
    }

    public int open(int com, int mode, String host) {
        line = System.getProperty("casio.serial.COM" + com);
        return line == null ? -1 : 0;
    }

    public Boolean connectCom(int baudrate, int bitLength, int parity, int stop, int flow) {
        try {
            String[] address = line.split(":");
            socket = new Socket();
            socket.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 3000);
            socket.setSoTimeout(100);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void writeData(byte[] data, int length) {
        try {
            socket.getOutputStream().write(data, 0, length);
            endStatus = 0;
        } catch (IOException e) {
            endStatus = -1;
        }
    }

    public int getEndStatus() {
        return endStatus;
    }

    /** What has arrived, up to the buffer's size (waits 100 ms at most); -1 when the line is down. */
    public int readData(byte[] buffer) {
        try {
            int n = socket.getInputStream().read(buffer);
            return Math.max(n, 0);
        } catch (SocketTimeoutException nothing) {
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public void disconnectCom() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public void close() {
        disconnectCom();
    }
}

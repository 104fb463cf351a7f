// Stand-in for the Star printer SDK's com.starmicronics.stario.StarIOPort, for a printer we lack.
// A port named "TCP:<host>" is a connection to the printer's raw port 9100 on that host; what is
// written goes there. The status is online unless the connection fails. searchPrinter("TCP:")
// lists the hosts of the system property "stario.search.hosts" (comma-separated; default
// 127.0.0.1) that accept a connection on port 9100; it never broadcasts.
package com.starmicronics.stario;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class StarIOPort {

    private static final int RAW_PORT = 9100;

    private final String portName;

    private final Socket socket;

    private boolean failed;

    private StarIOPort(String portName, Socket socket) {
        this.portName = portName;
        this.socket = socket;
    }

    public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis) throws StarIOPortException {
        if (!portName.startsWith("TCP:")) {
            throw new StarIOPortException("unsupported port " + portName);
        }
        try {
            return new StarIOPort(portName, connect(portName.substring(4), timeoutMillis));
        } catch (IOException e) {
            throw new StarIOPortException("cannot open " + portName + ": " + e.getMessage());
        }
    }

    private static Socket connect(String host, int timeoutMillis) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, RAW_PORT), timeoutMillis);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    public static void releasePort(StarIOPort port) throws StarIOPortException {
        try {
            port.socket.close();
        } catch (IOException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }

    public static List<PortInfo> searchPrinter(String target) throws StarIOPortException {
        List<PortInfo> printers = new ArrayList<PortInfo>();
        if (target.startsWith("TCP:")) {
            for (String host : System.getProperty("stario.search.hosts", "127.0.0.1").split(",")) {
                try {
                    connect(host.trim(), 1000).close();
                    printers.add(new PortInfo("TCP:" + host.trim()));
                } catch (IOException e) {
                    // no printer there
                }
            }
        }
        return printers;
    }

    public String getPortName() {
        return portName;
    }

    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        return status();
    }

    public void writePort(byte[] data, int offset, int size) throws StarIOPortException {
        try {
            socket.getOutputStream().write(data, offset, size);
        } catch (IOException e) {
            failed = true;
            throw new StarIOPortException(e.getMessage());
        }
    }

    /**
     * The timeout is ignored in this stub, unlike the Star SDK, where endCheckedBlock waits up to
     * this long for the printer to finish the job.
     */
    public void setEndCheckedBlockTimeoutMillis(int timeoutMillis) {
    }

    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        try {
            socket.getOutputStream().flush();
        } catch (IOException e) {
            failed = true;
        }
        return status();
    }

    /**
     * Only the connection sets the status here, so coverOpen and receiptPaperEmpty stay false,
     * whereas the Star SDK fills them from the status the printer itself reports.
     */
    private StarPrinterStatus status() {
        StarPrinterStatus status = new StarPrinterStatus();
        status.offline = failed || socket.isClosed() || !socket.isConnected();
        return status;
    }
}

// Stand-in for the terminal maker's Bluetooth link (com.pax.commonlib.comm.CommBluetooth), which we
// lack. The link to the device with MAC address M is a loopback TCP link to the "host:port" that the
// system property "commonlib.bluetooth.M" names (a stand-in terminal's port).
package com.pax.commonlib.comm;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class CommBluetooth {

    private final String mac;
    private int connectTimeout = 5000;
    private int transTimeout = 3000;
    private Socket socket;

    private CommBluetooth(String mac) {
        this.mac = mac;
    }

    public static CommBluetooth getInstance(Context context, String mac) {
        return new CommBluetooth(mac);
    }

    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setTransTimeout(int timeout) {
        transTimeout = timeout;
    }

    public int getTransTimeout() {
        return transTimeout;
    }

    public void connect() throws IOException {
        String device = System.getProperty("commonlib.bluetooth." + mac);
        if (device == null) {
            throw new IOException("no device " + mac);
        }
        String[] address = device.split(":");
        socket = new Socket();
        socket.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), connectTimeout);
    }

    public void disconnect() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    /** Drops what has arrived and not been read. */
    public void reset() throws IOException {
        while (socket.getInputStream().available() > 0) {
            socket.getInputStream().read();
        }
    }

    public void send(byte[] data) throws IOException {
        socket.getOutputStream().write(data);
    }

    /** Up to len bytes that arrive within the transfer timeout; none on a timeout. */
    public byte[] recv(int len) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        socket.setSoTimeout(Math.max(1, transTimeout));
        try {
            while (data.size() < len) {
                int b = socket.getInputStream().read();
                if (b < 0) {
                    break;
                }
                data.write(b);
                socket.setSoTimeout(50);
            }
        } catch (SocketTimeoutException timeout) {
            // what arrived so far
        }
        return data.toByteArray();
    }
}

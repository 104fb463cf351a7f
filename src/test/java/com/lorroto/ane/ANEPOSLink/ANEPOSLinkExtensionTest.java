/*
 * Runs the POSLink payment extension against a Terminal listening on local ports and checks the
 * events a payment produces over TCP, SSL, HTTP and HTTPS. The payment function takes eleven
 * positional strings ending in the host and port. It returns "start", and the outcome arrives
 * later as TRANSACTION_STATUS, TRANSACTION_SUCCESSED or TRANSACTION_FAILURE events. The cancel
 * tests start the terminal with a long card delay, cancel either through payment with no arguments
 * or through cancelPayment, and then inspect the messages the terminal received.
 */
package com.lorroto.ane.ANEPOSLink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import host.AirHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.LinkedBlockingQueue;

import terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class ANEPOSLinkExtensionTest {

    private LinkedBlockingQueue<String[]> events;

    private FREContext context;

    /**
     * Stays null in tests that never start a terminal, which is why tearDown checks it before
     * closing.
     */
    private Terminal terminal;

    private int port;

    @Before
    public void setUp() throws Exception {
        events = AirHost.start();
        context = AirHost.context(ANEPOSLinkExtension.class.getName());
    }

    @After
    public void tearDown() throws Exception {
        if (terminal != null) {
            terminal.close();
        }
    }

    /**
     * Binding to port 0 lets the system pick an unused port. try-with-resources closes the socket
     * before the number is returned, so the terminal can bind it.
     */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts a terminal; its TCP/HTTP port is port, its SSL/HTTPS port port + 1. */
    private void startTerminal(long cardMillis) throws Exception {
        port = freePort();
        terminal = new Terminal(port, port + 1, cardMillis);
    }

    private FREObject payment(String tender, String commType, int port) throws Exception {
        // commType picks the transport and the last two values give the address. The third value,
        // 1234, is expected back as ApprovedAmount.
        String[] values = {tender, "SALE", "1234", "0", "ORDER42", "uuid", "/tmp", commType, "20000", "127.0.0.1", String.valueOf(port)};
        FREObject[] args = new FREObject[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = FREObject.newObject(values[i]);
        }
        return AirHost.call(context, "payment", args);
    }

    /**
     * reports is true for TCP and SSL, whose runs post two TRANSACTION_STATUS events before the
     * result; the HTTP runs go straight to the result.
     */
    private void approved(String commType, int port, boolean reports) throws Exception {
        assertEquals("start", payment("CREDIT", commType, port).toString());
        String[] event = AirHost.nextEvent(events, 30000);
        if (reports) {
            assertArrayEquals(new String[]{"TRANSACTION_STATUS", "Ready for CARD INPUT"}, event);
            assertArrayEquals(new String[]{"TRANSACTION_STATUS", "Ready for ONLINE PROCESSING"}, AirHost.nextEvent(events, 30000));
            event = AirHost.nextEvent(events, 30000);
        }
        assertEquals("TRANSACTION_SUCCESSED", event[0]);
        JSONObject response = new JSONObject(event[1]);
        assertEquals("000000", response.getString("ResultCode"));
        assertEquals("1234", response.getString("ApprovedAmount"));
        assertEquals("1", response.getString("RefNum"));
        // The first message the terminal received must start with the given header fields and the
        // amount 1234, separated by 0x1c.
        assertTrue(terminal.received.get(0).startsWith("T00\u001c1.31\u001c01\u001c1234\u001c"));
    }

    @Test
    public void isSupported() {
        assertEquals("true", AirHost.call(context, "isSupported").toString());
    }

    @Test
    public void paymentOverTcp() throws Exception {
        startTerminal(0);
        approved("TCP", port, true);
        // the status poller stops with the result
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(Duration.ZERO, Shadows.shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void paymentOverSsl() throws Exception {
        startTerminal(0);
        // SSL and HTTPS use port + 1, the terminal's secure port.
        approved("SSL", port + 1, true);
    }

    @Test
    public void paymentOverHttp() throws Exception {
        startTerminal(0);
        approved("HTTP", port, false);
    }

    @Test
    public void paymentOverHttps() throws Exception {
        startTerminal(0);
        approved("HTTPS", port + 1, false);
    }

    @Test
    public void anUnknownTenderOrNoTerminalFails() throws Exception {
        startTerminal(0);
        // An unknown tender fails with PACK ERROR -1002, and a fresh free port with no listener
        // gives CONNECT ERROR.
        payment("BITCOIN", "TCP", port);
        assertArrayEquals(new String[]{"TRANSACTION_FAILURE", "PACK ERROR -1002"}, AirHost.nextEvent(events, 30000));
        payment("CREDIT", "TCP", freePort());
        assertArrayEquals(new String[]{"TRANSACTION_FAILURE", "CONNECT ERROR"}, AirHost.nextEvent(events, 30000));
    }

    @Test
    public void paymentWithNoArgumentsCancelsTheSlowPayment() throws Exception {
        startTerminal(10000);
        payment("CREDIT", "TCP", port);
        assertArrayEquals(new String[]{"TRANSACTION_STATUS", "Ready for CARD INPUT"}, AirHost.nextEvent(events, 30000));
        // Called with no arguments, payment returns "canceled". The pending payment still ends in
        // a TRANSACTION_SUCCESSED event whose ResultCode is 100002, and the terminal's second
        // received message is the cancel request.
        assertEquals("canceled", AirHost.call(context, "payment").toString());
        String[] event = AirHost.nextEvent(events, 30000);
        assertEquals("TRANSACTION_SUCCESSED", event[0]);
        assertEquals("100002", new JSONObject(event[1]).getString("ResultCode"));
        assertEquals("A14\u001c1.31", terminal.received.get(1));
    }

    @Test
    public void cancelPaymentCancelsTheSlowPayment() throws Exception {
        startTerminal(10000);
        payment("CREDIT", "TCP", port);
        assertArrayEquals(new String[]{"TRANSACTION_STATUS", "Ready for CARD INPUT"}, AirHost.nextEvent(events, 30000));
        // cancelPayment returns "start" and leads to the same 100002 result and the same second
        // message.
        assertEquals("start", AirHost.call(context, "cancelPayment").toString());
        assertEquals("100002", new JSONObject(AirHost.nextEvent(events, 30000)[1]).getString("ResultCode"));
        assertEquals("A14\u001c1.31", terminal.received.get(1));
    }
}

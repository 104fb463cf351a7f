package com.lorroto.ane.ANEStarIO;

import static com.lorroto.ane.ANEAclas.ANEAclasExtensionTest.dark;
import static com.lorroto.ane.ANEAclas.ANEAclasExtensionTest.picture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.Context;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import host.AirHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class ANEStarIOExtensionTest {

    private static final String BEGIN = "\u001b*rA\u001b*rQ1\u0000\u001b*rT0\u0000\u001b*rP0\u0000\u001b*rml0\u0000"
            + "\u001b*rmr0\u0000\u001b*rF9\u0000\u001b*rE9\u0000";

    private static final String END = "\u001b\u000c\u0004\u001b*rB";

    private LinkedBlockingQueue<String[]> events;

    private FREContext context;

    @Before
    public void setUp() throws Exception {
        events = AirHost.start();
        context = AirHost.context(ANEStarIOExtension.class.getName());
    }

    /** A printer's raw port on this machine, keeping what one connection sends. */
    private static class Printer extends Thread implements AutoCloseable {
        final ServerSocket server = new ServerSocket(9100, 1, InetAddress.getLoopbackAddress());
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Printer() throws Exception {
            start();
        }

        @Override
        public void run() {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                for (int b; (b = in.read()) >= 0; ) {
                    received.write(b);
                }
            } catch (Exception e) {
                // closed
            }
        }

        String data() throws Exception {
            join(5000);
            return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
        }

        @Override
        public void close() throws Exception {
            server.close();
        }
    }

    /** The dot rows of Star raster data: b nL nH bytes, and ESC * r Y n NUL for n blank rows. */
    private static boolean[][] rows(String raster, int width) {
        java.util.List<boolean[]> rows = new java.util.ArrayList<boolean[]>();
        for (int at = 0; at < raster.length(); ) {
            if (raster.startsWith("\u001b*rY", at)) {
                int end = raster.indexOf('\u0000', at);
                for (int n = Integer.parseInt(raster.substring(at + 4, end)); n > 0; n--) {
                    rows.add(new boolean[width]);
                }
                at = end + 1;
            } else {
                assertEquals('b', raster.charAt(at));
                int length = raster.charAt(at + 1) | raster.charAt(at + 2) << 8;
                boolean[] row = new boolean[width];
                for (int x = 0; x < Math.min(width, length * 8); x++) {
                    row[x] = (raster.charAt(at + 3 + x / 8) & (0x80 >> (x % 8))) != 0;
                }
                rows.add(row);
                at += 3 + length;
            }
        }
        return rows.toArray(new boolean[0][]);
    }

    @Test
    public void isSupported() {
        assertEquals("true", AirHost.call(context, "isSupported").toString());
    }

    @Test
    public void portDiscoveryListsThePrinterThatAnswers() throws Exception {
        try (Printer printer = new Printer()) {
            FREArray found = (FREArray) AirHost.call(context, "portDiscovery");
            assertEquals(1, found.getLength());
            assertEquals("TCP:127.0.0.1", new JSONObject(found.getObjectAt(0).toString()).getString("portName"));
        }
    }

    @Test
    public void printBitmapSendsARasterDocument() throws Exception {
        try (Printer printer = new Printer()) {
            assertEquals("start", AirHost.call(context, "printBitmap", FREObject.newObject("TCP:127.0.0.1"), picture()).toString());
            assertArrayEquals(new String[]{"status", "TCP:127.0.0.1"}, AirHost.nextEvent(events, 20000));
            String data = printer.data();
            assertTrue(data.startsWith(BEGIN));
            assertTrue(data.endsWith(END));
            boolean[][] rows = rows(data.substring(BEGIN.length(), data.length() - END.length()), 64);
            assertEquals(48, rows.length);
            for (int y = 0; y < 48; y++) {
                for (int x = 0; x < 64; x++) {
                    assertEquals(dark(x, y), rows[y][x]);
                }
            }
        }
    }

    @Test
    public void printBitmapWithNoPrinterGivesTheErrorEvent() throws Exception {
        assertEquals("start", AirHost.call(context, "printBitmap", FREObject.newObject("TCP:127.0.0.1"), picture()).toString());
        assertArrayEquals(new String[]{"error", "TCP:127.0.0.1"}, AirHost.nextEvent(events, 20000));
    }

    @Test
    public void aWideBitmapIsScaledToTheMaximumWidthAndBlankRowsBecomeAMove() {
        Bitmap wide = Bitmap.createBitmap(1152, 40, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.WHITE);
        for (int y = 20; y < 40; y++) {
            for (int x = 0; x < 1152; x++) {
                wide.setPixel(x, y, Color.BLACK);
            }
        }
        String raster = new String(new StarBitmap(wide, false, 576).getImageRasterDataForPrinting_Standard(true),
                StandardCharsets.ISO_8859_1);
        assertTrue(raster.startsWith("\u001b*rY10\u0000b\u0048\u0000"));
        assertEquals(20, rows(raster, 576).length);
    }

    @Test
    public void dhcpInfoAndNetworkInfoGiveTheAddresses() throws Exception {
        JSONObject dhcp = new JSONObject(AirHost.call(context, "dhcpInfo").toString());
        JSONObject network = new JSONObject(AirHost.call(context, "networkInfo").toString());
        assertTrue(dhcp.getString("ip").matches("[1-9][0-9]*(\\.[0-9]+){3}"));
        assertTrue(dhcp.getString("netmask").startsWith("255."));
        assertTrue(network.getString("ip").length() > 0);
        assertEquals("", network.getString("gateway"));
        WifiManager wifi = (WifiManager) FREContext.activity.getSystemService(Context.WIFI_SERVICE);
        Shadows.shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().build());
        assertEquals(WifiManager.UNKNOWN_SSID, new JSONObject(AirHost.call(context, "dhcpInfo").toString()).getString("ssid"));
    }
}

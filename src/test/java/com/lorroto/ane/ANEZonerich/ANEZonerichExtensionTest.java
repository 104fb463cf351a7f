package com.lorroto.ane.ANEZonerich;

import static com.lorroto.ane.ANEAclas.ANEAclasExtensionTest.dark;
import static com.lorroto.ane.ANEAclas.ANEAclasExtensionTest.picture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import host.AirHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class ANEZonerichExtensionTest {

    private static final String RECEIPT = "Total;commandstylebold;Bold;commandsizebig;BIG;commandsizenormal;"
            + "commandupc;012345678905;commandean13;400638133393";

    private LinkedBlockingQueue<String[]> events;

    private FREContext context;

    private File device;

    @Before
    public void setUp() throws Exception {
        device = File.createTempFile("zonerich", ".bin");
        System.setProperty("zonerich.printer", device.getPath());
        events = AirHost.start();
        context = AirHost.context(ANEZonerichExtension.class.getName());
    }

    @After
    public void tearDown() {
        System.clearProperty("zonerich.printer");
        device.delete();
    }

    private String print(String function, String result, String[] event, FREObject... args) throws Exception {
        assertEquals(result, AirHost.call(context, function, args).toString());
        assertArrayEquals(event, AirHost.nextEvent(events, 20000));
        return new String(Files.readAllBytes(device.toPath()), StandardCharsets.ISO_8859_1);
    }

    private String printText(String function, String result, String[] event, String text) throws Exception {
        return print(function, result, event, FREObject.newObject(text), FREObject.newObject("/no/logo.png"));
    }

    /** The GS v 0 raster images in the printed bytes: {offset of the dots, bytes per row, rows}. */
    private static List<int[]> images(String data) {
        List<int[]> images = new ArrayList<int[]>();
        for (int at = data.indexOf("\u001dv0\u0000"); at >= 0; at = data.indexOf("\u001dv0\u0000", at + 1)) {
            int bytesPerRow = data.charAt(at + 4) | data.charAt(at + 5) << 8;
            int rows = data.charAt(at + 6) | data.charAt(at + 7) << 8;
            images.add(new int[]{at + 8, bytesPerRow, rows});
        }
        return images;
    }

    private static void assertPicture(String data) {
        int[] image = images(data).get(0);
        assertEquals(8, image[1]);
        assertEquals(48, image[2]);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                assertEquals(dark(x, y), (data.charAt(image[0] + y * 8 + x / 8) & (0x80 >> (x % 8))) != 0);
            }
        }
    }

    @Test
    public void printBitmap() throws Exception {
        String data = print("printBitmap", "start", new String[]{"status", "Aclas Print Finished"}, picture());
        assertPicture(data);
        assertTrue(data.endsWith("\u001dV\u0001"));
    }

    @Test
    public void printBitmapInThreadPrintsTheConvertedBmpFile() throws Exception {
        String data = print("printBitmapInThread", "start", new String[]{"status", "OK0"}, picture());
        assertPicture(data);
        assertTrue(data.endsWith("\u001bd\u0003\u001dV\u0001"));
    }

    @Test
    public void printText() throws Exception {
        String data = printText("printText", "start", new String[]{"status", "Zonerich Print Finished"}, RECEIPT);
        assertEquals(72, images(data).get(0)[1]);
        assertTrue(data.endsWith("\u001bd\u0003\u001dV\u0001"));
    }

    @Test
    public void printTextMainThread() throws Exception {
        String data = printText("printTextMainThread", "ok", new String[]{"status", "ok"}, RECEIPT);
        assertEquals(72, images(data).get(0)[1]);
    }

    @Test
    public void printTextInThreadSendsStyledTextAndBarcodeStrips() throws Exception {
        String data = printText("printTextInThread", "start", new String[]{"status", "OK0"}, RECEIPT);
        assertTrue(data.startsWith("\u001bE\u0000\u001d!\u0000Total\n\u001bE\u0001\u001d!\u0000Bold\n"
                + "\u001bE\u0001\u001d!\u0011BIG\n"));
        assertEquals(2, images(data).size());
        assertEquals(80, images(data).get(1)[2]);
        assertTrue(data.endsWith("\u001bd\u0004\u001dV\u0001"));
    }

    @Test
    public void printTextInThreadBMP() throws Exception {
        String data = printText("printTextInThreadBMP", "start", new String[]{"status", "OK0"}, RECEIPT);
        assertEquals(72, images(data).get(0)[1]);
        assertTrue(data.endsWith("\u001bd\u0003\u001dV\u0001"));
    }

    @Test
    public void printTextInThreadDividedCutsAMultipleOf100IntoWholeStrips() throws Exception {
        String data = printText("printTextInThreadDivided", "start", new String[]{"status", "OK0"}, "1;2;3;4;5;6;7;8;9;10");
        assertEquals(4, images(data).size());
        for (int[] strip : images(data)) {
            assertEquals(100, strip[2]);
        }
    }

    @Test
    public void aPrinterThatCannotBeOpenedGivesTheErrorOrItsCode() throws Exception {
        System.setProperty("zonerich.printer", "/no/such/device");
        printText("printText", "start", new String[]{"error", "Zonerich Print Error"}, RECEIPT);
        printText("printTextMainThread", "error", new String[]{"error", "-1"}, RECEIPT);
        printText("printTextInThread", "start", new String[]{"error", "-1"}, RECEIPT);
        printText("printTextInThreadBMP", "start", new String[]{"error", "-1"}, RECEIPT);
        printText("printTextInThreadDivided", "start", new String[]{"error", "-1"}, RECEIPT);
        print("printBitmapInThread", "start", new String[]{"error", "-1"}, picture());
    }

    @Test
    public void aSecondPrintWhileOneRunsIsRefused() throws Exception {
        assertEquals("start", AirHost.call(context, "printTextInThread", FREObject.newObject("one"), FREObject.newObject("/no/logo.png")).toString());
        assertNull(AirHost.call(context, "printTextInThread", FREObject.newObject("two"), FREObject.newObject("/no/logo.png")));
        assertArrayEquals(new String[]{"status", "OK0"}, AirHost.nextEvent(events, 20000));
        assertFalse(new String(Files.readAllBytes(device.toPath()), StandardCharsets.ISO_8859_1).contains("two"));
    }

    /** The text lines in the printed images: dark rows after at least 4 blank ones. */
    private static int lines(String data) {
        int lines = 0;
        int blank = 4;
        for (int[] image : images(data)) {
            for (int y = 0; y < image[2]; y++) {
                boolean dark = false;
                for (int x = 0; x < image[1]; x++) {
                    dark |= data.charAt(image[0] + y * image[1] + x) != 0;
                }
                lines += dark && blank >= 4 ? 1 : 0;
                blank = dark ? 0 : blank + 1;
            }
        }
        return lines;
    }

    @Test
    public void linesBeforeABigSizeAllFitOnTheReceipt() throws Exception {
        String[] functions = {"printText", "printTextMainThread", "printTextInThreadBMP", "printTextInThreadDivided"};
        String[] results = {"start", "ok", "start", "start"};
        String[] events = {"Zonerich Print Finished", "ok", "OK0", "OK0"};
        for (int i = 0; i < functions.length; i++) {
            Files.write(device.toPath(), new byte[0]);
            String data = printText(functions[i], results[i], new String[]{"status", events[i]}, "1;2;3;4;5;6;7;8;commandsizebig;END");
            assertEquals(functions[i], 9, lines(data));
        }
    }
}

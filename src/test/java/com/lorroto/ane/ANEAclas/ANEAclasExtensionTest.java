/*
 * Drives the Aclas printer extension through AirHost, with the aclas.printer property pointing at
 * a temporary file, so whatever a print function writes can be read back as bytes and checked.
 * Each print call returns "start" at once. The end of the job is signalled by a status event,
 * after which the file holds the full output. The tests decode raster rows, 24-dot bands and
 * command bytes against the dark() pattern, and also check missing-argument, padding and
 * open-failure cases.
 */
package com.lorroto.ane.ANEAclas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import host.AirHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ANEAclasExtensionTest {

    /**
     * The last six bytes expected after printBitmap, printTextEpson and printBitmapEpson;
     * printText output is checked against a different ending.
     */
    private static final byte[] CUTS = {0x1d, 0x56, 0x01, 0x1d, 0x56, 0x00};

    private LinkedBlockingQueue<String[]> events;

    private FREContext context;

    private File device;

    @Before
    public void setUp() throws Exception {
        device = File.createTempFile("aclas", ".bin");
        System.setProperty("aclas.printer", device.getPath());
        events = AirHost.start();
        context = AirHost.context(ANEAclasExtension.class.getName());
    }

    @After
    public void tearDown() {
        System.clearProperty("aclas.printer");
        device.delete();
    }

    /** A 64 x 48 picture: black top-left and bottom-right quarters. */
    public static boolean dark(int x, int y) {
        // True when x and y fall in the same half: (10, 10) and (40, 30) are dark, while (40, 10)
        // is light.
        return (x < 32) == (y < 24);
    }

    public static FREBitmapData picture() throws Exception {
        // Starts every pixel white, four bytes per pixel, row by row.
        FREBitmapData bitmap = FREBitmapData.newBitmapData(64, 48, false, new Byte[]{-1, -1, -1, -1});
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                if (dark(x, y)) {
                    // Byte offset of pixel (x, y) in a 64-pixel-wide buffer; for example (1, 1)
                    // starts at (64 + 1) * 4 = 260.
                    bitmap.getBits().putInt((y * 64 + x) * 4, 0xFF000000);
                }
            }
        }
        return bitmap;
    }

    private byte[] print(String function, FREObject... args) throws Exception {
        assertEquals("start", AirHost.call(context, function, args).toString());
        assertArrayEquals(new String[]{"status", "Aclas Print Finished"}, AirHost.nextEvent(events, 20000));
        return Files.readAllBytes(device.toPath());
    }

    /**
     * Compares the tail of data with end. data must be at least as long as end, or the index goes
     * negative and the array access throws.
     */
    private static boolean endsWith(byte[] data, byte[] end) {
        for (int i = 0; i < end.length; i++) {
            if (data[data.length - end.length + i] != end[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so the string index equals the byte offset,
     * and -1 means the part is absent.
     */
    private static int indexOf(byte[] data, byte[] part) {
        return new String(data, StandardCharsets.ISO_8859_1).indexOf(new String(part, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void isSupported() {
        assertEquals("true", AirHost.call(context, "isSupported").toString());
    }

    @Test
    public void printTextSendsTheRenderedReceiptAsRasterRows() throws Exception {
        File logo = File.createTempFile("logo", ".png");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_BYTE_BINARY),
                "png", logo);
        byte[] data = print("printText", FREObject.newObject("Total;commandsizebig;BIG;commandupc;012345678905;a;b;c"),
                FREObject.newObject(logo.getPath()));
        // Offset of the first 0x0d 0x0a pair, taken as the length of the raster part, which must
        // be whole 72-byte rows.
        int rows = indexOf(data, new byte[]{0x0d, 0x0a});
        assertEquals(0, rows % 72);
        // the black logo at (100, 0), then text and the barcode below row 80
        assertEquals((byte) 0xFF, data[13]);
        int dotsBelowLogo = 0;
        // Starts at byte 80 * 72 = 5760, the first row below the logo area.
        for (int i = 80 * 72; i < rows; i++) {
            dotsBelowLogo += Integer.bitCount(data[i] & 0xFF);
        }
        assertTrue(dotsBelowLogo > 500);
        assertTrue(endsWith(data, new byte[]{0x0d, 0x0a, 0x1d, 0x56, 0x00}));
    }

    @Test
    public void printTextEpsonSendsTextAndBarcodeCommands() throws Exception {
        byte[] data = print("printTextEpson", FREObject.newObject("commandsizebig;AB;commandsizenormal;commandupc;012345678905"),
                FREObject.newObject("/no/logo.png"));
        byte[] expected = {0x1B, 0x21, (byte) 0xB0, 0, 0, 0, 1, 'A', 0, 0, 0, 1, 'B', 0x0A, 0x1B, 0x21, 0x00,
                0x1d, 0x68, 0x41, 0x1d, 0x48, 0x03, 0x1d, 0x77, 0x03, 0x1d, 0x6b, 0x00,
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 0x00};
        assertEquals(0, indexOf(data, expected));
        assertTrue(endsWith(data, CUTS));
    }

    @Test
    public void printBitmapSendsOneRasterRowPerDotRow() throws Exception {
        byte[] data = print("printBitmap", picture());
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                // Each row is 8 bytes for 64 pixels, most significant bit first. For example,
                // pixel (10, 2) is bit 0x80 >> 2 = 0x20 of data[2 * 8 + 1] = data[17].
                assertEquals(dark(x, y), (data[y * 8 + x / 8] & (0x80 >> (x % 8))) != 0);
            }
        }
        assertTrue(endsWith(data, CUTS));
    }

    @Test
    public void aBitmapWhoseWidthIsNoMultipleOf8IsPaddedToWholeBytes() throws Exception {
        FREBitmapData narrow = FREBitmapData.newBitmapData(60, 2, false, new Byte[]{-1, -1, -1, -1});
        narrow.getBits().putInt(59 * 4, 0xFF000000);
        byte[] data = print("printBitmap", narrow);
        // 60 pixels round up to 8 bytes per row. Byte 7 covers pixels 56 to 63, and pixel 59 is
        // bit 0x80 >> 3 = 0x10.
        assertEquals(0x10, data[7]);
        // The last byte of row 1 holds only white pixels and padding. The 0x0d at offset 16 shows
        // the raster part is exactly two 8-byte rows.
        assertEquals(0, data[15]);
        assertEquals(0x0d, data[16]);
    }

    @Test
    public void linesBeforeABigSizeAllFitOnTheReceipt() throws Exception {
        byte[] data = print("printText", FREObject.newObject("1;2;3;4;5;6;7;8;commandsizebig;END"), FREObject.newObject("/no/logo.png"));
        int lines = 0;
        boolean dark = false;
        // Counts each run of inked rows that follows a blank row as one printed line; eight short
        // lines plus END give nine, so none was dropped.
        for (int row = 0; row < indexOf(data, new byte[]{0x0d, 0x0a}) / 72; row++) {
            boolean ink = false;
            for (int x = 0; x < 72; x++) {
                ink |= data[row * 72 + x] != 0;
            }
            lines += ink && !dark ? 1 : 0;
            dark = ink;
        }
        assertEquals(9, lines);
    }

    @Test
    public void printBitmapEpsonSends24DotBands() throws Exception {
        byte[] data = print("printBitmapEpson", picture());
        assertEquals(0, indexOf(data, new byte[]{0x1B, 0x40, 0x1B, 0x33, 24}));
        int at = 5;
        for (int band = 0; band < 2; band++) {
            assertArrayEquals(new byte[]{0x1B, 0x2A, 33, 64, 0}, Arrays.copyOfRange(data, at, at + 5));
            at += 5;
            // Each column of a band is 3 bytes holding 24 dots from top to bottom, most
            // significant bit first; for example, dot 10 is bit 0x20 of the column's second byte.
            for (int x = 0; x < 64; x++, at += 3) {
                for (int dot = 0; dot < 24; dot++) {
                    assertEquals(dark(x, band * 24 + dot), (data[at + dot / 8] & (0x80 >> (dot % 8))) != 0);
                }
            }
            // Each band is followed by one 0x0A byte before the next band header.
            assertEquals(0x0A, data[at++]);
        }
        assertArrayEquals(new byte[]{0x1B, 0x33, 30}, Arrays.copyOfRange(data, at, at + 3));
        assertTrue(endsWith(data, CUTS));
    }

    @Test
    public void aMissingArgumentGivesNull() throws Exception {
        // printText without its logo argument and printBitmap without a bitmap both return null
        // rather than "start".
        assertNull(AirHost.call(context, "printText", FREObject.newObject("text")));
        assertNull(AirHost.call(context, "printBitmap"));
    }

    @Test
    public void aPrinterThatCannotOpenGivesTheErrorEvent() throws Exception {
        // With no device path the call still returns "start"; the open failure is only reported
        // later, as the error event.
        System.clearProperty("aclas.printer");
        assertEquals("start", AirHost.call(context, "printBitmap", picture()).toString());
        assertArrayEquals(new String[]{"error", "Aclas Print Error"}, AirHost.nextEvent(events, 20000));
    }
}

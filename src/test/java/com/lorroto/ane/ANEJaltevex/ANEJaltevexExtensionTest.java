package com.lorroto.ane.ANEJaltevex;

import static com.lorroto.ane.ANEAclas.ANEAclasExtensionTest.dark;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ANEJaltevexExtensionTest {

    private LinkedBlockingQueue<String[]> events;

    private FREContext context;

    private File folder;

    private Process printer;

    /** A serial printer on a pseudo-terminal (folder/printer) that keeps what it receives in folder/received. */
    public static Process serialPrinter(File folder) throws Exception {
        File device = new File(folder, "printer");
        Process socat = new ProcessBuilder("socat", "-u", "PTY,link=" + device + ",raw,echo=0,ignoreeof",
                "OPEN:" + new File(folder, "received") + ",creat,append").start();
        for (int i = 0; i < 100 && !device.exists(); i++) {
            Thread.sleep(50);
        }
        return socat;
    }

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("jaltevex").toFile();
        printer = serialPrinter(folder);
        events = AirHost.start();
        context = AirHost.context(ANEJaltevexExtension.class.getName());
    }

    @After
    public void tearDown() {
        printer.destroy();
    }

    private String print(String function, String input) throws Exception {
        String device = new File(folder, "printer").getPath();
        assertEquals("start", AirHost.call(context, function, FREObject.newObject(input), FREObject.newObject(device)).toString());
        assertArrayEquals(new String[]{"status", "Jaltevex Print Finished"}, AirHost.nextEvent(events, 20000));
        Thread.sleep(200);
        return new String(Files.readAllBytes(new File(folder, "received").toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void isSupported() {
        assertEquals("true", AirHost.call(context, "isSupported").toString());
    }

    @Test
    public void printJaltevexSendsTheImageIn24DotBands() throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, dark(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File png = new File(folder, "picture.png");
        ImageIO.write(image, "png", png);
        String data = print("printJaltevex", png.getPath());
        assertTrue(data.startsWith("\u001b@\u001ba\u0000\u001b3\u0000"));
        int at = 8;
        for (int band = 0; band < 2; band++, at += 3) {
            assertEquals("\u001b*!@\u0000", data.substring(at, at + 5));
            at += 5;
            for (int x = 0; x < 64; x++, at += 3) {
                for (int dot = 0; dot < 24; dot++) {
                    assertEquals(dark(x, band * 24 + dot), (data.charAt(at + dot / 8) & (0x80 >> (dot % 8))) != 0);
                }
            }
            assertEquals("\n\r\n", data.substring(at, at + 3));
        }
        assertTrue(data.endsWith("\n\r\n\u001b2\u001bd\u0003\u001dV\u0001"));
    }

    @Test
    public void printTextSendsTheLinesWithTheirStyles() throws Exception {
        String data = print("printText", "Total;commandstylebold;Bold;commandsizebig;BIG;commandsizenormal;commandstylenormal;end");
        assertEquals("\u001b@Total\r\n\u001bE\u0003Bold\r\n\u001d!\u0011BIG\r\n\u001d!\u0000\u001bE\u0000end\r\n\u001bd\u0003\u001dV\u0001", data);
    }

    @Test
    public void aMissingDevicePathGivesNull() throws Exception {
        assertNull(AirHost.call(context, "printText", FREObject.newObject("text")));
    }
}

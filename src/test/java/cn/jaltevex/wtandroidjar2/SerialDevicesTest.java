package cn.jaltevex.wtandroidjar2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
public class SerialDevicesTest {

    private File folder;

    private final List<Process> devices = new ArrayList<Process>();

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("devices").toFile();
    }

    @After
    public void tearDown() {
        for (Process device : devices) {
            device.destroy();
        }
    }

    /** Starts the stand-in device of that kind on a pseudo-terminal and returns its path. */
    private String device(String kind) throws Exception {
        File path = new File(folder, kind);
        devices.add(new ProcessBuilder("python3", "stubs/devices/serial_devices.py", kind, path.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
        for (int i = 0; i < 100 && !path.exists(); i++) {
            Thread.sleep(50);
        }
        return path.getPath();
    }

    private static String received(String path) throws Exception {
        Thread.sleep(300);
        return new String(Files.readAllBytes(new File(path + ".in").toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void theDrawerOpensAndReportsItsStatus() throws Exception {
        Drw drawer = new Drw(device("drawer"), ComIO.Baudrate.BAUD_9600);
        byte[] status = {-1};
        assertTrue(drawer.DRW_GetStatus(status, 1));
        assertEquals(0, status[0]);
        assertTrue(drawer.DRW_Open());
        assertTrue(drawer.DRW_GetStatus(status, 1));
        assertEquals(1, status[0]);
        status[0] = -1;
        assertTrue(drawer.DRW_GetStatus(status, 2));
        assertEquals(1, status[0]);
    }

    @Test
    public void thePrinterGetsItsCommands() throws Exception {
        String path = device("printer");
        Printer printer = new Printer(path, ComIO.Baudrate.BAUD_38400);
        printer.PRN_Init();
        printer.PRN_EnableFontDoubleHeight();
        printer.PRN_EnableFontDoubleWidth();
        printer.PRN_EnableFontUnderline();
        printer.PRN_EnableChinese();
        printer.PRN_DisableChinese();
        printer.PRN_SetDefaultSpace();
        printer.PRN_DisableFeedKey();
        printer.PRN_PrintBarCode(2, "400638133393");
        printer.PRN_CutPaper();
        assertTrue(printer.PRN_GetPaperStatus(1));
        assertEquals("\u001b@\u001b!\u0010\u001b!\u0020\u001b!\u0080\u001c&\u001c.\u001b2\u001bc5\u0001"
                + "\u001dk\u0002400638133393\u0000\u001dV\u0000\u001bc3\u0001", received(path));
    }

    @Test
    public void aBitmapPrintRestoresTheLineSpacing() throws Exception {
        String path = device("printer");
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(20, 12, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(android.graphics.Color.BLACK);
        File png = new File(folder, "picture.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Printer printer = new Printer(path);
        assertTrue(printer.PRN_PrintDotBitmap1(png.getPath(), 1, 0));
        String data = received(path);
        assertTrue(data.startsWith("\u001ba\u0001\u001b3\u0000\u001d*\u0003\u0002"));
        assertTrue(data.endsWith("\u001d/\u0000\u001b2"));
        // the NV logo is 3 bytes of columns wide and 2 bytes of rows high: 24 columns of 2 bytes
        assertTrue(printer.PRN_DefineNVBmp(png.getPath()));
        String logo = received(path).substring(data.length());
        assertEquals("\u001cq\u0001\u0003\u0000\u0002\u0000", logo.substring(0, 7));
        assertEquals(7 + 48, logo.length());
    }

    @Test
    public void bothDisplaysShowTextMoveTheCursorAndTakeAFont() throws Exception {
        String dsp110Path = device("display");
        Dsp110 dsp110 = new Dsp110(dsp110Path);
        assertTrue(dsp110.DSP_Dispay("\u5408\u8ba1 12.50"));
        assertEquals("\u001bQA\u00ba\u00cf\u00bc\u00c6 12.50\r", received(dsp110Path));
        File posFolder = new File(folder, "pos");
        posFolder.mkdirs();
        folder = posFolder;
        String posPath = device("display");
        File font = new File(folder, "font.bin");
        Files.write(font.toPath(), new byte[1000]);
        DspPos dspPos = new DspPos(posPath, ComIO.Baudrate.BAUD_9600);
        assertTrue(dspPos.DSP_DisplayLine(1, "Welcome"));
        assertTrue(dspPos.DSP_MoveCursorUp());
        assertTrue(dspPos.DSP_MoveCursorEndRight());
        assertTrue(dspPos.DSP_UploadChars(font.getPath(), 0));
        String data = received(posPath);
        assertTrue(data.startsWith("\u001bQ1Welcome\r\u001f\n\u001f\r\u001bS\u0002\u0001"));
        assertEquals(15 + 6 * 260, data.length());
    }

    @Test
    public void theCardReaderIsConfiguredAndReadsASwipe() throws Exception {
        String path = device("msr");
        Msr reader = new Msr(path, ComIO.Baudrate.BAUD_9600);
        assertEquals(35, reader.MSR_GetConfiguration(new byte[100]));
        assertTrue(reader.MSR_DisableBeep());
        Files.write(new File(path + ".swipe").toPath(), "B4111^DOE/JOHN^2512\n4111=2512\n0123\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals("Track1:B4111^DOE/JOHN^2512\r\nTrack2:4111=2512\r\nTrack3:0123", reader.MSR_GetTrackData((byte) 0, (byte) 0, (byte) 0));
        byte[] configuration = new byte[100];
        reader.MSR_GetConfiguration(configuration);
        assertEquals(0, configuration[12] & 1);
    }

    @Test
    public void anEqualLengthHeaderReplacesTheOldOneInPlace() throws Exception {
        for (String field : new String[]{"header", "separator", "suffix"}) {
            folder = Files.createTempDirectory(field).toFile();
            String path = device("display");
            Msr reader = new Msr(path);
            if (field.equals("header")) {
                reader.MSR_SetHeader("ABCDEFGHIJKL");
            } else if (field.equals("separator")) {
                reader.MSR_SetSeparator("ABCDEFGHIJKL");
            } else {
                reader.MSR_SetSuffix("ABCDEFGHIJKLM");
            }
            String frame = received(path);
            int start = field.equals("header") ? 37 : field.equals("separator") ? 51 : 65;
            assertEquals(field, field.equals("suffix") ? "ABCDEFGHIJKLM" : "ABCDEFGHIJKL", frame.substring(start, start + (field.equals("suffix") ? 13 : 12)));
        }
    }

    @Test
    public void aNewLengthSeparatorOrSuffixKeepsItsFieldTag() throws Exception {
        String path = device("display");
        Msr reader = new Msr(path);
        assertTrue(reader.MSR_SetSeparator("AB"));
        assertEquals("\u0004\u0002AB", received(path).substring(49, 53));
        folder = Files.createTempDirectory("suffix").toFile();
        path = device("display");
        assertTrue(new Msr(path).MSR_SetSuffix("XY"));
        assertEquals("\u0005\u0002XY", received(path).substring(63, 67));
    }

    @Test
    public void theRfidReaderWorksACardAndItsWallet() throws Exception {
        Rfid reader = new Rfid(device("rfid"), ComIO.Baudrate.BAUD_9600);
        byte[] uid = new byte[4];
        assertTrue(reader.RFID_SetWorkWay(0x42));
        assertTrue(reader.RFID_SearchCards(new byte[2]));
        assertTrue(reader.RFID_AntiCollision(uid));
        assertTrue(reader.RFID_SelectCard(uid, new byte[1]));
        // sector 2 and block 16 are frame bytes that must go out escaped
        assertTrue(reader.RFID_VerifyKey(2, new byte[]{-1, -1, -1, -1, -1, -1}, (byte) 0x60));
        byte[] data = "receipt 0000123\u0003".getBytes(StandardCharsets.US_ASCII);
        assertTrue(reader.RFID_WriteBlock(16, data));
        byte[] block = new byte[16];
        assertEquals(16, reader.RFID_ReadBlock(16, block));
        assertArrayEquals(data, block);
        assertTrue(reader.RFID_InitWallet(5, 100));
        assertTrue(reader.RFID_RechargeWallet(5, 50));
        assertTrue(reader.RFID_DeductMoney(5, 30));
        byte[] wallet = new byte[4];
        assertTrue(reader.RFID_ReadWallet(5, wallet));
        assertArrayEquals(new byte[]{120, 0, 0, 0}, wallet);
        assertTrue(reader.RFID_Halt());
        byte[] length = new byte[1];
        byte[] answer = new byte[64];
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
        assertTrue(reader.RFID_Cos_Command(select.length, select, length, answer));
        assertEquals(2, length[0]);
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, java.util.Arrays.copyOf(answer, 2));
    }

    @Test
    public void aReaderThatDoesNotAnswerFindsNoCard() throws Exception {
        Rfid reader = new Rfid(device("display"));
        assertFalse(reader.RFID_SearchCards(new byte[2]));
        assertFalse(reader.RFID_RechargeWallet(5, 50));
        assertFalse(reader.RFID_DeductMoney(5, 30));
        assertFalse(reader.RFID_ReadWallet(5, new byte[4]));
        assertFalse(reader.RFID_Pro_Reset((byte) 0x26, new byte[1], new byte[64]));
        assertFalse(reader.RFID_Cos_Command(2, new byte[]{0x00, (byte) 0x84}, new byte[1], new byte[64]));
        assertFalse(new Msr(device("display")).MSR_DisableBeep());
        IButton key = new IButton(device("display"));
        assertFalse(key.IBTN_Write(new byte[]{1}));
        assertFalse(key.IBTN_Read(new byte[3]));
    }

    @Test
    public void theIButtonGivesItsSerialAndKeepsWhatIsWritten() throws Exception {
        IButton key = new IButton(device("ibutton"), ComIO.Baudrate.BAUD_9600);
        byte[] serial = new byte[8];
        assertEquals(8, key.IBTN_GetSN(serial));
        assertEquals(1, serial[0]);
        assertFalse(key.IBTN_Read(new byte[3]));
        // data that starts like a reply is still data, unless it is the error reply 1B 02 AA
        assertTrue(key.IBTN_Write(new byte[]{0x1B, 8, 9}));
        byte[] data = new byte[3];
        assertTrue(key.IBTN_Read(data));
        assertArrayEquals(new byte[]{0x1B, 8, 9}, data);
    }

    @Test
    public void theDefaultMacIsReadAndWritten() throws Exception {
        File mac = new File("/data/system/default_mac");
        mac.getParentFile().mkdirs();
        Files.write(mac.toPath(), "00:1a:2b:3c:4d:5e\n".getBytes(StandardCharsets.US_ASCII));
        try {
            SYS sys = new SYS();
            assertEquals("00:1A:2B:3C:4D:5E", sys.getDefaultMAC());
            assertTrue(sys.setDefaultMAC("a0b1c2d3e4f5"));
            assertEquals("A0:B1:C2:D3:E4:F5", sys.get_Default_MAC());
        } finally {
            mac.delete();
        }
    }

    @Test
    public void serialParametersAreSetAndReadBack() throws Exception {
        // a pseudo-terminal keeps the speed and the stop bits (not parity or data bits)
        String path = device("display");
        ComIO port = new ComIO(path);
        port.setSerialParam(ComIO.Baudrate.BAUD_9600, ComIO.VerifyBit.NONE, ComIO.DataBit.DATA_BIT_8,
                ComIO.StopBit.STOP_BIT_2, ComIO.FlowControl.NONE);
        ComIO.Param param = port.getSerialParam();
        assertEquals(ComIO.Baudrate.BAUD_9600, param.baudrate);
        assertEquals(ComIO.StopBit.STOP_BIT_2, param.stopBit);
        port.setSerialBaudrate(ComIO.Baudrate.BAUD_19200);
        assertEquals(ComIO.Baudrate.BAUD_19200, port.getSerialBaudrate());
        // a speed the SDK does not list leaves the default
        new ProcessBuilder("busybox", "stty", "-F", path, "230400").start().waitFor();
        assertEquals(ComIO.Baudrate.BAUD_115200, port.getSerialParam().baudrate);
    }
}

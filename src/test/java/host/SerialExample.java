package host;

import cn.jaltevex.wtandroidjar2.ComIO;
import cn.jaltevex.wtandroidjar2.Drw;
import cn.jaltevex.wtandroidjar2.Dsp110;
import cn.jaltevex.wtandroidjar2.DspPos;
import cn.jaltevex.wtandroidjar2.IButton;
import cn.jaltevex.wtandroidjar2.Msr;
import cn.jaltevex.wtandroidjar2.Printer;
import cn.jaltevex.wtandroidjar2.Rfid;
import cn.jaltevex.wtandroidjar2.SYS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The serial device SDK as a library: drives each device class and prints what each call returned.
 * <pre>SerialExample DRAWER PRINTER DSP110 DSPPOS MSR RFID IBUTTON IMAGE FONT</pre>
 * (device paths, a PNG image, a display font file). At the card reader it swipes a card by
 * writing MSR.swipe, as the stand-in reader takes it. It makes /data/system/default_mac for the
 * MAC calls and removes it after. Runs on Robolectric's Android host (the printer's bitmaps).
 */
@RunWith(RobolectricTestRunner.class)
public class SerialExample {

    public static void main(String[] args) {
        AirHost.launch(SerialExample.class, args);
    }

    static void show(String call, Object result) {
        System.out.println(call + " = " + (result instanceof byte[] ? hex((byte[]) result) : result));
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    @Test
    public void run() throws Exception {
        String[] a = AirHost.args();
        drawer(a[0]);
        printer(a[1], a[7]);
        displays(a[2], a[3], a[8]);
        cardReader(a[4]);
        rfid(a[5]);
        show("RFID_SearchCards (a display, which does not answer)", new Rfid(a[2]).RFID_SearchCards(new byte[2]));
        iButton(a[6]);
        system();
    }

    public static void drawer(String path) {
        Drw drawer = new Drw(path, ComIO.Baudrate.BAUD_9600);
        byte[] status = {-1};
        show("DRW_GetStatus(1)", drawer.DRW_GetStatus(status, 1) + " drawer " + status[0]);
        show("DRW_Open", drawer.DRW_Open());
        show("DRW_GetStatus(1)", drawer.DRW_GetStatus(status, 1) + " drawer " + status[0]);
        show("DRW_GetStatus(2)", drawer.DRW_GetStatus(status, 2) + " drawer " + status[0]);
        drawer.DRW_Close();
    }

    public static void printer(String path, String image) {
        Printer printer = new Printer(path, ComIO.Baudrate.BAUD_38400);
        show("PRN_Init", printer.PRN_Init());
        show("PRN_EnableFontDoubleHeight", printer.PRN_EnableFontDoubleHeight());
        show("PRN_EnableFontUnderline", printer.PRN_EnableFontUnderline());
        show("PRN_Print", printer.PRN_Print("Total 12.50", "gbk"));
        show("PRN_DisableFontUnderline", printer.PRN_DisableFontUnderline());
        show("PRN_EnableChinese", printer.PRN_EnableChinese());
        show("PRN_DisableChinese", printer.PRN_DisableChinese());
        show("PRN_SetDefaultSpace", printer.PRN_SetDefaultSpace());
        show("PRN_PrintBarCode", printer.PRN_PrintBarCode(2, "400638133393"));
        show("PRN_PrintDotBitmap", printer.PRN_PrintDotBitmap(image, 0));
        show("PRN_PrintDotBitmap1", printer.PRN_PrintDotBitmap1(image, 0, 0));
        show("PRN_DefineNVBmp", printer.PRN_DefineNVBmp(image));
        show("PRN_PrintNVBitmap", printer.PRN_PrintNVBitmap(1));
        show("PRN_GetPaperStatus", printer.PRN_GetPaperStatus(1));
        show("PRN_CutPaper", printer.PRN_CutPaper());
        printer.PRN_Close();
    }

    public static void displays(String dsp110Path, String dspPosPath, String font) {
        Dsp110 dsp110 = new Dsp110(dsp110Path, ComIO.Baudrate.BAUD_9600);
        show("Dsp110.DSP_Init", dsp110.DSP_Init());
        show("Dsp110.DSP_Dispay", dsp110.DSP_Dispay("Total 12.50"));
        show("Dsp110.DSP_MoveCursor", dsp110.DSP_MoveCursor(3));
        dsp110.DSP_Close();
        DspPos dspPos = new DspPos(dspPosPath, ComIO.Baudrate.BAUD_9600);
        show("DspPos.DSP_Init", dspPos.DSP_Init());
        show("DspPos.DSP_DisplayLine", dspPos.DSP_DisplayLine(1, "Welcome"));
        show("DspPos.DSP_MoveCursorUp", dspPos.DSP_MoveCursorUp());
        show("DspPos.DSP_MoveCursorEndRight", dspPos.DSP_MoveCursorEndRight());
        show("DspPos.DSP_UploadChars", dspPos.DSP_UploadChars(font, 0));
        dspPos.DSP_Close();
    }

    public static String cardReader(String path) throws Exception {
        Msr reader = new Msr(path, ComIO.Baudrate.BAUD_9600);
        byte[] configuration = new byte[100];
        show("MSR_GetConfiguration", reader.MSR_GetConfiguration(configuration));
        show("MSR_EnableBeep", reader.MSR_EnableBeep());
        show("MSR_SetHeader", reader.MSR_SetHeader("HEADER"));
        Files.write(new File(path + ".swipe").toPath(),
                "B4111111111111111^DOE/JOHN^2512101\n4111111111111111=2512101\n0123456789\n".getBytes(StandardCharsets.US_ASCII));
        String tracks = reader.MSR_GetTrackData((byte) 0, (byte) 0, (byte) 0);
        show("MSR_GetTrackData", tracks);
        reader.MSR_Close();
        return tracks;
    }

    public static void rfid(String path) {
        Rfid reader = new Rfid(path, ComIO.Baudrate.BAUD_9600);
        byte[] type = new byte[2];
        byte[] uid = new byte[4];
        byte[] size = new byte[1];
        byte[] block = new byte[16];
        byte[] data = "receipt 0000123\u0003".getBytes(StandardCharsets.US_ASCII);
        show("RFID_SetWorkWay", reader.RFID_SetWorkWay(0x41));
        show("RFID_SearchCards", reader.RFID_SearchCards(type) + " " + hex(type));
        show("RFID_AntiCollision", reader.RFID_AntiCollision(uid) + " " + hex(uid));
        show("RFID_SelectCard", reader.RFID_SelectCard(uid, size) + " " + hex(size));
        show("RFID_VerifyKey", reader.RFID_VerifyKey(1, new byte[]{-1, -1, -1, -1, -1, -1}, (byte) 0x60));
        show("RFID_WriteBlock(16)", reader.RFID_WriteBlock(16, data));
        show("RFID_ReadBlock(16)", reader.RFID_ReadBlock(16, block) + " " + Arrays.equals(data, block));
        show("RFID_InitWallet", reader.RFID_InitWallet(5, 100));
        show("RFID_RechargeWallet", reader.RFID_RechargeWallet(5, 50));
        show("RFID_DeductMoney", reader.RFID_DeductMoney(5, 30));
        byte[] wallet = new byte[4];
        show("RFID_ReadWallet", reader.RFID_ReadWallet(5, wallet) + " " + hex(wallet));
        show("RFID_Halt", reader.RFID_Halt());
        byte[] length = new byte[1];
        byte[] answer = new byte[64];
        show("RFID_Pro_Reset", reader.RFID_Pro_Reset((byte) 0x26, length, answer) + " " + hex(Arrays.copyOf(answer, length[0])));
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
        show("RFID_Cos_Command", reader.RFID_Cos_Command(select.length, select, length, answer) + " "
                + hex(Arrays.copyOf(answer, length[0])));
        reader.RFID_Close();
    }

    public static void iButton(String path) {
        IButton key = new IButton(path, ComIO.Baudrate.BAUD_9600);
        byte[] serial = new byte[8];
        show("IBTN_GetSN", key.IBTN_GetSN(serial) + " " + hex(serial));
        show("IBTN_Write", key.IBTN_Write(new byte[]{1, 2, 3, 4}));
        byte[] data = new byte[4];
        show("IBTN_Read", key.IBTN_Read(data) + " " + hex(data));
        key.IBTN_Close();
    }

    public static void system() throws Exception {
        File mac = new File("/data/system/default_mac");
        mac.getParentFile().mkdirs();
        Files.write(mac.toPath(), "00:1a:2b:3c:4d:5e".getBytes(StandardCharsets.US_ASCII));
        try {
            SYS sys = new SYS();
            show("getDefaultMAC", sys.getDefaultMAC());
            show("setDefaultMAC", sys.setDefaultMAC("a0b1c2d3e4f5"));
            show("get_Default_MAC", sys.get_Default_MAC());
        } finally {
            mac.delete();
        }
    }
}

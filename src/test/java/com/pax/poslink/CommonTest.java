package com.pax.poslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonTest {

    @Test
    public void theLrcCoversTheFrameFromAfterStxThroughEtx() {
        String body = "0\u001cT01\u001c1.31\u001c000000\u001cOK\u0003";
        String frame = "\u0002" + body + common.lrc(body);
        assertTrue(common.checkLrc(frame));
        assertFalse(common.checkLrc(frame.substring(0, frame.length() - 1) + 'x'));
        assertFalse(common.checkLrc("\u0004"));
        assertEquals(0, common.lrc(""));
    }

    @Test
    public void extDataIsReadByWholeTagName() {
        String ext = "<CardTypeBitmap>7</CardTypeBitmap><CardType>2</CardType><Token></Token>";
        assertEquals("2", common.readFromExt(ext, "CardType"));
        assertEquals("", common.readFromExt(ext, "Token"));
        assertEquals("", common.readFromExt(ext, "TokenRequest"));
    }

    @Test
    public void transactionTypesMapToTheirCodesAndBack() {
        PaymentRequest request = new PaymentRequest();
        int sale = request.ParseTransType("SALE");
        assertEquals("01", common.getPayType(sale));
        assertEquals("SALE", common.slPayment[Integer.parseInt(common.getPayType(sale))]);
        assertEquals("", common.getPayType(-1));
        assertEquals("", common.getPayType(0));
    }

    @Test
    public void aPaymentReplyFillsTheResponse() {
        String reply = "T01\u001c1.31\u001c000000\u001cOK\u001cAPPROVED\u001fmsg\u001fAUTH1\u001fHC\u001c01\u001c1234\u001f0\u001f0\u001f0\u001f0\u001f0\u001f50\u001c"
                + "4111\u001f\u001f\u001f\u001f\u001f\u001f99\u001c77\u001f1\u001f20260101120000\u001c\u001c\u001c\u001cTABLE=5\u001fX=1";
        PaymentResponse response = new PaymentResponse();
        assertEquals(0, new unpackPayment().unpack(1, reply.split("\u001c"), response, 1));
        assertEquals("AUTH1", response.AuthCode);
        assertEquals("1234", response.ApprovedAmount);
        assertEquals("50", response.RemainingBalance);
        assertEquals("OTHER", response.CardType);
        assertEquals("77", response.RefNum);
        assertEquals("<TableNum>5</TableNum><X>1</X>", response.ExtData);
        assertEquals(-1, new unpackPayment().unpack(2, reply.split("\u001c"), response, 1));
    }

    @Test
    public void aRecordsCardTypeCodeRunsFromOneToTheLast() {
        String[] names = new String[3];
        int[] codes = {1, 9, 0};
        for (int i = 0; i < codes.length; i++) {
            String record = "R03\u001c1.31\u001c000000\u001cOK\u001c1\u001c0\u001cAPPROVED\u001c01\u001c01\u001c\u001c1234\u001c"
                    + "4111\u001f\u001f\u001f\u001f\u001f\u001f" + codes[i] + "\u001c1\u001f1\u001f20260101120000";
            ReportResponse response = new ReportResponse();
            int result = new unpackReport().unpack(3, record.split("\u001c"), response, 0);
            names[i] = result == 0 ? response.CardType : "error " + result;
        }
        assertEquals("VISA", names[0]);
        assertEquals("OTHER", names[1]);
        assertEquals("error -1", names[2]);
    }

    @Test
    public void everyCardResponseIsMaskedInTheLogAndAFileThatCannotOpenIsSkipped() throws Exception {
        String reply = "\u00020\u001cA31\u001c1.31\u001c000000\u001cOK\u001c0\u001cB5500000000000004^DOE/JOHN^2512\u001c"
                + "5500000000000004=2512\u001c\u001c4111111111111111\u001c\u0003";
        File folder = Files.createTempDirectory("log").toFile();
        LogSetting.setOutputPath(folder.getPath());
        LogSetting.setLevel(LogSetting.LOGLEVEL.DEBUG);
        LogSetting.setLogMode(true);
        try {
            Log log = new Log();
            log.writeLog(1, "f", 1, "f", Log.Convert2Hex(reply, 1));
            log.writeLog(1, "f", 1, "f", Log.Convert2Hex(reply, 1));
            File[] logs = folder.listFiles((dir, name) -> name.endsWith(".log"));
            String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.ISO_8859_1);
            assertEquals(2, text.split("\\*{12}0004\\^DOE").length - 1);
            assertFalse(text.contains("550000000000"));
            File blocked = Files.createTempDirectory("log").toFile();
            new File(blocked, "POSLog" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log").mkdir();
            LogSetting.setOutputPath(blocked.getPath());
            log.writeLog(1, "f", 1, "f", "Receive Message =[02]0[1c]A31");
        } finally {
            LogSetting.setLogMode(false);
        }
    }

    @Test
    public void commSettingsTakeTheStandardBaudRatesAndOnlyWholeMacAddresses() {
        CommSetting setting = new CommSetting();
        assertTrue(setting.setBaudRate("19200"));
        assertFalse(setting.setMacAddr("printer"));
        assertTrue(setting.setMacAddr("00:11:22:33:44:55"));
    }

    @Test
    public void timersShareOneDaemonThread() {
        new PosLink();
        long before = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
        for (int i = 0; i < 3; i++) {
            new PosLink();
        }
        assertEquals(before, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count());
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).allMatch(Thread::isDaemon));
    }
}

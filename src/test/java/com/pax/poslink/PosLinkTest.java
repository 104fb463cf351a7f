/*
 * Drives PosLink round trips against a local Terminal that is created for each test, over the TCP,
 * SSL, HTTP and UART comm types. It also covers the WebService class, using a local HTTPS server.
 * The send helper fills one request field, runs ProcessTrans and asserts OK, so each test reads
 * its response fields off the returned PosLink. The terminal keeps state between sends within a
 * test, such as totals, received messages and uploads. That is why batch, report and manage checks
 * depend on the sends that come before them. The static send, sale and statusPoller helpers are
 * also used by PosLinkBluetoothTest.
 */
package com.pax.poslink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;

import jp.co.casio.caios.framework.device.SerialCom;
import terminal.Terminal;

/** The terminal SDK as a library, against the stand-in terminal. */
public class PosLinkTest {

    private Terminal terminal;

    /**
     * The terminal takes plain TCP and HTTP on this port and SSL on port + 1, as the tests address
     * it.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        // The probe socket closes before Terminal binds the same free port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        terminal = new Terminal(port, port + 1, 0);
    }

    @After
    public void tearDown() throws Exception {
        terminal.close();
    }

    /**
     * Fills both the network fields and the serial fields, so the same helper serves whichever
     * commType is named.
     */
    private PosLink send(String commType, int port, Object request) {
        CommSetting setting = new CommSetting();
        setting.setType(commType);
        setting.setDestIP("127.0.0.1");
        setting.setDestPort(String.valueOf(port));
        setting.setSerialPort("COM1");
        setting.setBaudRate("9600");
        setting.setTimeOut("30000");
        PosLink poslink = new PosLink();
        poslink.SetCommSetting(setting);
        return send(poslink, request);
    }

    /**
     * Sets exactly one request field, chosen by the runtime type; anything not matched is cast to
     * ReportRequest. Using result.Msg as the assertion message makes a failed transaction show its
     * error text.
     */
    static PosLink send(PosLink poslink, Object request) {
        if (request instanceof PaymentRequest) {
            poslink.PaymentRequest = (PaymentRequest) request;
        } else if (request instanceof ManageRequest) {
            poslink.ManageRequest = (ManageRequest) request;
        } else if (request instanceof BatchRequest) {
            poslink.BatchRequest = (BatchRequest) request;
        } else {
            poslink.ReportRequest = (ReportRequest) request;
        }
        ProcessTransResult result = poslink.ProcessTrans();
        assertEquals(result.Msg, ProcessTransResult.ProcessTransResultCode.OK, result.Code);
        return poslink;
    }

    /**
     * Every sale uses ECRRefNum "1" and asks for status reports in ExtData, which the
     * status-poller tests depend on.
     */
    static PaymentRequest sale(String tender, String amount) {
        PaymentRequest payment = new PaymentRequest();
        payment.TenderType = payment.ParseTenderType(tender);
        payment.TransType = payment.ParseTransType("SALE");
        payment.Amount = amount;
        payment.ECRRefNum = "1";
        payment.ExtData = "<ReportStatus>1</ReportStatus>";
        return payment;
    }

    /** A thread that keeps the last status the terminal reported in status[0], until it is 3. */
    static Thread statusPoller(PosLink poslink, int[] status) {
        // Runs until a status of 3 is seen or the thread is interrupted, and negative readings
        // keep the previous value. For example, readings of -1, 1, -1, 3 leave 1 and then 3.
        // Callers only join for a second, so a missing 3 surfaces in their assertion.
        return new Thread(() -> {
            while (status[0] != 3) {
                int reported = poslink.GetReportedStatus();
                status[0] = reported >= 0 ? reported : status[0];
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
    }

    private static ManageRequest manage(String type) {
        ManageRequest manage = new ManageRequest();
        manage.TransType = manage.ParseTransType(type);
        return manage;
    }

    private static ReportRequest totals(String edc) {
        ReportRequest totals = new ReportRequest();
        totals.TransType = totals.ParseTransType("LOCALTOTALREPORT");
        totals.EDCType = totals.ParseEDCType(edc);
        return totals;
    }

    @Test
    public void aBatchCloseReportsTheApprovedPayments() throws Exception {
        // Two credit sales of 1234 and 100 give a count of 2 and an amount of 1334, while the cash
        // sale of 500 is totalled separately.
        assertEquals("1234", send("TCP", port, sale("CREDIT", "1234")).PaymentResponse.ApprovedAmount);
        send("TCP", port, sale("CREDIT", "100"));
        send("TCP", port, sale("CASH", "500"));
        BatchRequest batch = new BatchRequest();
        batch.TransType = batch.ParseTransType("BATCHCLOSE");
        batch.EDCType = batch.ParseEDCType("ALL");
        BatchResponse closed = send("TCP", port, batch).BatchResponse;
        assertEquals("2", closed.CreditCount);
        assertEquals("1334", closed.CreditAmount);
        assertEquals("1", closed.CashCount);
        assertEquals("500", closed.CashAmount);
    }

    @Test
    public void reportsGiveTheTotalsAndTheRecords() throws Exception {
        // SSL goes to port + 1, not the plain port.
        send("SSL", port + 1, sale("CREDIT", "1234"));
        send("SSL", port + 1, sale("DEBIT", "99"));
        ReportResponse total = send("SSL", port + 1, totals("ALL")).ReportResponse;
        assertEquals("1", total.CreditCount);
        assertEquals("1234", total.CreditAmount);
        assertEquals("99", total.DebitAmount);
        ReportRequest detail = new ReportRequest();
        detail.TransType = detail.ParseTransType("LOCALDETAILREPORT");
        detail.EDCType = detail.ParseEDCType("ALL");
        // With two records, RecordNum "1" returns the second one (99, RefNum "2"), so records are
        // numbered from zero.
        detail.RecordNum = "1";
        ReportResponse record = send("SSL", port + 1, detail).ReportResponse;
        assertEquals("2", record.TotalRecord);
        assertEquals("99", record.ApprovedAmount);
        assertEquals("2", record.RefNum);
    }

    @Test
    public void aTotalReportForOneEdcGivesThatEdcsTotals() throws Exception {
        send("TCP", port, sale("CREDIT", "1234"));
        send("TCP", port, sale("DEBIT", "99"));
        // Asking for CREDIT alone leaves the 99 debit sale out of the totals.
        ReportResponse total = send("TCP", port, totals("CREDIT")).ReportResponse;
        assertEquals("1", total.CreditCount);
        assertEquals("1234", total.CreditAmount);
    }

    @Test
    public void manageRequestsGetTheirReplies() throws Exception {
        // The terminal answers INIT with "SN" followed by its port, which ties the reply to this
        // terminal.
        assertEquals("SN" + port, send("HTTP", port, manage("INIT")).ManageResponse.SN);
        ManageRequest message = manage("SHOWMESSAGE");
        message.DisplayMessage = "Welcome";
        assertEquals("000000", send("HTTP", port, message).ManageResponse.ResultCode);
        // Message 1 is the SHOWMESSAGE request, which goes out with command A10 and version 1.31.
        assertTrue(terminal.received.get(1).startsWith("A10\u001c1.31\u001c"));
        File file = File.createTempFile("upload", ".bin");
        byte[] content = new byte[1700];
        for (int i = 0; i < content.length; i++) {
            // A byte pattern of i × 7 (e.g. i = 40 gives 280, stored as 24) makes any reordering
            // or truncation of the upload show in the comparison.
            content[i] = (byte) (i * 7);
        }
        Files.write(file.toPath(), content);
        ManageRequest upload = manage("UPLOADFILE");
        upload.ImagePath = file.getPath();
        send("TCP", port, upload);
        assertArrayEquals(content, terminal.uploads.get(0));
        File folder = Files.createTempDirectory("app").toFile();
        PosLink poslink = new PosLink();
        CommSetting setting = new CommSetting();
        setting.setType("TCP");
        setting.setDestIP("127.0.0.1");
        setting.setDestPort(String.valueOf(port));
        setting.setTimeOut("30000");
        poslink.SetCommSetting(setting);
        // The signature file is written under this folder at img/receipt, which the next assertion
        // checks.
        poslink.appDataFolder = folder.getPath();
        File signature = new File(send(poslink, manage("GETSIGNATURE")).ManageResponse.SigFileName);
        assertTrue(signature.getPath().startsWith(new File(folder, "img/receipt").getPath()));
        assertTrue(new String(Files.readAllBytes(signature.toPath()), StandardCharsets.US_ASCII).endsWith("0,65535^~"));
    }

    @Test
    public void aPaymentOverUartGivesItsStatusReports() throws Exception {
        // UART uses the Casio SerialCom loader, and the property below routes COM1 to the
        // terminal's TCP port. The registration is removed in finally.
        ExternalClass.addExtClass(new ExternalClass(SerialCom.class.getClassLoader(), ExternalClass.CLASSTYPE.UART_CASIO_VR100));
        System.setProperty("casio.serial.COM1", "127.0.0.1:" + port);
        try {
            PosLink poslink = new PosLink();
            int[] status = {-1};
            Thread poller = statusPoller(poslink, status);
            CommSetting setting = new CommSetting();
            setting.setType("UART");
            setting.setSerialPort("COM1");
            setting.setBaudRate("9600");
            setting.setTimeOut("30000");
            poslink.SetCommSetting(setting);
            poller.start();
            assertEquals("1234", send(poslink, sale("CREDIT", "1234")).PaymentResponse.ApprovedAmount);
            poller.join(1000);
            assertEquals(3, status[0]);
        } finally {
            ExternalClass.delExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100);
        }
    }

    @Test
    public void badSettingsOrAMissingLinkFailWithTheirError() throws Exception {
        CommSetting setting = new CommSetting();
        setting.setType("TCP");
        setting.setDestIP("127.0.0.1");
        // No destination port is set, so the first ProcessTrans fails on the port format before
        // any connection.
        setting.setTimeOut("3000");
        PosLink poslink = new PosLink();
        poslink.SetCommSetting(setting);
        poslink.PaymentRequest = sale("CREDIT", "1234");
        assertEquals("PORT FORMAT ERROR", poslink.ProcessTrans().Msg);
        ExternalClass.addExtClass(new ExternalClass(SerialCom.class.getClassLoader(), ExternalClass.CLASSTYPE.UART_CASIO_VR100));
        try {
            // The test relies on PosLink seeing later changes to the same CommSetting object,
            // since SetCommSetting is not called again.
            setting.setType("UART");
            setting.setSerialPort("COM1");
            assertEquals("OPEN SERIAL PORT FAILED-4", poslink.ProcessTrans().Msg);
        } finally {
            ExternalClass.delExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100);
        }
        // A URLClassLoader with no URLs and no parent cannot supply the Bluetooth classes, which
        // yields CONNECT ERROR.
        ExternalClass.addExtClass(new ExternalClass(new URLClassLoader(new URL[0], null), ExternalClass.CLASSTYPE.BT));
        try {
            setting.setType("BLUETOOTH");
            setting.setMacAddr("00:11:22:33:44:55");
            assertEquals("CONNECT ERROR", poslink.ProcessTrans().Msg);
        } finally {
            ExternalClass.delExtClass(ExternalClass.CLASSTYPE.BT);
        }
    }

    @Test
    public void aTransactionIsLoggedWhereLogSettingPoints() throws Exception {
        File folder = Files.createTempDirectory("log").toFile();
        LogSetting.setOutputPath(folder.getPath());
        LogSetting.setLevel(LogSetting.LOGLEVEL.DEBUG);
        LogSetting.setLogMode(true);
        try {
            send("TCP", port, sale("CREDIT", "1234"));
        } finally {
            // LogSetting is static, so log mode is switched off again to keep other tests from
            // writing logs.
            LogSetting.setLogMode(false);
        }
        File[] logs = folder.listFiles();
        assertTrue(logs.length > 0 && logs[0].length() > 0);
    }

    @Test
    public void aWebServiceCallReturnsTheReplyFields() throws Exception {
        // Binds any free port with the default SSLContext; the handler echoes the query string in
        // Echo alongside a fixed Result of OK.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/svc", exchange -> {
            byte[] body = ("<Reply><Echo>" + exchange.getRequestURI().getQuery() + "</Echo><Result>OK</Result></Reply>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            WebService service = new WebService("127.0.0.1:" + server.getAddress().getPort() + "/svc");
            service.setRequestVar("Amount", "1234");
            assertEquals(0, service.process());
            assertEquals("OK", service.getResponseVar("Result"));
            // The request variable set above is sent as the query "Amount=1234" and comes back in
            // Echo.
            assertEquals("Amount=1234", service.getResponseVar("Echo"));
        } finally {
            server.stop(0);
        }
    }
}

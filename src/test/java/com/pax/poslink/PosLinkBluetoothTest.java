/*
 * Runs one CREDIT sale through PosLink over the BLUETOOTH comm type, with a system property
 * pointing the Bluetooth MAC at a local Terminal over TCP. A status poller runs alongside the
 * sale, and the test requires that the last reported status was 3.
 */
package com.pax.poslink;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pax.commonlib.comm.CommBluetooth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class PosLinkBluetoothTest {

    @Test
    public void aPaymentOverBluetoothGivesItsStatusReports() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Terminal terminal = new Terminal(port, port + 1, 0);
        // Registers the BT external class loader for this test only; the finally block removes it
        // so other tests do not inherit it.
        ExternalClass.addExtClass(new ExternalClass(CommBluetooth.class.getClassLoader(), ExternalClass.CLASSTYPE.BT));
        // Maps the MAC address set below to the terminal's TCP port.
        System.setProperty("commonlib.bluetooth.00:11:22:33:44:55", "127.0.0.1:" + port);
        try {
            PosLink poslink = new PosLink(RuntimeEnvironment.getApplication(), Context.class);
            CommSetting setting = new CommSetting();
            setting.setType("BLUETOOTH");
            setting.setMacAddr("00:11:22:33:44:55");
            setting.setTimeOut("30000");
            poslink.SetCommSetting(setting);
            int[] status = {-1};
            Thread poller = PosLinkTest.statusPoller(poslink, status);
            poller.start();
            assertEquals("1234", PosLinkTest.send(poslink, PosLinkTest.sale("CREDIT", "1234")).PaymentResponse.ApprovedAmount);
            poller.join(1000);
            assertEquals(3, status[0]);
        } finally {
            ExternalClass.delExtClass(ExternalClass.CLASSTYPE.BT);
            terminal.close();
        }
    }
}

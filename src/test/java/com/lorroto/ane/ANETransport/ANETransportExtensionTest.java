/*
 * Tests the transport extension's SMB, SCP and SFTP functions through AirHost against a local SMB
 * server and a local SSH server, started once for the whole class over one temporary folder. SMB
 * uploads land under share/ and SSH uploads under ssh/ of that folder, so a test checks an arrival
 * by reading the file back from disk. Each call must return "start" at once and then yield one
 * event: the operation name with either the remote path or an error text. The static peer state is
 * shared by all tests, while the event queue, context and local file are new for each test.
 */
package com.lorroto.ane.ANETransport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import host.AirHost;
import host.Peers;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class ANETransportExtensionTest {

    /**
     * The current OS user is the login for both servers, always paired with the password "secret".
     */
    private static final String USER = System.getProperty("user.name");

    private static File folder;

    private static String share;

    private static Process smbd;

    private static SshServer sshd;

    private LinkedBlockingQueue<String[]> events;

    private FREContext context;

    private File local;

    @BeforeClass
    public static void startPeers() throws Exception {
        folder = Files.createTempDirectory("peers").toFile();
        int port;
        // Port 0 lets the OS choose a free port, and the socket closes at the end of the block so
        // smbd can bind that same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        share = "smb://127.0.0.1:" + port + "/share/";
        smbd = Peers.smb(folder, port, USER, "secret");
        // The SSH root is the ssh subfolder, so a remote path "/scp.txt" arrives as ssh/scp.txt.
        sshd = Peers.ssh(new File(folder, "ssh"), USER, "secret");
    }

    @AfterClass
    public static void stopPeers() throws Exception {
        smbd.destroy();
        sshd.stop();
    }

    @Before
    public void setUp() throws Exception {
        events = AirHost.start();
        context = AirHost.context(ANETransportExtension.class.getName());
        // The content includes System.nanoTime, so a file left by an earlier test cannot pass
        // assertArrived by accident.
        local = File.createTempFile("local", ".txt");
        Files.write(local.toPath(), ("receipt " + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Wraps each argument as an FREObject string, asserts the synchronous "start", then takes the
     * next event within 30 seconds. Each call consumes exactly one event, so consecutive calls
     * stay paired with their own events.
     */
    private void call(String function, String[] event, String... args) throws Exception {
        FREObject[] values = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = FREObject.newObject(args[i]);
        }
        assertEquals("start", AirHost.call(context, function, values).toString());
        assertArrayEquals(event, AirHost.nextEvent(events, 30000));
    }

    private void assertArrived(String name) throws Exception {
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(folder, name).toPath()));
    }

    @Test
    public void isSupported() {
        assertEquals("true", AirHost.call(context, "isSupported").toString());
    }

    @Test
    public void putListAndGetOverSmb() throws Exception {
        call("putSmbFile", new String[]{"smbPut", share + "up.txt"}, local.getPath(), share + "up.txt", "127.0.0.1", USER, "secret");
        assertArrived("share/up.txt");
        // Depends on the put above having run first: the listing of the share is expected to be
        // exactly [up.txt].
        call("getSmbList", new String[]{"smbGetList", "[up.txt]"}, share, "127.0.0.1", USER, "secret");
        File fetched = new File(local.getPath() + ".back");
        call("getSmbFile", new String[]{"smbGet", fetched.getPath()}, fetched.getPath(), share + "up.txt", "127.0.0.1", USER, "secret");
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(fetched.toPath()));
    }

    @Test
    public void aWrongSmbPasswordGivesTheDiscoveringError() throws Exception {
        // A rejected login turns the listing result into the error text in place of the list.
        call("getSmbList", new String[]{"smbGetList", "Discovering Error"}, share, "127.0.0.1", USER, "wrong");
    }

    @Test
    public void putSCPFile() throws Exception {
        call("putSCPFile", new String[]{"scpPut", "/scp.txt"}, local.getPath(), "/scp.txt", "127.0.0.1", USER, "secret");
        assertArrived("ssh/scp.txt");
    }

    @Test
    public void putSSHFile() throws Exception {
        call("putSSHFile", new String[]{"sshPut", "/sftp.txt"}, local.getPath(), "/sftp.txt", "127.0.0.1", USER, "secret");
        assertArrived("ssh/sftp.txt");
        // Waits up to 50 × 100 ms = 5 s for the SFTP session to close, then requires that no
        // session stays open.
        for (int i = 0; i < 50 && !sshd.getActiveSessions().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(sshd.getActiveSessions().isEmpty());
    }

    @Test
    public void failedTransfersGiveTheErrorNotThePath() throws Exception {
        call("putSmbFile", new String[]{"smbPut", "SMB Writing Error"}, local.getPath(), share + "no.txt", "127.0.0.1", USER, "wrong");
        call("getSmbFile", new String[]{"smbGet", "SMB Reading Error"}, local.getPath() + ".no", share + "up.txt", "127.0.0.1", USER, "wrong");
        // The password is correct here, so the failure comes from the missing /missing directory.
        call("putSCPFile", new String[]{"scpPut", "SCP Writing Error"}, local.getPath(), "/missing/no.txt", "127.0.0.1", USER, "secret");
        call("putSSHFile", new String[]{"sshPut", "SSH Writing Error"}, local.getPath(), "/no.txt", "127.0.0.1", USER, "wrong");
        // Failed transfers must leave no partial file behind on either server.
        assertFalse(new File(folder, "ssh/no.txt").exists());
        assertFalse(new File(folder, "share/no.txt").exists());
    }
}

package host;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The file transport's peers on this machine: Debian's Samba (SMB1, share "share") on a loopback
 * port, and an SSH server (SCP and SFTP, password login) on 127.0.0.1:22, the port the code fixes.
 * <pre>Peers FOLDER SMB_PORT PASSWORD</pre> serves FOLDER/share over SMB and FOLDER/ssh over SSH
 * (remote "/x" is FOLDER/ssh/x) for this machine's user, until it is stopped.
 */
public class Peers {

    /**
     * The same password serves both SMB and SSH.
     */
    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        int port = Integer.parseInt(args[1]);
        String user = System.getProperty("user.name");
        Process smbd = smb(folder, port, user, args[2]);
        SshServer sshd = ssh(new File(folder, "ssh"), user, args[2]);
        System.out.println("smb://127.0.0.1:" + port + "/share/ and ssh 127.0.0.1:22, user " + user);
        try {
            // This runs until smbd exits; the SSH server is stopped even if waiting is
            // interrupted.
            smbd.waitFor();
        } finally {
            sshd.stop();
        }
    }

    /** smbd with its own configuration in folder, serving folder/share to user. */
    public static Process smb(File folder, int port, String user, String password) throws Exception {
        File share = new File(folder, "share");
        // These directories must exist before smbd starts, since the configuration points its
        // state there.
        for (String dir : new String[]{"share", "private", "lock", "state", "cache", "pid", "log"}) {
            new File(folder, dir).mkdirs();
        }
        File config = new File(folder, "smb.conf");
        String dir = folder.getAbsolutePath();
        // NT1 allows SMB1. lo plus "bind interfaces only" keeps it on loopback, and with NetBIOS
        // disabled it listens only on the given port. All state stays under folder.
        Files.write(config.toPath(), ("[global]\nserver min protocol = NT1\nsmb ports = " + port
                + "\ninterfaces = lo\nbind interfaces only = yes\ndisable netbios = yes\nntlm auth = yes\n"
                + "private dir = " + dir + "/private\nlock directory = " + dir + "/lock\n"
                + "state directory = " + dir + "/state\ncache directory = " + dir + "/cache\n"
                + "pid directory = " + dir + "/pid\nlog file = " + dir + "/log/smbd.log\n"
                + "passdb backend = tdbsam:" + dir + "/private/passdb.tdb\n"
                + "[share]\npath = " + share.getAbsolutePath() + "\nwritable = yes\nvalid users = " + user + "\n")
                .getBytes(StandardCharsets.UTF_8));
        // With -s, smbpasswd reads the new password twice from standard input; -a adds the user to
        // this config's passdb.
        Process passwd = new ProcessBuilder("smbpasswd", "-c", config.getPath(), "-s", "-a", user)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = passwd.getOutputStream()) {
            in.write((password + "\n" + password + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // A non-zero exit means the user was not added, and logins would fail.
        if (passwd.waitFor() != 0) {
            throw new IOException("smbpasswd failed");
        }
        // --foreground keeps smbd as this process, so waitFor() and destroy() act on the server
        // itself.
        Process smbd = new ProcessBuilder("smbd", "--foreground", "-s", config.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A successful connect shows the port is listening; this tries up to 100 times, 100 ms
        // apart, about 10 s in all.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return smbd;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        smbd.destroy();
        throw new IOException("smbd did not start");
    }

    /** An SSH server on 127.0.0.1:22 with SCP and SFTP in root, for user and password. */
    public static SshServer ssh(File root, String user, String password) throws IOException {
        root.mkdirs();
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(22);
        // The host key file sits beside root, outside the served tree, and is reused on later
        // runs, so clients see the same key.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(root.getParentFile(), "hostkey.ser").toPath()));
        sshd.setPasswordAuthenticator((name, secret, session) -> user.equals(name) && password.equals(secret));
        // Remote "/" maps to root, so remote "/x" is root/x.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath().toAbsolutePath()));
        // a shell runs the command on a real server, so runs of spaces are one separator
        ScpCommandFactory scp = new ScpCommandFactory();
        // "  scp  -t  /x " becomes "scp -t /x".
        sshd.setCommandFactory((channel, command) -> scp.createCommand(channel, command.trim().replaceAll(" +", " ")));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.start();
        return sshd;
    }
}

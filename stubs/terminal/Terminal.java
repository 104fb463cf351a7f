// Stand-in for the payment terminal that com.pax.poslink talks to (a device we lack), on loopback.
//   java terminal.Terminal PORT TLS_PORT
// PORT speaks the TCP and HTTP dialogues, TLS_PORT (TLS 1.2, key from -Djavax.net.ssl.keyStore and
// -Djavax.net.ssl.keyStorePassword) the SSL and HTTPS ones. Each frame's LRC is checked (NAK on a bad
// one). A payment is approved for the requested amount with a reference number of its own, after
// the card wait -Dterminal.cardMillis (default 0); A35 status reports go out first when the request
// asks for them (REPORTSTATUS=1). The cancel request (A14) during the wait stops the payment.
// Manage, batch and report requests are answered from its own record of the approved payments.
// UART and Bluetooth stand-ins reach the same dialogue on PORT.
package terminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class Terminal {

    static final char STX = 2, ETX = 3, EOT = 4, ACK = 6, NAK = 0x15, FS = 0x1c, US = 0x1f;

    /** Every well-formed request frame received, in order (without STX, ETX and LRC). */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /** The payments approved: {transaction type code, amount, reference number, timestamp}. */
    protected final List<String[]> payments = Collections.synchronizedList(new ArrayList<String[]>());

    private final long cardMillis;

    private final List<ServerSocket> servers = new ArrayList<ServerSocket>();

    private int refNum;

    private int batchNum = 1;

    private final java.util.Map<String, String> variables = new java.util.concurrent.ConcurrentHashMap<String, String>();

    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();

    /** The files uploaded with A18, whole. */
    public final List<byte[]> uploads = Collections.synchronizedList(new ArrayList<byte[]>());

    public static void main(String[] args) throws Exception {
        new Terminal(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Long.getLong("terminal.cardMillis", 0));
        System.out.println("terminal on 127.0.0.1:" + args[0] + " (TCP, HTTP) and :" + args[1] + " (SSL, HTTPS)");
    }

    public Terminal(int port, int tlsPort, long cardMillis) throws IOException {
        this.cardMillis = cardMillis;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        serve(new ServerSocket(port, 5, loopback), false);
        SSLServerSocket tls = (SSLServerSocket) SSLServerSocketFactory.getDefault().createServerSocket(tlsPort, 5, loopback);
        tls.setEnabledProtocols(new String[]{"TLSv1.2"});
        serve(tls, true);
    }

    public void close() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
    }

    private void serve(final ServerSocket server, final boolean tls) {
        servers.add(server);
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket socket = server.accept();
                    new Thread(() -> session(socket, tls)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }).start();
    }

    private void session(Socket socket, boolean tls) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            int first = in.read();
            if (first == 'h') {
                http(s, in, out);
            } else if (first == STX) {
                dialogue(s, in, out, tls);
            }
        } catch (IOException e) {
            // the host went away
        }
    }

    /** TCP and SSL: frame, ACK, [A35 reports], reply, the host's ACK, EOT. */
    private void dialogue(Socket socket, InputStream in, OutputStream out, boolean tls) throws IOException {
        String frame = readFrame(in);
        while (frame == null) {
            send(out, String.valueOf(NAK));
            if (in.read() != STX) {
                return;
            }
            frame = readFrame(in);
        }
        send(out, String.valueOf(ACK));
        if (tls) {
            pause(600); // the host reads the ACK alone
        }
        String reply = process(frame, socket, out, tls ? 1600 : 600);
        send(out, reply);
        in.read();
        if (tls) {
            in.read();
        }
        send(out, String.valueOf(EOT));
    }

    /** HTTP and HTTPS: one request line http(s)://host:port?base64(frame), one reply. */
    private void http(Socket socket, InputStream in, OutputStream out) throws IOException {
        String request = "h" + readIdle(socket, in);
        String frame = unframe(new String(Base64.getDecoder().decode(request.substring(request.indexOf('?') + 1).trim()),
                StandardCharsets.ISO_8859_1));
        if (frame == null) {
            send(out, "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n");
            return;
        }
        received.add(frame);
        String reply = process(frame, null, null, 0);
        send(out, "HTTP/1.1 200 OK\r\nContent-Length: " + reply.length() + "\r\n\r\n" + reply);
    }

    /** The reply frame to a request (status "0", command + 1, version, result, fields). */
    protected String process(String request, Socket socket, OutputStream out, long reportSpacing) throws IOException {
        String[] items = request.split(String.valueOf(FS), -1);
        String command = items[0];
        if (command.startsWith("T")) {
            return payment(items, socket, out, reportSpacing);
        } else if (command.startsWith("A")) {
            return frame(manage(items));
        } else if (command.startsWith("B")) {
            return frame(batch(command));
        } else if (command.startsWith("R")) {
            return frame(report(items));
        }
        return frame(reply(command, "100003", "NOT SUPPORTED"));
    }

    /** Manage requests: A00 init, A02/A04 variables, A06 dialog, A08 signature, A18 upload, ... */
    private String manage(String[] items) {
        String command = items[0];
        String ok = reply(command, "000000", "OK");
        if (command.equals("A00")) {
            // The serial number is built from the listening port, so port 10009 gives SN10009; a
            // real terminal reports its own serial number.
            return ok + FS + "SN" + servers.get(0).getLocalPort();
        } else if (command.equals("A02")) {
            String value = variables.get(items.length > 3 ? items[3] : "");
            return ok + FS + (value == null ? "" : value);
        } else if (command.equals("A04")) {
            variables.put(items[3], items.length > 4 ? items[4] : "");
        } else if (command.equals("A06")) {
            return ok + FS + "1";
        } else if (command.equals("A08")) {
            // the customer's signature: one stroke through points drawn from the last payment's amount
            StringBuilder strokes = new StringBuilder();
            String amount = payments.isEmpty() ? "0" : payments.get(payments.size() - 1)[1];
            for (int i = 0; i < amount.length(); i++) {
                strokes.append(i * 20).append(',').append((amount.charAt(i) - '0') * 10).append('^');
            }
            String signature = strokes.append("0,65535^~").toString();
            return ok + FS + signature.length() + FS + signature.length() + FS + signature;
        } else if (command.equals("A18")) {
            byte[] chunk = Base64.getDecoder().decode(items[3]);
            int offset = Integer.parseInt(items[2]);
            synchronized (upload) {
                while (upload.size() < offset) {
                    upload.write(0);
                }
                upload.write(chunk, 0, chunk.length);
                if ("0".equals(items[4])) {
                    uploads.add(upload.toByteArray());
                    upload.reset();
                }
            }
        }
        return ok;
    }

    /** Batch requests: B00 closes the batch with its counts and amounts per EDC, B04 clears it. */
    private String batch(String command) {
        String ok = reply(command, "000000", "OK");
        if (command.equals("B00") || command.equals("B02")) {
            long[][] totals = totals();
            StringBuilder counts = new StringBuilder();
            StringBuilder amounts = new StringBuilder();
            for (int edc = 0; edc < 7; edc++) {
                counts.append(edc == 0 ? "" : "=").append(totals[edc][0]);
                amounts.append(edc == 0 ? "" : "=").append(totals[edc][1]);
            }
            payments.clear();
            return ok + FS + "OK" + US + US + US + US + US + batchNum++ + FS + counts + FS + amounts
                    + FS + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + FS + "TID1" + FS + "MID1";
        } else if (command.equals("B04")) {
            payments.clear();
        }
        return ok;
    }

    /** Report requests: R00 totals (per EDC, or all seven), R02 one record of the batch. */
    private String report(String[] items) {
        String command = items[0];
        String ok = reply(command, "000000", "OK");
        long[][] totals = totals();
        if (command.equals("R00")) {
            String edc = items.length > 2 ? items[2] : "00";
            StringBuilder group = new StringBuilder();
            if (edc.equals("00") || edc.isEmpty()) {
                for (int i = 0; i < 7; i++) {
                    group.append(i == 0 ? "" : "&").append(totals[i][0]).append('=').append(totals[i][1]);
                }
            } else {
                int i = Arrays.asList(EDC_CODES).indexOf(edc);
                group.append(i < 0 ? 0 : totals[i][0]).append('=').append(i < 0 ? 0 : totals[i][1]);
            }
            return ok + FS + (edc.isEmpty() ? "00" : edc) + FS + group;
        } else if (command.equals("R02")) {
            int record = items.length > 5 && !items[5].isEmpty() ? Integer.parseInt(items[5]) : 0;
            if (record >= payments.size()) {
                return reply(command, "100001", "NOT FOUND");
            }
            String[] payment = payments.get(record);
            return ok + FS + payments.size() + FS + record + FS + "APPROVED" + US + US + US + US + payment[2]
                    + FS + EDC_CODES[edcOf(payment[4])] + FS + payment[0] + FS + FS + payment[1]
                    + FS + FS + payment[2] + US + US + payment[3];
        }
        return ok;
    }

    /** The EDC codes (credit, debit, EBT, gift, loyalty, cash, check) in the order of the totals. */
    private static final String[] EDC_CODES = {"01", "02", "03", "04", "05", "06", "07"};

    /** The EDC of a payment command: T00 credit, T02 debit, T04 EBT, ..., T12 check. */
    private static int edcOf(String command) {
        return Math.min(6, Integer.parseInt(command.substring(1)) / 2);
    }

    /** Count and amount of the approved payments per EDC. */
    private long[][] totals() {
        long[][] totals = new long[7][2];
        synchronized (payments) {
            for (String[] payment : payments) {
                totals[edcOf(payment[4])][0]++;
                totals[edcOf(payment[4])][1] += payment[1].isEmpty() ? 0 : Long.parseLong(payment[1]);
            }
        }
        return totals;
    }

    private String payment(String[] items, Socket socket, OutputStream out, long reportSpacing) throws IOException {
        boolean reports = socket != null && request(items).contains("REPORTSTATUS=1");
        if (reports) {
            pause(reportSpacing); // the ACK goes alone
            send(out, frame(reply("A34", "000000", "OK") + FS + "0"));
        }
        if (waitForCard(socket, reportSpacing)) {
            return frame(reply(items[0], "100002", "ABORTED"));
        }
        if (reports) {
            send(out, frame(reply("A34", "000000", "OK") + FS + "3"));
            pause(reportSpacing);
        }
        String amount = items.length > 3 ? items[3].split(String.valueOf(US), -1)[0] : "";
        String ecrRefNum = items.length > 5 ? items[5].split(String.valueOf(US), -1)[0] : "";
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        int ref;
        synchronized (this) {
            ref = ++refNum;
        }
        // The auth code comes from the reference number, so ref 2 gives 2 * 7919 = 015838; a real
        // terminal gets it from the card processor.
        String authCode = String.format("%06d", ref * 7919 % 1000000);
        payments.add(new String[]{items[2], amount, String.valueOf(ref), timestamp, items[0]});
        return frame(reply(items[0], "000000", "OK")
                + FS + "APPROVED" + US + "" + US + authCode + US + "" + US + ref + US + "1"
                + FS + items[2]
                + FS + amount + US + "0" + US + "0" + US + "0" + US + "0" + US + "0"
                + FS + "" + US + "" + US + "" + US + "" + US + "" + US + "" + US + "" + US + "" + US + ""
                + FS + ref + US + ecrRefNum + US + timestamp
                + FS + FS + FS + FS + "REPORTSTATUS=1");
    }

    /** Waits the card time; true when the host's cancel request (A14) arrived meanwhile. */
    private boolean waitForCard(Socket socket, long minimum) throws IOException {
        long end = System.currentTimeMillis() + Math.max(cardMillis, minimum);
        while (socket != null && System.currentTimeMillis() < end) {
            socket.setSoTimeout(20);
            try {
                if (socket.getInputStream().read() == STX) {
                    String frame = readFrame(socket.getInputStream());
                    if (frame != null && frame.startsWith("A14")) {
                        return true;
                    }
                }
            } catch (SocketTimeoutException nothingYet) {
                // go on waiting
            } finally {
                socket.setSoTimeout(0);
            }
        }
        pause(end - System.currentTimeMillis());
        return false;
    }

    /** The request's items from the transaction type on, as one string. */
    private static String request(String[] items) {
        StringBuilder all = new StringBuilder();
        for (String item : items) {
            all.append(item).append(FS);
        }
        return all.toString();
    }

    /** "0" FS reply command FS version FS result code FS result text */
    protected static String reply(String command, String code, String text) {
        String replyCommand = command.substring(0, 1) + String.format("%02d", Integer.parseInt(command.substring(1)) + 1);
        return "0" + FS + replyCommand + FS + "1.31" + FS + code + FS + text;
    }

    /** STX body ETX LRC, the LRC being the XOR of body and ETX. */
    protected static String frame(String body) {
        return STX + body + ETX + lrc(body + ETX);
    }

    static char lrc(String s) {
        char lrc = 0;
        for (char c : s.toCharArray()) {
            lrc ^= c;
        }
        return lrc;
    }

    /** The body of a whole frame (STX body ETX LRC) with a good LRC, else null. */
    static String unframe(String frame) {
        int etx = frame.indexOf(ETX);
        if (!frame.startsWith(String.valueOf(STX)) || etx < 0 || etx + 1 >= frame.length()
                || lrc(frame.substring(1, etx + 1)) != frame.charAt(etx + 1)) {
            return null;
        }
        return frame.substring(1, etx);
    }

    /** Reads the rest of a frame whose STX was read: body ETX LRC; null when the LRC is bad. */
    private String readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != ETX; ) {
            if (b < 0) {
                throw new IOException("closed");
            }
            body.write(b);
        }
        String text = new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
        if (lrc(text + ETX) != in.read()) {
            return null;
        }
        received.add(text);
        return text;
    }

    /** What arrives until 300 ms pass without data. */
    private static String readIdle(Socket socket, InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        socket.setSoTimeout(300);
        try {
            for (int b; (b = in.read()) >= 0; ) {
                data.write(b);
            }
        } catch (SocketTimeoutException idle) {
            // the request is complete
        }
        socket.setSoTimeout(0);
        return new String(data.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(Math.max(0, millis));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

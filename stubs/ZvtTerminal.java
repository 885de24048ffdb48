/*
 * Stand-in for a ZVT payment terminal on the ECR's TCP connection, for tries and tests on this machine
 * (no card is read and no payment made). It listens on 127.0.0.1, answers each command with 80 00 00 and,
 * like a terminal, sends its next message only after the ECR's 80 00 00; its 80 00 00 and first message go out
 * in one piece, as a terminal may send them. It keeps the receipts it issued
 * and the totals since the last end of day, and computes every answer from them and the request.
 *
 * Run: java stubs/ZvtTerminal.java [port]      (default 20007)
 */
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ZvtTerminal extends Thread {

    private static final Charset CHARSET = Charset.forName("CP437");
    private static final int CARD_ID = 5; // the card presented: a girocard
    private static final int CUT = 0x81;

    private final ServerSocket server;
    /** commands and acknowledgements received, as "06 01", "80 00" */
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** receipt number to amount of the payments not reversed */
    private final Map<Long, Long> receipts = new HashMap<Long, Long>();
    private long receiptNo, traceNo, payments, paid, reversals, reversed;

    public ZvtTerminal(int port) throws IOException {
        super("ZvtTerminal");
        this.server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        ZvtTerminal terminal = new ZvtTerminal(args.length > 0 ? Integer.parseInt(args[0]) : 20007);
        System.out.println("ZVT terminal stand-in on 127.0.0.1:" + terminal.getPort());
        terminal.start();
        terminal.join();
    }

    public int getPort() {
        return this.server.getLocalPort();
    }

    public List<String> log() {
        synchronized (this.log) {
            return new ArrayList<String>(this.log);
        }
    }

    public void close() throws IOException {
        this.server.close();
    }

    @Override
    public void run() {
        while (!this.server.isClosed()) {
            try {
                final Socket socket = this.server.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "ZvtTerminal-ecr").start();
            }
            catch (IOException ioex) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            LinkedList<byte[]> pending = new LinkedList<byte[]>();
            int command;
            while ((command = in.read()) != -1) {
                int function = in.readUnsignedByte();
                int length = in.readUnsignedByte();
                if (length == 0xff) {
                    length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                }
                byte[] data = new byte[length];
                in.readFully(data);
                this.log.add(String.format("%02X %02X", command, function));
                if (command != 0x80) {
                    pending.addAll(answer(command, function, data));
                    Thread.sleep(200); // the terminal at work, before its answer
                    out.write(new byte[] { (byte) 0x80, 0x00, 0x00 });
                }
                if (!pending.isEmpty()) {
                    out.write(pending.removeFirst());
                }
                out.flush();
            }
        }
        catch (Exception ex) {
            // the ECR went away
        }
        finally {
            try {
                socket.close();
            }
            catch (IOException ignored) {
            }
        }
    }

    /** the messages that follow the 80 00 00 of a command */
    private synchronized List<byte[]> answer(int command, int function, byte[] data) {
        List<byte[]> messages = new ArrayList<byte[]>();
        if (command == 0x06 && function == 0x01) { // authorisation: 04 amount
            long amount = bcd(data, 1, 6);
            long receipt = ++this.receiptNo;
            this.receipts.put(receipt, amount);
            this.payments++;
            this.paid += amount;
            transaction(messages, "Zahlung", amount, receipt);
        }
        else if (command == 0x06 && function == 0x30) { // reversal: password, 87 receipt, 04 amount
            // The password bytes ahead of the receipt are skipped unread here, and the receipt is
            // read at a fixed offset rather than found by its 87 tag; a ZVT terminal checks the
            // password and refuses the reversal if it is wrong.
            Long amount = this.receipts.remove(bcd(data, 4, 2));
            if (amount == null) {
                messages.add(apdu(0x06, 0x1e, 0x6c)); // abort: no such receipt to reverse
                return messages;
            }
            this.reversals++;
            this.reversed += amount;
            transaction(messages, "Storno", amount, ++this.receiptNo);
        }
        else if (command == 0x06 && function == 0x50) { // end of day
            messages.add(line(0x00, "Kassenschnitt"));
            messages.add(line(0x00, "Zahlungen " + this.payments + "  " + euro(this.paid)));
            messages.add(line(0x00, "Stornos " + this.reversals + "  " + euro(this.reversed)));
            messages.add(line(0x00, "Summe " + euro(this.paid - this.reversed)));
            messages.add(line(CUT, ""));
            this.payments = this.paid = this.reversals = this.reversed = 0;
        }
        // A command not handled above also gets the 80 00 00 in serve and this completion here. A
        // ZVT terminal instead refuses a command it does not support with a negative
        // acknowledgement 84 xx.
        messages.add(apdu(0x06, 0x0f));
        return messages;
    }

    private void transaction(List<byte[]> messages, String title, long amount, long receipt) {
        messages.add(apdu(0x04, 0xff, 0x0e, 0x00)); // intermediate status
        ByteArrayOutputStream status = new ByteArrayOutputStream();
        status.write(0x04);
        bcd(status, amount, 6);
        status.write(0x0b);
        bcd(status, ++this.traceNo, 3);
        byte[] text = "Zahlung mit PIN".getBytes(CHARSET);
        status.write(0x3c); // additional text: LLL, then the text
        status.write(0xf0 | text.length / 100);
        status.write(0xf0 | text.length / 10 % 10);
        status.write(0xf0 | text.length % 10);
        status.write(text, 0, text.length);
        status.write(0x8a);
        status.write(CARD_ID);
        status.write(0x87);
        bcd(status, receipt, 2);
        status.write(0x27);
        // Each payment and reversal is approved here with result code 00. A ZVT terminal can
        // decline instead and then sends an abort 06 1E with the error code.
        status.write(0x00); // result code: approved
        messages.add(apdu(0x04, 0x0f, status.toByteArray()));
        for (String copy : new String[] { "Händlerbeleg", "Kundenbeleg" }) {
            messages.add(line(0x00, title + " girocard"));
            messages.add(line(0x00, "Betrag " + euro(amount)));
            messages.add(line(0x00, "Beleg-Nr. " + receipt));
            messages.add(line(0x00, copy));
            messages.add(line(CUT, ""));
        }
    }

    private static byte[] line(int attribute, String text) {
        byte[] bytes = text.getBytes(CHARSET);
        byte[] data = new byte[bytes.length + 1];
        data[0] = (byte) attribute;
        System.arraycopy(bytes, 0, data, 1, bytes.length);
        return apdu(0x06, 0xd1, data);
    }

    private static byte[] apdu(int command, int function, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return apdu(command, function, bytes);
    }

    private static byte[] apdu(int command, int function, byte[] data) {
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.write(command);
        apdu.write(function);
        apdu.write(data.length);
        apdu.write(data, 0, data.length);
        return apdu.toByteArray();
    }

    private static long bcd(byte[] data, int offset, int bytes) {
        long n = 0;
        for (int i = offset; i < offset + bytes && i < data.length; i++) {
            n = n * 100 + ((data[i] >> 4) & 0x0f) * 10 + (data[i] & 0x0f);
        }
        return n;
    }

    private static void bcd(ByteArrayOutputStream out, long n, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            long two = (n / (long) Math.pow(100, i)) % 100;
            out.write((int) (two / 10 << 4 | two % 10));
        }
    }

    private static String euro(long cents) {
        return String.format("%d,%02d EUR", cents / 100, cents % 100);
    }
}

/*
 * Stand-in for the ElPay terminal software and its file exchange, for tries and tests on this machine
 * (no card is read and no payment made). It polls a folder for infile.001, takes it away and answers in
 * outfile.001, written whole and then renamed, in the key:value lines of ElPay: Funktion, Fehlercode,
 * Beleg-Nr and the Druckzeile lines of the receipts. It keeps the Belege it issued and the totals since
 * the last Kassenschnitt, and computes every answer from them and the request.
 *
 * Run: java stubs/ElPayTerminal.java <exchange folder>
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class ElPayTerminal extends Thread {

    private final File dir;
    /** Beleg-Nr to amount of the payments not cancelled */
    private final Map<String, Long> belege = new HashMap<String, Long>();
    private long belegNo, payments, paid, cancels, cancelled;
    private volatile boolean stopped;

    public ElPayTerminal(File dir) {
        super("ElPayTerminal");
        this.dir = dir;
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        ElPayTerminal terminal = new ElPayTerminal(new File(args[0]));
        System.out.println("ElPay stand-in on folder " + terminal.dir.getAbsolutePath());
        terminal.start();
        terminal.join();
    }

    public void shutdown() {
        this.stopped = true;
    }

    @Override
    public void run() {
        this.dir.mkdirs();
        File in = new File(this.dir, "infile.001");
        while (!this.stopped) {
            try {
                if (in.exists()) {
                    String request = new String(Files.readAllBytes(in.toPath()));
                    in.delete();
                    Path out = new File(this.dir, "outfile.001.part").toPath();
                    Files.write(out, answer(request).getBytes());
                    Files.move(out, new File(this.dir, "outfile.001").toPath(), StandardCopyOption.ATOMIC_MOVE);
                }
                Thread.sleep(100);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
            }
            catch (InterruptedException iex) {
                return;
            }
        }
    }

    private String answer(String request) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String line : request.split("\r?\n")) {
            int p = line.indexOf(':');
            if (p > 0) {
                fields.put(line.substring(0, p), line.substring(p + 1).trim());
            }
        }
        String funktion = fields.get("Funktion");
        String card = "kk".equals(fields.get("Zahlart")) ? "Kreditkarte" : "girocard";
        StringBuilder sb = new StringBuilder("Funktion:" + funktion + "\r\n");
        if ("00".equals(funktion)) {
            long amount = Long.parseLong(fields.get("Betrag"));
            String beleg = String.valueOf(++this.belegNo);
            this.belege.put(beleg, amount);
            this.payments++;
            this.paid += amount;
            receipt(sb, "Zahlung " + card, amount, beleg);
        }
        else if ("01".equals(funktion) && this.belege.containsKey(fields.get("Beleg"))) {
            long amount = this.belege.remove(fields.get("Beleg"));
            this.cancels++;
            this.cancelled += amount;
            receipt(sb, "Storno " + card, amount, String.valueOf(++this.belegNo));
        }
        else if ("01".equals(funktion)) {
            sb.append("Fehlercode:0105\r\n");
            sb.append("Druckzeile:Z;Storno abgelehnt\r\n");
            sb.append("Druckzeile:Z;Beleg ").append(fields.get("Beleg")).append(" nicht stornierbar\r\n");
        }
        else if ("99".equals(funktion)) {
            sb.append("Fehlercode:0000\r\n");
            sb.append("Druckzeile:Z;Kassenschnitt\r\n");
            sb.append("Druckzeile:Z;Zahlungen ").append(this.payments).append("  ").append(euro(this.paid)).append("\r\n");
            sb.append("Druckzeile:Z;Stornos ").append(this.cancels).append("  ").append(euro(this.cancelled)).append("\r\n");
            sb.append("Druckzeile:Z;Summe ").append(euro(this.paid - this.cancelled)).append("\r\n");
            sb.append("Druckzeile:Z;Kassenschnitt erfolgreich\r\n");
            sb.append("Druckzeile:Z;Belege bis Nr. ").append(this.belegNo).append("\r\n");
            this.payments = this.paid = this.cancels = this.cancelled = 0;
        }
        return sb.toString();
    }

    private static void receipt(StringBuilder sb, String title, long amount, String beleg) {
        sb.append("Fehlercode:0000\r\n");
        sb.append("Beleg-Nr:").append(beleg).append("\r\n");
        String[] copies = { "Haendlerbeleg", "Kundenbeleg" };
        for (int i = 0; i < copies.length; i++) {
            if (i > 0) {
                sb.append("Druckzeile:S;--------\r\n");
            }
            sb.append("Druckzeile:Z;").append(title).append("\r\n");
            sb.append("Druckzeile:Z;Betrag ").append(euro(amount)).append("\r\n");
            sb.append("Druckzeile:Z;Beleg-Nr. ").append(beleg).append("\r\n");
            sb.append("Druckzeile:Z;").append(copies[i]).append("\r\n");
        }
    }

    private static String euro(long cents) {
        return String.format("%d,%02d EUR", cents / 100, cents % 100);
    }
}

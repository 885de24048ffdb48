/*
 * Drives an ApplicationLayer from the console: it connects to the host and port taken from system
 * properties, starts the layer, then reacts to single keystrokes on standard input by sending an
 * end-of-day, authorisation or reversal APDU, resetting, or shutting down. After each send it
 * copies the APDU's collected entries into a list and prints the PrintLineAPDU ones, decoded with
 * PrintLineParser. Keys other than e, a, s, r and d are ignored.
 */
package de.mibetix.zvt.verifone.test;

import de.mibetix.zvt.verifone.ApplicationLayer;
import de.mibetix.zvt.verifone.apdu.APDU;
import de.mibetix.zvt.verifone.apdu.api.AuthorisationAPDU;
import de.mibetix.zvt.verifone.apdu.api.EndOfDayAPDU;
import de.mibetix.zvt.verifone.apdu.api.PrintLineAPDU;
import de.mibetix.zvt.verifone.apdu.api.ReversalAPDU;
import de.mibetix.zvt.verifone.apdu.parser.PrintLineParser;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class Test {

    private static final String VERIFONE = "CP437";
    private static final String CONCARDIS = "ISO-8859-1";

    public static void main(String[] args) throws Throwable {
        // Host and port come from the zvt.host and zvt.port system properties, falling back to the
        // literals here.
        ApplicationLayer applicationLayer = new ApplicationLayer(System.getProperty("zvt.host", "192.168.137.173"), Integer.getInteger("zvt.port", 5577), true, "000000", true, true);
        applicationLayer.start();
        // All print lines are decoded with the CP437 constant; every parse builds the Charset
        // again from this name.
        String charset = VERIFONE;
        int b;
        // System.in.read returns one byte at a time, so the newline after a typed key matches no
        // branch and is ignored; -1 at end of input ends the loop without a shutdown.
        while ((b = System.in.read()) != -1) {
            if (b == 'e') {
                EndOfDayAPDU endOfDayAPDU = new EndOfDayAPDU("000000");
                applicationLayer.send(endOfDayAPDU, 90000L);
                System.out.println(endOfDayAPDU);

                ArrayList<APDU> collection = new ArrayList<APDU>();
                endOfDayAPDU.copy(collection);
                for (APDU apdu : collection) {
                    if (apdu instanceof PrintLineAPDU) {
                        PrintLineParser parser = new PrintLineParser();
                        parser.parse(Charset.forName(charset), (PrintLineAPDU) apdu);
                        System.out.println(parser.getAttribute() + ":" + parser.getText());
                    }
                }

            } else if (b == 'a') {
                AuthorisationAPDU authorisationAPDU = new AuthorisationAPDU(1L);
                applicationLayer.send(authorisationAPDU, 90000L);
                System.out.println(authorisationAPDU);

                ArrayList<APDU> collection = new ArrayList<APDU>();
                authorisationAPDU.copy(collection);
                for (APDU apdu : collection) {
                    if (apdu instanceof PrintLineAPDU) {
                        PrintLineParser parser = new PrintLineParser();
                        parser.parse(Charset.forName(charset), (PrintLineAPDU) apdu);
                        System.out.println(parser.getAttribute() + ":" + parser.getText());
                    }
                }

            } else if (b == 's') {
                ReversalAPDU reversalAPDU = new ReversalAPDU("000000", 22L, 100L);
                applicationLayer.send(reversalAPDU, 90000L);
                System.out.println(reversalAPDU);

                ArrayList<APDU> collection = new ArrayList<APDU>();
                reversalAPDU.copy(collection);
                for (APDU apdu : collection) {
                    if (apdu instanceof PrintLineAPDU) {
                        PrintLineParser parser = new PrintLineParser();
                        parser.parse(Charset.forName(charset), (PrintLineAPDU) apdu);
                        // Unlike the other two branches, only the text is printed here, without
                        // the attribute.
                        System.out.println(parser.getText());
                    }
                }

            } else if (b == 'r') {
                applicationLayer.reset();
            } else if (b == 'd') {
                applicationLayer.shutdown();
                // The break stops reading input right after shutdown, so no further send follows
                // it.
                break;
            }
        }
    }
}

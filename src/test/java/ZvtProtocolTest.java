/*
 * Unit tests that call the ZVT helpers and the link layer directly, with no server or terminal
 * running. They cover three rules: card id to card type mapping, reassembly of an APDU whose
 * extended length arrives split over two reads, and how print lines are split into receipt notes
 * at a cut code.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pay.beans.PayTransactionNoteLine;
import de.mibetix.pay.service.zvt.ZvtUtils;
import de.mibetix.pay.service.zvt.utils.PrintLine;
import de.mibetix.zvt.verifone.ApplicationLayer;
import de.mibetix.zvt.verifone.LinkLayer;

/** The ZVT rules under the payment jobs that the end-to-end tests do not reach. */
public class ZvtProtocolTest {

    @Test
    public void cardTypeFromCardId() {
        // Each pair is {card id, expected card type}: ids 2, 5 and 9 give type 1, ids 6, 8 and 10
        // give type 2.
        int[][] cases = { { 2, 1 }, { 5, 1 }, { 9, 1 }, { 6, 2 }, { 8, 2 }, { 10, 2 } };
        for (int[] c : cases) {
            PayTransaction t = new PayTransaction();
            ZvtUtils.putStatusInformation(t, c[0], 100, 1);
            assertEquals("card id " + c[0], Integer.valueOf(c[1]), t.getCardType());
        }
        PayTransaction unknown = new PayTransaction();
        // Id 3 is in neither group and must leave the card type unset.
        ZvtUtils.putStatusInformation(unknown, 3, 100, 1);
        assertNull(unknown.getCardType());
    }

    @Test
    public void linkLayerReadsExtendedLengthSplitOverReads() {
        final List<byte[]> received = new ArrayList<byte[]>();
        // The anonymous subclass only records each payload handed to onApdu; bytes reach the link
        // layer solely through the onData calls below.
        ApplicationLayer application = new ApplicationLayer("127.0.0.1", 1, false, "000000", false, false) {
            @Override
            public void onApdu(int command, int function, byte[] data) {
                received.add(data);
            }
        };
        LinkLayer link = new LinkLayer(application, "127.0.0.1", 1, false);
        link.onConnect();
        byte[] text = new byte[600];
        Arrays.fill(text, (byte) 'x');
        byte[] apdu = new byte[5 + text.length];
        apdu[0] = 0x06;
        apdu[1] = (byte) 0xd1;
        // A length byte of 0xFF marks an extended length carried in the next two bytes, so the
        // header is 5 bytes and the whole APDU is 605.
        apdu[2] = (byte) 0xff;
        apdu[3] = 0x58; // 600 = 0x0258, low byte first
        apdu[4] = 0x02;
        System.arraycopy(text, 0, apdu, 5, text.length);
        // The first read carries the full header plus 95 payload bytes and the second carries the
        // other 505. Exactly one 600-byte payload must come out, so the layer has to buffer the
        // partial read instead of dispatching it.
        link.onData(Arrays.copyOfRange(apdu, 0, 100));
        link.onData(Arrays.copyOfRange(apdu, 100, apdu.length));
        assertEquals(1, received.size());
        assertArrayEquals(text, received.get(0));
    }

    /**
     * Renders a note as space-separated "decoration|text" tokens. StringBuilder prints null as
     * "null", so a line with no decoration and text "dealer" reads "null|dealer".
     */
    private static String lines(PayTransaction t, int noteType) {
        StringBuilder sb = new StringBuilder();
        for (PayTransactionNoteLine line : t.getNote(noteType).getNoteLines()) {
            sb.append(line.getLineDecoration()).append('|').append(line.getLineTxt()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void receiptSplitsAtCutCodeNotAtBlankCode() {
        List<PrintLine> printLines = Arrays.asList(new PrintLine(0x00, "dealer"), new PrintLine(0x20, null), new PrintLine(0x81, "cut"),
            new PrintLine(0x00, "customer"), new PrintLine(0x81, null), new PrintLine(0x00, "after"));

        PayTransaction payment = new PayTransaction();
        payment.setTransactionType(1);
        ZvtUtils.putNotes(payment, payment, printLines, 0x20, 0x81);
        // For type 1, the lines up to the first cut code, including the cut line's own text, go to
        // note 2. The rest up to the next cut goes to note 1, and "after" lands in neither note.
        // Lines with null text show decoration E.
        assertEquals("null|dealer E|null null|cut", lines(payment, 2));
        assertEquals("null|customer E|null", lines(payment, 1));

        PayTransaction cancel = new PayTransaction();
        cancel.setTransactionType(2);
        ZvtUtils.putNotes(cancel, cancel, printLines, 0x81, 0x81); // a blank code never cuts
        // With cut and blank code both 0x81, all six lines stay in type 2's first note (4) and its
        // second note (3) stays empty.
        assertEquals(6, cancel.getNote(4).getNoteLines().size());
        assertEquals(0, cancel.getNote(3).getNoteLines().size());

        PayTransaction balance = new PayTransaction();
        balance.setTransactionType(3);
        ZvtUtils.putNotes(balance, balance, printLines, 0x20, 0x81);
        // Type 3 fills only note 5, with the same part before the first cut that a payment puts in
        // note 2.
        assertEquals("null|dealer E|null null|cut", lines(balance, 5));
    }
}

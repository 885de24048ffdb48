/*
 * Reads a StatusInformation APDU's data as a sequence of one-byte tags, each followed by a
 * fixed-size value that is either decoded into a field or skipped, and exposes the results through
 * plain getters. parse must run before the getters mean anything. Fields are never reset, so a tag
 * missing from the data leaves the default 0 or null, or the value from an earlier parse on the
 * same instance. Any tag not handled here is ignored, and the next byte is read as a new tag.
 */
package de.mibetix.zvt.verifone.apdu.parser;

import de.mibetix.zvt.verifone.apdu.api.StatusInformationAPDU;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * parses an StatusInformation APDU
 * 
 */
public class StatusInformationParser {

    private long amount;
    private long trace;
    private long origTrace;
    private int month;
    private int day;
    private int hour;
    private int min;
    private int secound;
    private int expYear;
    private int expMonth;
    private long seqNo;
    private int paymentType;
    private long pan;
    private long terminalId;
    private long receiptNo;
    private int cardType;
    private int cardTypeId;
    private int cardId;
    private String vuNo;
    private String cardName;

    /**
     * converts StatusInformation APDU into member variables
     * 
     * @param charset
     *            : charset of the text fields
     * @param apdu
     * @throws IOException
     */
    public void parse(Charset charset, StatusInformationAPDU apdu) throws IOException {
        // Each guard below compares the bytes still available with the field's byte size, and the
        // apdu.read call that follows passes twice that number, e.g. six bytes and 12 for the
        // amount. When a guard fails nothing is consumed, so the field's bytes are then read as
        // further tags.
        ByteArrayInputStream bais = new ByteArrayInputStream(apdu.getData());
        while (bais.available() > 0) {
            int key = bais.read();
            switch (key) {
                case 0x04:
                    if (bais.available() >= 6)
                        this.amount = apdu.read(bais, 12);
                    break;
                // Skips 56 bytes if present and then all the rest, so the loop ends here and any
                // tag after 0x06 is never decoded.
                case 0x06:
                    // skip the rest of the data
                    if (bais.available() >= 56)
                        bais.skip(56);
                    bais.skip(bais.available());
                    break;
                case 0x0b:
                    if (bais.available() >= 3)
                        this.trace = apdu.read(bais, 6);
                    break;
                case 0x0c:
                    // Three bytes are split into three reads with argument 2, stored as hour,
                    // minute and second in that order.
                    if (bais.available() >= 3) {
                        this.hour = (int) apdu.read(bais, 2);
                        this.min = (int) apdu.read(bais, 2);
                        this.secound = (int) apdu.read(bais, 2);
                    }
                    break;
                case 0x0d:
                    if (bais.available() >= 2) {
                        // The month is stored one below the value read, so 12 becomes 11 and 1
                        // becomes 0; getMonth returns this shifted value, while getDay is
                        // unchanged.
                        this.month = (int) (apdu.read(bais, 2) - 1);
                        this.day = (int) apdu.read(bais, 2);
                    }
                    break;
                case 0x0e:
                    if (bais.available() >= 2) {
                        this.expYear = (int) apdu.read(bais, 2);
                        this.expMonth = (int) apdu.read(bais, 2);
                    }
                    break;
                case 0x17:
                    if (bais.available() >= 2)
                        this.seqNo = apdu.read(bais, 4);
                    break;
                case 0x19:
                    if (bais.available() >= 1)
                        this.paymentType = bais.read();
                    break;
                case 0x22:
                    // Twelve bytes in all: two leading bytes are skipped, nine bytes are read with
                    // argument 18 into pan, and one trailing byte is skipped.
                    if (bais.available() >= 12) {
                        bais.skip(2);
                        this.pan = apdu.read(bais, 18);
                        bais.skip(1);
                    }
                    break;
                case 0x27:
                    if (bais.available() >= 1)
                        bais.skip(1);
                    break;
                case 0x29:
                    if (bais.available() >= 4)
                        this.terminalId = apdu.read(bais, 8);
                    break;
                case 0x2a:
                    // The 15 bytes are decoded as text with the caller's charset, not as a number.
                    if (bais.available() >= 15)
                        this.vuNo = apdu.read(bais, 15, charset);
                    break;
                case 0x37:
                    if (bais.available() >= 3)
                        this.origTrace = apdu.read(bais, 6);
                    break;
                case 0x3b:
                    if (bais.available() >= 8)
                        bais.skip(8);
                    break;
                case 0x3c:
                    // The three length bytes are read left to right and only their low nibbles
                    // count, as hundreds, tens and units: 0xF0 0xF1 0xF2 gives 0*100+1*10+2 = 12
                    // bytes skipped.
                    if (bais.available() >= 3)
                        bais.skip((bais.read() & 0x0f) * 100 + (bais.read() & 0x0f) * 10 + (bais.read() & 0x0f)); // additional text: LLL, then the text
                    break;
                case 0x49:
                    if (bais.available() >= 2)
                        bais.skip(2);
                    break;
                case 0x4c:
                    if (bais.available() >= 2)
                        bais.skip(2);
                    break;
                case 0x60:
                    if (bais.available() >= 56)
                        bais.skip(56);
                    break;
                case 0x87:
                    if (bais.available() >= 2)
                        this.receiptNo = apdu.read(bais, 4);
                    break;
                case 0x88:
                    if (bais.available() >= 3)
                        bais.skip(3);
                    break;
                case 0x8a:
                    if (bais.available() >= 1)
                        this.cardId = bais.read();
                    break;
                case 0x8b:
                    // The guard needs at least 19 bytes, yet only two are skipped before
                    // apdu.terminate with 0 decides how much of the rest becomes cardName.
                    if (bais.available() >= 19) {
                        bais.skip(2);
                        this.cardName = apdu.terminate(bais, 0);
                    }
                    break;
                case 0x8c:
                    if (bais.available() >= 1)
                        this.cardTypeId = bais.read();
                    break;
                case 0x9a:
                    // Of the three bytes only the first is kept as cardType; the other two are
                    // dropped.
                    if (bais.available() >= 3) {
                        this.cardType = bais.read();
                        bais.skip(2);
                    }
                    break;
                case 0xa0:
                    if (bais.available() >= 1)
                        bais.skip(1);
                    break;
                case 0xba:
                    if (bais.available() >= 5)
                        bais.skip(5);
                    break;
                // Unknown tags consume only the tag byte itself.
                default:
                    break;
            }

        }

    }

    /**
     * The getters return whatever the last parse left; a tag that appears twice keeps its later
     * value.
     */
    public long getAmount() {
        return this.amount;
    }

    public long getTrace() {
        return this.trace;
    }

    public long getOrigTrace() {
        return this.origTrace;
    }

    public int getMonth() {
        return this.month;
    }

    public int getDay() {
        return this.day;
    }

    public int getHour() {
        return this.hour;
    }

    public int getMin() {
        return this.min;
    }

    public int getSecound() {
        return this.secound;
    }

    public int getExpYear() {
        return this.expYear;
    }

    public int getExpMonth() {
        return this.expMonth;
    }

    public long getSeqNo() {
        return this.seqNo;
    }

    public int getPaymentType() {
        return this.paymentType;
    }

    public long getPan() {
        return pan;
    }

    public long getTerminalId() {
        return this.terminalId;
    }

    public long getReceiptNo() {
        return this.receiptNo;
    }

    public int getCardId() {
        return this.cardId;
    }

    public int getCardType() {
        return this.cardType;
    }

    public int getCardTypeId() {
        return this.cardTypeId;
    }

    public String getVuNo() {
        return this.vuNo;
    }

    public String getCardName() {
        return this.cardName;
    }

}

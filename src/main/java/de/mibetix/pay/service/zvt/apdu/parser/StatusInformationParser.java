/*
 * Decodes a status information message (command 0x04, function 0x0F) made of tagged values. The
 * keyed parse checks that enough bytes remain for each known tag, then consumes the value: some
 * values are stored in fields such as amount, trace, time and card data, and others are only
 * skipped. Unknown tags, and known tags that fail their length guard, go to the parent parser. The
 * getters expose the fields, which stay 0 or null for tags the message did not carry.
 */
package de.mibetix.pay.service.zvt.apdu.parser;

import de.mibetix.pay.service.zvt.ZvtException;
import de.mibetix.pay.service.zvt.ZvtUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

public class StatusInformationParser extends APDUParser {

    public static final int COMMAND = 0x04;

    public static final int FUNCTION = 0x0F;

    private final Charset charset;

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

    /**
     * Holds the value read under tag 0x22 as a number, so any leading zeros are lost.
     */
    private long pan;

    private long terminalId;

    private long receiptNo;

    private int cardType;

    private int cardTypeId;

    private int cardId;

    /**
     * Decoded from exactly 15 bytes under tag 0x2a.
     */
    private String vuNo;

    private String cardName;

    public StatusInformationParser(Charset charset) {
        super();
        this.charset = charset;
    }

    @Override
    protected boolean parse(int key, ByteArrayInputStream bais) throws ZvtException {

        switch (key) {
        case 0x04:
            if (bais.available() >= 6) {
                // Each guard here checks half the count passed to ZvtUtils.read: 6 bytes for 12, 3
                // for 6, 4 for 8.
                this.amount = ZvtUtils.read(bais, 12);
                return true;
            }
            break;
        case 0x0b:
            if (bais.available() >= 3) {
                this.trace = ZvtUtils.read(bais, 6);
                return true;
            }
            break;
        case 0x37:
            if (bais.available() >= 3) {
                this.origTrace = ZvtUtils.read(bais, 6);
                return true;
            }
            break;
        case 0x0c:
            if (bais.available() >= 3) {
                // Three reads with 2 each fill hour, minute and second, matching the 3 guarded
                // bytes.
                this.hour = (int) ZvtUtils.read(bais, 2);
                this.min = (int) ZvtUtils.read(bais, 2);
                this.secound = (int) ZvtUtils.read(bais, 2);
                return true;
            }
            break;
        case 0x0d:
            if (bais.available() >= 2) {
                // The month is stored one lower than read, so a value of 12 is kept as 11. The day
                // is kept as read.
                this.month = (int) (ZvtUtils.read(bais, 2) - 1);
                this.day = (int) (ZvtUtils.read(bais, 2));
                return true;
            }
            break;
        case 0x0e:
            if (bais.available() >= 2) {
                this.expYear = (int) ZvtUtils.read(bais, 2);
                this.expMonth = (int) ZvtUtils.read(bais, 2);
                return true;
            }
            break;
        case 0x22:
            if (bais.available() >= 12) {
                // Two skipped bytes, a read with 18 and one more skipped byte add up to the 12
                // bytes the guard requires, by the same half rule.
                bais.skip(2);
                this.pan = ZvtUtils.read(bais, 18);
                bais.skip(1);
                return true;
            }
            break;
        case 0x17:
            if (bais.available() >= 2) {
                this.seqNo = ZvtUtils.read(bais, 4);
                return true;
            }
            break;
        case 0x4c:
            if (bais.available() >= 2) {
                bais.skip(2); // STAN Time
                return true;
            }
            break;
        case 0x3b:
            if (bais.available() >= 8) {
                bais.skip(8); // currency and amount
                return true;
            }
            break;
        case 0x3c:
            if (bais.available() >= 3) {
                // The three reads run left to right, and each keeps its low four bits as one
                // digit. Bytes 0xF0 0xF1 0xF5 give 0*100 + 1*10 + 5 = 15 bytes skipped. The guard
                // covers only the three length bytes.
                bais.skip((bais.read() & 0x0f) * 100 + (bais.read() & 0x0f) * 10 + (bais.read() & 0x0f)); // additional text: LLL, then the text
                return true;
            }
            break;
        case 0x87:
            if (bais.available() >= 2) {
                this.receiptNo = ZvtUtils.read(bais, 4);
                return true;
            }
            break;
        case 0x19:
            if (bais.available() >= 1) {
                this.paymentType = bais.read();
                return true;
            }
            break;
        case 0x29:
            if (bais.available() >= 4) {
                this.terminalId = ZvtUtils.read(bais, 8);
                return true;
            }
            break;
        case 0x2a:
            if (bais.available() >= 15) {
                this.vuNo = ZvtUtils.parse(bais, 15, this.charset);
                return true;
            }
            break;
        case 0x88:
            if (bais.available() >= 3) {
                bais.skip(3); // transaction-id and add-trace
                return true;
            }
            break;
        case 0x8a:
            if (bais.available() >= 1) {
                this.cardId = bais.read();
                return true;
            }
            break;
        case 0x8b:
            if (bais.available() >= 19) {
                bais.skip(2); // card-seq-no
                // The guard demands 19 bytes, though only the 2 skipped ones are fixed. The rest
                // is read by ZvtUtils.terminate with 0.
                this.cardName = ZvtUtils.terminate(bais, 0);
                return true;
            }
            break;
        case 0x8c:
            if (bais.available() >= 1) {
                this.cardTypeId = bais.read(); // 0x1A -> "Kontaktlos-Girokarte", 0x1C -> ?, 0x1E -> GeldKarte => no PIN, 0x40 -> SparkassenCard, 0x5x -> ?, 0x6y -> ?
                return true;
            }
            break;
        case 0x9a:
            if (bais.available() >= 3) {
                this.cardType = bais.read(); // 0x00 -> girocard, 0x01 -> bargeldlose Zahlungen ohne Bediner | Kreditkarten, 0x02 -> art-der-aktion
                bais.skip(2);
                return true;
            }
            break;
        case 0xa0:
            if (bais.available() >= 1) {
                bais.skip(1);
                return true;
            }
            break;
        case 0xba:
            if (bais.available() >= 5) {
                bais.skip(5);
                return true;
            }
            break;
        case 0x60:
            if (bais.available() >= 56) {
                bais.skip(56);
                return true;
            }
            break;
        case 0x49: // Currency
            if (bais.available() >= 2) {
                bais.skip(2);
                return true;
            }
            break;
        case 0x27:
            if (bais.available() >= 1) {
                // Only a zero value accepts the message. Any other value makes parse return false
                // without consulting the parent parser.
                if (bais.read() == 0) {
                    return true;
                }
                else {
                    return false;
                }
            }
            break;
        case 0x06:
            // Consumes every remaining byte, so no tag after 0x06 is read. Unlike the other tags,
            // it needs no minimum length.
            bais.skip(bais.available());
            return true;
        }
        // Reached for unknown tags and for known tags whose guard failed. In the guard case, no
        // byte of the value has been consumed yet.
        return super.parse(key, bais);
    }

    public long getAmount() {
        return this.amount;
    }

    public long getTrace() {
        return this.trace;
    }

    public long getOrigTrace() {
        return this.origTrace;
    }

    /**
     * Returns the month shifted down by one from tag 0x0d.
     */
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
        return this.pan;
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

    @Override
    public int command() {
        return COMMAND;
    }

    @Override
    public int function() {
        return FUNCTION;
    }

}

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
        ByteArrayInputStream bais = new ByteArrayInputStream(apdu.getData());
        while (bais.available() > 0) {
            int key = bais.read();
            switch (key) {
                case 04:
                    if (bais.available() >= 6)
                        this.amount = apdu.read(bais, 12);
                    break;
                case 06:
                    // skip the rest of the data
                    if (bais.available() >= 56)
                        bais.skip(56);
                    bais.skip(bais.available());
                    break;
                case 11:
                    if (bais.available() >= 3)
                        this.trace = apdu.read(bais, 6);
                    break;
                case 12:
                    if (bais.available() >= 3) {
                        this.hour = (int) apdu.read(bais, 2);
                        this.min = (int) apdu.read(bais, 2);
                        this.secound = (int) apdu.read(bais, 2);
                    }
                    break;
                case 13:
                    if (bais.available() >= 2) {
                        this.month = (int) (apdu.read(bais, 2) - 1);
                        this.day = (int) apdu.read(bais, 2);
                    }
                    break;
                case 14:
                    if (bais.available() >= 2) {
                        this.expYear = (int) apdu.read(bais, 2);
                        this.expMonth = (int) apdu.read(bais, 2);
                    }
                    break;
                case 23:
                    if (bais.available() >= 2)
                        this.seqNo = apdu.read(bais, 4);
                    break;
                case 25:
                    if (bais.available() >= 1)
                        this.paymentType = bais.read();
                    break;
                case 34:
                    if (bais.available() >= 12) {
                        bais.skip(2);
                        this.pan = apdu.read(bais, 18);
                        bais.skip(1);
                    }
                    break;
                case 39:
                    if (bais.available() >= 1)
                        bais.skip(1);
                    break;
                case 41:
                    if (bais.available() >= 4)
                        this.terminalId = apdu.read(bais, 8);
                    break;
                case 42:
                    if (bais.available() >= 15)
                        this.vuNo = apdu.read(bais, 15, charset);
                    break;
                case 55:
                    if (bais.available() >= 3)
                        this.origTrace = apdu.read(bais, 6);
                    break;
                case 59:
                    if (bais.available() >= 8)
                        bais.skip(8);
                    break;
                case 60:
                    if (bais.available() >= 3)
                        bais.skip((bais.read() & 0x0f) * 100 + (bais.read() & 0x0f) * 10 + (bais.read() & 0x0f)); // additional text: LLL, then the text
                    break;
                case 73:
                    if (bais.available() >= 2)
                        bais.skip(2);
                    break;
                case 76:
                    if (bais.available() >= 2)
                        bais.skip(2);
                    break;
                case 96:
                    if (bais.available() >= 56)
                        bais.skip(56);
                    break;
                case 135:
                    if (bais.available() >= 2)
                        this.receiptNo = apdu.read(bais, 4);
                    break;
                case 136:
                    if (bais.available() >= 3)
                        bais.skip(3);
                    break;
                case 138:
                    if (bais.available() >= 1)
                        this.cardId = bais.read();
                    break;
                case 139:
                    if (bais.available() >= 19) {
                        bais.skip(2);
                        this.cardName = apdu.terminate(bais, 0);
                    }
                    break;
                case 140:
                    if (bais.available() >= 1)
                        this.cardTypeId = bais.read();
                    break;
                case 154:
                    if (bais.available() >= 3) {
                        this.cardType = bais.read();
                        bais.skip(2);
                    }
                    break;
                case 160:
                    if (bais.available() >= 1)
                        bais.skip(1);
                    break;
                case 186:
                    if (bais.available() >= 5)
                        bais.skip(5);
                    break;
                default:
                    break;
            }

        }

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

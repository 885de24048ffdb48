/*
 * Holds the data of one payment transaction: identifying codes, a timestamp, an amount, a timeout
 * and integer codes for state, type and card type, plus its notes and free string properties.
 * Callers fill it through setters and read it through getters, and no method checks that a code is
 * one of the constants declared here. Notes are stored under their own note type, so a transaction
 * keeps at most one note per type.
 */
package de.mibetix.pay.beans;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;

public class PayTransaction implements Serializable {

    private static final long serialVersionUID = 1L;
    // state
    public static final int STATE_OPEN = 1;
    /**
     * Every state named as a failure is negative, while open (1), successful transmission (2) and
     * completed (0) are not, so the sign alone separates them.
     */
    public static final int STATE_TRANSMISSION_TO_SERVICE_FAILED = -2;
    public static final int STATE_TRANSMISSION_TO_DEVICE_FAILED = -3;
    public static final int STATE_TRANSMISSION_DEVICE_BUSY = -4;
    public static final int STATE_TRANSMISSION_SUCESSFUL = 2;
    public static final int STATE_REJECTED = -5;
    public static final int STATE_NO_ANSWER = -6;
    public static final int STATE_COMPLETED = 0;
    // type
    public static final int TRANSACTION_TYPE_PAYMENT = 1;
    public static final int TRANSACTION_TYPE_CANCEL = 2;
    public static final int TRANSACTION_TYPE_BALANCE = 3;
    // card types
    public static final int CARD_TYPE_GIRO_CARD = 1;
    public static final int CARD_TYPE_CREDIT_CARD = 2;
    // note types
    public static final int NOTE_CUSTOMER = 1;
    public static final int NOTE_DEALER = 2;
    public static final int NOTE_CANCEL_CUSTOMER = 3;
    public static final int NOTE_CANCEL_DEALER = 4;
    public static final int NOTE_BALANCE = 5;
    public static final int NOTE_ERROR_REPORT = 6;

    /**
     * All fields are object types that start as null, so unboxing a getter's result before the
     * matching setter ran throws NullPointerException.
     */
    private Integer tenantNo;
    private String posCd;
    private Integer transactionId;
    private String terminalCd;
    private String terminalSessionCd;
    private String terminalTransactionCd;
    private Date transactionTs;
    /**
     * Any Integer is accepted here, not only the STATE_ constants.
     */
    private Integer transactionState;
    private Integer transactionType;
    private Integer transactionAmt;
    private Integer cardType;
    private Integer transactionTimeout;

    /**
     * Keyed by each note's noteType through putNote, and LinkedHashMap keeps the order in which
     * types were first added. Replacing the note of an existing type leaves it at its original
     * position.
     */
    private LinkedHashMap<Integer, PayTransactionNote> notes = new LinkedHashMap<Integer, PayTransactionNote>();
    /**
     * putProperty overwrites the value of an existing key without moving it in the iteration
     * order.
     */
    private LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();

    public Integer getTenantNo() {
        return this.tenantNo;
    }

    public void setTenantNo(Integer tenantNo) {
        this.tenantNo = tenantNo;
    }

    public String getPosCd() {
        return this.posCd;
    }

    public void setPosCd(String posCd) {
        this.posCd = posCd;
    }

    public Integer getTransactionId() {
        return this.transactionId;
    }

    public void setTransactionId(Integer transactionId) {
        this.transactionId = transactionId;
    }

    public String getTerminalCd() {
        return this.terminalCd;
    }

    public void setTerminalCd(String terminalCd) {
        this.terminalCd = terminalCd;
    }

    public String getTerminalSessionCd() {
        return this.terminalSessionCd;
    }

    public void setTerminalSessionCd(String terminalSessionCd) {
        this.terminalSessionCd = terminalSessionCd;
    }

    public String getTerminalTransactionCd() {
        return this.terminalTransactionCd;
    }

    public void setTerminalTransactionCd(String terminalTransactionCd) {
        this.terminalTransactionCd = terminalTransactionCd;
    }

    public Date getTransactionTs() {
        return this.transactionTs;
    }

    public void setTransactionTs(Date transactionTs) {
        this.transactionTs = transactionTs;
    }

    public Integer getTransactionState() {
        return this.transactionState;
    }

    public void setTransactionState(Integer transactionState) {
        this.transactionState = transactionState;
    }

    public Integer getTransactionType() {
        return this.transactionType;
    }

    public void setTransactionType(Integer transactionType) {
        this.transactionType = transactionType;
    }

    public Integer getTransactionAmt() {
        return this.transactionAmt;
    }

    public void setTransactionAmt(Integer transactionAmt) {
        this.transactionAmt = transactionAmt;
    }

    public Integer getCardType() {
        return this.cardType;
    }

    public void setCardType(Integer cardType) {
        this.cardType = cardType;
    }

    public Integer getTransactionTimeout() {
        return this.transactionTimeout;
    }

    public void setTransactionTimeout(Integer transactionTimeout) {
        this.transactionTimeout = transactionTimeout;
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller alter this transaction's
     * notes directly.
     */
    public LinkedHashMap<Integer, PayTransactionNote> getNotes() {
        return this.notes;
    }

    /**
     * Returns null when no note of that type was put. For example, getNote(NOTE_DEALER) finds a
     * note whose noteType is 2.
     */
    public PayTransactionNote getNote(Integer type) {
        return this.notes.get(type);

    }

    public void putNote(PayTransactionNote note) {
        // Putting a second note of the same type replaces the first. A null note throws
        // NullPointerException at getNoteType, and a note with a null type is stored under the
        // null key.
        this.notes.put(note.getNoteType(), note);
    }

    /**
     * Live map, as with getNotes.
     */
    public LinkedHashMap<String, String> getProperties() {
        return this.properties;
    }

    public void putProperty(String key, String value) {
        this.properties.put(key, value);
    }
}

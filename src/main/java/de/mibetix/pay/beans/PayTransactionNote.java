/*
 * Models one note of a transaction as numbered lines, together with id fields and a free text.
 * addNoteLine appends each line with the next number from a private counter, and printToString
 * joins the line texts into one string.
 */
package de.mibetix.pay.beans;

import java.io.Serializable;
import java.util.Vector;

public class PayTransactionNote implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    private Integer tenantNo;
    private String posCd;
    private Integer payTransactionId;
    private Integer payTransactionNoteId;
    private Integer noteType;
    private String noteTxt;

    /**
     * Returned directly by getNoteLines. Lines added through that Vector bypass the counter and
     * keep whatever number the caller set.
     */
    private Vector<PayTransactionNoteLine> noteLines = new Vector<PayTransactionNoteLine>();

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

    public Integer getPayTransactionId() {
        return this.payTransactionId;
    }

    public void setPayTransactionId(Integer payTransactionId) {
        this.payTransactionId = payTransactionId;
    }

    public Integer getPayTransactionNoteId() {
        return this.payTransactionNoteId;
    }

    public void setPayTransactionNoteId(Integer payTransactionNoteId) {
        this.payTransactionNoteId = payTransactionNoteId;
    }

    public Integer getNoteType() {
        return this.noteType;
    }

    public void setNoteType(Integer noteType) {
        this.noteType = noteType;
    }

    public String getNoteTxt() {
        return this.noteTxt;
    }

    public void setNoteTxt(String noteTxt) {
        this.noteTxt = noteTxt;
    }

    /**
     * Each line contributes its text and a line separator, so two lines a and b give a, sep, b,
     * sep. A note with no lines yields an empty string.
     */
    public String printToString() {
        StringBuilder sb = new StringBuilder();
        for (PayTransactionNoteLine line : this.noteLines) {
            sb.append(line.printToString());
        }
        return sb.toString();
    }

    /**
     * Shallow copy: the clone shares the same noteLines Vector, so lines added to either object
     * appear in both. nextLineNo is copied by value, and each object counts on from it separately.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    private int nextLineNo = 0;

    public void addNoteLine(String lineDecoration, String lineTxt) {
        this.nextLineNo++;
        PayTransactionNoteLine payTransactionNoteLine = new PayTransactionNoteLine();
        payTransactionNoteLine.setPayTransactionNoteLineNo(this.nextLineNo);
        payTransactionNoteLine.setLineDecoration(lineDecoration);
        payTransactionNoteLine.setLineTxt(lineTxt);
        this.noteLines.add(payTransactionNoteLine);
    }

    public Vector<PayTransactionNoteLine> getNoteLines() {
        return this.noteLines;
    }
}

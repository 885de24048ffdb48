/*
 * Holds one line of a transaction note: ids linking it to its transaction and note, a line number,
 * a decoration string and the text. printToString renders only the text, followed by the platform
 * line separator.
 */
package de.mibetix.pay.beans;

import java.io.Serializable;

public class PayTransactionNoteLine implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    private Integer tenantNo;
    private String posCd;
    private Integer payTransactionId;
    private Integer payTransactionNoteId;
    private Integer payTransactionNoteLineNo;
    private String lineDecoration;
    private String lineTxt;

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

    public Integer getPayTransactionNoteLineNo() {
        return this.payTransactionNoteLineNo;
    }

    public void setPayTransactionNoteLineNo(Integer payTransactionNoteLineNo) {
        this.payTransactionNoteLineNo = payTransactionNoteLineNo;
    }

    public String getLineDecoration() {
        return this.lineDecoration;
    }

    public void setLineDecoration(String lineDecoration) {
        this.lineDecoration = lineDecoration;
    }

    public String getLineTxt() {
        return this.lineTxt;
    }

    public void setLineTxt(String lineTxt) {
        this.lineTxt = lineTxt;
    }

    /**
     * lineDecoration is not written, so two lines that differ only in decoration print the same.
     */
    public String printToString() {
        StringBuilder sb = new StringBuilder();
        // A null text still yields a line holding just the separator, so the printed note keeps
        // one output line per note line.
        if (this.lineTxt != null) {
            sb.append(this.lineTxt);
        }
        // The separator depends on the platform, two characters on Windows and one on most others,
        // so the length of the output varies by system.
        sb.append(System.lineSeparator());
        return sb.toString();
    }

    /**
     * Shallow copy. Every field is an immutable Integer or String, so the clone shares no mutable
     * state with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

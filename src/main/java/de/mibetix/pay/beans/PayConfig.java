package de.mibetix.pay.beans;

/**
 * Configuration of one terminal of the pay service, stored as JSON by the servlet
 */
public class PayConfig {

    public String code;
    public String type;
    public String host;
    public int port;
    public String pin;
    public int timeout;
    public String charset;
    public String currency;
    /**
     * Defaults apply when the stored JSON has no value for these fields.
     */
    public int blankCode = 0x20;
    public int cutCode = 0x81;
    public boolean editable;
    public boolean registration;
    public boolean initialisation;
    public boolean statusEnquiry;
    public String dir;
}

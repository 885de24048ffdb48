/*
 * Decodes an intermediate status message (command 0x04, function 0xFF) into a status byte, a
 * timeout value and an optional list of text lines. The unkeyed parse reads the two leading
 * values, and the keyed parse handles tags 0x24, 0x07 and 0x06, passing every other tag, or one
 * too short for its guard, to the parent parser.
 */
package de.mibetix.pay.service.zvt.apdu.parser;

import de.mibetix.pay.service.zvt.ZvtException;
import de.mibetix.pay.service.zvt.ZvtUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class IntermediateStatusInformationParser extends APDUParser {

    public static final int COMMAND = 0x04;

    public static final int FUNCTION = 0xFF;

    private final Charset charset;

    private int status;

    private long timeout;

    private List<String> informations;

    public IntermediateStatusInformationParser(Charset charset) {
        super();
        this.charset = charset;
    }

    @Override
    protected void parse(ByteArrayInputStream bais) throws ZvtException {
        // Nothing checks the length first, so an empty stream leaves status at -1, the
        // end-of-stream value of read().
        this.status = bais.read();
        this.timeout = ZvtUtils.read(bais, 2);
    }

    @Override
    protected boolean parse(int key, ByteArrayInputStream bais) throws ZvtException {

        switch (key) {
        case 0x24:
            // The length byte is read before available() is evaluated. With 5 bytes left, a
            // leading 4 matches the 4 that remain. A mismatch falls through to the parent parser.
            if (bais.available() >= 1 && bais.read() == bais.available()) {
                this.informations = new ArrayList<>();
                return true;
            }
            break;
        case 0x07:
            // A 0x07 line that arrives before any accepted 0x24 has no list to join, so it goes to
            // the parent parser instead.
            if (bais.available() >= 1 && this.informations != null) {
                this.informations.add(ZvtUtils.parse(bais, bais.read(), this.charset));
                return true;
            }
            break;
        case 0x06:
            if (bais.available() >= 1) {
                if (bais.read() == bais.available()) {
                    return true;
                }
                else {
                    return false;
                }
            }
            break;
        default:
            break;
        }
        return super.parse(key, bais);
    }

    public int getStatus() {
        return this.status;
    }

    public long getTimeout() {
        return this.timeout;
    }

    /**
     * Stays null unless a 0x24 tag was accepted.
     */
    public List<String> getInformations() {
        return this.informations;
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

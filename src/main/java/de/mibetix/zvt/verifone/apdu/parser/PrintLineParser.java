package de.mibetix.zvt.verifone.apdu.parser;

import de.mibetix.zvt.verifone.apdu.api.PrintLineAPDU;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * parses a PrintLine APDU
 */
public class PrintLineParser {

    private int attribute;
    private String text;

    /**
     * parses an APDU
     * 
     * @param charset
     *            : charset of the text
     * @param apdu
     *            : APDU
     * @throws IOException
     */
    public void parse(Charset charset, PrintLineAPDU apdu) throws IOException {
        // The first byte is the print attribute and the rest is the text in the given charset.
        // Empty data leaves attribute 0 and text null. A single byte sets the attribute and gives
        // null text.
        ByteArrayInputStream bais = new ByteArrayInputStream(apdu.getData());
        if (bais.available() > 0) {
            this.attribute = bais.read();
            this.text = apdu.read(bais, bais.available(), charset);
        }
    }

    /**
     * returns the attributes of the line
     * 
     * @return attributes;
     */
    public int getAttribute() {
        return this.attribute;
    }

    /**
     * returns the text
     * 
     * @return text
     */
    public String getText() {
        return this.text;
    }

}

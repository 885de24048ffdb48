/*
 * Decodes a print line message (command 0x06, function 0xD1) into a single PrintLine.
 */
package de.mibetix.pay.service.zvt.apdu.parser;

import de.mibetix.pay.service.zvt.ZvtException;
import de.mibetix.pay.service.zvt.ZvtUtils;
import de.mibetix.pay.service.zvt.utils.PrintLine;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

public class PrintLineParser extends APDUParser {

    public static final int COMMAND = 0x06;
    public static final int FUNCTION = 0xD1;

    private final Charset charset;

    private PrintLine printLine;

    public PrintLineParser(Charset charset) {
        super();
        this.charset = charset;
    }

    @Override
    protected void parse(ByteArrayInputStream bais) throws ZvtException {
        if (bais.available() >= 1) {
            // The first byte becomes the first PrintLine argument, and every remaining byte is
            // decoded as text with the configured charset. An empty body leaves printLine null.
            this.printLine = new PrintLine(bais.read(), ZvtUtils.parse(bais, bais.available(), this.charset));
        }
    }

    public PrintLine getPrintLine() {
        return this.printLine;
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

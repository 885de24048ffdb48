/*
 * Runs one command exchange with a terminal: init posts the command, and every received frame is
 * then passed to parse, which returns true once the exchange is over. The first frame is read as
 * the acknowledgement. If it succeeds, state moves to 1, and later frames are matched by command
 * and function to intermediate status, status information, print line, completion or abort. Each
 * parser result goes to the optional listener. Frames in state 1 that parse successfully are
 * answered with a posted Response. code records the outcome: SUCCESSFUL, ERROR, or UNKNOWN for a
 * frame that fits no case.
 */
package de.mibetix.pay.service.zvt.apdu.task;

import de.mibetix.pay.service.zvt.ZvtException;
import de.mibetix.pay.service.zvt.apdu.APDU;
import de.mibetix.pay.service.zvt.apdu.Response;
import de.mibetix.pay.service.zvt.apdu.parser.APDUParser;
import de.mibetix.pay.service.zvt.apdu.parser.AbortParser;
import de.mibetix.pay.service.zvt.apdu.parser.CompletionParser;
import de.mibetix.pay.service.zvt.apdu.parser.IParseResponse;
import de.mibetix.pay.service.zvt.apdu.parser.IntermediateStatusInformationParser;
import de.mibetix.pay.service.zvt.apdu.parser.PrintLineParser;
import de.mibetix.pay.service.zvt.apdu.parser.ResponseParser;
import de.mibetix.pay.service.zvt.apdu.parser.StatusInformationParser;
import de.mibetix.pay.service.zvt.terminal.TerminalConnection;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

public class APDUTask {

    /**
     * Outcome codes stored in code. UNKNOWN is also the starting value of state, whose only other
     * value is 1.
     */
    public static final int SUCCESSFUL = 0x80;
    public static final int ERROR = 0x84;
    public static final int UNKNOWN = 0x00;

    protected final APDU apdu;
    private final Charset charset;

    protected IParseResponse parseResponse;

    /**
     * UNKNOWN while waiting for the acknowledgement of the posted command, and 1 once it has
     * arrived. Nothing resets it.
     */
    protected int state = UNKNOWN;
    protected int code = UNKNOWN;

    public APDUTask(APDU apdu, Charset charset) {
        this.apdu = apdu;
        this.charset = charset;
    }

    public APDUTask(APDU apdu, Charset charset, IParseResponse parseResponse) {
        this(apdu, charset);
        this.parseResponse = parseResponse;
    }

    public void init(TerminalConnection con) throws ZvtException {
        con.post(this.apdu);
    }

    public boolean parse(TerminalConnection con, byte[] apdu) throws ZvtException {
        // Command, function and length are read from a separate stream, and each parser is later
        // given the whole array again.
        ByteArrayInputStream bais = new ByteArrayInputStream(apdu);
        int command = bais.read();
        int function = bais.read();
        int length = APDUParser.readLength(bais);
        // A frame whose declared length differs from the bytes after the header skips all handling
        // and ends up in the dump below.
        if (length == bais.available()) {

            if (this.state == UNKNOWN) {
                // first reply: acknowledgement of the sent command
                ResponseParser rp = new ResponseParser();
                // Any frame is treated as the acknowledgement here, whatever its command bytes.
                // The listener sees the result before the state changes.
                boolean success = rp.parse(apdu);
                if (this.parseResponse != null) {
                    this.parseResponse.parsed(success, rp);
                }
                if (success) {
                    this.code = SUCCESSFUL;
                    this.state = 1;
                    // false keeps the task waiting for further frames.
                    return false;
                }
                else {
                    // The state stays UNKNOWN, so a later call would again expect an
                    // acknowledgement.
                    this.code = ERROR;
                    return true;
                }
            }

            else if (this.state == 1) {
                // Both status parsers share command 0x04 and differ only by function, 0xFF or
                // 0x0F. Any other function falls through to the dump.
                if (command == IntermediateStatusInformationParser.COMMAND) {
                    if (function == IntermediateStatusInformationParser.FUNCTION) {
                        IntermediateStatusInformationParser sp = new IntermediateStatusInformationParser(this.charset);
                        boolean success = sp.parse(apdu);
                        if (this.parseResponse != null) {
                            this.parseResponse.parsed(success, sp);
                        }
                        if (success) {
                            Response response = new Response();
                            // Each successfully parsed intermediate status, status or print frame
                            // is answered with a Response, and the task keeps waiting.
                            con.post(response);
                            this.code = SUCCESSFUL;
                            return false;
                        }
                        else {
                            this.code = ERROR;
                            return true;
                        }
                    }
                    else if (function == StatusInformationParser.FUNCTION) {
                        StatusInformationParser sp = new StatusInformationParser(this.charset);
                        boolean success = sp.parse(apdu);
                        if (this.parseResponse != null) {
                            this.parseResponse.parsed(success, sp);
                        }
                        if (success) {
                            Response response = new Response();
                            con.post(response);
                            this.code = SUCCESSFUL;
                            return false;
                        }
                        else {
                            this.code = ERROR;
                            return true;
                        }
                    }
                }
                else if (command == PrintLineParser.COMMAND) {
                    if (function == PrintLineParser.FUNCTION) {
                        PrintLineParser sp = new PrintLineParser(this.charset);
                        boolean success = sp.parse(apdu);
                        if (this.parseResponse != null) {
                            this.parseResponse.parsed(success, sp);
                        }
                        if (success) {
                            Response response = new Response();
                            con.post(response);
                            this.code = SUCCESSFUL;
                            return false;
                        }
                        else {
                            this.code = ERROR;
                            return true;
                        }
                    }
                    else if (function == CompletionParser.FUNCTION) {
                        CompletionParser sp = new CompletionParser();
                        boolean success = sp.parse(apdu);
                        if (this.parseResponse != null) {
                            this.parseResponse.parsed(success, sp);
                        }
                        if (success) {
                            Response response = new Response();
                            con.post(response);
                            this.code = SUCCESSFUL;
                            // Completion is the only path that ends the task with SUCCESSFUL.
                            return true;
                        }
                        else {
                            this.code = ERROR;
                            return true;
                        }
                    }
                    else if (function == AbortParser.FUNCTION) {
                        AbortParser sp = new AbortParser();
                        boolean success = sp.parse(apdu);
                        if (this.parseResponse != null) {
                            this.parseResponse.parsed(success, sp);
                        }
                        if (success) {
                            Response response = new Response();
                            con.post(response);
                            // An abort is still answered with a Response, yet the task ends with
                            // ERROR whether or not it parsed.
                            this.code = ERROR;
                            return true;
                        }
                        else {
                            this.code = ERROR;
                            return true;
                        }
                    }
                }
            }
        }

        // Reached for length mismatches and for unknown command or function values in state 1. It
        // prints the class name, the state, and each byte as two hex digits.
        System.err.println(getClass().getName() + " >> " + this.state);
        for (byte b : apdu) {
            System.err.print(String.format("%02x ", b));
        }

        // code UNKNOWN marks an unexpected frame, as distinct from the ERROR left by a failed
        // parse, and the task ends.
        this.code = UNKNOWN;
        return true;
    }

    public void abort() throws ZvtException {
    }

}

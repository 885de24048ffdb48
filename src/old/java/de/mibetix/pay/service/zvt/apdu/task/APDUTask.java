/*
 * Sends one APDU and consumes the terminal's replies to it through a two-stage state machine. init
 * posts the APDU on the connection. Each complete frame then goes to parse. In state 0 that frame
 * is checked by ResponseParser; in state 1 the first two bytes pick one of five parsers, and a
 * Response is posted after each one that parses. The optional IParseResponse callback gets every
 * parser and its outcome, and code keeps the last result. parse returns true when the task is
 * over, which TerminalLabor uses to drop it as current task.
 */
package de.mibetix.pay.service.zvt.apdu.task;

import de.mibetix.pay.service.zvt.ZvtException;
import de.mibetix.pay.service.zvt.apdu.APDU;
import de.mibetix.pay.service.zvt.apdu.Response;
import de.mibetix.pay.service.zvt.apdu.parser.AbortParser;
import de.mibetix.pay.service.zvt.apdu.parser.CompletionParser;
import de.mibetix.pay.service.zvt.apdu.parser.IParseResponse;
import de.mibetix.pay.service.zvt.apdu.parser.IntermediateStatusInformationParser;
import de.mibetix.pay.service.zvt.apdu.parser.PrintLineParser;
import de.mibetix.pay.service.zvt.apdu.parser.ResponseParser;
import de.mibetix.pay.service.zvt.apdu.parser.StatusInformationParser;
import de.mibetix.pay.service.zvt.terminal.TerminalConnection;

import java.io.ByteArrayInputStream;

public class APDUTask {
    /**
     * Values stored in code. UNKNOWN (0) is also what a frame gets when its length does not match
     * or when no branch handles its class bytes.
     */
    public static final int SUCCESSFUL = 128;
    public static final int ERROR = 132;
    public static final int UNKNOWN = 0;

    protected APDU apdu;
    /**
     * Optional. When it is null the parsers still run, but no one is told their outcome.
     */
    protected IParseResponse parseResponse;
    /**
     * 0 until the first reply parses, then 1 for the rest of the task. Nothing here sets it back
     * to 0.
     */
    protected int state = 0;
    protected int code = 0;

    public APDUTask(final APDU apdu) {
        this.apdu = apdu;
    }

    public APDUTask(final APDU apdu, final IParseResponse parseResponse) {
        this(apdu);
        this.parseResponse = parseResponse;
    }

    /**
     * Only adds the APDU to the connection's queue. The bytes are written later by the
     * connection's own thread.
     */
    public void init(final TerminalConnection terminalConnection) throws ZvtException {
        terminalConnection.post(this.apdu);
    }

    /** Returns true when the task is finished and can be discarded. */
    public boolean parse(final TerminalConnection terminalConnection, final byte[] buffer) throws ZvtException {
        // Reads the header again to check the frame. With extended length, 06 D1 FF 05 01 ...
        // gives length 0x05 | 0x01 << 8 = 261, so exactly 261 bytes must follow. If FF has fewer
        // than two bytes after it, length stays 255.
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        int class0 = bais.read();
        int class1 = bais.read();
        int length = bais.read();
        if (length == 0xff && bais.available() >= 2) {
            length = bais.read() | bais.read() << 8; // extended length, low byte first
        }

        // If the declared length differs from the bytes left, in either direction, the switch is
        // skipped and the task ends as UNKNOWN.
        if (length == bais.available()) {

            switch (this.state) {

            // The first frame after the APDU goes through ResponseParser. Success moves to state 1
            // and returns false so later frames still reach this task; failure ends it with ERROR.
            case 0:
                ResponseParser responseParser = new ResponseParser();
                boolean parsed = responseParser.parse(buffer);
                if (this.parseResponse != null) {
                    this.parseResponse.parsed(parsed, responseParser);
                }
                if (parsed) {
                    this.code = SUCCESSFUL;
                    this.state = 1;
                    return false;
                }
                this.code = ERROR;
                return true;

            // In state 1 the class pair picks the parser. 04 FF, 04 0F and 06 D1 keep the task
            // running; 06 0F ends it; 06 1E ends it with ERROR. Any other pair leaves the switch
            // and takes the UNKNOWN path.
            case 1:
                if (class0 == 0x04) {
                    if (class1 == 0xff) {
                        IntermediateStatusInformationParser intermediateStatusInformationParser = new IntermediateStatusInformationParser();
                        parsed = intermediateStatusInformationParser.parse(buffer);
                        if (this.parseResponse != null) {
                            this.parseResponse.parsed(parsed, intermediateStatusInformationParser);
                        }
                        if (parsed) {
                            // Each parsed frame is acknowledged by queueing a Response, which the
                            // connection writes on a later pass of its loop.
                            Response response = new Response();
                            terminalConnection.post(response);
                            this.code = SUCCESSFUL;
                            return false;
                        }
                        this.code = ERROR;
                        return true;
                    }
                    else if (class1 == 0x0f) {
                        StatusInformationParser statusInformationParser = new StatusInformationParser();
                        parsed = statusInformationParser.parse(buffer);
                        if (this.parseResponse != null) {
                            this.parseResponse.parsed(parsed, statusInformationParser);
                        }
                        if (parsed) {
                            Response response = new Response();
                            terminalConnection.post(response);
                            this.code = SUCCESSFUL;
                            return false;
                        }
                        this.code = ERROR;
                        return true;
                    }
                }
                else if (class0 == 0x06) {
                    if (class1 == 0xd1) {
                        PrintLineParser printLineParser = new PrintLineParser();
                        parsed = printLineParser.parse(buffer);
                        if (this.parseResponse != null) {
                            this.parseResponse.parsed(parsed, printLineParser);
                        }
                        if (parsed) {
                            Response response = new Response();
                            terminalConnection.post(response);
                            this.code = SUCCESSFUL;
                            return false;
                        }
                        this.code = ERROR;
                        return true;
                    }
                    else if (class1 == 0x0f) {
                        CompletionParser completionParser = new CompletionParser();
                        parsed = completionParser.parse(buffer);
                        if (this.parseResponse != null) {
                            this.parseResponse.parsed(parsed, completionParser);
                        }
                        if (parsed) {
                            Response response = new Response();
                            terminalConnection.post(response);
                            this.code = SUCCESSFUL;
                            // The only branch that ends the task with SUCCESSFUL.
                            return true;
                        }
                        this.code = ERROR;
                        return true;
                    }
                    else if (class1 == 0x1e) {
                        AbortParser abortParser = new AbortParser();
                        parsed = abortParser.parse(buffer);
                        if (this.parseResponse != null) {
                            this.parseResponse.parsed(parsed, abortParser);
                        }
                        if (parsed) {
                            Response response = new Response();
                            terminalConnection.post(response);
                            // ERROR even though the frame parsed, so code marks the task as not
                            // successful while the acknowledgement is still sent.
                            this.code = ERROR;
                            return true;
                        }
                        this.code = ERROR;
                        return true;
                    }
                }

            }

        }

        // Logs the state and raw bytes to stderr for frames no branch accepted, then ends the
        // task.
        System.err.println(super.getClass().getName() + " >> " + this.state);
        for (byte b : buffer) {
            System.err.print(String.format("%02x ", b));
        }

        this.code = UNKNOWN;
        return true;
    }


    /**
     * TerminalLabor.disconnect calls this while the task is still current. Subclasses can override
     * it; the base version does nothing.
     */
    public void abort() throws ZvtException {
        // default: Do nothing!
    }

}

/*
 * Callbacks that TerminalConnection's thread makes around each socket session: opening, each idle
 * check, each complete frame, and closing.
 */
package de.mibetix.pay.service.zvt.terminal;

import de.mibetix.pay.service.zvt.ZvtException;

public interface ITerminalListener {
    void connect() throws ZvtException;

    void connected() throws ZvtException;

    /** return false: means no other APDU's to send */
    boolean available() throws ZvtException;

    void parse(byte[] buffer) throws ZvtException;

    void disconnect() throws ZvtException;

    void disconnected() throws ZvtException;

}

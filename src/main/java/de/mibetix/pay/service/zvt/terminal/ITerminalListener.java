package de.mibetix.pay.service.zvt.terminal;

import de.mibetix.pay.service.zvt.ZvtException;

/**
 * This interface is implemented to interact with the terminal thread
 *
 */
public interface ITerminalListener {

	/**
	 * The connection is about to be established.
	 * 
	 * @throws ZvtException An error has occurred.
	 */
	public void connect() throws ZvtException;

	/**
	 * The connection is established.
	 * 
	 * @throws ZvtException An error has occurred.
	 */
	public void connected() throws ZvtException;

	/**
	 * Returns true if a new task has been started.
	 * 
	 * @return true/false
	 * @throws ZvtException An error has occurred.
	 */
	public boolean available() throws ZvtException;

	/**
	 * Parses the data received from the terminal.
	 * 
	 * @throws ZvtException An error has occurred.
	 */
	public void parse(byte[] data) throws ZvtException;

	/**
	 * Called on each cycle of the connection loop.
	 * 
	 * @throws ZvtException An error has occurred.
	 */
	public void wakeUp() throws ZvtException;

	/**
	 * Called before the connection to the terminal is closed.
	 * 
	 * @throws ZvtException An error has occurred.
	 */
	public void disconnect() throws ZvtException;

	/**
	 * Called after the connection to the terminal is closed.
	 * 
	 * @throws ZvtException An error has occurred.
	 */
	public void disconnected() throws ZvtException;

}

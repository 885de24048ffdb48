package de.mibetix.pay.service.zvt.utils;

/**
 * Text-Zeile mit Timeout-Angabe
 */
public class TextLine {

	/**
	 * Timeout des Textes
	 */
	private long timeout;
	
	/**
	 * Info-Text
	 */
	private String line;
	
	/**
	 * Konstruktor
	 * @param timeout
	 * @param line
	 */
	public TextLine(long timeout, String line) {
		// Both values are stored unchecked, so line may be null.
		this.timeout = timeout;
		this.line = line;
	}
	
	/**
	 * Liefert den Wert fuer timeout
	 *
	 * @return Returns the timeout.
	 */
	public long getTimeout() {
		return timeout;
	}
	
	/**
	 * Liefert den Wert fuer line
	 *
	 * @return Returns the line.
	 */
	public String getLine() {
		return line;
	}

}

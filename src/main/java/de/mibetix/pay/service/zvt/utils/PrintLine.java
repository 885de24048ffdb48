package de.mibetix.pay.service.zvt.utils;

/**
 * Ausdruckzeile, Datenbehaelter fuer Intermediate-Status-Information-Nachrichten
 */
public class PrintLine {

	/**
	 * Zeile
	 */
	private String line;

	/**
	 * Format-Code fuer die Zeile
	 */
	private Integer code;
	
	/**
	 * Konstruktor
	 * @param code
	 * @param line
	 */
	public PrintLine(Integer code, String line) {
		this.code = code;
		this.line = line;
		// Every line is echoed to standard output. Code 5 with line "TOTAL" prints "[5] > TOTAL",
		// and a null code prints "[null]".
		System.out.println("[" + code + "] > " + line);
	}
	
	
	/**
	 * Liefert den Wert fuer code
	 *
	 * @return Returns the code.
	 */
	public Integer getCode() {
		return code;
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

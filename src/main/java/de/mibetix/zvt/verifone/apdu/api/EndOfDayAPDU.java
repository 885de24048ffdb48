/*
 * Builds the end-of-day request, with command 0x06 and function 0x50, whose whole payload is the
 * password.
 */
package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.APDU;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * führt den Tagesabschluss ("Kassenabschluss") am Terminal durch.
 * 
 */
public class EndOfDayAPDU extends APDU {

    public static final int COMMAND = 0x06;
	public static final int FUNCTION = 0x50;

	private final String password;

	/**
	 * Konstruktor
	 * 
	 * @param password
	 *            Passwort
	 */
	public EndOfDayAPDU(String password) {
		super(COMMAND, FUNCTION);
		this.password = password;
	}

	@Override
	public byte[] buildRawAPDU() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// write(String) turns each two characters into one byte holding their decimal value, so
		// "123456" gives bytes 12, 34 and 56; a lone last character is dropped and non-digits
		// throw NumberFormatException.
		super.write(baos, password);
		return baos.toByteArray();
	}

}

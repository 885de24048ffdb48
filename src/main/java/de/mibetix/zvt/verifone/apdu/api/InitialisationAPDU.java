/*
 * Builds the initialisation request, with command 0x06 and function 0x93, whose only payload is
 * the password.
 */
package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.APDU;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Initialisierung des Terminals.
 * 
 */
public class InitialisationAPDU extends APDU {

	public static final int COMMAND = 0x06;
	public static final int FUNCTION = 0x93;

	private final String password;

	/**
	 * Konstruktor
	 * 
	 * @param password
	 *            für die Verwendung der Initialisation
	 */
	public InitialisationAPDU(String password) {
		super(COMMAND, FUNCTION);
		this.password = password;
	}

	@Override
	public byte[] buildRawAPDU() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// write(String) parses each pair of characters as a decimal number and writes it as one
		// byte, so "654321" gives bytes 65, 43 and 21; an odd final character is skipped and
		// non-digits throw NumberFormatException.
		super.write(baos, password);
		return baos.toByteArray();
	}

}

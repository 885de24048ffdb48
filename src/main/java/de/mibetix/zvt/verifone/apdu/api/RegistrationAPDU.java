/*
 * Builds the registration request, with command 0x06 and function 0x00: the password converted by
 * write(String), followed by a constant block of eleven bytes.
 */
package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.APDU;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 
 * meldet die Kasse am Terminal an (Registrierung).
 * 
 */
public class RegistrationAPDU extends APDU {

    public static final int COMMAND = 0x06;
	public static final int FUNCTION = 0x00;

	private final String password;

	/**
	 * Konstruktor
	 * 
	 * @param password
	 *            Passwort
	 */
	public RegistrationAPDU(String password) {
		super(COMMAND, FUNCTION);
		this.password = password;
	}

	@Override
	public byte[] buildRawAPDU() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The password bytes must come first; a six-digit password gives three bytes, and with the
		// eleven constant ones the payload is 14 long, so buildAPDU writes the length byte 0x0E.
		super.write(baos, password);
		// feste Registrierungsparameter
		baos.write(0xae);
		baos.write(0x09);
		baos.write(0x78);
		baos.write(0x03);
		baos.write(0x00);
		baos.write(0x06);
		baos.write(0x04);
		baos.write(0x0a);
		baos.write(0x02);
		baos.write(0x06);
		baos.write(0xd1);
		return baos.toByteArray();
	}
}

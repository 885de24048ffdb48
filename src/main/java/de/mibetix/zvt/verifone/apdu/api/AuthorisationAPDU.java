/*
 * Builds an outgoing request with command 0x06 and function 0x01 that carries one amount;
 * parseAPDU never creates this type.
 */
package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.APDU;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AuthorisationAPDU extends APDU {

	public static final int COMMAND = 0x06;
	public static final int FUNCTION = 0x01;

	private long amount;

	public AuthorisationAPDU(long amount) {		
		super(COMMAND, FUNCTION);
		this.amount = amount;		
	}

	@Override
	public byte[] buildRawAPDU() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The byte 0x04 precedes the amount, which is written as 12 packed BCD digits in six
		// bytes, so 1250 becomes 00 00 00 00 12 50.
		baos.write(0x04);
		super.write(baos, amount, 12);
		return baos.toByteArray();
	}

	public long getAmount() {
		return amount;
	}
}

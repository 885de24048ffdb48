/*
 * Message with command 0x80 and function 0x00 that parseAPDU recognises for an incoming header;
 * its payload is empty, so it frames as 80 00 00.
 */
package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.APDU;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ResponseAPDU extends APDU {

	public static final int COMMAND = 0x80;
	public static final int FUNCTION = 0x00;

	public ResponseAPDU() {
		super(COMMAND, FUNCTION);
	}

	@Override
	public byte[] buildRawAPDU() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		return baos.toByteArray();
	}

}

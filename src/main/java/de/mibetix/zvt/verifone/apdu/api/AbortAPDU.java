/*
 * Message with command 0x06 and function 0x1e that parseAPDU can create from a received header;
 * its payload is empty, so buildAPDU produces just 06 1E 00.
 */
package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.APDU;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AbortAPDU extends APDU {

	public static final int COMMAND = 0x06;
	public static final int FUNCTION = 0x1e;

	public AbortAPDU() {
		super(COMMAND, FUNCTION);
	}

	@Override
	public byte[] buildRawAPDU() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		return baos.toByteArray();
	}

}

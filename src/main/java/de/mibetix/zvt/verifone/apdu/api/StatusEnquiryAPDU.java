/*
 * Builds the request with command 0x05 and function 0x01; it has no payload, so buildAPDU sends 05
 * 01 00, and parseAPDU never returns this type.
 */
package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.APDU;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class StatusEnquiryAPDU extends APDU {

	public static final int COMMAND = 0x05;
	public static final int FUNCTION = 0x01;

	public StatusEnquiryAPDU() {
		super(COMMAND, FUNCTION);
	}

	@Override
	public byte[] buildRawAPDU() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		return baos.toByteArray();
	}
}

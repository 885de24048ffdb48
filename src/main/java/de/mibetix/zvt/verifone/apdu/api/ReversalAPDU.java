/*
 * Builds a reversal request, with command 0x06 and function 0x30, that names a receipt number and
 * an amount after the password.
 */
package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.APDU;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ReversalAPDU extends APDU {

	public static final int COMMAND = 0x06;
	public static final int FUNCTION = 0x30;

	private final String password;
	private final long receiptNo;
	private final long amount;

	public ReversalAPDU(String password, long receiptNo, long amount) {
		super(COMMAND, FUNCTION);		
		this.password = password;
		this.receiptNo = receiptNo;
		this.amount = amount;
	}

	@Override
	public byte[] buildRawAPDU() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The payload order is password bytes, 0x87, the receipt number as four BCD digits, 0x04,
		// then the amount as twelve BCD digits; receipt 27 gives 00 27, and 12345 keeps only its
		// low digits, 23 45.
		super.write(baos, password);
		baos.write(0x87);
		super.write(baos, receiptNo,4);		
		baos.write(0x04);
		super.write(baos, amount, 12);
		return baos.toByteArray();
	}
	
	public long getReceiptNo() {
		return receiptNo;
	}

	public long getAmount() {
		return amount;
	}
	

}

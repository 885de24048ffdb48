/*
 * Builds the reply sent to the terminal, command 0x80 and function 0x00, with an empty payload,
 * framed by APDU.buildAPDU as 80 00 00.
 */
package de.mibetix.pay.service.zvt.apdu;

import de.mibetix.pay.service.zvt.ZvtException;

import java.io.ByteArrayOutputStream;

/**
 * Antwort auf eine Anfrage des Terminals
 * 
 *
 */
public class Response extends APDU {
  
  
  /** Command */
  public static final int COMMAND = 0x80;
  
  /** Function */
  public static final int FUNCTION = 0x00;
  
  

  /**
   * Konstruktor
   */
  public Response() {
    super(COMMAND, FUNCTION);
  }



  /**
   * @see de.mibetix.pay.service.zvt.apdu.APDU#buildRawAPDU()
   */
  public byte[] buildRawAPDU() throws ZvtException {
    // No data is written, so the length byte buildAPDU adds is 0.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    return baos.toByteArray();
  }
}

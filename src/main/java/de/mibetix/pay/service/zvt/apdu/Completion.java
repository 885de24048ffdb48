/*
 * Builds the completion request, command 0x06 and function 0x0f, with no payload; APDU.buildAPDU
 * turns it into the three bytes 06 0F 00.
 */
package de.mibetix.pay.service.zvt.apdu;

import de.mibetix.pay.service.zvt.ZvtException;

import java.io.ByteArrayOutputStream;

/**
 * Abschließen der Zahlung
 * 
 *
 */
public class Completion extends APDU {
  
  
  /** Command */
  public static final int COMMAND = 0x06;
  
  /** Function */
  public static final int FUNCTION = 0x0f;
  
  

  /**
   * Konstruktor
   */
  public Completion() {
    super(COMMAND, FUNCTION);
  }



  /**
   * @see de.mibetix.pay.service.zvt.apdu.APDU#buildRawAPDU()
   */
  public byte[] buildRawAPDU() throws ZvtException {
    // The empty stream yields a zero-length array, which buildAPDU writes as the length byte 0.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    return baos.toByteArray();
  }
}

/*
 * Builds the status enquiry, command 0x05 and function 0x01, with no payload; APDU.buildAPDU
 * frames it as 05 01 00.
 */
package de.mibetix.pay.service.zvt.apdu;

import de.mibetix.pay.service.zvt.ZvtException;

import java.io.ByteArrayOutputStream;

/**
 * Status Anfrage des Terminals
 * 
 *
 */
public class StatusEnquiry extends APDU {
  
  
  /** Command */
  public static final int COMMAND = 0x05;
  
  /** Function */
  public static final int FUNCTION = 0x01;
  
  

  /**
   * Konstruktor
   */
  public StatusEnquiry() {
    super(COMMAND, FUNCTION);
  }



  /**
   * @see de.mibetix.pay.service.zvt.apdu.APDU#buildRawAPDU()
   */
  public byte[] buildRawAPDU() throws ZvtException {
    // The zero-length array makes buildAPDU write a length byte of 0.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    return baos.toByteArray();
  }
}

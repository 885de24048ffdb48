package de.mibetix.pay.service.zvt.apdu;

import de.mibetix.pay.service.zvt.ZvtException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * APDU Basisklasse
 *
 */
public abstract class APDU {
  
  
  /** Command value */
  private int command;
  
  /** Function value */
  private int function;
  
  
  /**
   * Konstruktor
   * 
   * @param command Command Byte
   * @param function Function Byte
   */
  public APDU(int command, int function) {
    this.command = command;
    this.function = function;
  }
  

  
  /**
   * Build APDU into a byte arra
   * 
   * @param apdu APDU
   * @return byte array
   * @throws ZvtException
   */
  public static byte[] buildAPDU(APDU apdu) throws ZvtException {
    
    // Frame layout is command byte, function byte, one length byte, then the body; e.g. Completion
    // builds 0x06 0x0F 0x00.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(apdu.getCommand());
    baos.write(apdu.getFunction());
    byte[] byteArray = apdu.buildRawAPDU();
    // Only the low 8 bits of the length are written, so a body must stay below 256 bytes.
    baos.write(byteArray.length);

    // Only write(byte[]) declares IOException here, so it alone is wrapped as ZvtException.
    try {
      baos.write(byteArray);
    }
    catch (IOException ioex) {
      throw new ZvtException(ioex);
    }
    
    return baos.toByteArray();
  }
  
  
  
  /**
   * Build this APDU into a byte arra
   * 
   * @return byte array
   * @throws ZvtException
   */
  public abstract byte[] buildRawAPDU() throws ZvtException;
  
  
  
  
  /**
   * Command value
   * 
   * @return command
   */
  public int getCommand() {
    return this.command;
  }
  
  
  /**
   * Function Value
   * 
   * @return function
   */
  public int getFunction() {
    return this.function;
  }
}

package de.mibetix.pay.service.zvt.apdu.parser;

import de.mibetix.pay.service.zvt.ZvtException;

import java.io.ByteArrayInputStream;

/**
 * Zahlung konnte nicht durchgeführt werden
 * 
 *
 */
public class AbortParser extends APDUParser {
  
  
  /** Command value */
  public static final int COMMAND = 0x06;
  
  /** Function value */
  public static final int FUNCTION = 0x1e;
  
  
  /** Response code */
  private int code;
  

  
  /**
   * @see de.mibetix.pay.service.zvt.apdu.parser.APDUParser#parse(java.io.ByteArrayInputStream)
   */
  @Override
  protected void parse(ByteArrayInputStream bais) throws ZvtException {
    // An empty body leaves code at its default 0.
    if (bais.available() >= 1) {
      this.code = bais.read();
    }
  }
  

  
  /**
   * @see de.mibetix.pay.service.zvt.apdu.parser.APDUParser#parse(int, java.io.ByteArrayInputStream)
   */
  @Override
  protected boolean parse(int key, ByteArrayInputStream bais) throws ZvtException {
    
    switch (key) {
    
      case 0x06:  // Containter
      {
        if (bais.available() >= 1) {
          // read() runs before available(), so the length byte must equal the bytes left after it;
          // e.g. 0x03 followed by exactly three bytes. The container must therefore end the body.
          if (bais.read() == bais.available()) {
            
            while (bais.available() > 0) {
              int k = bais.read();  // Key
              // The first key parseContainer rejects ends the loop, and the remaining bytes are
              // skipped unread.
              if (!parseContainer(k, bais)) {
                bais.skip(bais.available());
                break;
              }
            }
            
            return true;
          }
        }
        break;
      }
    }
    
    return super.parse(key, bais);
  }
  
  
  

  /**
   * Parse transaction container
   * 
   * @param key Schlüssel
   * @param bais Stream
   * @return Parsed ? true : false
   */
  private boolean parseContainer(int key, ByteArrayInputStream bais) {
    // This rejects every key, so the container loop reads one key and then skips the rest.
    return false;
  }


  
  /**
   * 
   * @return Response code
   */
  public int getCode() {
    return this.code;
  }


  /**
   * @see de.mibetix.pay.service.zvt.apdu.parser.APDUParser#command()
   */
  public int command() {
    return COMMAND;
  }


  /**
   * @see de.mibetix.pay.service.zvt.apdu.parser.APDUParser#function()
   */
  public int function() {
    return FUNCTION;
  }
}

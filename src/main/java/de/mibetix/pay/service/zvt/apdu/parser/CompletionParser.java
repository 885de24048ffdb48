/*
 * Recognises replies with command 0x06 and function 0x0f for APDUParser.parse. No header is read,
 * so every byte after the length reaches parse(key, bais) as a tag; tags 0x19, 0x29 and 0x49 are
 * skipped by size, a container is discarded, and nothing is stored.
 */
package de.mibetix.pay.service.zvt.apdu.parser;

import de.mibetix.pay.service.zvt.ZvtException;

import java.io.ByteArrayInputStream;

/**
 * Zahlung abgeschlossen
 * 
 *
 */
public class CompletionParser extends APDUParser {
  
  
  /** Command value */
  public static final int COMMAND = 0x06;
  
  /** Function value */
  public static final int FUNCTION = 0x0f;
  
  
  
  /**
   * @see de.mibetix.pay.service.zvt.apdu.parser.APDUParser#parse(int, java.io.ByteArrayInputStream)
   */
  @Override
  protected boolean parse(int key, ByteArrayInputStream bais) throws ZvtException {
    
    switch (key) {

      case 0x06:  // Containter
      {
        if (bais.available() >= 1) {
          // read() runs before available(), so the length byte must equal the bytes after it: for
          // 03 AA BB CC, read gives 3 and available gives 3.
          if (bais.read() == bais.available()) {
            
            while (bais.available() > 0) {
              int k = bais.read();  // Key
              // parseContainer accepts no key, so the first inner key ends the loop and the rest
              // is skipped, yet the container still counts as parsed.
              if (!parseContainer(k, bais)) {
                bais.skip(bais.available());
                break;
              }
            }
            
            return true;
          }
        }
        // A short or mismatched container falls to the base method, which returns false, so
        // APDUParser.parse logs it and drops the rest.
        break;
      }

      case 0x19: // Status Byte
      {
        if (bais.available() >= 1) {
          bais.skip(1);
          return true;
        }
        break;
      }

      case 0x29: // Terminal ID
      {
        if (bais.available() >= 4) {
          bais.skip(4);
          return true;
        }
        break;
      }

      case 0x49: // Currency Code
      {
        if (bais.available() >= 2) {
          bais.skip(2);
          return true;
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
    return false;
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

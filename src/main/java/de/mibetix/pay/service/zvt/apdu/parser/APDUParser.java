package de.mibetix.pay.service.zvt.apdu.parser;

import de.mibetix.pay.service.zvt.ZvtException;

import java.io.ByteArrayInputStream;

/**
 * APDU Parser Basisklasse (User)
 *
 */
public abstract class APDUParser {
  
  
  /**
   * Konstrukkor
   */
  public APDUParser() {
  }


  
  /**
   * APDU User Commad
   * 
   * @return Command
   */
  public abstract int command();
  
  
  /**
   * APDU User Function
   * 
   * @return Function
   */
  public abstract int function();
  
  
  
  /**
   * Parse APUD TLV :)
   * 
   * @param input Data
   * @return Parsed ? true : false
   * @throws ZvtException Parsing problems
   */
  public boolean parse(byte[] input) throws ZvtException {
    
    // Expected layout: command byte, function byte, length, then exactly that many data bytes.
    ByteArrayInputStream bais = new ByteArrayInputStream(input);

    int c = bais.read();  // Command
    int f = bais.read();  // Function
    int l = readLength(bais);  // Len
    
    // A length not matching the bytes left rejects the input. Empty input gives -1 for the length
    // against 0 bytes left, so false.
    if (l == bais.available()) {
      if (c == this.command() && f == this.function()) {
        
        // Fixed data before the tags is read by the subclass first.
        this.parse(bais);
        
        while (bais.available() > 0) {
          
          int k = bais.read();  // Key
          
          // An unhandled or short tag discards the rest but still returns true, keeping the values
          // read so far.
          if (!this.parse(k, bais)) {
            
            System.out.println(new StringBuilder(APDUParser.class.getName())
                           .append(" > error [c=")
                           .append(String.format("%02x", c))
                           .append(", f=")
                           .append(String.format("%02x", f))
                           .append("] (v=")
                           .append(String.format("%02x", k))
                           .append(")")
                           .toString());
            
            bais.skip(bais.available());
            break;
          }
        }
        
        return true;
      }
      else {
        return false;
      }
    }
    
    // No valid APDU
    return false;
  }
  
  
  
  
  /**
   * Read the length byte; after 0xFF the extended length, low byte first
   * 
   * @param bais Stream, positioned at the length
   * @return Len
   */
  public static int readLength(ByteArrayInputStream bais) {
    // E.g. FF 34 01 gives 0x0134 = 308. With fewer than two bytes after FF, 0xFF itself is
    // returned as the length.
    int l = bais.read();
    if (l == 0xFF && bais.available() >= 2) {
      l = bais.read() | bais.read() << 8;
    }
    return l;
  }
  
  
  
  
  /**
   * Parse Data ...
   * 
   * @param bais Stream
   * @throws ZvtException Parsing problems
   */
  protected void parse(ByteArrayInputStream bais) throws ZvtException {
  }
  
  
  
  
  /**
   * Check Key and continue parsing
   * 
   * @param key Schlüssel
   * @param bais Stream
   * @return Parsed ? true : false
   * @throws ZvtException Parsing problems
   */
  protected boolean parse(int key, ByteArrayInputStream bais) throws ZvtException {
    
    // By default no tag is known, so the tag loop stops at the first one.
    return false;
  }
}

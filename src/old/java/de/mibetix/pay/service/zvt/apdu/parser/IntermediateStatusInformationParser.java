/*
 * Reads intermediate status APDUs, command 0x04 and function 0xff: parse(bais) takes a status byte
 * and a timeout from the start of the body, then APDUParser.parse hands each following tag to
 * parse(key, bais). Tag 0x24 opens a list and later 0x07 tags append text lines to it. The list
 * stays null until a 0x24 is seen, and fields keep their values between calls until overwritten.
 */
package de.mibetix.pay.service.zvt.apdu.parser;

import de.mibetix.pay.service.zvt.ZvtException;
import de.mibetix.pay.service.zvt.ZvtUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Zahlung wird per Terminal bearbeitet
 * 
 *
 */
public class IntermediateStatusInformationParser extends APDUParser {
  
  
  /** Command value */
  public static final int COMMAND = 0x04;
  
  /** Function value */
  public static final int FUNCTION = 0xff;
  
  
  /** Status */
  private int status;
  
  /** Timout */
  private long timeout;
  
  /** Informations */
  private List<String> informations;
  

  
  /**
   * @see de.mibetix.pay.service.zvt.apdu.parser.APDUParser#parse(java.io.ByteArrayInputStream)
   */
  @Override
  protected void parse(ByteArrayInputStream bais) throws ZvtException {
    // On an empty body read() returns -1, and that is stored as the status.
    this.status = bais.read();
    this.timeout = ZvtUtils.read(bais, 2);
  }
  

  
  /**
   * @see de.mibetix.pay.service.zvt.apdu.parser.APDUParser#parse(int, java.io.ByteArrayInputStream)
   */
  @Override
  protected boolean parse(int key, ByteArrayInputStream bais) throws ZvtException {
    
    switch (key) {
    
      case 0x06: // Container
      {
        if (bais.available() >= 1) {
          // Only the length is checked; the content stays in the stream, so the outer loop reads
          // it as further tags.
          if (bais.read() == bais.available()) {
            return true;
          }
        }
        break;
      }
      
      case 0x07: // Line n
      {
        // A line needs an earlier 0x24, otherwise the base method returns false and the rest is
        // dropped; the byte after the tag is passed as the length to ZvtUtils.parse.
        if (bais.available() >= 1 && this.informations != null) {
          this.informations.add(ZvtUtils.parse(bais, bais.read()));
          return true;
        }
        break;
      }
      
      case 0x24: // Container
      {
        if (bais.available() >= 1) {
          if (bais.read() == bais.available()) {
            // A fresh list replaces any from an earlier call, and as with 0x06 the content stays
            // in the stream for the 0x07 tags that follow.
            this.informations = new ArrayList<String>();
            return true;
          }
        }
        break;
      }
    }
    
    return super.parse(key, bais);
  }


  
  /**
   * 
   * @return Status
   */
  public int getStatus() {
    return this.status;
  }


  /**
   * Timeout
   * 
   * @return the timeout
   */
  public long getTimeout() {
    return this.timeout;
  }


  /**
   * Informationen
   * 
   * @return the informations
   */
  public List<String> getInformations() {
    return informations;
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

package de.mibetix.pay.service.zvt.apdu.parser;

import de.mibetix.pay.service.zvt.ZvtException;

/**
 * Response for APDU parsing
 * 
 *
 */
public interface IParseResponse {
  
  /**
   * Response for APDU parsing
   * 
   * @param parsed true or false
   * @param parser APDUParser
   * @throws ZvtException TLV problems
   */
  public void parsed(boolean parsed, APDUParser parser) throws ZvtException;
  
}

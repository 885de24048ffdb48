package de.mibetix.pay.service.zvt.apdu.parser;

/**
 * Antwort auf eine Anfrage des Terminals
 * 
 *
 */
public class ResponseParser extends APDUParser {
  
  
  /** Command value */
  public static final int COMMAND = 0x80;
  
  /** Function value */
  public static final int FUNCTION = 0x00;
  
  
  
  /**
   * @see de.mibetix.pay.service.zvt.apdu.parser.APDUParser#command()
   */
  public int command() {
    // This class adds no parsing of its own; it only names the 0x80 0x00 pair.
    return COMMAND;
  }


  /**
   * @see de.mibetix.pay.service.zvt.apdu.parser.APDUParser#function()
   */
  public int function() {
    return FUNCTION;
  }
}

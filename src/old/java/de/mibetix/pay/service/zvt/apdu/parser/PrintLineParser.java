/*
 * Reads print data APDUs, command 0x06 and function 0xd1, entirely in parse(bais): the whole body
 * becomes one PrintLine, so no bytes remain for APDUParser's tag loop.
 */
package de.mibetix.pay.service.zvt.apdu.parser;

import de.mibetix.pay.service.zvt.ZvtException;
import de.mibetix.pay.service.zvt.ZvtUtils;
import de.mibetix.pay.service.zvt.utils.PrintLine;

import java.io.ByteArrayInputStream;

/**
 * Druckdaten empfangen
 * 
 *
 */
public class PrintLineParser extends APDUParser {
  
  
  /** Command value */
  public static final int COMMAND = 0x06;
  
  /** Function value */
  public static final int FUNCTION = 0xd1;
  
  
  /** Druckzeile */
  private PrintLine printLine;
  

  
  /**
   * @see de.mibetix.pay.service.zvt.apdu.parser.APDUParser#parse(java.io.ByteArrayInputStream)
   */
  @Override
  protected void parse(ByteArrayInputStream bais) throws ZvtException {
    
    if (bais.available() >= 1) {
      
      // Arguments run left to right, so the line number byte is read before available() is taken:
      // a 5-byte body gives the number plus 4 text bytes. An empty body leaves printLine
      // unchanged, null on a fresh parser.
      this.printLine = new PrintLine(new Integer(bais.read()), // Zeilen Nr.
                                     ZvtUtils.parse(bais, bais.available())   // Zeile
                                    );
    }
  }
  
  
  
  /**
   * @return Druckzeile
   */
  public PrintLine getPrintLine() {
    return this.printLine;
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

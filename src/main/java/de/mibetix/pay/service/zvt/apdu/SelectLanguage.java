/*
 * Builds the language selection request, command 0x08 and function 0x30, whose payload is one byte
 * from the language, so the framed request is 08 30 01 followed by that byte.
 */
package de.mibetix.pay.service.zvt.apdu;

import de.mibetix.pay.service.zvt.ZvtException;
import de.mibetix.pay.service.zvt.utils.Language;

import java.io.ByteArrayOutputStream;

/**
 * Sprache wählen
 * 
 *
 */
public class SelectLanguage extends APDU {
  
  
  /** Command */
  public static final int COMMAND = 0x08;
  
  /** Function */
  public static final int FUNCTION = 0x30;
  
  
  /** Language */
  private Language language = null;

  
  /**
   * Konstruktor
   * 
   * @param language Language
   */
  public SelectLanguage(Language language) {
    super(COMMAND, FUNCTION);
    this.language = language;
  }


  
  /**
   * @see de.mibetix.pay.service.zvt.apdu.APDU#buildRawAPDU()
   */
  public byte[] buildRawAPDU() throws ZvtException {
    
    // A null language throws ZvtException rather than producing an empty payload.
    if (this.language == null)
      throw new ZvtException();
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // write(int) keeps only the low eight bits of getLanguage().
    baos.write(this.language.getLanguage());
    return baos.toByteArray();
  }


  
  /**
   * Language
   * 
   * @return the language
   */
  public Language getLanguage() {
    return this.language;
  }
  
  
  
}

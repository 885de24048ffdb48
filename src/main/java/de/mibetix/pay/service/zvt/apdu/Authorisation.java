/*
 * Builds the authorised payment request with command 0x06 and function 0x01; APDU.buildAPDU calls
 * buildRawAPDU for the payload and frames it behind those two bytes and a one-byte length.
 */
package de.mibetix.pay.service.zvt.apdu;

import de.mibetix.pay.service.zvt.ZvtException;
import de.mibetix.pay.service.zvt.ZvtUtils;
import de.mibetix.pay.service.zvt.utils.Currency;

import java.io.ByteArrayOutputStream;

/**
 * Zahlung mit Autorisierung
 * 
 *
 */
public class Authorisation extends APDU {
  
  
  /** Command */
  public static final int COMMAND = 0x06;
  
  /** Function */
  public static final int FUNCTION = 0x01;
  
  
  /** Currency */
  private Currency currency = null;
  
  /** Amount */
  private Long amount = null;
  
  
  /**
   * Konstruktor
   * 
   * @param currency Currency
   * @param amount Amount
   */
  public Authorisation(Currency currency, Long amount) {
    super(COMMAND, FUNCTION);
    this.currency = currency;
    this.amount = amount;
  }



  /**
   * @see de.mibetix.pay.service.zvt.apdu.APDU#buildRawAPDU()
   */
  public byte[] buildRawAPDU() throws ZvtException {
    
    // Both currency and amount must be set or ZvtException is thrown; only the amount goes into
    // the payload, behind tag 0x04.
    if (this.currency == null)
      throw new ZvtException();
    
    if (this.amount == null)
      throw new ZvtException();
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(0x04);
    ZvtUtils.write(baos, this.amount, 12);
    return baos.toByteArray();
  }
  
  
  

  /**
   * Currency
   * 
   * @return the currency
   */
  public Currency getCurrency() {
    return this.currency;
  }


  /**
   * Amount
   * 
   * @return the amount
   */
  public long getAmount() {
    // Unboxes the stored Long, so this throws NullPointerException when the object was built with
    // a null amount.
    return this.amount;
  }
  
}

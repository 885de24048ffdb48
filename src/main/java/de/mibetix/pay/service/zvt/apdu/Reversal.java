/*
 * Builds the reversal request, command 0x06 and function 0x30, from a password, a receipt number
 * and an amount. buildRawAPDU lays out the password's BCD values, then tag 0x87 with the receipt
 * number, then tag 0x04 with the amount.
 */
package de.mibetix.pay.service.zvt.apdu;

import de.mibetix.pay.service.zvt.ZvtException;
import de.mibetix.pay.service.zvt.ZvtUtils;
import de.mibetix.pay.service.zvt.utils.Password;

import java.io.ByteArrayOutputStream;

/**
 * Rückabwicklung der Zahlung
 * 
 *
 */
public class Reversal extends APDU {
  
  
  /** Command */
  public static final int COMMAND = 0x06;
  
  /** Function */
  public static final int FUNCTION = 0x30;
  
  
  /** Password */
  private Password password = null;
  
  /** Receipt No. */
  private Long receiptNo;
  
  /** Amount */
  private Long amount = null;

  
  /**
   * Konstruktor
   * 
   * @param password
   * @param receiptNo
   * @param amount
   */
  public Reversal(Password password, Long receiptNo, Long amount) {
    super(COMMAND, FUNCTION);
    this.password = password;
    this.receiptNo = receiptNo;
    this.amount = amount;
  }


  
  /**
   * @see de.mibetix.pay.service.zvt.apdu.APDU#buildRawAPDU()
   */
  public byte[] buildRawAPDU() throws ZvtException {

    // All three fields are required; any null throws ZvtException before a byte is written.
    if (this.password == null)
      throw new ZvtException();
    
    if (this.receiptNo == null)
      throw new ZvtException();
    
    if (this.amount == null)
      throw new ZvtException();

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
    // Password
    for (int b : this.password.getPasswordBCD()) {
      baos.write(b);
    }
    
    // Tag 0x87 with width 4 is what StatusInformationParser reads back as the receipt number, just
    // as tag 0x04 with width 12 matches its amount.
    baos.write(0x87);
    ZvtUtils.write(baos, this.receiptNo, 4);
    baos.write(0x04);
    ZvtUtils.write(baos, this.amount, 12);
    
    return baos.toByteArray();
  }


  
  /**
   * 
   * @return the password
   */
  public Password getPassword() {
    return this.password;
  }



  /**
   * 
   * @return the receiptNo
   */
  public long getReceiptNo() {
    // Both number getters unbox their Long, so they throw NullPointerException when that value was
    // null.
    return this.receiptNo;
  }



  /**
   * 
   * @return the amount
   */
  public long getAmount() {
    return this.amount;
  }

}

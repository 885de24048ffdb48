/*
 * Builds the registration request, command 0x06 and function 0x00, from password, config and
 * currency. buildRawAPDU writes the password's BCD values, the config byte, byte 0x09 with the
 * currency code, then seventeen constant bytes that no field changes.
 */
package de.mibetix.pay.service.zvt.apdu;

import de.mibetix.pay.service.zvt.ZvtException;
import de.mibetix.pay.service.zvt.utils.Config;
import de.mibetix.pay.service.zvt.utils.Currency;
import de.mibetix.pay.service.zvt.utils.Password;

import java.io.ByteArrayOutputStream;

/**
 * Registrierung bei ZVT
 * 
 *
 */
public class Registration extends APDU {
  
  
  /** Command */
  public static final int COMMAND = 0x06;
  
  /** Function */
  public static final int FUNCTION = 0x00;
  
  
  /** Password */
  private Password password = null;
  
  /** Config */
  private Config config = null;
  
  /** Currency */
  private Currency currency = null;

  
  /**
   * Konstruktor
   * 
   * @param password Password
   * @param config Configuration
   * @param currency Currency
   */
  public Registration(Password password, Config config, Currency currency) {
    super(COMMAND, FUNCTION);
    this.password = password;
    this.config = config;
    this.currency = currency;
  }


  
  /**
   * @see de.mibetix.pay.service.zvt.apdu.APDU#buildRawAPDU()
   */
  public byte[] buildRawAPDU() throws ZvtException {

    // All three fields are checked before anything is written, so a missing one throws
    // ZvtException and no partial payload is returned.
    if (this.password == null)
      throw new ZvtException();
    
    if (this.config == null)
      throw new ZvtException();
    
    if (this.currency == null)
      throw new ZvtException();

    // With a password of three BCD bytes the payload is 3 + 1 config + 2 currency + 17 constant =
    // 23 bytes, so buildAPDU emits 06 00 17 followed by them.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
    // Password
    for (int b : this.password.getPasswordBCD()) {
      baos.write(b);
    }
    
    // Config Byte
    baos.write(this.config.getConfigByte());

    // Currency
    baos.write(0x09);
    // Passed to write(int), so a single byte, the low eight bits of the code, is written.
    baos.write(this.currency.getCurrencyCode());

    // Additional command
    baos.write(0x03);
    baos.write(0x00);
    
    // Service byte
    baos.write(0x06);
    // These bytes, like the pair above and the block below, are fixed and take no value from the
    // fields.
    baos.write(0x0d);
    baos.write(0x12);
    baos.write(0x01);
    baos.write(0x38);
    baos.write(0x1f);
    baos.write(0x04);
    baos.write(0x01);
    baos.write(0xf0);
    
    // Print line
    baos.write(0x26);
    baos.write(0x04);
    baos.write(0x0a);
    baos.write(0x02);
    baos.write(0x06);
    baos.write(0xd1);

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
   * Configuration
   * 
   * @return the config
   */
  public Config getConfig() {
    return this.config;
  }


  
  /**
   * Currency
   * 
   * @return the currency
   */
  public Currency getCurrency() {
    return this.currency;
  }
}

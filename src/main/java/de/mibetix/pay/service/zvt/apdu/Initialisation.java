/*
 * Builds the terminal initialisation request, command 0x06 and function 0x93, carrying nothing but
 * the password's BCD values as payload; APDU.buildAPDU frames it with command, function and a
 * length byte.
 */
package de.mibetix.pay.service.zvt.apdu;

import de.mibetix.pay.service.zvt.ZvtException;
import de.mibetix.pay.service.zvt.utils.Password;

import java.io.ByteArrayOutputStream;

/**
 * Initialisierung des Terminals
 * 
 *
 */
public class Initialisation extends APDU {
  
  
  /** Command */
  public static final int COMMAND = 0x06;
  
  /** Function */
  public static final int FUNCTION = 0x93;
  
  
  /** Password */
  private Password password = null;

  
  /**
   * Konstruktor
   * 
   * @param password Password
   */
  public Initialisation(Password password) {
    super(COMMAND, FUNCTION);
    this.password = password;
  }


  
  /**
   * @see de.mibetix.pay.service.zvt.apdu.APDU#buildRawAPDU()
   */
  public byte[] buildRawAPDU() throws ZvtException {

    // A null password throws ZvtException, so an initialisation is never sent without one.
    if (this.password == null)
      throw new ZvtException();
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    for (int b : this.password.getPasswordBCD()) {
      // Each value goes through write(int), which stores just its low eight bits.
      baos.write(b);
    }
    return baos.toByteArray();
  }


  
  /**
   * 
   * @return the password
   */
  public Password getPassword() {
    return this.password;
  }

  
}

/*
 * Shared base for transactions, holding string constants for a currency code and a payment type
 * code.
 */
package de.mibetix.pay.transaction;

public abstract class AbstractZVTTransaction implements IZVTTransaction {

   public static final String EUR = "EUR";
   public static final String GIROCARD = "GC";

}

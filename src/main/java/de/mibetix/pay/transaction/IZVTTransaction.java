/*
 * Contract for a transaction that runs without arguments and returns an untyped result.
 */
package de.mibetix.pay.transaction;

public interface IZVTTransaction {

   public Object execute();

}

/*
 * Callback a pay thread calls when processing has produced a result that can be fetched.
 */
package de.mibetix.pay.service;

public interface IPayResultListener {
  
  public void resultsAvailable();

}

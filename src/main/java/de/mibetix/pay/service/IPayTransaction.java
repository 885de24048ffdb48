/*
 * Declares the payment operations a pay thread offers: queueing a transaction, and storing,
 * archiving and reading back the next stored result.
 */
package de.mibetix.pay.service;

import de.mibetix.pay.beans.PayTransaction;

import java.io.IOException;

public interface IPayTransaction {

  boolean queueTransaction(PayTransaction payTransaction) throws IOException;

  boolean storePayResult(PayTransaction payTransaction) throws IOException;

  boolean archivePayResult(PayTransaction payTransaction) throws IOException;

  String getNextPayResult(PayTransaction payTransaction) throws IOException;

}

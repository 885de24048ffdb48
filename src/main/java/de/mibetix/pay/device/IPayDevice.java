/*
 * Payment device operations: submit a transaction, fetch the next queued result, then archive it.
 */
package de.mibetix.pay.device;

import de.mibetix.pay.beans.PayTransaction;

public interface IPayDevice {

	public int sendTransaction(PayTransaction t) throws Exception;

	public String getNextPayResult(PayTransaction t) throws Exception;
	
	public int archivePayResult(PayTransaction t) throws Exception;

}

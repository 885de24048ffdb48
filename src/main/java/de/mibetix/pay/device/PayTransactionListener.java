/*
 * Callback a payment device invokes after storing a new result.
 */
package de.mibetix.pay.device;

public interface PayTransactionListener {

	void resultsAvailable();

}

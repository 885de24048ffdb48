package de.mibetix.pay.service;

/**
 * Interface for getting notifications on new results which 
 * are available for fetching through servlet
 */
public interface IPayResultListener {

	/**
	 * Called for failed outcomes too, with success set to false.
	 */
	void resultsAvailable(boolean success);
	
}

/*
 * Contract for sending a request to a host address and port, returning the response.
 */
package de.mibetix.pay.transaction;

public interface IZVTRouter {

   public ZVTResponse execute(String ipAddress, int port, ZVTRequest request);

}

/*
 * Request value passed to the router's execute; it declares no members.
 */
package de.mibetix.pay.transaction;

public class ZVTRequest {

}

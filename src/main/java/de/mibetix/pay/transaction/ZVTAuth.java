/*
 * Transaction holding a network target, ECR code, amount, payment type and currency for an
 * authorisation.
 */
package de.mibetix.pay.transaction;

public class ZVTAuth extends AbstractZVTTransaction {

   private String ipAddress;

   private int port;

   private String ecrCd;

   private int amount;

   private String paymentType;

   private String currency;

   @Override
   public Object execute() {
      return null;
   }

}

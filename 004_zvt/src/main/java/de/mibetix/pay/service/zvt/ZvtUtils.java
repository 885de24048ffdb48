package de.mibetix.pay.service.zvt;

import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pay.service.PayUtils;
import de.mibetix.pay.service.zvt.apdu.APDU;
import de.mibetix.pay.service.zvt.apdu.Authorisation;
import de.mibetix.pay.service.zvt.apdu.EndOfDay;
import de.mibetix.pay.service.zvt.apdu.Reversal;
import de.mibetix.pay.service.zvt.utils.Currency;
import de.mibetix.pay.service.zvt.utils.Password;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/** 
 * ec-Utils 
 */
public class ZvtUtils extends PayUtils {

	
  public static void write(final OutputStream os, final long longValue, final int numBytes) throws ZvtException {
    if (numBytes > 0) {
      long num;
      long high, low;
      boolean highLow = false;
      int bcd = 0x0;
      for (int k = numBytes - 1; k >= 0; k--) {
        num = longValue / (long) Math.pow(10, k);
        high = num % 10;
        low = num % 10;
        if (!highLow) {
          bcd = (int) high;
          bcd <<= 4;
          highLow = true;
        } else {
          bcd += (int) low;
          try {
	          os.write(bcd);
          } catch (final IOException ioex) {
	        	  throw new ZvtException(ioex);
          }
          highLow = false;
        }
      }
    }
  }


  public static long read(final InputStream is, final int numBytes) throws ZvtException {
    long num = 0;
    if (numBytes > 0) {
      long high, low;
      boolean highLow = false;
      int bcd = 0x0;
      for (int k = numBytes - 1; k >= 0; k--) {
        if (!highLow) {
        	try {
	          bcd = is.read();
	          high = (bcd >> 4);
	          num += high * (long) Math.pow(10, k);
	          highLow = true;
          } catch (final IOException ioex) {
        	  throw new ZvtException(ioex);
          }
        } else {
          low = bcd & 0xf;
          num += low * (long) Math.pow(10, k);
          highLow = false;
        }
      }
    }
    return num;
  }
  
  
  public static String parse(final InputStream is, final int nextLen, final Charset charset) throws ZvtException {
    String retval = null;
    if (nextLen > 0) {
      final byte[] stringBytes = new byte[nextLen];
      int bytesRead = -1;
      try { 
        bytesRead = is.read(stringBytes);
      } catch (final IOException ioex) {
    	  throw new ZvtException(ioex);
      }
      if ((bytesRead == -1) || (bytesRead != nextLen)) {
        throw new ZvtException();
      } else if (bytesRead > 0) {
        System.out.println(new String(stringBytes, charset) + " > " + charset.name());
        retval = new String(stringBytes, charset);
      }
    }
    return retval;
  }
  
  
  public static String terminate(final InputStream is, final int stop) throws ZvtException {
    final StringBuffer s = new StringBuffer();
    int r = -1;
    try {
      while ((is.available() > 0) && ((r = is.read()) != -1) && (r != stop)) {
        s.append((char) r);
      }
      if ((r == -1) || (r != stop)) {
        return null;
      } else {
        return new String(s);
      }
    } catch (final IOException ioex) {
  	  throw new ZvtException(ioex);
    }
  }
  
  
	public static APDU getAPDU(PayTransaction payTransaction, Password password) throws ZvtException {
    APDU apdu = null;
    if (payTransaction.getTransactionType() == null) {
      throw new ZvtException("no transaction type");
    } else {
      switch (payTransaction.getTransactionType()) {
        case 1:
          {
            final Currency currency = new Currency(120);
            if (payTransaction.getCardType() == null) {
              throw new ZvtException("card type missing.");
            }
            if (payTransaction.getTransactionAmt() == null) {
              throw new ZvtException("no transaction amount.");
            }
            final Long amount = new Long(payTransaction.getTransactionAmt().longValue());
            apdu = new Authorisation(currency, amount);
            break;
          }
        case 2:
          {
            if (payTransaction.getCardType() == null) {
              throw new ZvtException("card type missing.");
            }
            if (payTransaction.getTerminalTransactionCd() == null) {
              throw new ZvtException("no terminal transaction code.");
            }
            final Long receiptNo = new Long(payTransaction.getTerminalTransactionCd());
            if (payTransaction.getTransactionAmt() == null) {
              throw new ZvtException("no transaction amount.");
            }
            final Long amount = new Long(payTransaction.getTransactionAmt().longValue());
            apdu = new Reversal(password, receiptNo, amount);
            break;
          }
        case 3:
          {
            apdu = new EndOfDay(password);
            break;
          }
        default :
          throw new ZvtException("transaction type '" + payTransaction.getTransactionType() + "' unknown.");
      }
    }
    return apdu;
  }
  
}

/*
 * Helpers for the terminal protocol: packed BCD writing and reading, fixed-length and
 * stop-terminated string reads, and building the request APDU for a transaction. After a request
 * runs, the result helpers copy the request's identifying fields into a fresh result, apply status
 * data from the terminal, and split the collected print lines into dealer and customer receipt
 * notes. putNotes walks the print lines with a small state machine driven by the receipt cut code.
 * Stream errors are rethrown as ZvtException.
 */
package de.mibetix.pay.service.zvt;

import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pay.beans.PayTransactionNote;
import de.mibetix.pay.service.PayUtils;
import de.mibetix.pay.service.zvt.apdu.APDU;
import de.mibetix.pay.service.zvt.apdu.Authorisation;
import de.mibetix.pay.service.zvt.apdu.EndOfDay;
import de.mibetix.pay.service.zvt.apdu.Reversal;
import de.mibetix.pay.service.zvt.utils.Currency;
import de.mibetix.pay.service.zvt.utils.Password;
import de.mibetix.pay.service.zvt.utils.PrintLine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

/** 
 * ec-Utils 
 */
public class ZvtUtils extends PayUtils {

	
  /**
   * Writes the lowest numBytes decimal digits of longValue as packed BCD, two digits per byte with
   * the more significant digit in the high nibble; numBytes is a digit count, not a byte count.
   */
  public static void write(final OutputStream os, final long longValue, final int numBytes) throws ZvtException {
    if (numBytes > 0) {
      long num;
      long high, low;
      boolean highLow = false;
      int bcd = 0x0;
      // For each k, longValue / 10^k % 10 is the digit at position k. Example: 1234 with 4 digits
      // gives 1, 2, 3, 4 and writes 0x12 then 0x34; digits above position numBytes-1 are dropped.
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
      // Example: 123 with 3 digits writes 0x12 then 0x30.
      if (highLow) {
        // an odd number of digits: the last one in the high nibble
        try {
          os.write(bcd);
        } catch (final IOException ioex) {
          throw new ZvtException(ioex);
        }
      }
    }
  }


  /**
   * Reads numBytes packed BCD digits, one stream byte for each pair of digits, and returns their
   * decimal value.
   */
  public static long read(final InputStream is, final int numBytes) throws ZvtException {
    long num = 0;
    if (numBytes > 0) {
      long high, low;
      boolean highLow = false;
      int bcd = 0x0;
      // A byte is read on each even step and its high nibble used; the next step uses the low
      // nibble of the same byte. Example: bytes 0x12 0x34 with 4 digits give 1000 + 200 + 30 + 4 =
      // 1234.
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
  
  
  /**
   * Reads exactly nextLen bytes with one read call and decodes them with the given charset; a
   * length of zero or less returns null without reading.
   */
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
      // A short read, including end of stream, throws, so a string split across several reads is
      // treated as an error.
      if ((bytesRead == -1) || (bytesRead != nextLen)) {
        throw new ZvtException();
      } else if (bytesRead > 0) {
        System.out.println(new String(stringBytes, charset) + " > " + charset.name());
        retval = new String(stringBytes, charset);
      }
    }
    return retval;
  }
  
  
  /**
   * Collects bytes up to a stop byte, mapping each byte value directly to a char, and returns them
   * without the stop byte.
   */
  public static String terminate(final InputStream is, final int stop) throws ZvtException {
    final StringBuffer s = new StringBuffer();
    int r = -1;
    try {
      // Reading ends once no more bytes are available, at end of stream or at the stop byte.
      while ((is.available() > 0) && ((r = is.read()) != -1) && (r != stop)) {
        s.append((char) r);
      }
      // Null is returned if the stop byte was not seen, including when nothing was available at
      // all and r is still -1.
      if ((r == -1) || (r != stop)) {
        return null;
      } else {
        return new String(s);
      }
    } catch (final IOException ioex) {
  	  throw new ZvtException(ioex);
    }
  }
  
  
	/**
	 * Maps the transaction type to a request: payment to Authorisation, cancel to Reversal and
	 * balance to EndOfDay; any other type, or a missing field the type needs, throws ZvtException.
	 */
	public static APDU getAPDU(PayTransaction payTransaction, Password password) throws ZvtException {
    APDU apdu = null;
    if (payTransaction.getTransactionType() == null) {
      throw new ZvtException("no transaction type");
    } else {
      switch (payTransaction.getTransactionType()) {
        case PayTransaction.TRANSACTION_TYPE_PAYMENT:
          {
            // Payments are always requested in euros.
            final Currency currency = new Currency(Currency.EUR);
            if (payTransaction.getCardType() == null) {
              throw new ZvtException("card type missing.");
            }
            if (payTransaction.getTransactionAmt() == null) {
              throw new ZvtException("no transaction amount.");
            }
            final Long amount = payTransaction.getTransactionAmt().longValue();
            apdu = new Authorisation(currency, amount);
            break;
          }
        case PayTransaction.TRANSACTION_TYPE_CANCEL:
          {
            if (payTransaction.getCardType() == null) {
              throw new ZvtException("card type missing.");
            }
            if (payTransaction.getTerminalTransactionCd() == null) {
              throw new ZvtException("no terminal transaction code.");
            }
            // A terminal transaction code that is not a decimal number makes Long.valueOf throw
            // NumberFormatException, which is not a ZvtException.
            final Long receiptNo = Long.valueOf(payTransaction.getTerminalTransactionCd());
            if (payTransaction.getTransactionAmt() == null) {
              throw new ZvtException("no transaction amount.");
            }
            final Long amount = payTransaction.getTransactionAmt().longValue();
            apdu = new Reversal(password, receiptNo, amount);
            break;
          }
        case PayTransaction.TRANSACTION_TYPE_BALANCE:
          {
            // The balance request needs only the password; amount and card type are not checked.
            apdu = new EndOfDay(password);
            break;
          }
        default :
          throw new ZvtException("transaction type '" + payTransaction.getTransactionType() + "' unknown.");
      }
    }
    return apdu;
  }
  


  /**
   * Builds the result transaction, copying only the identifying fields so that card type, amount
   * and notes come from the terminal's answer.
   */
  public static PayTransaction startResult(final PayTransaction payTransaction) {
    final PayTransaction t = new PayTransaction();
    t.setTransactionState(PayTransaction.STATE_REJECTED);

    t.setTenantNo(payTransaction.getTenantNo());
    t.setPosCd(payTransaction.getPosCd());
    t.setTerminalCd(payTransaction.getTerminalCd());
    t.setTransactionId(payTransaction.getTransactionId());
    t.setTransactionType(payTransaction.getTransactionType());
    t.setTerminalTransactionCd(payTransaction.getTerminalTransactionCd());
    return t;
  }


  /**
   * Card ids 2, 5 and 9 set the giro card type and 6, 8 and 10 the credit card type; any other id
   * leaves the card type unchanged.
   */
  public static void putStatusInformation(final PayTransaction t, final int cardId, final long amount, final long receiptNo) {
    switch(cardId) {
       case 2:
          t.setCardType(PayTransaction.CARD_TYPE_GIRO_CARD);
          break;
       case 5:
          t.setCardType(PayTransaction.CARD_TYPE_GIRO_CARD);
          break;
       case 6:
          t.setCardType(PayTransaction.CARD_TYPE_CREDIT_CARD);
          break;
       case 8:
          t.setCardType(PayTransaction.CARD_TYPE_CREDIT_CARD);
          break;
       case 9:
          t.setCardType(PayTransaction.CARD_TYPE_GIRO_CARD);
          break;
       case 10:
          t.setCardType(PayTransaction.CARD_TYPE_CREDIT_CARD);
          break;
    }
    // The amount is stored both as a property string and as the transaction amount; the receipt
    // number replaces the terminal transaction code.
    t.putProperty("Betrag", String.valueOf(amount));
    t.setTransactionAmt((int) amount);
    t.setTerminalTransactionCd(String.valueOf(receiptNo));
  }


  /**
   * Splits the print lines into notes on t according to the request's type; a null or unknown type
   * adds no notes. Lines are taken in order, and a state of 0, 1 or -1 selects whether a line goes
   * to the dealer note, the customer note or nowhere.
   */
  public static void putNotes(final PayTransaction payTransaction, final PayTransaction t, final List<PrintLine> printLineList, final int receiptBlankCode, final int receiptCutCode) {
    if (payTransaction.getTransactionType() != null) {
       switch(payTransaction.getTransactionType()) {
          case PayTransaction.TRANSACTION_TYPE_PAYMENT: 
             {
                int state = 0;
                final PayTransactionNote dealerNote = new PayTransactionNote();
                   dealerNote.setNoteType(PayTransaction.NOTE_DEALER);
                final PayTransactionNote customerNote = new PayTransactionNote();
                   customerNote.setNoteType(PayTransaction.NOTE_CUSTOMER);
                        
                for (PrintLine printLine : printLineList) {
                   Integer nextState = null;

                   String lineDecoration = null;
                   String lineNote = printLine.getLine();
                   // Lines with no code or with the blank code never change the state; only the
                   // cut code does.
                   if ((printLine.getCode() != null) && (printLine.getCode() != receiptBlankCode)) {
                      if (printLine.getCode() == receiptCutCode) {
                         // Example: lines A, cut, B, cut, C put A and the first cut line in the
                         // dealer note, B and the second cut line in the customer note, and drop
                         // C.
                         if (state == 0) {
                            // Vordruck ist fertig, keine weiteren Notizen 
                            // sammeln, sondern Kundenbon
                            nextState = 1;
                         } else if (state == 1) {
                            // Kundenbon fertig, keine weiteren 
                            // Daten sammeln
                            nextState = -1;
                         }
                      }
                   }

                   // lineDecoration is always null here, so every line with no text is added with
                   // the decoration E.
                   if ((lineNote == null) && (lineDecoration == null)) {
                      lineDecoration = "E";
                   }
                        
                   if (state == -1) {
                      // keine weitere Sammlung von Bemerkungen
                   } else if (state == 0) {
                      // Händlerbon sammeln
                      dealerNote.addNoteLine(lineDecoration, lineNote);
                   } else if (state == 1) {
                      // Kundenbon sammeln
                      customerNote.addNoteLine(lineDecoration, lineNote);
                   }
                   // The state changes only after the line has been added, so a cut line still
                   // belongs to the receipt it closes.
                   if (nextState != null) {
                      state = nextState;
                   }
                }

                // Both notes are added even when they hold no lines.
                t.putNote(dealerNote);
                t.putNote(customerNote);
                     
                break;
             }
          // Same splitting as for payments; only the two note types differ.
          case PayTransaction.TRANSACTION_TYPE_CANCEL: 
             {
                int state = 0;
                final PayTransactionNote dealerNote = new PayTransactionNote();
                   dealerNote.setNoteType(PayTransaction.NOTE_CANCEL_DEALER);
                final PayTransactionNote customerNote = new PayTransactionNote();
                   customerNote.setNoteType(PayTransaction.NOTE_CANCEL_CUSTOMER);
                        
                for (PrintLine printLine : printLineList) {
                   Integer nextState = null;

                   String lineDecoration = null;
                   String lineNote = printLine.getLine();
                   if ((printLine.getCode() != null) && (printLine.getCode() != receiptBlankCode)) {
                      if (printLine.getCode() == receiptCutCode) {
                         if (state == 0) {
                            // Vordruck ist fertig, keine weiteren Notizen 
                            // sammeln, sondern Kundenbon
                            nextState = 1;
                         } else if (state == 1) {
                            // Kundenbon fertig, keine weiteren 
                            // Daten sammeln
                            nextState = -1;
                         }
                      }
                   }

                   if ((lineNote == null) && (lineDecoration == null)) {
                      lineDecoration = "E";
                   }
                        
                   if (state == -1) {
                      // keine weitere Sammlung von Bemerkungen
                   } else if (state == 0) {
                      // Händlerbon sammeln
                      dealerNote.addNoteLine(lineDecoration, lineNote);
                   } else if (state == 1) {
                      // Kundenbon sammeln
                      customerNote.addNoteLine(lineDecoration, lineNote);
                   }
                   if (nextState != null) {
                      state = nextState;
                   }
                }

                t.putNote(dealerNote);
                t.putNote(customerNote);

                break;
             }
          // Only a dealer note is built; the first cut line ends collecting, and every later line
          // is dropped.
          case PayTransaction.TRANSACTION_TYPE_BALANCE:
             {
                int state = 0;
                final PayTransactionNote dealerNote = new PayTransactionNote();
                   dealerNote.setNoteType(PayTransaction.NOTE_BALANCE);
                        
                for (PrintLine printLine : printLineList) {
                   Integer nextState = null;

                   String lineDecoration = null;
                   String lineNote = printLine.getLine();
                   if ((printLine.getCode() != null) && (printLine.getCode() != receiptBlankCode)) {
                      if (printLine.getCode() == receiptCutCode) {
                         if (state == 0) {
                            // TODO Start customerNote wird nicht unterstützt
                            nextState = -1;
                         }
                      }
                   }

                   if ((lineNote == null) && (lineDecoration == null)) {
                      lineDecoration = "E";
                   }
                        
                   if (state == -1) {
                      // keine weitere Sammlung von Bemerkungen
                   } else if (state == 0) {
                      // Händlerbon sammeln
                      dealerNote.addNoteLine(lineDecoration, lineNote);
                   } else if (state == 1) {
                      // Kundenbon sammeln
                      // nicht implementiert
                   }
                   if (nextState != null) {
                      state = nextState;
                   }
                }

                t.putNote(dealerNote);

                break;
             }
          // Other types leave t without notes.
          default:
             break;
       }
    }
  }
  
}

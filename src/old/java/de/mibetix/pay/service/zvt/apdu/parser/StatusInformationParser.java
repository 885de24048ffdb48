/*
 * Decodes status information APDUs, command 0x04 and function 0x0f, into the fields below. No
 * header is read, so APDUParser.parse hands every byte after the length to parse(key, bais) as a
 * tag. Each case checks that enough bytes remain, then stores a number through ZvtUtils.read, text
 * through ZvtUtils.parse or ZvtUtils.terminate, or a raw byte, or skips a field it does not keep.
 * An unknown tag, short data or a non-zero result code returns false, so the base class logs it
 * and drops the rest. Nothing resets the fields, so an absent tag leaves zero, null or a value
 * from an earlier call.
 */
package de.mibetix.pay.service.zvt.apdu.parser;

import de.mibetix.pay.service.zvt.ZvtException;
import de.mibetix.pay.service.zvt.ZvtUtils;

import java.io.ByteArrayInputStream;

/**
 * Zahlungsinformationen
 * 
 *
 */
public class StatusInformationParser extends APDUParser {
  
  
  /** Command value */
  public static final int COMMAND = 0x04;
  
  /** Function value */
  public static final int FUNCTION = 0x0f;
  
  
  /** Amount */
  private long amount;
  
  /** Trace number */
  private long trace;
  
  /** Original trace number */
  private long origTrace;
  
  /** Month */
  private int month;
  
  /** Day */
  private int day;
  
  /** Hour */
  private int hour;
  
  /** Minute */
  private int min;
  
  /** Secound */
  private int secound;
  
  /** Expiration year */
  private int expYear;
  
  /** Expiration month */
  private int expMonth;
  
  /** Sequence */
  private long seqNo;
  
  /** Payment type */
  private int paymentType;
  
  /** PAN */
  private long pan;
  
  /** Terminal ID */
  private long terminalId;
  
  /** Receipt */
  private long receiptNo;
  
  /** Card type */
  private int cardType;
  
  /** Card type ID */
  private int cardTypeId;
  
  /** Card ID */
  private int cardId;
  
  /** VU Number */
  private String vuNo;
  
  /** Kartenname */
  private String cardName;
  

  
  /**
   * @see de.mibetix.pay.service.zvt.apdu.parser.APDUParser#parse(int, java.io.ByteArrayInputStream)
   */
  @Override
  protected boolean parse(int key, ByteArrayInputStream bais) throws ZvtException {
    
    switch (key) {
      
      case 0x04: // Amount
      {
        // The widths given to ZvtUtils.read are twice the byte counts guarded: six bytes here,
        // width 12, the width Authorisation and Reversal use when writing amounts.
        if (bais.available() >= 6) {
          this.amount = ZvtUtils.read(bais, 12);
          return true;
        }
        break;
      }
      
      case 0x06: // Container
      {
        // Everything left is skipped and true returned, so no tag after a container is decoded and
        // the base loop ends without an error.
        bais.skip(bais.available());
        return true;
      }
      
      case 0x0b: // Trace number
      {
        if (bais.available() >= 3) {
          this.trace = ZvtUtils.read(bais, 6);
          return true;
        }
        break;
      }
      
      case 0x0c: // HH:MM:SS
      {
        if (bais.available() >= 3) {
          // Three width-2 reads over the three guarded bytes give hour, minute and second in that
          // order.
          this.hour = (int) ZvtUtils.read(bais, 2);
          this.min = (int) ZvtUtils.read(bais, 2);
          this.secound = (int) ZvtUtils.read(bais, 2);
          return true;
        }
        break;
      }
      
      case 0x0d: // MM:DD
      {
        if (bais.available() >= 2) {
          // The month is kept zero-based: a read value of 3 is stored as 2, while the day is
          // stored as read.
          this.month = (int) (ZvtUtils.read(bais, 2) - 1);
          this.day = (int) ZvtUtils.read(bais, 2);
          return true;
        }
        break;
      }
      
      case 0x0e: // YYMM
      {
        if (bais.available() >= 2) {
          // Unlike tag 0x0d, the expiry month is stored as read, with nothing subtracted.
          this.expYear = (int) ZvtUtils.read(bais, 2);
          this.expMonth = (int) ZvtUtils.read(bais, 2);
          return true;
        }
        break;
      }
      
      case 0x17: // SequenceNo.
      {
        if (bais.available() >= 2) {
          this.seqNo = ZvtUtils.read(bais, 4);
          return true;
        }
        break;
      }
      
      case 0x19: // Payment type
      {
        if (bais.available() >= 1) {
          this.paymentType = bais.read();
          return true;
        }
        break;
      }
      
      case 0x22: // PAN
      {
        if (bais.available() >= 12) {
          // Two bytes are skipped before the width-18 value and one after it; the guard asks for
          // 12 bytes.
          bais.skip(2); // LEN ?
          this.pan = ZvtUtils.read(bais, 18);
          bais.skip(1);
          return true;
        }
        break;
      }
      
      case 0x27: // RC
      {
        if (bais.available() >= 1) {
          // Only a zero result code is accepted; any other value returns false, so the rest of the
          // APDU is logged and dropped, yet parse(byte[]) still returns true.
          if (bais.read() == 0) {
            return true;
          }
          return false;
        }
        break;
      }
      
      case 0x29: // Terminal ID
      {
        if (bais.available() >= 4) {
          this.terminalId = ZvtUtils.read(bais, 8);
          return true;
        }
        break;
      }
      
      case 0x2a: // VU No.
      {
        if (bais.available() >= 15) {
          // Exactly 15 bytes are taken as text.
          this.vuNo = ZvtUtils.parse(bais, 15);
          return true;
        }
        break;
      }
      
      case 0x37: // Original trace number
      {
        if (bais.available() >= 3) {
          this.origTrace = ZvtUtils.read(bais, 6);
          return true;
        }
        break;
      }
      
      case 0x3b: // PT SW-Version
      {
        if (bais.available() >= 8) {
          bais.skip(8);
          return true;
        }
        break;
      }
      
      case 0x3c: // Additional text: LLL, then the text
      {
        if (bais.available() >= 3) {
          // The low nibbles of three bytes form a decimal length, hundreds first since operands
          // run left to right: F0 F1 F2 gives 12. ByteArrayInputStream.skip stops at the end, so a
          // shorter text just empties the stream.
          bais.skip((bais.read() & 0x0f) * 100 + (bais.read() & 0x0f) * 10 + (bais.read() & 0x0f));
          return true;
        }
        break;
      }
      
      // Tags 0x49, 0x4c, 0x60, 0x88, 0xa0 and 0xba, like 0x3b above, are passed over by a fixed
      // size and nothing is stored.
      case 0x49: // Currency Code
      {
        if (bais.available() >= 2) {
          bais.skip(2);
          return true;
        }
        break;
      }
      
      case 0x4c: // TRX-Nr.
      {
        if (bais.available() >= 2) {
          bais.skip(2);
          return true;
        }
        break;
      }
      
      case 0x60: // ADD URLs
      {
        if (bais.available() >= 56) {
          bais.skip(56);
          return true;
        }
        break;
      }

      case 0x87: // A-Number
      {
        if (bais.available() >= 2) {
          // Tag 0x87 with width 4 is the same encoding Reversal writes for its receipt number.
          this.receiptNo = ZvtUtils.read(bais, 4);
          return true;
        }
        break;
      }
      
      case 0x88: // Terminal No.
      {
        if (bais.available() >= 3) {
          bais.skip(3);
          return true;
        }
        break;
      }
      
      case 0x8a: // Card ID
      {
        if (bais.available() >= 1) {
          // Only this 0x8a value fills cardId; the 0xba tag below is skipped.
          this.cardId = bais.read();
          return true;
        }
        break;
      }
      
      case 0x8b: // Kartenname
      {
        if (bais.available() >= 19) {
          // The guard asks for 19 bytes; after two skipped bytes the name is read by
          // ZvtUtils.terminate up to a 0x00 byte.
          bais.skip(2); // z.B. 0x1nnn wenn kein LEN vorhanden !
          this.cardName = ZvtUtils.terminate(bais, 0x00);
          return true;
        }
        break;
      }

      case 0x8c: // Card type ID
      {
        if (bais.available() >= 1) {
          this.cardTypeId = bais.read();
          return true;
        }
        break;
      }
      
      case 0x9a: // Card type
      {
        if (bais.available() >= 3) {
          // The first of the three guarded bytes is the card type; the other two are skipped.
          this.cardType = bais.read();
          bais.skip(2);
          return true;
        }
        break;
      }
      
      case 0xa0: // Receipt delivered
      {
        if (bais.available() >= 1) {
          bais.skip(1);
          return true;
        }
        break;
      }
      
      case 0xba: // Card ID
      {
        if (bais.available() >= 5) {
          bais.skip(5);
          return true;
        }
        break;
      }
    }
    
    // Unknown tags and every case whose guard fails end here, and the base method returns false.
    return super.parse(key, bais);
  }
  

  
  /**
   * @return Amount
   */
  public long getAmount() {
    return this.amount;
  }


  /**
   * @return Trace Nummer
   */
  public long getTrace() {
    return this.trace;
  }


  /**
   * @return Original Trace
   */
  public long getOrigTrace() {
    return this.origTrace;
  }


  /**
   * @return the month
   */
  public int getMonth() {
    // Zero-based as set by tag 0x0d: a read value of 1 gives 0.
    return this.month;
  }


  /**
   * @return the day
   */
  public int getDay() {
    return this.day;
  }


  /**
   * @return the hour
   */
  public int getHour() {
    return this.hour;
  }


  /**
   * @return the min
   */
  public int getMin() {
    return this.min;
  }


  /**
   * @return the secound
   */
  public int getSecound() {
    return this.secound;
  }


  /**
   * @return Expiration year
   */
  public int getExpYear() {
    return this.expYear;
  }


  /**
   * @return Expiration month
   */
  public int getExpMonth() {
    return this.expMonth;
  }


  /**
   * @return Sequence 
   */
  public long getSeqNo() {
    return seqNo;
  }


  /**
   * @return Payment type
   */
  public int getPaymentType() {
    return this.paymentType;
  }


  /**
   * @return Pan
   */
  public long getPan() {
    return this.pan;
  }


  /**
   * @return Terminal ID
   */
  public long getTerminalId() {
    return this.terminalId;
  }


  /**
   * @return Receipt 
   */
  public long getReceiptNo() {
    return receiptNo;
  }


  /**
   * @return Card ID
   */
  public int getCardId() {
    return this.cardId;
  }


  /**
   * @return Card Type
   */
  public int getCardType() {
    return cardType;
  }


  /**
   * @return Card Type ID
   */
  public int getCardTypeId() {
    return this.cardTypeId;
  }


  /**
   * @return VU Number
   */
  public String getVuNo() {
    return this.vuNo;
  }


  /**
   * @return Kartenname
   */
  public String getCardName() {
    return this.cardName;
  }



  /**
   * @see de.mibetix.pay.service.zvt.apdu.parser.APDUParser#command()
   */
  public int command() {
    return COMMAND;
  }


  /**
   * @see de.mibetix.pay.service.zvt.apdu.parser.APDUParser#function()
   */
  public int function() {
    return FUNCTION;
  }
}

package de.mibetix.pay.service.zvt;

import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pay.beans.PayTransactionNote;
import de.mibetix.pay.service.IPayResultListener;
import de.mibetix.pay.service.PayThread;
import de.mibetix.pay.service.zvt.apdu.APDU;
import de.mibetix.pay.service.zvt.apdu.parser.APDUParser;
import de.mibetix.pay.service.zvt.apdu.parser.AbortParser;
import de.mibetix.pay.service.zvt.apdu.parser.CompletionParser;
import de.mibetix.pay.service.zvt.apdu.parser.IParseResponse;
import de.mibetix.pay.service.zvt.apdu.parser.IntermediateStatusInformationParser;
import de.mibetix.pay.service.zvt.apdu.parser.PrintLineParser;
import de.mibetix.pay.service.zvt.apdu.parser.StatusInformationParser;
import de.mibetix.pay.service.zvt.apdu.task.APDUTask;
import de.mibetix.pay.service.zvt.terminal.TerminalLabor;
import de.mibetix.pay.service.zvt.utils.PrintLine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class ZvtThread extends PayThread {

   private final Long SEMAPHOR;
   private TerminalLabor terminalLabor;
   private final Charset charset;

   
   public ZvtThread(final Charset charset, final IPayResultListener payResultListener, final File paySpool, final TerminalLabor terminalLabor, long timer) {
      super(payResultListener, paySpool);
      this.terminalLabor = terminalLabor;
      this.charset = charset;
      this.SEMAPHOR = new Long(timer);
   }

   
   @Override
   protected boolean process(PayTransaction payTransaction) throws IOException {
      if (this.terminalLabor != null) {
         final List<PrintLine> printLineList = new ArrayList<PrintLine>();
         
         final PayTransaction t = new PayTransaction();
         try {
            t.setTransactionState(-5);

            t.setTenantNo(payTransaction.getTenantNo());
            t.setPosCd(payTransaction.getPosCd());
            t.setTerminalCd(payTransaction.getTerminalCd());
            t.setTransactionId(payTransaction.getTransactionId());
            t.setTransactionType(payTransaction.getTransactionType());
            t.setTerminalTransactionCd(payTransaction.getTerminalTransactionCd());

            final APDU apdu = ZvtUtils.getAPDU(payTransaction, this.terminalLabor.getPassword());
            final APDUTask task = new APDUTask(apdu, this.charset, new IParseResponse() {

               @Override
               public void parsed(final boolean success, final APDUParser response) throws ZvtException {
                  if (success) {
                     if (response instanceof CompletionParser) {
                        t.setTransactionState(0);
                        synchronized (SEMAPHOR) {
                          SEMAPHOR.notifyAll();
                        }
                     } else if (response instanceof AbortParser) {
                        t.setTransactionState(-5);
                        synchronized (SEMAPHOR) {
                          SEMAPHOR.notifyAll();
                        }
                     } else if (response instanceof IntermediateStatusInformationParser) {
                        // TODO Message 
                     } else if (response instanceof PrintLineParser) {
                        final PrintLineParser parser = (PrintLineParser) response;
                        if (parser.getPrintLine() != null) {
                           printLineList.add(parser.getPrintLine());
                        }
                     } else if (response instanceof StatusInformationParser) {
                        final StatusInformationParser parser = (StatusInformationParser) response;
                        switch(parser.getCardId()) {
                           case 2:
                              t.setCardType(1);
                              break;
                           case 5:
                              t.setCardType(1);
                              break;
                           case 6:
                              t.setCardType(2);
                              break;
                           case 8:
                              t.setCardType(2);
                              break;
                           case 9:
                              t.setCardType(1);
                              break;
                           case 10:
                              t.setCardType(2);
                              break;
                        }
                        t.putProperty("Betrag", String.valueOf(parser.getAmount()));
                        t.setTransactionAmt(new Integer(new Long(parser.getAmount()).intValue()));
                        t.setTerminalTransactionCd(String.valueOf(parser.getReceiptNo()));
                     } 
                  } else {
                     // TODO Something goes wrong....
                  }
               }
            });
            this.terminalLabor.post(task);
         } catch (final ZvtException zvtex) {
            throw new IOException(zvtex);
         }
         
         // Auf Ergebnis warten
         synchronized (SEMAPHOR) {
           try {
            SEMAPHOR.wait(SEMAPHOR.longValue());
          } catch (InterruptedException iex) {
            iex.printStackTrace();
          }
         }
         
         // Ergebnisse parsen -----------------------------------------------------------------
         if (payTransaction.getTransactionType() != null) {
            switch(payTransaction.getTransactionType()) {
               case 1: 
                  {
                     int state = 0;
                     final PayTransactionNote redemptionNote = new PayTransactionNote();
                        redemptionNote.setNoteType(2);
                     final PayTransactionNote merchantNote = new PayTransactionNote();
                        merchantNote.setNoteType(1);
                        
                     for (PrintLine printLine : printLineList) {
                        Integer state_ = null;

                        String lineDecoration = null;
                        String lineNote = printLine.getLine();
                        if ((printLine.getCode() != null) && (printLine.getCode().intValue() != receiptBlankCode)) {
                           if (printLine.getCode().intValue() == receiptCutCode) {
                              if (state == 0) {
                                 // Vordruck ist fertig, keine weiteren Notizen 
                                 // sammeln, sondern Kundenbon
                                 state_ = new Integer(1);
                              } else if (state == 1) {
                                 // Kundenbon fertig, keine weiteren 
                                 // Daten sammeln
                                 state_ = new Integer(-1);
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
                           redemptionNote.addNoteLine(lineDecoration, lineNote);
                        } else if (state == 1) {
                           // Kundenbon sammeln
                           merchantNote.addNoteLine(lineDecoration, lineNote);
                        }
                        if (state_ != null) {
                           state = state_.intValue();
                        }
                     }

                     t.putNote(redemptionNote);
                     t.putNote(merchantNote);
                     
                     break;
                  }
               case 2: 
                  {
                     int state = 0;
                     final PayTransactionNote redemptionNote = new PayTransactionNote();
                        redemptionNote.setNoteType(4);
                     final PayTransactionNote merchantNote = new PayTransactionNote();
                        merchantNote.setNoteType(3);
                        
                     for (PrintLine printLine : printLineList) {
                        Integer state_ = null;

                        String lineDecoration = null;
                        String lineNote = printLine.getLine();
                        if ((printLine.getCode() != null) && (printLine.getCode().intValue() != receiptBlankCode)) {
                           if (printLine.getCode().intValue() == receiptCutCode) {
                              if (state == 0) {
                                 // Vordruck ist fertig, keine weiteren Notizen 
                                 // sammeln, sondern Kundenbon
                                 state_ = new Integer(1);
                              } else if (state == 1) {
                                 // Kundenbon fertig, keine weiteren 
                                 // Daten sammeln
                                 state_ = new Integer(-1);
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
                           redemptionNote.addNoteLine(lineDecoration, lineNote);
                        } else if (state == 1) {
                           // Kundenbon sammeln
                           merchantNote.addNoteLine(lineDecoration, lineNote);
                        }
                        if (state_ != null) {
                           state = state_.intValue();
                        }
                     }

                     t.putNote(redemptionNote);
                     t.putNote(merchantNote);

                     break;
                  }
               case 3:
                  {
                     int state = 0;
                     final PayTransactionNote redemptionNote = new PayTransactionNote();
                        redemptionNote.setNoteType(5);
                        
                     for (PrintLine printLine : printLineList) {
                        Integer state_ = null;

                        String lineDecoration = null;
                        String lineNote = printLine.getLine();
                        if ((printLine.getCode() != null) && (printLine.getCode().intValue() != receiptBlankCode)) {
                           if (printLine.getCode().intValue() == receiptCutCode) {
                              if (state == 0) {
                                 // TODO Start merhcantNote wird nicht unterstützt
                                 state_ = new Integer(-1);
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
                           redemptionNote.addNoteLine(lineDecoration, lineNote);
                        } else if (state == 1) {
                           // Kundenbon sammeln
                           // nicht implementiert
                        }
                        if (state_ != null) {
                           state = state_.intValue();
                        }
                     }

                     t.putNote(redemptionNote);

                     break;
                  }
               default:
                  break;
            }
         }
         // -----------------------------------------------------------------------------------
         
         this.storePayResult(t);
         return true;
         
      } else {
         return false;
      }
   }
   
   
   @Override
   public void shutdown() {
     super.shutdown();
     if (this.terminalLabor != null) {
       this.terminalLabor.shutdown();
     }
     synchronized (SEMAPHOR) {
       SEMAPHOR.notifyAll();
     }
   }

   private int receiptBlankCode = 0x20;
   private int receiptCutCode = 0x81;

   public void setReceiptBlankCode(final int receiptBlankCode) {
      this.receiptBlankCode = receiptBlankCode;
   }
   
   
   public int getReceiptBlankCode() {
      return this.receiptBlankCode;
   }
   
   
   public void setReceiptCutCode(final int receiptCutCode) {
      this.receiptCutCode = receiptCutCode;
   }
   
   
   public int getReceiptCutCode() {
      return this.receiptCutCode;
   }
   
}

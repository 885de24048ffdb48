/*
 * Runs one payment-terminal transaction per call to process and blocks until the terminal answers
 * or a timeout passes. The request is built by ZvtUtils.getAPDU, wrapped in an APDUTask whose
 * callback fills a result transaction, and posted to the TerminalLabor. The callback and the
 * waiting thread share the result, a collected print-line list and a done flag, all guarded by the
 * SEMAPHOR monitor. After the wait ends, the print lines are split into receipt notes by
 * ZvtUtils.putNotes and the result is stored. shutdown also notifies this monitor so a pending
 * wait ends early.
 */
package de.mibetix.pay.service.zvt;

import de.mibetix.pay.beans.PayTransaction;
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

   /**
    * Serves both as the monitor shared by the callback, the waiting thread and shutdown, and as
    * the wait timeout in milliseconds.
    */
   private final Long SEMAPHOR;
   private TerminalLabor terminalLabor;
   private final Charset charset;

   
   /**
    * A timer of 0 makes Object.wait block until notified, with no timeout.
    */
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
         
         // The result starts as REJECTED, so a timeout or a failed response leaves it rejected
         // unless a completion arrives.
         final PayTransaction t = ZvtUtils.startResult(payTransaction);
         // A one-element array so the anonymous callback can set the flag; it is read and written
         // only while holding SEMAPHOR.
         final boolean[] done = new boolean[1];
         try {
            final APDU apdu = ZvtUtils.getAPDU(payTransaction, this.terminalLabor.getPassword());
            // The callback may run on another thread, possibly before this thread reaches the wait
            // below.
            final APDUTask task = new APDUTask(apdu, this.charset, new IParseResponse() {

               @Override
               public void parsed(final boolean success, final APDUParser response) throws ZvtException {
                  if (success) {
                     // Completion and abort are the two final answers; both set the state and
                     // release the waiting thread.
                     if (response instanceof CompletionParser) {
                        t.setTransactionState(PayTransaction.STATE_COMPLETED);
                        synchronized (SEMAPHOR) {
                          done[0] = true;
                          SEMAPHOR.notifyAll();
                        }
                     } else if (response instanceof AbortParser) {
                        t.setTransactionState(PayTransaction.STATE_REJECTED);
                        synchronized (SEMAPHOR) {
                          done[0] = true;
                          SEMAPHOR.notifyAll();
                        }
                     } else if (response instanceof IntermediateStatusInformationParser) {
                        // TODO Message 
                     } else if (response instanceof PrintLineParser) {
                        // Print lines are only collected here; they are split into dealer and
                        // customer notes after the wait.
                        final PrintLineParser parser = (PrintLineParser) response;
                        if (parser.getPrintLine() != null) {
                           printLineList.add(parser.getPrintLine());
                        }
                     } else if (response instanceof StatusInformationParser) {
                        // Status information updates card type, amount and receipt number on the
                        // result, which putNotes and storePayResult later read.
                        final StatusInformationParser parser = (StatusInformationParser) response;
                        ZvtUtils.putStatusInformation(t, parser.getCardId(), parser.getAmount(), parser.getReceiptNo());
                     } 
                  } else {
                     // TODO Something goes wrong....
                     synchronized (SEMAPHOR) {
                       // A failed response also ends the wait, leaving the state as it was, which
                       // is REJECTED unless a completion was already seen.
                       done[0] = true;
                       SEMAPHOR.notifyAll();
                     }
                  }
               }
            });
            // If building the APDU throws, nothing is posted and the exception is rethrown as an
            // IOException.
            this.terminalLabor.post(task);
         } catch (final ZvtException zvtex) {
            throw new IOException(zvtex);
         }
         
         // Auf Ergebnis warten
         synchronized (SEMAPHOR) {
           try {
            // Checking the flag under the lock keeps a notification that arrived before this point
            // from being missed, which would otherwise make the thread wait for the full timeout.
            if (!done[0]) {
              // Returns on a callback notification, on shutdown or when the timeout expires; in
              // each case processing continues with whatever t holds.
              SEMAPHOR.wait(SEMAPHOR.longValue());
            }
          } catch (InterruptedException iex) {
            iex.printStackTrace();
          }
         }
         
         // Ergebnisse parsen -----------------------------------------------------------------
         ZvtUtils.putNotes(payTransaction, t, printLineList, this.receiptBlankCode, this.receiptCutCode);
         // -----------------------------------------------------------------------------------
         
         this.storePayResult(t);
         // True is returned whenever a terminal is present, including after a timeout; the outcome
         // is carried in t's state.
         return true;
         
      } else {
         // Without a terminal nothing is sent and no result is stored.
         return false;
      }
   }
   
   
   @Override
   public void shutdown() {
     super.shutdown();
     if (this.terminalLabor != null) {
       this.terminalLabor.shutdown();
     }
     // Wakes a thread blocked in process so it can finish instead of waiting out the timeout.
     synchronized (SEMAPHOR) {
       SEMAPHOR.notifyAll();
     }
   }

   /**
    * Print-line codes compared in putNotes: lines with the blank code never change the receipt
    * state, and lines with the cut code close the current receipt.
    */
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

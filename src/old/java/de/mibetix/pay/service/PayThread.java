/*
 * Runs a worker thread that processes one queued payment transaction at a time and keeps results
 * as JSON files on disk. queueTransaction fills a one-element slot and wakes run, which passes the
 * transaction to the subclass's process and, when that returns true, notifies the listener. The
 * slot is cleared only after processing, so queueing fails while work is in progress. Results live
 * under dir/pay/<tenant>/<pos>/queue, are read in order of numeric transaction id, and are moved
 * to a processed directory when archived.
 */
package de.mibetix.pay.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.mibetix.pay.beans.PayTransaction;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.TreeMap;

public abstract class PayThread extends Thread implements IPayTransaction {

  private IPayResultListener listener;
  protected File dir;
  private boolean stop;
  /**
   * The array is both the single-entry queue and the monitor for wait and notify; null in slot 0
   * means free.
   */
  private PayTransaction[] aPayTransaction = new PayTransaction[1];

  public PayThread(IPayResultListener listener, File dir) {
    this.listener = listener;
    this.dir = dir;
  }

  @Override
  public void run() {
    while(!stop) {
      PayTransaction payTransaction = null;
      try {
        synchronized(aPayTransaction) {
          if(aPayTransaction[0] == null) {
            try {
              // The one-second bound makes the loop recheck stop even if no notify arrives.
              aPayTransaction.wait(1000);
            }
            catch(InterruptedException e) {
            }
          }
          if(aPayTransaction[0] != null) {
            payTransaction = aPayTransaction[0];
          }
        }
        // Checked after the wait, so a shutdown skips any pending transaction; the finally block
        // below still clears the slot.
        if(stop) {
          return;
        }
        if(payTransaction != null) {
          boolean available = false;
          try {
            // Exceptions and Errors are printed so one failing transaction does not end the
            // thread; available then stays false and no notice is sent.
            available = this.process(payTransaction);
          }
          catch(Exception e) {
            e.printStackTrace();
          }
          catch(Error e) {
            e.printStackTrace();
          }
          finally {
            if(available && listener != null) {
              listener.resultsAvailable();
            }
          }
        }
      }
      finally {
        // Cleared only if a transaction was taken, so the next queueTransaction can succeed only
        // after this one is done.
        synchronized(aPayTransaction) {
          if(payTransaction != null) {
            aPayTransaction[0] = null;
          }
        }
      }
    }
  }

  protected abstract boolean process(PayTransaction payTransaction) throws IOException;
  
  /**
   * Does not wait: returns false immediately while another transaction occupies the slot.
   */
  public boolean queueTransaction(PayTransaction payTransaction) throws IOException {
    boolean queued = false;
    synchronized(aPayTransaction) {
      if(aPayTransaction[0] == null) {
        aPayTransaction[0] = payTransaction;
        aPayTransaction.notifyAll();
        queued = true;
      }
    }
    return queued;
  }

  public boolean storePayResult(PayTransaction payTransaction) throws IOException {
    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDate()).create();
    String json = gson.toJson(payTransaction);
    // For dir ./data, tenant 1, POS 2 and id 17 this writes
    // ./data/pay/1/2/queue/payTransaction.17.
    File fqueue = new File(dir, "/pay/" + payTransaction.getTenantNo() + "/" + payTransaction.getPosCd() + "/queue/");
    fqueue.mkdirs();
    File fstore = new File(fqueue, "payTransaction." + payTransaction.getTransactionId());
    PayUtils.write(fstore, json);
    return true;
  }

  public boolean archivePayResult(PayTransaction payTransaction) throws IOException {
    File fqueue = new File(dir, "/pay/" + payTransaction.getTenantNo() + "/" + payTransaction.getPosCd() + "/queue/");
    fqueue.mkdirs();
    File fprocessed = new File(dir, "/pay/" + payTransaction.getTenantNo() + "/" + payTransaction.getPosCd() + "/processed/");
    fprocessed.mkdirs();
    File ffrom = new File(fqueue, "payTransaction." + payTransaction.getTransactionId());
    File fto = new File(fprocessed, "payTransaction." + payTransaction.getTransactionId());
    // renameTo returns false when the queued file is absent or the move fails; the mkdirs calls
    // ensure both directories exist first.
    return ffrom.renameTo(fto);
  }

  public String getNextPayResult(PayTransaction payTransaction) throws IOException {
    if(dir != null && dir.isDirectory()) {
      File fqueue = new File(dir, "/pay/" + payTransaction.getTenantNo() + "/" + payTransaction.getPosCd() + "/queue/");
      TreeMap<Integer, File> orderedFiles = new TreeMap<Integer, File>();
      File[] files = fqueue.listFiles();
      // the queue directory may not exist yet
      if(files != null) {
        for(File f: files) {
          // Only names with exactly one dot qualify: "payTransaction.17" gives key 17,
          // "payTransaction.17.tmp" is skipped, and a non-numeric suffix makes new Integer throw
          // NumberFormatException.
          String[] nom = f.getName().replace('.', '\t').split("\t");
          if(nom.length == 2 && nom[0].equals("payTransaction")) {
            orderedFiles.put(new Integer(nom[1]), f);
          }
        }
      }
      if(!orderedFiles.isEmpty()) {
        // Keys are integers, so id 9 is returned before 10, not in string order.
        File f = orderedFiles.get(orderedFiles.firstKey());
        String json = PayUtils.read(f);
        return json;
      }
      else {
        return null;
      }
    }
    else {
      return null;
    }
  }

  public boolean isStop() {
    return stop;
  }
  
  public void shutdown() {
    // The flag is set before notifying so the woken run loop sees it and returns.
    stop = true;
    synchronized(aPayTransaction) {
      aPayTransaction.notifyAll();      
    }
  }

}

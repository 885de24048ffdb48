/*
 * Base worker for one payment terminal. It holds at most one pending transaction in an
 * AtomicReference that also serves as its wait/notify monitor. queueTransaction fills the slot and
 * wakes run, which calls the subclass's process, tells the listener and then empties the slot so
 * the next transaction can be queued. Results are files named payTransaction.<id> under
 * dir/pay/<tenant>/<pos>/queue. storePayResult writes them, getNextPayResult returns the one with
 * the lowest id, and archivePayResult moves it to processed. shutdown sets the stop flag and wakes
 * the loop.
 */
package de.mibetix.pay.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.mibetix.pay.beans.PayTransaction;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

public abstract class PayThread extends Thread implements IPayTransaction {

    private final IPayResultListener listener;
    protected final File dir;
    private long timeout;
    private String terminalCd;
    /**
     * Volatile, so the run loop sees a shutdown called from another thread.
     */
    private volatile boolean stop;
    /**
     * Non-null means busy. The slot is cleared only after processing ends, so no new transaction
     * is accepted while one is running.
     */
    private final AtomicReference<PayTransaction> aPayTransaction = new AtomicReference<PayTransaction>();

    public PayThread(IPayResultListener listener, File dir) {
    	this.listener = listener;
    	this.dir = dir;
    }
    
    public void setTimeout(long timeout) {
    	this.timeout = timeout;
    }
    
    public long getTimeout() {
		return timeout;
    }
    
    public void setTerminalCd(String terminalCd) {
		this.terminalCd = terminalCd;
	}
    
    public String getTerminalCd() {
		return terminalCd;
    }
    
    @Override
    public void run() {
        while (!stop) {
            PayTransaction payTransaction = null;
            try {
                synchronized (aPayTransaction) {
                	payTransaction = aPayTransaction.get();
                    if (payTransaction == null) {
                        try {
                        	// The timed wait makes the loop check the stop flag at least once a
                        	// second even without a notify.
                        	aPayTransaction.wait(1000);
                        }
                        catch (InterruptedException ignored) {
                        }
                        payTransaction = aPayTransaction.get();
                    }
                }
                // Checked after waking, so a shutdown wins over a transaction that is still
                // pending. That transaction is then cleared below without being processed.
                if (stop) {
                	break;
                }
                else if (payTransaction != null) {
                	boolean success = false;
	                try {
	                	success = process(payTransaction);
	                }
	                catch (Exception ex) {
	                	ex.printStackTrace();
	                }
	                finally {
	                	// The listener is called even when process throws; in that case it gets
	                	// false.
	                	if (listener!=null) {
	                		listener.resultsAvailable(success);
	                	}
	                }
                }
            }
            finally {
            	if (payTransaction!=null) {
                	synchronized (aPayTransaction) {
                		// Done in finally, so the slot is freed after an exception or a stop as
                		// well.
                		aPayTransaction.set(null);
                	}
                }
            }
        }
    }

    
    protected abstract boolean process(PayTransaction payTransaction) throws IOException;
    
    
    /**
     * Only a snapshot. queueTransaction checks the slot again under the lock.
     */
    public boolean canQueueTransaction() throws IOException {
    	boolean queue = false;
    	synchronized (aPayTransaction) {
			if (aPayTransaction.get()==null) {
				queue = true;
			}
		}
    	return queue;
    }
    
    
    @Override
	public boolean queueTransaction(PayTransaction payTransaction) throws IOException {
    	boolean queue = false;
    	synchronized (aPayTransaction) {
    		if (aPayTransaction.get()==null) {
    			// Fills the slot only when it is empty; notify wakes the run loop from its timed
    			// wait.
    			aPayTransaction.set(payTransaction);
    			aPayTransaction.notify();
    	    	queue = true;
    		}
		}
    	return queue;
    }
    
    
	@Override
	public boolean storePayResult(PayTransaction payTransaction) throws IOException {
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDate()).create();                			
		String json = gson.toJson(payTransaction);
		// The path is built beneath dir. For example tenant 1, POS 2, id 17 gives
		// dir/pay/1/2/queue/payTransaction.17.
		File queuePath =  new File(dir, "/pay/" + payTransaction.getTenantNo() + "/" + payTransaction.getPosCd() + "/queue/");
		queuePath.mkdirs();
		File queueFile = new File(queuePath,"payTransaction." + payTransaction.getTransactionId());
		PayUtils.write(queueFile, json);
		return true;
	}

	
	@Override
	public boolean archivePayResult(PayTransaction payTransaction) throws IOException {
		File queuePath =  new File(dir, "/pay/" + payTransaction.getTenantNo() + "/" + payTransaction.getPosCd() + "/queue/");
		queuePath.mkdirs();
		File processedPath =  new File(dir, "/pay/" + payTransaction.getTenantNo() + "/" + payTransaction.getPosCd() + "/processed/");
		processedPath.mkdirs();
		File queueFile = new File(queuePath,"payTransaction." + payTransaction.getTransactionId());
		File processedFile = new File(processedPath,"payTransaction." + payTransaction.getTransactionId());
		// Returns false when the queued file is missing, so the servlet tries the next worker.
		return queueFile.renameTo(processedFile);
	}

	
	@Override
	public String getNextPayResult(PayTransaction payTransaction) throws IOException {
    	if (dir!=null && dir.isDirectory()) {
    		File payDir =  new File(dir, "/pay/" + payTransaction.getTenantNo() + "/" + payTransaction.getPosCd() + "/queue/");
    		if (payDir.exists()) {
        		TreeMap<Integer,File> queue = new TreeMap<Integer,File>();
            	for (File file : payDir.listFiles()) {
            		String[] split = file.getName().replace('.', '\t').split("\t");
            		// Only names of the form payTransaction.<integer> count. Using integer keys
            		// sorts numerically, so id 9 comes before id 10.
            		if (split.length == 2 && split[0].equals("payTransaction")) {
            			queue.put(Integer.valueOf(split[1]), file);
            		}
            	}
				if (!queue.isEmpty()) {
            		File file = queue.get(queue.firstKey());
            		return PayUtils.read(file);
	            }
    		}
    	}
		// Returned when dir is not a directory, the queue folder does not exist, or it holds no
		// matching files.
		return null;
	}


	public boolean isStop() {
		return stop;
	}

	
	public void shutdown() {
		stop = true;
		synchronized (aPayTransaction) {
			// Wakes the run loop at once instead of after up to one second.
			aPayTransaction.notifyAll();
		}
	}
	
	
}

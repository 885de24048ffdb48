/*
 * Runs a background thread that passes one payment transaction at a time to an external terminal
 * through files in a shared directory. sendTransaction puts the transaction into a one-slot
 * holder, and that holder's monitor is shared with run. run writes the request to infile.001, then
 * polls for outfile.001 once a second. It parses the answer into a result transaction and stores
 * it as JSON in a queue directory per tenant and POS, then notifies the listener. Callers read the
 * lowest-numbered queued result with getNextPayResult and move it to processed with
 * archivePayResult.
 */
package de.mibetix.pay.device;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pay.beans.PayTransactionNote;
import de.mibetix.pay.service.JsonDate;
import de.mibetix.pay.service.PayUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.TreeMap;

public class ElPayThread extends Thread implements IPayDevice {

	/**
	 * Set by shutdown from another thread and read on every pass of both loops in run, so it must
	 * be volatile.
	 */
	protected volatile boolean stop;
	private File dir;
	private PayTransactionListener listener;	
	/**
	 * Serves as both the single transaction slot and the lock for it. Non-null means a transaction
	 * is in flight, and sendTransaction refuses new ones until run clears the slot in its finally
	 * block.
	 */
	private PayTransaction[] pendingTransaction = new PayTransaction[1];
	
	public ElPayThread(File dir, PayTransactionListener listener) {
		this.dir = dir;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		while (!this.stop) {
			PayTransaction t = null;
			try {
				synchronized (this.pendingTransaction) {
					if (this.pendingTransaction[0] == null) {
						// Waits for at most one second, so the stop flag is rechecked even when no
						// notify arrives. An interrupt is swallowed and only ends the wait early.
						try { this.pendingTransaction.wait(1000); } catch (InterruptedException iex) { }
					}
					if (this.pendingTransaction[0] != null) {
						// The slot is left set while the transaction is processed, so concurrent
						// sendTransaction calls keep returning 1.
						t = this.pendingTransaction[0];
					}
				}
				if (this.stop) {
					break;
				}
				if (t != null) {
					try {
						// If building the request fails, nothing is written, no result is queued
						// and the listener is not told, but the slot is still freed in finally.
						String content = this.getInContent(t);
						this.write(dir, "infile.001", content);
						int timeout = 180;
						File f = new File(dir, "outfile.001");
						// wait up to 180 seconds for the terminal's answer; without one the transaction is stored as rejected
						while (timeout > 0 && !this.stop) {
							timeout--;
							// On the last pass, when timeout reaches 0, this branch is taken even
							// without an answer file, and an empty string is parsed instead.
							if (f.exists() || timeout == 0) {
								// Reading with rename moves outfile.001 aside, so the next
								// transaction cannot pick up this answer.
								String outContent = f.exists() ? this.read(this.dir, "outfile.001", true) : "";
								String o = this.parseOutContent(t, outContent);
								// A tenant or POS code that resolves outside dir/pay, for example
								// one containing "..", makes within throw. The outer catch then
								// logs it and nothing is stored.
								File dir2 = within(new File(this.dir, "/pay/"), new File(this.dir, "/pay/" + t.getTenantNo() + "/" + t.getPosCd() +"/queue/"));
								dir2.mkdirs();
								// The file name ends in the transaction id, and getNextPayResult
								// only accepts names with exactly one dot and a numeric suffix.
								dir2 = within(dir2, new File(dir2, "payTransaction." + t.getTransactionId()));
								try {
									PayUtils.write(dir2, o);
									// The listener is notified only after the result file was
									// written.
									this.listener.resultsAvailable();
								} catch (IOException ioex) {
									ioex.printStackTrace();
								}
								break;
							} else {
								try {
									Thread.sleep(1000); 
								} catch (Exception e) {
									
								}
							}
						}
						
					} catch (Exception ex) {
						// Both exceptions and errors are only printed, so the thread keeps serving
						// later transactions.
						ex.printStackTrace();
					} catch (Error ex) {
						ex.printStackTrace();
					}
				}
			}  finally {
				// Clearing the slot here frees it on every path, including failures and a stop in
				// the middle of polling.
				synchronized (this.pendingTransaction) {
					if (t != null) {
						this.pendingTransaction[0] = null;
					}
				}
			}
		}
	}
	
	/**
	 * Builds the result by copying the identity fields from the request and starting in
	 * STATE_REJECTED. Only a Fehlercode of 0000 after a recognised Funktion raises the state to
	 * completed. Lines are split on CR, and trim drops the LF that follows.
	 */
	private String parseOutContent(PayTransaction t, String content) {
		PayTransaction res = new PayTransaction();
		res.setTransactionState(PayTransaction.STATE_REJECTED);
		res.setTenantNo(t.getTenantNo());
		res.setPosCd(t.getPosCd());
		res.setTerminalCd(t.getTerminalCd());
		res.setTransactionId(t.getTransactionId());
		res.setTransactionType(t.getTransactionType());
		res.setTerminalTransactionCd(t.getTerminalTransactionCd());
		
		// Stays -1 until a Funktion line is seen, so a Fehlercode of 0000 that arrives earlier
		// leaves the result rejected and without a note.
		int funktion = -1;
		PayTransactionNote note = null;
		
		String[] sa = content.split("\r");
		// Cleared once the Z line "Kassenschnitt erfolgreich" has been added, so every later print
		// line is dropped.
		boolean printAllow = true;
		for (String s : sa) {
			s = s.trim();
			if (!s.isEmpty()) {
				int p = s.indexOf(':');
				// Requires a non-empty key; lines without a colon, or starting with one, are
				// ignored.
				if (p > 0) {
					String a = s.substring(0, p);
					if (p < s.length() - 1) {
						String b = s.substring(p + 1);
						b = b.trim();
						System.err.println(">>" + a + "<< >>" + b + "<<");
						// Lines whose key starts with "Druckz" carry print text as "prefix;text",
						// which is added to the current note and not stored as a property.
						if (a.startsWith("Druckz")) {
							p = b.indexOf(';');
							// For example, "Z;Total" gives prefix "Z" and text "Total". Text
							// without a semicolon is added whole with a null prefix, and a prefix
							// with empty text is dropped.
							if (p > 0) {
								a = b.substring(0, p);
								if (p < b.length() - 1) {
									b = b.substring(p + 1);
									// An "S" prefix only switches from the dealer note to a new
									// customer note, or from the cancel-dealer note to a
									// cancel-customer note. The line itself is not added, and
									// other note types stay current.
									if (a.startsWith("S")) {
										if (note != null && note.getNoteType() == PayTransaction.NOTE_DEALER) {
											note = new PayTransactionNote();
											note.setNoteType(PayTransaction.NOTE_CUSTOMER);
											res.putNote(note);
										} else if (note != null && note.getNoteType() == PayTransaction.NOTE_CANCEL_DEALER) {
											note = new PayTransactionNote();
											note.setNoteType(PayTransaction.NOTE_CANCEL_CUSTOMER);
											res.putNote(note);
										}
										
									} else {
										if (a.startsWith("Z") && b.equalsIgnoreCase("Kassenschnitt erfolgreich")) {
											if (printAllow) {
												if (note != null) {
													note.addNoteLine(a, b);
												}
												printAllow = false;
											}
										} 
										if (note != null && printAllow) {
											note.addNoteLine(a, b);
										}
									}
								}
							} else {
								if (note != null && printAllow) {
									note.addNoteLine(null, b);
								}
							}
							
						} else {
							// The split limit of 2 keeps further colons in the value, so
							// "Zeit:12:30" gives the value "12:30".
							String[] ab = s.split(":", 2);
							if (ab.length == 2) {
								a = ab[0];
								b = ab[1].trim();
								res.putProperty(a, b);
								
								if (a.equalsIgnoreCase("Beleg-Nr")) {
									// The terminal's receipt number is used only when the request
									// had none, so a cancel keeps the code it was sent with.
									if (res.getTerminalTransactionCd() == null) {
										res.setTerminalTransactionCd(b);
									}
								} else if (a.equalsIgnoreCase("Funktion")) {
									if (b.equalsIgnoreCase("00")) {
										funktion = 0;
									} else if (b.equalsIgnoreCase("01")) {
										funktion = 1;
									} else if (b.equalsIgnoreCase("99")) {
										funktion = 99;
									}
								} else if (a.equalsIgnoreCase("Fehlercode")) {
									if (b.equalsIgnoreCase("0000")) {
										switch (funktion) {
										case 0:
											res.setTransactionState(PayTransaction.STATE_COMPLETED);
											note = new PayTransactionNote();
											note.setNoteType(PayTransaction.NOTE_DEALER);
											res.putNote(note);
											break;
										case 1:
											res.setTransactionState(PayTransaction.STATE_COMPLETED);
											note = new PayTransactionNote();
											note.setNoteType(PayTransaction.NOTE_CANCEL_DEALER);
											res.putNote(note);
											break;
										case 99:
											res.setTransactionState(PayTransaction.STATE_COMPLETED);
											note = new PayTransactionNote();
											note.setNoteType(PayTransaction.NOTE_BALANCE);
											res.putNote(note);
											break;
										default:
											break;
										}
									} else {
										// Any other error code adds an error-report note and
										// leaves the state rejected. Later print lines go into
										// this note.
										note = new PayTransactionNote();
										note.setNoteType(PayTransaction.NOTE_ERROR_REPORT);
										res.putNote(note);
									}
								}
							}
						}
					} else {
						System.err.println(">>" + a + "<< >><<");
						if (a.startsWith("Druckz") && note != null && printAllow) {
							// A "Druckz" line with no value adds an empty line to the note.
							note.addNoteLine(null, null);
						}
					}
				}
			}
		}
		GsonBuilder gb = new GsonBuilder();
		// Date fields are serialised through the JsonDate adapter.
		gb.registerTypeAdapter(Date.class, new JsonDate());
		Gson gson = gb.create();
		return gson.toJson(res);
	}

	/**
	 * Both paths are canonicalised, so ".." and links are resolved before the prefix test. The
	 * added separator stops base "/x/pay" from accepting "/x/payload". The original f is returned,
	 * not its canonical form.
	 */
	private static File within(File base, File f) throws IOException {
		String b = base.getCanonicalPath();
		if (!b.endsWith(File.separator)) {
			b += File.separator;
		}
		if (!f.getCanonicalPath().startsWith(b)) {
			throw new IOException("invalid path: " + f.getPath());
		}
		return f;
	}

	public void shutdown() {
		this.stop = true;
		synchronized (this.pendingTransaction) {
			// Wakes run from its one-second wait, so a stop is seen at once. A poll in progress
			// ends within a second because its loop also checks stop.
			this.pendingTransaction.notifyAll();
		}
	}
	
	@Override
	public int sendTransaction(PayTransaction t) {
		synchronized (this.pendingTransaction) {
			if (this.pendingTransaction[0] == null) {
				this.pendingTransaction[0] = t;
				this.pendingTransaction.notifyAll();
				return 0;
			} else {
				return 1;
			}
		}
	}
	
	protected void write(File dir, String name, String content) throws IOException {
		dir.mkdirs();
		File f2;
		File f = new File(dir, name);
		// An existing request file is renamed aside with a timestamp and a .tmp suffix, not
		// overwritten.
		if (f.exists()) {
			f2 = new File(dir, name + "." + System.currentTimeMillis() + ".tmp");
			f.renameTo(f2);
		}
		f2 = new File(dir, name + "." + System.currentTimeMillis() + ".new");
		PayUtils.write(f2, content);
		// The content is written under a temporary .new name first, so infile.001 appears only
		// once it is complete.
		if (!f2.renameTo(f)) {
			throw new IOException("cannot rename " + f2 + " to " + f);
		}
	}

	/**
	 * With rename set, the file is moved to a timestamped .tmp name before reading, so it is
	 * consumed and a later exists check no longer finds it. Returns null when the file is absent.
	 */
	protected String read(File dir, String name, boolean rename) throws IOException {
		File f = new File(dir, name);
		System.err.println("F " + f.getAbsolutePath() + " exists " + f.exists());
		if (f.exists()) {
			File f2 = new File(dir, name + "." + System.currentTimeMillis() + ".tmp");
			if (rename) {
				f.renameTo(f2);
				return PayUtils.read(f2);
			} else {
				return PayUtils.read(f);
			}
		} else {
			return null;
		}
	}
	
  /**
   * Builds the request as CRLF-separated key:value lines, and the last line has no terminator. The
   * Funktion codes 00, 01 and 99 are the ones parseOutContent looks for. Missing fields, or a card
   * type other than 5 or 4, throw before any file is written.
   */
  private String getInContent(PayTransaction payTransaction) throws Exception {

    if (payTransaction.getTransactionType() == null) {
      throw new Exception("no transaction type");
    }

    StringBuilder sb = new StringBuilder();
    switch(payTransaction.getTransactionType()) {
    
    case PayTransaction.TRANSACTION_TYPE_PAYMENT:
      sb.append("Funktion:00\r\n"); 
      if (payTransaction.getCardType() == null) {
        throw new Exception("card type missing.");
      } else if (payTransaction.getCardType().equals(5)) {
        sb.append("Zahlart:kk\r\n");
      } else if (payTransaction.getCardType().equals(4)) {
        sb.append("Zahlart:gc\r\n");
      } else {
        throw new Exception("card type " + payTransaction.getCardType() + " unknown.");
      }
      if (payTransaction.getTransactionAmt() == null) {
        throw new Exception("no transaction amount.");
      }
      sb.append(""
          + "Betrag:" + payTransaction.getTransactionAmt() + "\r\n"
          );
      sb.append("Valuta:2\r\n");
      sb.append("Softwarename:TG.Sat\r\n");
      sb.append("Softwareversion:1.0.0");
      break;
      
    case PayTransaction.TRANSACTION_TYPE_CANCEL:
      sb.append("Funktion:01\r\n");
      if (payTransaction.getCardType() == null) {
        throw new Exception("card type missing.");
      } else if (payTransaction.getCardType().equals(5)) {
        sb.append("Zahlart:kk\r\n");
      } else if (payTransaction.getCardType().equals(4)) {
        sb.append("Zahlart:gc\r\n");
      } else {
        throw new Exception("card type " + payTransaction.getCardType() + " unknown.");
      }
      if (payTransaction.getTransactionAmt() == null) {
        throw new Exception("no transaction amount.");
      }
      sb.append(""
          + "Betrag:" + payTransaction.getTransactionAmt() + "\r\n"
          );
      // A cancel must name the terminal's code for the original transaction.
      if (payTransaction.getTerminalTransactionCd() == null) {
        throw new Exception("no terminal transaction code.");
      }
      sb.append(""
          + "Beleg:" + payTransaction.getTerminalTransactionCd() + "\r\n"
          );
      sb.append("Valuta:2\r\n");
      sb.append("Softwarename:TG.Sat\r\n");
      sb.append("Softwareversion:1.0.0");
      break;

    case PayTransaction.TRANSACTION_TYPE_BALANCE:
      sb.append("Funktion:99\r\n");
      sb.append("Softwarename:TG.Sat\r\n");
      sb.append("Softwareversion:1.0.0");
      break;
      
    default:
      throw new Exception("transaction type '" + payTransaction.getTransactionType() + "' unknown.");
    }

    return sb.toString();
  }

  /**
   * Returns the content of the queued result with the smallest numeric suffix, or null when dir is
   * unset or the queue is empty or missing. The file stays queued until archivePayResult moves it.
   * For example, with payTransaction.12 and payTransaction.7, the TreeMap's integer keys pick 7,
   * where string order would pick 12.
   */
  @Override
	public String getNextPayResult(PayTransaction t) throws IOException {
		String res = null;
		if (this.dir != null && this.dir.isDirectory()) {
			File d = within(new File(this.dir, "/pay/"), new File(this.dir, "/pay/" + t.getTenantNo() + "/" + t.getPosCd() +"/queue/"));
			TreeMap<Integer,File> tm = new TreeMap<Integer,File>();
			File[] files = d.listFiles();
			if (files != null) {
				for (File f : files) {
					// Names with extra dots, such as renamed .tmp files, split into more than two
					// parts and are skipped.
					String[] sa = f.getName().replace('.', '\t').split("\t");
					if (sa.length == 2 && sa[0].equals("payTransaction")) {
						tm.put(Integer.valueOf(sa[1]), f);
					}
				}
			}
			if (!tm.isEmpty()) {
				File f = tm.get(tm.firstKey());
				res = PayUtils.read(f);
			}
		}
		return res;
	}	
  @Override
	public int archivePayResult(PayTransaction t) {
		File src;
		File dest;
		try {
			File payDir = new File(this.dir, "/pay/");
			File queue = within(payDir, new File(this.dir, "/pay/" + t.getTenantNo() + "/" + t.getPosCd() +"/queue/"));
			File processed = within(payDir, new File(this.dir, "/pay/" + t.getTenantNo() + "/" + t.getPosCd() +"/processed/"));
			queue.mkdirs();
			processed.mkdirs();
			
			src = within(queue, new File(queue, "payTransaction." + t.getTransactionId()));
			dest = within(processed, new File(processed, "payTransaction." + t.getTransactionId()));
		} catch (IOException ioex) {
			return 1;
		}
		if (src.renameTo(dest)) {
			return 0;
		} else {
			return 1;
		}
	}

}

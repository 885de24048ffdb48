/*
 * Runs a command session over LinkLayer and tracks where it is in a small state machine. On
 * connect it queues a registration and waits in INIT for a completion, optionally runs an
 * initialisation, and then sits in READY. A caller thread in send moves the session to TRANSACT
 * and blocks on its own APDU. The I/O thread delivers replies through onApdu, which appends them
 * to that APDU and wakes the caller on an abort, a completion or an error. onIdle enforces the
 * shared deadline in timeout by resetting the link.
 */
package de.mibetix.zvt.verifone;

import de.mibetix.zvt.verifone.apdu.APDU;
import de.mibetix.zvt.verifone.apdu.api.AbortAPDU;
import de.mibetix.zvt.verifone.apdu.api.CompletionAPDU;
import de.mibetix.zvt.verifone.apdu.api.InitialisationAPDU;
import de.mibetix.zvt.verifone.apdu.api.IntermediateStatusInformationAPDU;
import de.mibetix.zvt.verifone.apdu.api.PrintLineAPDU;
import de.mibetix.zvt.verifone.apdu.api.RegistrationAPDU;
import de.mibetix.zvt.verifone.apdu.api.ResponseAPDU;
import de.mibetix.zvt.verifone.apdu.api.StatusEnquiryAPDU;
import de.mibetix.zvt.verifone.apdu.api.StatusInformationAPDU;

import java.io.IOException;

public class ApplicationLayer {

	/**
	 * Window in milliseconds added to the current time whenever a reply is awaited, so every
	 * accepted message pushes the deadline out again.
	 */
	private static final long TIMEOUT = 60000;

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTED = 1;
	private static final int STATE_INIT = 2;
	private static final int STATE_READY = 3;
	private static final int STATE_TRANSACT = 4;

	private final LinkLayer linkLayer;
	private final String password;
	private final boolean requiredInitialisation;
	private final boolean requiredStatusEnquiry;
	private APDU transactionApdu = null;
	private int state = STATE_DISCONNECTED;
	/**
	 * Counts idle ticks while status enquiries are enabled, and is reset whenever a registration
	 * or transaction finishes.
	 */
	private int idles = 0;
	/**
	 * Absolute deadline in epoch milliseconds, or 0 when nothing is awaited.
	 */
	private long timeout = 0;

	public ApplicationLayer(String hostname, int port, boolean debug, String password, boolean requiredInitialisation, boolean requiredStatusEnquiry) {
		super();
		this.linkLayer = new LinkLayer(this, hostname, port, debug);
		this.password = password;
		this.requiredInitialisation = requiredInitialisation;
		this.requiredStatusEnquiry = requiredStatusEnquiry;
	}

	/**
	 * The registration is only queued here and goes out on a later idle tick. The deadline makes a
	 * silent peer trigger a reset.
	 */
	public void onConnect() {
		System.out.println("CONNECTED");
		this.state = STATE_CONNECTED;
		this.linkLayer.send(new RegistrationAPDU(password));
		this.idles = 0;
		this.timeout = 0;
		this.state = STATE_INIT;
		this.timeout = System.currentTimeMillis() + TIMEOUT;
	}

	public void onApdu(int command, int function, byte[] data) {
		// The result may be null for an unknown command or function. A null apdu matches no
		// instanceof test, so in INIT and TRANSACT it falls into the reset branches. data is null
		// for zero-length frames.
		APDU apdu = APDU.parseAPDU(command, function);
		System.out.println("APDU > " + apdu);
		if (apdu != null) {
			apdu.setData(data);
		}
		switch (this.state) {
		case STATE_DISCONNECTED:
			break;
		case STATE_CONNECTED:
			break;
		case STATE_INIT:
			// A plain response only acknowledges the registration. The completion ends it and is
			// answered, and the initialisation then runs as a transaction with no waiting caller,
			// because transactionApdu stays null.
			if (apdu instanceof ResponseAPDU) {
				this.timeout = System.currentTimeMillis() + TIMEOUT;
			} else if (apdu instanceof CompletionAPDU) {
				linkLayer.send(new ResponseAPDU());
				this.timeout = 0;
				this.idles = 0;
				this.state = STATE_READY;
				// optional initialisation
				if (this.requiredInitialisation) {
					this.timeout = System.currentTimeMillis() + TIMEOUT;
					this.linkLayer.send(new InitialisationAPDU(password));
					this.state = STATE_TRANSACT;
				} else {
					this.state = STATE_READY;
				}
			} else {
				// Any other message during registration drops the connection, and the physical
				// layer then reconnects.
				this.transactionApdu = null;
				this.linkLayer.reset();
			}
			break;
		case STATE_READY:
			break;
		case STATE_TRANSACT:
			// Status, intermediate status and print lines are answered with a response, but a
			// plain response is not. Each message is appended to the caller's APDU under its
			// monitor, and the deadline is extended.
			if (apdu instanceof ResponseAPDU) {
				if (this.transactionApdu != null) {
					synchronized (this.transactionApdu) {
						this.transactionApdu.append(apdu);
					}
				}
				this.timeout = System.currentTimeMillis() + TIMEOUT;
			} else if (apdu instanceof StatusInformationAPDU) {
				if (this.transactionApdu != null) {
					synchronized (this.transactionApdu) {
						this.transactionApdu.append(apdu);
					}
				}
				this.timeout = System.currentTimeMillis() + TIMEOUT;
				this.linkLayer.send(new ResponseAPDU());
			} else if (apdu instanceof IntermediateStatusInformationAPDU) {
				if (this.transactionApdu != null) {
					synchronized (this.transactionApdu) {
						this.transactionApdu.append(apdu);
					}
				}
				this.timeout = System.currentTimeMillis() + TIMEOUT;
				this.linkLayer.send(new ResponseAPDU());
			} else if (apdu instanceof PrintLineAPDU) {
				if (this.transactionApdu != null) {
					synchronized (this.transactionApdu) {
						this.transactionApdu.append(apdu);
					}
				}
				this.timeout = System.currentTimeMillis() + TIMEOUT;
				this.linkLayer.send(new ResponseAPDU());
			} else if (apdu instanceof AbortAPDU) {
				// Abort and completion end the transaction: notifyAll wakes the caller blocked in
				// send, and the session returns to READY.
				if (this.transactionApdu != null) {
					synchronized (this.transactionApdu) {
						this.transactionApdu.append(apdu);
						this.transactionApdu.notifyAll();
					}
				}
				this.transactionApdu = null;
				this.linkLayer.send(new ResponseAPDU());
				this.timeout = 0;
				this.idles = 0;
				this.state = STATE_READY;
			} else if (apdu instanceof CompletionAPDU) {
				if (this.transactionApdu != null) {
					synchronized (this.transactionApdu) {
						this.transactionApdu.append(apdu);
						this.transactionApdu.notifyAll();
					}
				}
				this.transactionApdu = null;
				this.linkLayer.send(new ResponseAPDU());
				this.timeout = 0;
				this.idles = 0;
				this.state = STATE_READY;
			} else {
				// The caller is woken without a terminal message appended, and the link is reset.
				if (this.transactionApdu != null) {
					synchronized (this.transactionApdu) {
						this.transactionApdu.notifyAll();
					}
				}
				this.transactionApdu = null;
				this.linkLayer.reset();
			}
			break;
		}
	}

	public void onIdle() {
		// With the 10 ms socket read timeout, passing 10000 ticks takes at least about 100 seconds
		// without traffic. Only then is an enquiry considered.
		if (this.requiredStatusEnquiry) {
			if (idles > 10000) {
				this.idles = 0;
				if (this.state == STATE_READY) {
					// forwardState claims READY under the lock, so this enquiry and a caller's
					// send cannot both start. The enquiry has no waiting caller.
					if (this.forwardState(STATE_TRANSACT)) {
						StatusEnquiryAPDU apdu = new StatusEnquiryAPDU();
						this.timeout = System.currentTimeMillis() + TIMEOUT;
						this.linkLayer.send(apdu);
						System.out.println("SEND > " + apdu);
					}
				}
			}
			idles++;
		}
		// The state is not changed here. The reconnect that follows the reset calls onDisconnect
		// and then onConnect.
		if (this.timeout != 0 && (System.currentTimeMillis() > this.timeout)) {
			this.timeout = 0;
			System.out.println("****************************************");
			if (this.transactionApdu != null) {
				synchronized (this.transactionApdu) {
					this.transactionApdu.notifyAll();
				}
			}
			this.transactionApdu = null;
			this.linkLayer.reset();
		}
	}

	public void onDisconnect() {
		this.state = STATE_DISCONNECTED;
		System.out.println("DISCONNECTED");
	}

	/**
	 * Returns false in any state but READY, which lets callers reject the request.
	 */
	private synchronized boolean forwardState(int nextState) {
		if (this.state == STATE_READY) {
			this.state = nextState;
			return true;
		}
		return false;
	}

	/**
	 * Blocks until the I/O thread notifies on apdu or the given timeout elapses; per Object.wait,
	 * 0 waits without limit. Replies accumulate in apdu itself. Throws IOException unless READY,
	 * for example during registration or another transaction.
	 */
	public void send(APDU apdu, long timeout) throws IOException, InterruptedException {
		if (this.forwardState(STATE_TRANSACT)) {
			this.timeout = System.currentTimeMillis() + TIMEOUT;
			// the apdu stays locked until wait releases it, so a quick answer cannot notify before
			synchronized (apdu) {
				this.transactionApdu = apdu;
				this.linkLayer.send(apdu);
				System.out.println("SEND > " + apdu);
				apdu.wait(timeout);
			}
		} else {
			throw new IOException("illegal protocol state " + this.state + " cannot transact.");
		}
	}

	/**
	 * Starts the physical layer's thread, which connects and drives every callback above.
	 */
	public void start() {
		this.linkLayer.start();
	}

	public void reset() {
		this.linkLayer.reset();
	}

	public void shutdown() {
		this.linkLayer.shutdown();
	}

}

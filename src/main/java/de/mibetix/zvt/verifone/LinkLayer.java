/*
 * Turns the byte stream into frames and back. Outgoing APDUs wait in a queue and are handed to
 * PhysicalLayer one per idle tick, and only between frames. Incoming bytes pass through a parser
 * state machine of command, function, length and data bytes. Each complete frame goes to
 * ApplicationLayer.onApdu. The queue is synchronized because send may be called from other
 * threads.
 */
package de.mibetix.zvt.verifone;

import de.mibetix.zvt.verifone.apdu.APDU;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class LinkLayer {

	public static final int STATE_INIT = 0;
	public static final int STATE_SYNC = 1;
	public static final int STATE_COMMAND = 2;
	public static final int STATE_FUNCTION = 3;
	public static final int STATE_EXTENDED_LENGTH = 4;
	public static final int STATE_LENGTH_LOW = 5;
	public static final int STATE_DATA = 6;

	private final Vector<APDU> queue = new Vector<APDU>();
	private int state = STATE_INIT;
	private PhysicalLayer physicalLayer;
	private ApplicationLayer applicationLayer;
	private final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	private int length, pos, command, function;

	public LinkLayer(ApplicationLayer applicationLayer, String hostname, int port, boolean debug) {
		super();
		this.physicalLayer = new PhysicalLayer(this, hostname, port, debug);
		this.applicationLayer = applicationLayer;
	}

	/**
	 * The state is set after the application has queued its registration, and that registration is
	 * sent on the next idle tick.
	 */
	public void onConnect() {
		this.applicationLayer.onConnect();
		this.state = STATE_SYNC;
	}

	public void onData(byte[] data) {
		// Bytes arriving before a connect, in INIT, are dropped.
		if (this.state > STATE_INIT) {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			int c;
			while ((c = bais.read()) != -1) {
				switch (this.state) {
				case STATE_INIT:
					break;
				// SYNC means between frames, so this byte is a command byte.
				case STATE_SYNC:
					command = c;
					this.state = STATE_COMMAND;
					break;
				case STATE_COMMAND:
					function = c;
					this.state = STATE_FUNCTION;
					break;
				case STATE_FUNCTION:
					length = c;
					if (length > 0) {
						// 0xff announces a two-byte little-endian length. For example, ff 10 02
						// gives 0x10 + (0x02 << 8) = 528 data bytes. A length byte of 0 delivers
						// the frame at once with null data.
						if (length == 0xff) {
							this.state = STATE_EXTENDED_LENGTH;
						} else {
							pos = 0;
							baos.reset();
							this.state = STATE_DATA;
						}
					} else {
						this.applicationLayer.onApdu(command, function, null);
						this.state = STATE_SYNC;
					}
					break;
				case STATE_EXTENDED_LENGTH:
					length = c;
					this.state = STATE_LENGTH_LOW;
					break;
				case STATE_LENGTH_LOW:
					length += c << 8;
					pos = 0;
					baos.reset();
					this.state = STATE_DATA;
					break;
				case STATE_DATA:
					baos.write(c);
					if (++pos == length) {
						this.applicationLayer.onApdu(command, function, baos.toByteArray());
						this.state = STATE_SYNC;
					}
					break;
				}
			}
		}
	}

	public void onIdle() {
		// Sending only while in SYNC keeps outgoing frames from being released while an incoming
		// frame is half-parsed.
		if (this.state == STATE_SYNC) {
			APDU apdu = null;
			synchronized (this.queue) {
				if (this.queue.size() > 0) {
					apdu = this.queue.remove(0);
				}
			}
			if (apdu != null) {
				this.physicalLayer.send(apdu);
			}
		}
		this.applicationLayer.onIdle();
	}

	public void onDisconnect() {
		// Pending APDUs are dropped so that commands meant for the old connection are not sent on
		// the next one.
		this.state = STATE_INIT;
		synchronized (this.queue) {
			if (this.queue.size() > 0) {
				this.queue.clear();
			}
		}
		this.applicationLayer.onDisconnect();
	}

	public void send(APDU apdu) {
		synchronized (this.queue) {
			this.queue.add(apdu);
		}
	}

	public void start() {
		this.physicalLayer.start();
	}

	public void reset() {
		this.physicalLayer.reset();
	}

	public void shutdown() {
		this.physicalLayer.shutdown();
	}

}

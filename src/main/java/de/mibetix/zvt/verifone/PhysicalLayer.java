/*
 * Owns the TCP socket on its own thread, looping through three states. INIT closes an existing
 * socket and reports a disconnect, or else opens a new socket and reports a connect. SYNC waits up
 * to 3 s and then returns to INIT. DATA reads with a 10 ms timeout, passes bytes or idle ticks to
 * LinkLayer, and then writes at most one queued APDU. Other threads use send, reset and shutdown,
 * which is why state and stopped are volatile and the queue doubles as the monitor that ends the
 * SYNC wait.
 */
package de.mibetix.zvt.verifone;

import de.mibetix.zvt.verifone.apdu.APDU;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class PhysicalLayer extends Thread {

	/**
	 * Used only inside run, so only this thread formats with it.
	 */
	private final static SimpleDateFormat LOG_FORMAT = new SimpleDateFormat("HH:mm:ss");

	private final static int STATE_INIT = 0;
	private final static int STATE_SYNC = 1;
	private final static int STATE_DATA = 2;

	private final LinkLayer linkLayer;
	private final InetSocketAddress endpoint;
	private final boolean debug;
	private final Vector<APDU> queue = new Vector<APDU>();
	private volatile boolean stopped = false;
	private Socket socket = null;
	private InputStream is;
	private OutputStream os;
	private volatile int state = STATE_INIT;

	public PhysicalLayer(LinkLayer linkLayer, String hostname, int port, boolean debug) {
		super();
		this.linkLayer = linkLayer;
		this.endpoint = new InetSocketAddress(hostname, port);
		this.debug = debug;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		try {
			while (true) {
				if (this.stopped) return;
				switch (state) {
				case STATE_INIT:
					// The socket is left null afterwards, so the next pass connects.
					if (socket != null) {
						this.linkLayer.onDisconnect();
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
							}
						}
						is = null;
						if (os != null) {
							try {
								os.close();
							} catch (IOException e) {
							}
						}
						os = null;
						if (socket != null) {
							try {
								socket.close();
							} catch (IOException e) {
							}
						}
						socket = null;
					} else {
						try {
							// If connect fails, socket stays assigned. The next pass then closes
							// it and reports a disconnect before retrying, with no pause.
							socket = new Socket();
							socket.setKeepAlive(true);
							socket.setSoTimeout(10);
							socket.connect(endpoint);
							is = socket.getInputStream();
							os = socket.getOutputStream();
							state = STATE_DATA;
							linkLayer.onConnect();
						} catch (ConnectException ce) {
							// comm error
						} catch (NoRouteToHostException ce) {
							// not reachable
						} catch (SocketException se) {
							// reset
						} catch (Exception e) {
							e.printStackTrace();
							state = STATE_SYNC;
						}
					}
					// Cleared on every INIT pass so that nothing queued for an old connection is
					// written to a new one.
					synchronized (this.queue) {
						if (this.queue.size() > 0) {
							this.queue.clear();
						}
					}
					break;
				case STATE_SYNC:
					// send and shutdown notify this monitor to cut the 3 s wait short.
					synchronized (this.queue) {
						try {
							this.queue.wait(3000);
						} catch (InterruptedException e) {
						}
					}
					// try to reconnect ...
					state = STATE_INIT;
					break;
				case STATE_DATA:
					Date now = new Date();
					int len = 0;
					// A read timeout leaves len at 0, which is handled below as an idle tick.
					try {
						len = is.read(buffer);
					} catch (SocketTimeoutException e) {
						// ignore
					} catch (SocketException sex) {
						// when reset by peer
						state = STATE_SYNC;
						break;
					} catch (Exception ex) {
						ex.printStackTrace();
						state = STATE_SYNC;
						break;
					}
					// After shutdown, continue returns to the loop top, where stopped ends the
					// thread.
					if (this.stopped) continue;
					// -1 means the peer closed its stream.
					if (len == -1) {
						if (debug) System.out.println('[' + LOG_FORMAT.format(new Date()) + "] > connection reset by peer");
						state = STATE_SYNC;
						break;
					}
					if (len > 0) {
						// The buffer is reused, so exactly len bytes are copied; a 3-byte read
						// passes a 3-byte array.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						baos.write(buffer, 0, len);
						byte[] byteArray = baos.toByteArray();
						if (debug) {
							System.out.print('[' + LOG_FORMAT.format(new Date()) + "] > INPUT    <   ");
							for (byte b : byteArray)
								System.out.print(String.format("%02x ", b));
							System.out.println();
						}
						linkLayer.onData(byteArray);
					} else {
						// timeout
						linkLayer.onIdle();
					}
					// An APDU queued by LinkLayer.onIdle during this pass is written in the same
					// pass.
					APDU apdu = null;
					synchronized (this.queue) {
						if (this.queue.size() > 0) {
							apdu = this.queue.remove(0);
						}
					}
					if (apdu != null) {
						try {
							byte[] byteArray = APDU.buildAPDU(apdu);
							if (debug) {
								System.out.print('[' + LOG_FORMAT.format(now) + "] > OUTPUT   >   ");
								for (byte b : byteArray)
									System.out.print(String.format("%02x ", b));
								System.out.println();
							}
							os.write(byteArray);
						} catch (IOException ioex) {
							ioex.printStackTrace();
							// reconnect ...
							state = STATE_SYNC;
						}
					}
					break;
				default:
					state = STATE_SYNC;
					break;
				}
			}
		} finally {
			// Runs on shutdown or on an unchecked exception, reporting a disconnect if a socket
			// remains.
			if (socket != null) {
				this.linkLayer.onDisconnect();
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				is = null;
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
				os = null;
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
				socket = null;
			}
		}
	}

	public void send(APDU apdu) {
		synchronized (this.queue) {
			// APDUs arriving while not connected are dropped.
			if (this.state == STATE_DATA) {
				this.queue.add(apdu);
			}
			queue.notifyAll();
		}
	}

	public void reset() {
		// SYNC leads to INIT, which closes the socket and reconnects.
		this.state = STATE_SYNC;
	}

	public void shutdown() {
		this.stopped = true;
		synchronized (this.queue) {
			this.queue.notifyAll();
		}
	}

}

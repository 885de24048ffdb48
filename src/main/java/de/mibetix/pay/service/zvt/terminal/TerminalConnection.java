/*
 * Keeps a TCP link to a payment terminal open on its own thread, reconnecting after each drop
 * until shutdown is called. Each connection moves through a loop: read with a short timeout, cut
 * at most one frame from the buffered bytes, pass it to the listener's parse, call wakeUp, then
 * send at most one queued APDU. Other threads add APDUs through post, and the queue also serves as
 * the lock and wait monitor for this thread. The listener sees connect and connected before the
 * loop, and disconnect, then the stream and socket closing, then disconnected after it.
 */
package de.mibetix.pay.service.zvt.terminal;

import de.mibetix.pay.service.zvt.ZvtException;
import de.mibetix.pay.service.zvt.apdu.APDU;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The thread between the user part and the connection part.
 */
public class TerminalConnection extends Thread {

	private static final boolean DEBUG = true;
	private static final SimpleDateFormat LOG_FORMAT = new SimpleDateFormat("HH:mm:ss");

	private String host;
	private int port;
	/**
	 * Volatile because shutdown writes it from another thread while run reads it.
	 */
	private volatile boolean stop;
	private int timeout = 10;
	private boolean keepAlive = false;

	private ITerminalListener terminalListener;
	/**
	 * Also the monitor for the loop's short waits; every access holds its lock.
	 */
	private List<APDU> queue = new ArrayList<>();

	/**
	 * Null means not connected, and run opens a new socket on its next pass; finally resets it to
	 * null.
	 */
	private Socket socket;
	private InputStream is;
	private OutputStream os;

	/**
	 * Constructor with the initialisation data.
	 * 
	 * @param host the host or IP-Address.
	 * @param port the IP-Port.
	 */
	public TerminalConnection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * This is used to set the listener to this thread.
	 * 
	 * @param terminalListener The listener to set.
	 */
	public void init(ITerminalListener terminalListener) {
		this.terminalListener = terminalListener;
	}

	/**
	 * Sets the timeout for the socket in milliseconds.
	 * 
	 * @param timeout the timeout in milliseconds.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Returns the timeout
	 * 
	 * @return Returns the timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Sets the keepAlive flag to the socket. The default is false.
	 * 
	 * @param keepAlive The keepAlive to set.
	 */
	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	/**
	 * Returns the keepAlive.
	 * 
	 * @return Returns the keepAlive.
	 */
	public boolean isKeepAlive() {
		return keepAlive;
	}

	/**
	 * Stores the APDU in the queue.
	 * 
	 * @param apdu The APDU to post in the queue.
	 */
	public void post(APDU apdu) {
		synchronized (queue) {
			queue.add(apdu);
		}
	}

	/**
	 * The thread.
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		while (!stop) {
			if (socket == null) {
				try {
					socket = new Socket();
					if (this.terminalListener != null) {
						this.terminalListener.connect();
					}
					socket.setKeepAlive(keepAlive);
					socket.connect(new InetSocketAddress(host, port));
					if (this.terminalListener != null) {
						this.terminalListener.connected();
					}

					if (DEBUG) System.out.println("[" + LOG_FORMAT.format(new Date()) + "] Terminal connected");

					// The read timeout is set after connecting, so a quiet line makes each read
					// return after that many milliseconds, and the loop can still poll the queue
					// and the listener.
					socket.setSoTimeout(timeout);
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();

					// APDUs posted before this connection existed are dropped.
					synchronized (queue) {
						queue.clear();
					}

					is = socket.getInputStream();
					os = socket.getOutputStream();

					while (!socket.isClosed()) {
						byte[] bytes = new byte[1000];
						int buf = 0;
						try {
							buf = is.read(bytes);
							if (DEBUG) System.out.println("[" + LOG_FORMAT.format(new Date()) + "] > [bytes-read=" + buf + "]");
						} catch (SocketTimeoutException ste) {
							// nothing read
						}
						// Checked after every read, so shutdown ends the loop within one read
						// timeout.
						if (stop) {
							break;
						}
						// A value of -1 means the peer closed the stream.
						if (buf == -1) {
							if (DEBUG) System.out.println("[" + LOG_FORMAT.format(new Date()) + "] > connection reset by peer");
							break;
						}

						if (buf > 0) {
							buffer.write(bytes, 0, buf);
						}

						// The whole buffer is parsed again on each pass, and only one frame is
						// taken per pass.
						ByteArrayInputStream bais = new ByteArrayInputStream(buffer.toByteArray().clone());
						if (bais.available() >= 3) {
							int command = bais.read();
							int function = bais.read();
							int bLen = bais.read();
							// extended length: 0xFF and two bytes, low byte first
							int eLen = bLen == 0xFF && bais.available() >= 2 ? bais.read() | bais.read() << 8 : -1;
							int dLen = eLen < 0 ? bLen : eLen;
							// A frame that is not complete yet stays in the buffer until later
							// reads fill it.
							if (bais.available() >= dLen) {
								byte[] payload = new byte[dLen];
								buf = bais.read(payload);

								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								if (DEBUG) System.out.print("[" + LOG_FORMAT.format(new Date()) + "] > INPUT    <   ");
								baos.write(command);
								if (DEBUG) System.out.print(String.format("%02x ", command));
								baos.write(function);
								if (DEBUG) System.out.print(String.format("%02x ", function));
								baos.write(bLen);
								if (DEBUG) System.out.print(String.format("%02x ", bLen));
								// The extended length is written back in the same low-then-high
								// order, so the listener receives the frame exactly as it came in.
								if (eLen >= 0) {
									baos.write(eLen & 0xFF);
									baos.write(eLen >> 8);
								}
								// A zero-length frame is forwarded as its header alone.
								if (buf > 0) {
									baos.write(payload);
									if (DEBUG)
										for (byte b : payload) {
											System.out.print(String.format("%02x ", b));
										}
								}
								if (DEBUG) System.out.println();

								if (terminalListener != null) {
									long st = System.currentTimeMillis();
									terminalListener.parse(baos.toByteArray().clone());
									if (DEBUG) System.out.println("[" + LOG_FORMAT.format(new Date()) + "] > [parse-time=" + (System.currentTimeMillis() - st)
											+ "]");
								}
								// Bytes after the frame are put back into the buffer so the next
								// pass can frame them.
								buffer.reset();
								// keep the start of the next message
								byte[] rest = new byte[bais.available()];
								bais.read(rest, 0, rest.length);
								buffer.write(rest, 0, rest.length);
							}
						}
						// Called on every pass, even when nothing was read or framed.
						if (terminalListener != null) {
							terminalListener.wakeUp();
						}
						APDU apdu = null;
						synchronized (queue) {
							if (queue.size() > 0) {
								apdu = queue.remove(0);
							}
						}

						// With nothing to send, the listener may start a task. If it does, the 20
						// ms pause is skipped so that APDUs the task posts go out on the next
						// pass.
						if (apdu == null) {
							boolean wait = true;
							if (terminalListener != null) {
								wait = !terminalListener.available();
							}
							if (wait) {
								synchronized (queue) {
									queue.wait(20);
								}
							}

							continue;
						}

						// Only one APDU is sent per pass; the rest wait for later passes.
						byte[] data = APDU.buildAPDU(apdu);
						os.write(data);

						if (DEBUG) {
							System.out.print("[" + LOG_FORMAT.format(new Date()) + "] > OUTPUT   >   ");
							for (byte b : data) {
								System.out.print(String.format("%02x ", b));
							}
							System.out.println();
						}
					}
				} catch (ConnectException cex) {
					// A refused connection is retried after a 5-second pause instead of at once.
					cex.printStackTrace();
					System.out.println("[" + LOG_FORMAT.format(new Date()) + "] > Terminal not found at (" + host + ":" + port + ").");
					try {
						Thread.sleep(5000);
					} catch (InterruptedException iex) {
						// ignore
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				} finally {
					// The listener's disconnect runs before the streams and socket close, and
					// disconnected runs after them. The fields are then cleared so the outer loop
					// reconnects.
					if (DEBUG) System.out.println("[" + LOG_FORMAT.format(new Date()) + "] > Terminal disconnected");
					if (this.terminalListener != null) {
						try {
							this.terminalListener.disconnect();
						} catch (ZvtException zex) {
							zex.printStackTrace();
						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException ioex) {
							// ignore
						}
					}
					if (os != null) {
						try {
							os.close();
						} catch (IOException ioex) {
							// ignore
						}
					}
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException ioex) {
							// ignore
						}
					}
					if (this.terminalListener != null) {
						try {
							this.terminalListener.disconnected();
						} catch (ZvtException zex) {
							zex.printStackTrace();
						}
					}
					is = null;
					os = null;
					socket = null;
				}
			}

			if (stop) {
				break;
			}

			// APDUs posted while disconnected are discarded before the 200 ms pause and the next
			// connect attempt.
			synchronized (queue) {
				queue.clear();
				try {
					queue.wait(200);
				} catch (InterruptedException iex) {
					// ignore
				}
			}
		}
	}

	/**
	 * This method is used to shutdown the thread
	 */
	public void shutdown() {
		// Closing the socket makes a blocked connect or read throw, so run reaches its finally
		// block and then sees stop.
		stop = true;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ioex) {
				// ignore
			}
		}
	}

}

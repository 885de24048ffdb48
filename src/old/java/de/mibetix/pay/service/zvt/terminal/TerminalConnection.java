/*
 * Runs a reconnecting client for one host and port on its own thread. It rebuilds length-prefixed
 * frames from the socket, hands each to the listener, and writes APDUs that other threads queue.
 * run opens a socket and calls the listener's connect and connected. It then loops: read with a
 * short timeout, cut at most one complete frame from the gathered bytes and pass it to parse, then
 * either send the oldest queued APDU or ask available and wait briefly. Queue access is
 * synchronized on the list, which is also the wait monitor. On end of stream or any exception the
 * session is torn down and the listener told; after a pause a new connection is tried, until
 * shutdown sets stop.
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

public class TerminalConnection extends Thread {

    /**
     * When true, every loop pass logs its start, reads, frames and writes to stdout.
     */
    private static final boolean DEBUG = true;

    private static final SimpleDateFormat LOG_FORMAT = new SimpleDateFormat("HH:mm:ss");

    /**
     * volatile so that a stop set by shutdown on another thread is seen by the run loop without
     * locking.
     */
    private volatile boolean stop;

    private String host;
    private int port;
    /**
     * Passed to setSoTimeout, so it is in milliseconds. A read gives up after 10 ms without data,
     * which keeps the loop polling the send queue. Zero would make reads block with no limit.
     */
    private int timeout = 10;
    private boolean keepAlive = false;

    private ITerminalListener terminalListener;

    /**
     * APDUs waiting to be written, oldest first. The run loop also waits on this list as its
     * monitor.
     */
    private List<APDU> queue = new ArrayList<APDU>();

    private Socket socket;
    private InputStream is;
    private OutputStream os;

    public TerminalConnection(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    public void init(final ITerminalListener terminalListener) {
        this.terminalListener = terminalListener;
    }

    /**
     * Takes effect at the next connect, because run applies the value only once, just after
     * connecting.
     */
    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return this.timeout;
    }

    /**
     * Like the timeout, it is applied only when a new socket is opened.
     */
    public void setKeepAlive(final boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public boolean isKeepAlive() {
        return this.keepAlive;
    }

    /**
     * Callable from any thread. The APDU is written on a later pass of the run loop, and is
     * dropped if a connect or reconnect clears the queue first.
     */
    public void post(final APDU apdu) {
        synchronized (this.queue) {
            this.queue.add(apdu);
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Thread#run() */
    @Override
    public void run() {
        while (!this.stop) {
            // A null socket means there is no session. The finally block sets it back to null so
            // the next outer pass reconnects.
            if (this.socket == null) {
                try {
                    this.socket = new Socket();
                    if (this.terminalListener != null) {
                        // Called before the socket connects, so the listener can reset its own
                        // state first.
                        this.terminalListener.connect();
                    }
                    this.socket.setKeepAlive(this.keepAlive);
                    this.socket.connect(new InetSocketAddress(this.host, this.port));
                    if (this.terminalListener != null) {
                        this.terminalListener.connected();
                    }
                    System.out.println("[" + LOG_FORMAT.format(new Date()) + "] Terminal connected");
                    // The short read timeout turns the blocking read below into a poll, so the
                    // queue is served even when the terminal is silent.
                    this.socket.setSoTimeout(this.timeout);

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    ByteArrayInputStream bais;

                    // clean queue on connect
                    synchronized (this.queue) {
                        // Runs after connected, so anything posted to this connection between
                        // sessions or during that callback is discarded.
                        this.queue.clear();
                    }

                    this.is = this.socket.getInputStream();
                    this.os = this.socket.getOutputStream();

                    while (!this.socket.isClosed()) {
                        if (DEBUG) {
                            System.out.println("[" + LOG_FORMAT.format(new Date()) + "] > <loop>");
                        }

                        // Up to 1000 bytes per read. Longer frames build up in buffer over several
                        // passes.
                        byte[] buf = new byte[1000];
                        int bytesRead = 0;
                        int len;

                        try {
                            // After a timeout bytesRead stays 0, and the pass still goes on to
                            // framing and sending.
                            bytesRead = this.is.read(buf);
                            if (DEBUG) {
                                System.out.println("[" + LOG_FORMAT.format(new Date()) + "] > [bytes-read=" + bytesRead + "]");
                            }
                        }
                        catch (SocketTimeoutException stex) {
                            // ignore
                        }

                        // Checked after every read, so a shutdown ends the session within one read
                        // timeout even if the socket close did not interrupt the read.
                        if (this.stop) {
                            if (DEBUG) {
                                System.out.println("[" + LOG_FORMAT.format(new Date()) + "] > </loop>");
                                System.out.println();
                            }
                            break;
                        }
                        else if (bytesRead == -1) {
                            if (DEBUG) {
                                System.out.println("[" + LOG_FORMAT.format(new Date()) + "] > connection reset by peer");
                                System.out.println("[" + LOG_FORMAT.format(new Date()) + "] > </loop>");
                                System.out.println();
                            }
                            break;
                        }
                        else if (bytesRead > 0) {
                            buffer.write(buf, 0, bytesRead);
                        }

                        // a complete APDU is class byte, instruction byte, length byte and data
                        bais = new ByteArrayInputStream(buffer.toByteArray().clone());
                        // At most one frame is taken per pass. If two arrived together, the second
                        // stays in buffer and is handled on the next pass, after the next read
                        // returns or times out.
                        if (bais.available() >= 3) {
                            int c1 = bais.read();
                            int c2 = bais.read();
                            int ll = bais.read();
                            // extended length: 0xFF and two bytes, low byte first
                            int el = ll == 0xff && bais.available() >= 2 ? bais.read() | bais.read() << 8 : -1;
                            // Example: header 06 D1 FF 2C 01 gives el = 0x2C | 0x01 << 8 = 300 and
                            // dl = 300; header 06 0F 02 gives el = -1 and dl = 2. If FF arrived
                            // without both length bytes, dl is 255 and the check below waits for
                            // more data.
                            int dl = el < 0 ? ll : el;

                            // If the frame is incomplete, buffer is left as it is and the next
                            // read appends to it.
                            if (bais.available() >= dl) {
                                byte[] b2 = new byte[dl];
                                len = bais.read(b2);

                                // The frame is rebuilt in a fresh buffer with its header and any
                                // extended length, so parse gets exactly one frame in its original
                                // byte order.
                                buffer = new ByteArrayOutputStream();
                                if (DEBUG) {
                                    System.out.print("[" + LOG_FORMAT.format(new Date()) + "] > INPUT    <   ");
                                }
                                buffer.write(c1);
                                if (DEBUG) {
                                    System.out.print(String.format("%02x ", c1));
                                }
                                buffer.write(c2);
                                if (DEBUG) {
                                    System.out.print(String.format("%02x ", c2));
                                }
                                buffer.write(ll);
                                if (DEBUG) {
                                    System.out.print(String.format("%02x ", ll));
                                }
                                if (el >= 0) {
                                    // Writes the two length bytes back low byte first, the same
                                    // order in which they were read.
                                    buffer.write(el & 0xff);
                                    buffer.write(el >> 8);
                                }

                                if (len > 0) {
                                    buffer.write(b2);
                                    if (DEBUG) {
                                        for (byte b : b2) {
                                            System.out.print(String.format("%02x ", b));
                                        }
                                    }
                                }
                                if (DEBUG) {
                                    System.out.println();
                                }

                                if (this.terminalListener != null) {
                                    long ts = System.currentTimeMillis();
                                    // parse runs on this thread, so a slow listener delays both
                                    // reading and sending. It gets a fresh array, separate from
                                    // buffer.
                                    this.terminalListener.parse(buffer.toByteArray().clone());
                                    if (DEBUG) {
                                        System.out.println("[" + LOG_FORMAT.format(new Date()) + "] > [parse-time=" + (System.currentTimeMillis() - ts) + "]");
                                    }
                                }

                                // Only the bytes after this frame are carried over. For example,
                                // 10 bytes buffered with a 5-byte frame leaves 5 bytes for the
                                // next pass.
                                buffer.reset();
                                // keep the start of the next message
                                byte[] rest = new byte[bais.available()];
                                bais.read(rest, 0, rest.length);
                                buffer.write(rest, 0, rest.length);
                            }
                        }

                        byte b[] = null;
                        APDU apu = null;

                        // At most one queued APDU is written per pass, oldest first.
                        synchronized (this.queue) {
                            if (this.queue.size() > 0) {
                                apu = this.queue.remove(0);
                            }
                        }

                        // With nothing queued, the listener may post an APDU from available. A
                        // true result skips the wait, so that APDU is sent on the next pass.
                        if (apu == null) {
                            boolean wait = true;
                            if (this.terminalListener != null) {
                                wait = !this.terminalListener.available();
                            }

                            if (wait) {
                                synchronized (this.queue) {
                                    // wait max. 20 milliseconds
                                    this.queue.wait(20);
                                }
                            }
                        }
                        else {
                            b = APDU.buildAPDU(apu);
                            this.os.write(b);
                            if (DEBUG) {
                                System.out.print("[" + LOG_FORMAT.format(new Date()) + "] > OUTPUT   >   ");
                                for (byte b2 : b) {
                                    System.out.print(String.format("%02x ", b2));
                                }
                                System.out.println();
                            }
                        }

                        if (DEBUG) {
                            System.out.println("[" + LOG_FORMAT.format(new Date()) + "] > </loop>");
                            System.out.println();
                        }
                    }
                }
                catch (ConnectException cex) {
                    cex.printStackTrace();
                    System.out.println("[" + LOG_FORMAT.format(new Date()) + "] > Terminal not found at (" + this.host + ":" + this.port + ").");
                    try {
                        Thread.sleep(5000);
                    }
                    catch (InterruptedException iex) {
                        // ignore
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                catch (Error err) {
                    err.printStackTrace();
                }
                finally {
                    // Runs after every session attempt, even one whose connect failed. disconnect
                    // is called before the streams and socket close and disconnected after, then
                    // the fields are nulled so the outer loop reconnects.
                    System.out.println("[" + LOG_FORMAT.format(new Date()) + "] > Terminal disconnected");
                    if (this.terminalListener != null) {
                        try {
                            this.terminalListener.disconnect();
                        }
                        catch (ZvtException tex) {
                            tex.printStackTrace();
                        }
                    }
                    if (this.is != null) {
                        try {
                            this.is.close();
                        }
                        catch (IOException ex) {
                            // ignore
                        }
                    }
                    if (this.os != null) {
                        try {
                            this.os.close();
                        }
                        catch (IOException ex) {
                            // ignore
                        }
                    }
                    if (this.socket != null) {
                        try {
                            this.socket.close();
                        }
                        catch (IOException ex) {
                            // ignore
                        }
                    }
                    if (this.terminalListener != null) {
                        try {
                            this.terminalListener.disconnected();
                        }
                        catch (ZvtException tex) {
                            tex.printStackTrace();
                        }
                    }
                    this.os = null;
                    this.is = null;
                    this.socket = null;
                }
            }

            // After a shutdown no further connection is attempted.
            if (this.stop) {
                break;
            }

            // ...to prevent to many connection requests!!
            synchronized (this.queue) {
                // Drops APDUs posted while disconnected, then pauses up to 200 ms before the next
                // connect attempt.
                this.queue.clear();
                try {
                    this.queue.wait(200);
                }
                catch (InterruptedException ex) {
                    // ignore this
                }
            }
        }
    }

    /**
     * Closing the socket from the calling thread makes a blocked read fail at once instead of
     * waiting out the timeout. The run thread then passes through its finally block and ends.
     * Callers that need to wait for that must join or poll isAlive, as TerminalLabor.shutdown
     * does.
     */
    public void shutdown() {
        this.stop = true;
        if (this.socket != null) {
            try {
                this.socket.close();
            }
            catch (IOException ex) {
                // ignore this
            }
        }

    }

}

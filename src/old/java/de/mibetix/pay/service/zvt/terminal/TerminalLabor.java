package de.mibetix.pay.service.zvt.terminal;

import de.mibetix.pay.service.zvt.ZvtException;
import de.mibetix.pay.service.zvt.apdu.Initialisation;
import de.mibetix.pay.service.zvt.apdu.Registration;
import de.mibetix.pay.service.zvt.apdu.StatusEnquiry;
import de.mibetix.pay.service.zvt.apdu.task.APDUTask;
import de.mibetix.pay.service.zvt.utils.Config;
import de.mibetix.pay.service.zvt.utils.Currency;
import de.mibetix.pay.service.zvt.utils.Password;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives a TerminalConnection one APDUTask at a time, acting as its listener. Tasks wait in a
 * local queue. When the connection has nothing to send it calls available, which makes the oldest
 * task current, or a new StatusEnquiry task if that is enabled and the queue is empty, and lets it
 * post its APDU. Every complete frame goes to the current task's parse until it returns true,
 * after which the next task can start. connect clears the queue and current task; connected queues
 * Registration and Initialisation tasks when their flags are set; disconnect aborts the current
 * task; disconnected clears everything.
 */
public class TerminalLabor implements ITerminalListener {
    private TerminalConnection connection;
    private Password password;
    private Config config;
    private Currency currency;

    /**
     * The first two flags are read at each connect and the last at each idle check, so a change
     * applies from the next such call.
     */
    private boolean requiredRegistration = false;
    private boolean requiredInitialisation = false;
    private boolean requiredStatusEnquiry = false;

    /**
     * Pending tasks only. The running one is held in task, not in this list.
     */
    private List<APDUTask> queue = new ArrayList<APDUTask>();
    private APDUTask task;

    public TerminalLabor(final TerminalConnection connection, final Password password, final Config config, final Currency currency) {
        this.connection = connection;
        this.password = password;
        this.config = config;
        this.currency = currency;
    }

    /**
     * Queued tasks are lost if a connect or disconnect happens before they start.
     */
    public void post(final APDUTask apduTask) {
        synchronized (this.queue) {
            this.queue.add(apduTask);
        }
    }

    /* (non-Javadoc)
     * @see de.mibetix.pay.service.zvt.terminal.ITerminalListener#connect() */
    @Override
    public void connect() throws ZvtException {
        synchronized (this.queue) {
            this.queue.clear();
        }
        this.task = null;
    }

    /* (non-Javadoc)
     * @see de.mibetix.pay.service.zvt.terminal.ITerminalListener#connected() */
    @Override
    public void connected() throws ZvtException {
        // Right after connect this is null, so both tasks are built and each is added only if its
        // flag is set, Registration before Initialisation.
        if (this.task == null) {
            APDUTask apduTaskRegistration = new APDUTask(new Registration(this.password, this.config, this.currency));
            APDUTask apduTaskInitialisation = new APDUTask(new Initialisation(this.password));

            synchronized (this.queue) {
                if (this.requiredRegistration) {
                    this.queue.add(apduTaskRegistration);
                }
                if (this.requiredInitialisation) {
                    this.queue.add(apduTaskInitialisation);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see de.mibetix.pay.service.zvt.terminal.ITerminalListener#available() */
    @Override
    public boolean available() throws ZvtException {
        // While a task is running nothing new starts, and returning false lets the connection wait
        // briefly.
        if (this.task == null) {
            synchronized (this.queue) {
                if (this.queue.size() > 0) {
                    this.task = this.queue.remove(0);
                }
                else {
                    if (this.requiredStatusEnquiry) {
                        // With the flag set, an empty queue starts a fresh StatusEnquiry whenever
                        // the previous task ends, so one runs again and again while idle.
                        this.task = new APDUTask(new StatusEnquiry());
                    }
                }
            }
            if (this.task != null) {
                // init posts the APDU on the connection; returning true tells the connection to
                // skip its wait.
                this.task.init(this.connection);
                return true;
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see de.mibetix.pay.service.zvt.terminal.ITerminalListener#parse(byte[]) */
    @Override
    public void parse(final byte[] buffer) throws ZvtException {
        // Frames that arrive while no task is current are dropped.
        if (this.task != null) {
            boolean destroy = this.task.parse(this.connection, buffer);
            // Once the task returns true it is dropped; the connection's next idle check starts
            // the next one.
            if (destroy) {
                this.task = null;
            }
        }
    }

    /* (non-Javadoc)
     * @see de.mibetix.pay.service.zvt.terminal.ITerminalListener#disconnect() */
    @Override
    public void disconnect() throws ZvtException {
        if (this.task != null) {
            // Lets the unfinished task react before the connection closes its streams and socket.
            this.task.abort();
        }
    }

    /* (non-Javadoc)
     * @see
     * de.mibetix.pay.service.zvt.terminal.ITerminalListener#disconnected
     * () */
    @Override
    public void disconnected() throws ZvtException {
        synchronized (this.queue) {
            // Pending and current tasks are both discarded, so nothing survives a reconnect.
            this.queue.clear();
        }
        this.task = null;
    }

    public void setRequiredRegistration(final boolean requiredRegistration) {
        this.requiredRegistration = requiredRegistration;
    }

    public boolean isRequiredRegistration() {
        return this.requiredRegistration;
    }

    public void setRequiredInitialisation(final boolean requiredInitialisation) {
        this.requiredInitialisation = requiredInitialisation;
    }

    public boolean isRequiredInitialisation() {
        return this.requiredInitialisation;
    }

    public void setRequiredStatusEnquiry(final boolean requiredStatusEnquiry) {
        this.requiredStatusEnquiry = requiredStatusEnquiry;
    }

    public boolean isRequiredStatusEnquiry() {
        return this.requiredStatusEnquiry;
    }

    public Password getPassword() {
        return this.password;
    }

    /**
     * Stops the connection and polls every 20 ms until its thread has ended. An interrupt stops
     * the wait early and sets the interrupt flag again. The reference is cleared either way, so
     * later calls do nothing.
     */
    public void shutdown() {
        if (this.connection != null) {
            this.connection.shutdown();
            while (this.connection.isAlive()) {
                try {
                    Thread.sleep(20);
                }
                catch (InterruptedException iex) {
                    iex.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            this.connection = null;
        }
    }

}

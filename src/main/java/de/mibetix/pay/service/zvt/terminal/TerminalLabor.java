package de.mibetix.pay.service.zvt.terminal;

import de.mibetix.pay.service.zvt.ZvtException;
import de.mibetix.pay.service.zvt.apdu.Initialisation;
import de.mibetix.pay.service.zvt.apdu.Registration;
import de.mibetix.pay.service.zvt.apdu.StatusEnquiry;
import de.mibetix.pay.service.zvt.apdu.task.APDUTask;
import de.mibetix.pay.service.zvt.utils.Config;
import de.mibetix.pay.service.zvt.utils.Currency;
import de.mibetix.pay.service.zvt.utils.Password;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Listener that runs the queued APDU tasks on the terminal connection.
 *
 */
public class TerminalLabor implements ITerminalListener {

	private TerminalConnection connection;
	private final Password password;
	private final Config config;
	private final Currency currency;
	private final Charset charset;

	private boolean requiredRegistration = false;
	private boolean requiredInitialisation = false;
	private boolean requiredStatusEnquiry = false;
	private List<APDUTask> queue = new ArrayList<>();
	/**
	 * The one task in progress. Tasks run strictly one at a time, and null lets available start
	 * the next.
	 */
	private APDUTask task;

	/**
	 * Constructor with the initialisation data.
	 *
	 * @param connection the terminal connection.
	 * @param password The password to register on the terminal.
	 * @param config the terminal configuration.
	 * @param currency the currency.
	 * @param charset the charset.
	 */
	public TerminalLabor(TerminalConnection connection, Password password, Config config, Currency currency, Charset charset) {
		this.connection = connection;
		this.password = password;
		this.config = config;
		this.currency = currency;
		this.charset = charset;
	}

	/**
	 * Stores the task in the queue.
	 *
	 * @param task The task to post in the queue.
	 */
	public void post(APDUTask task) {
		synchronized (queue) {
			queue.add(task);
		}
	}

	/**
	 * Clears the pending tasks when a connection is started.
	 */
	@Override
	public void connect() throws ZvtException {
		synchronized (queue) {
			queue.clear();
		}
		task = null;
	}

	@Override
	public void connected() throws ZvtException {

		// Registration is queued ahead of initialisation so it runs first. Each is queued only
		// when its flag is set.
		if (task == null) {

			APDUTask registrationTask = new APDUTask(new Registration(password, config, currency), charset);
			APDUTask initialisationTask = new APDUTask(new Initialisation(password), charset);

			synchronized (queue) {
				if (requiredRegistration) {
					queue.add(registrationTask);
				}
				if (requiredInitialisation) {
					queue.add(initialisationTask);
				}
			}

		}

	}

	@Override
	public boolean available() throws ZvtException {

		// Called by the connection thread when it has nothing to send. It starts the next queued
		// task or, if none is queued and the flag is set, a new status enquiry. Returns true only
		// when a task was started.
		if (task == null) {
			synchronized (queue) {
				if (queue.size() > 0) {
					task = queue.remove(0);
				}
				else if (requiredStatusEnquiry) {
					// With the flag set, a status enquiry starts each time the queue is empty and
					// no task is running.
					task = new APDUTask(new StatusEnquiry(), charset);
				}
			}
			if (task != null) {
				task.init(connection);
				return true;
			}
		}
		return false;
	}

	@Override
	public void parse(byte[] data) throws ZvtException {
		// Data that arrives while no task is active is ignored.
		if (task != null) {
			boolean destroy = task.parse(connection, data);
			if (destroy) {
				task = null;
			}
		}
	}

	@Override
	public void wakeUp() throws ZvtException {
		System.out.println("wakeUp > " + task);
	}

	@Override
	public void disconnect() throws ZvtException {
		// Runs before the socket is closed, so the task can still react.
		if (task != null) {
			task.abort();
		}
	}

	@Override
	public void disconnected() throws ZvtException {
		synchronized (queue) {
			queue.clear();
		}
		task = null;
	}

	/**
	 * Sets the flag required registration.
	 *
	 * @param requiredRegistration requiredRegistration to set
	 */
	public void setRequiredRegistration(boolean requiredRegistration) {
		this.requiredRegistration = requiredRegistration;
	}

	/**
	 * Returns the flag required registration.
	 *
	 * @return requiredRegistration
	 */
	public boolean isRequiredRegistration() {
		return requiredRegistration;
	}

	/**
	 * Sets the flag required initialisation.
	 *
	 * @param requiredInitialisation requiredInitialisation to set
	 */
	public void setRequiredInitialisation(boolean requiredInitialisation) {
		this.requiredInitialisation = requiredInitialisation;
	}

	/**
	 * Returns the flag required initialisation.
	 *
	 * @return requiredInitialisation
	 */
	public boolean isRequiredInitialisation() {
		return requiredInitialisation;
	}

	/**
	 * Sets the flag required statusenquiry.
	 *
	 * @param requiredStatusEnquiry requiredStatusEnquiry to set
	 */
	public void setRequiredStatusEnquiry(boolean requiredStatusEnquiry) {
		this.requiredStatusEnquiry = requiredStatusEnquiry;
	}

	/**
	 * Returns the flag required statusenquiry.
	 *
	 * @return requiredStatusEnquiry
	 */
	public boolean isRequiredStatusEnquiry() {
		return requiredStatusEnquiry;
	}

	/**
	 * Returns the password
	 *
	 * @return Returns the password
	 */
	public Password getPassword() {
		return password;
	}

	/**
	 * Blocks until the connection thread has ended, checking every 20 ms. On interrupt it restores
	 * the flag and stops waiting, but still clears connection.
	 */
	public void shutdown() {
		if (connection != null) {
			connection.shutdown();
			while (connection.isAlive()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException iex) {
					iex.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
			}
			connection = null;
		}
	}

}

/*
 * Builds a ZVT terminal connection from system properties and fixed test settings, starts that
 * connection, and hands it to a payment thread that main then starts. Result notifications are
 * only printed to standard output.
 */
package de.mibetix.pay.service;

import de.mibetix.pay.service.zvt.ZvtThread;
import de.mibetix.pay.service.zvt.terminal.TerminalConnection;
import de.mibetix.pay.service.zvt.terminal.TerminalLabor;
import de.mibetix.pay.service.zvt.utils.Config;
import de.mibetix.pay.service.zvt.utils.Currency;
import de.mibetix.pay.service.zvt.utils.Password;

import java.io.File;
import java.nio.charset.Charset;

public class PayTest implements IPayResultListener {

  /**
   * Static, so start and stop act on the thread built by the most recent constructor call; both do
   * nothing while it is null.
   */
  private static PayThread payThread;

  public PayTest() {
    // Host and port can be overridden with -Dzvt.host and -Dzvt.port; a non-numeric port makes
    // Integer.parseInt below throw NumberFormatException before anything is started.
    String host = System.getProperty("zvt.host", "192.168.178.75");
    String port = System.getProperty("zvt.port", "8000");
    String pin = "000000";
    int timeout = 1000;
    boolean keepAlive = true;
    boolean requiredRegistration = true;
    boolean requiredInitialisation = true;
    boolean requiredStatusEnquiry = true;
    Password password = new Password(pin);
    Config config = new Config(false, true, false, true, true, true);
    Currency currency = new Currency(Currency.EUR);
    TerminalConnection terminalConnection = new TerminalConnection(host, Integer.parseInt(port));
    terminalConnection.setTimeout(timeout);
    terminalConnection.setKeepAlive(keepAlive);
    TerminalLabor terminalLabor = new TerminalLabor(terminalConnection, password, config, currency, Charset.forName("CP437"));
    terminalLabor.setRequiredRegistration(requiredRegistration);
    terminalLabor.setRequiredInitialisation(requiredInitialisation);
    terminalLabor.setRequiredStatusEnquiry(requiredStatusEnquiry);
    // The connection and the labor object refer to each other, so both must exist before init, and
    // init must come before start.
    terminalConnection.init(terminalLabor);
    terminalConnection.start();
    // 1000 * 60 * 3 evaluates to 180000, and this object is passed in as the listener the thread
    // reports results to.
    payThread = new ZvtThread(Charset.forName("CP437"), this, new File("./pay/zvt"), terminalLabor, 1000 * 60 * 3);
  }

  public void start() {
    if(payThread != null) {
      payThread.start();
    }
  }

  public void stop() {
    if(payThread != null) {
      // Only asks the thread to stop; it does not wait for the thread to end.
      payThread.shutdown();
    }
  }

  /**
   * Never calls stop, so the process keeps running for as long as the started threads do.
   */
  public static void main(String[] args) throws Exception {
    PayTest test = new PayTest();
    test.start();
  }

  public void resultsAvailable(boolean success) {
    System.out.println("avaliable");
  }

}

/*
 * Exposes a payment backend over HTTP and pushes notices over a WebSocket. init reads JNDI
 * environment entries to pick a backend, zvt or elpay, and starts one PayThread kept in a static
 * field that service and destroy also use. service accepts only JSON requests with Basic
 * credentials and maps the last URI segment to the thread's queue, read and archive methods. When
 * the thread reports new results, resultsAvailable sends a text message to every open WebSocket
 * session in the shared session map.
 */
package de.mibetix.pay.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pay.service.elpay.ElPayThread;
import de.mibetix.pay.service.zvt.ZvtThread;
import de.mibetix.pay.service.zvt.terminal.TerminalConnection;
import de.mibetix.pay.service.zvt.terminal.TerminalLabor;
import de.mibetix.pay.service.zvt.utils.Config;
import de.mibetix.pay.service.zvt.utils.Currency;
import de.mibetix.pay.service.zvt.utils.Password;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * payThread and sessions are static, so the per-connection WebSocket endpoint instances and the
 * servlet instance all see the same thread and the same session map.
 */
@ServerEndpoint("/payws")
public class PayServlet extends HttpServlet implements IPayResultListener {
  
  private static final long                  serialVersionUID = 1L;

  private static PayThread payThread;
  /**
   * LinkedHashMap is not thread-safe, so every read and write synchronizes on the map itself; keys
   * are session ids.
   */
  private static Map<String, Session> sessions = new LinkedHashMap<String, Session>();

  @Override
  public void init() throws ServletException {
    super.init();
    // If pay-name or pay-dir is missing, or pay-name is neither zvt nor elpay, payThread stays
    // null and service answers 500 to every request.
    String payName = getProperty("pay-name");
    if(payName != null) {
      String dir = getProperty("pay-dir");
      if(dir != null) {
        if(payName.equals("zvt")) {
          String host = getProperty("pay-zvt-host");
          // pay-zvt-port has no default, so when it is absent Integer.parseInt(null) throws
          // NumberFormatException and init fails.
          String port = getProperty("pay-zvt-port");
          String pin = getProperty("pay-zvt-pin", "000000");
          int timeout = getIntProperty("pay-zvt-timeout", 1000);
          boolean keepAlive = getBooleanProperty("pay-zvt-keepalive", true);
          boolean requiredRegistration = getBooleanProperty("pay-zvt-required-registration", false);
          boolean requiredInitialisation = getBooleanProperty("pay-zvt-required-initialisation", false);
          boolean requiredStatusEnquiry = getBooleanProperty("pay-zvt-required-statusenquiry", false);
          Password password = new Password(pin);
          Config config = new Config(true, true, false, true, true, true);
          Currency currency = new Currency(120);
          TerminalConnection terminalConnection = new TerminalConnection(host, Integer.parseInt(port));
          terminalConnection.setTimeout(timeout);
          terminalConnection.setKeepAlive(keepAlive);
          TerminalLabor terminalLabor = new TerminalLabor(terminalConnection, password, config, currency);
          terminalLabor.setRequiredRegistration(requiredRegistration);
          terminalLabor.setRequiredInitialisation(requiredInitialisation);
          terminalLabor.setRequiredStatusEnquiry(requiredStatusEnquiry);
          terminalConnection.init(terminalLabor);
          terminalConnection.start();
          // The thread is started right away so it is already waiting for work when the first
          // request arrives.
          payThread = new ZvtThread(this, new File(dir), terminalLabor);
          payThread.start();
        }
        else if(payName.equals("elpay")) {
          payThread = new ElPayThread(this, new File(dir));
          payThread.start();
        }
      }
    }
    super.log("Pay service up");
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    if(payThread != null) {
      // Parameters after ';' are dropped, so "application/json; charset=UTF-8" matches; any other
      // or missing content type falls through to 400.
      if(request.getContentType() != null && request.getContentType().split(";")[0].trim().equals("application/json")) {
        // A null result means no usable Basic Authorization header, which triggers a challenge
        // instead of an error.
        Credentials credentials = Credentials.credentialsWithBasicAuthentication(request);
        if(credentials == null) {
          // no credentials supplied
          response.addHeader("WWW-Authenticate", "Basic realm=\"Payment\"");
          response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
          return;
        }
        // check access
        if(!credentials.hasAccess(credentials)) {
          // Access Denied
          response.sendError(HttpServletResponse.SC_BAD_REQUEST);
          return;
        }
        // The command is the text after the last '/', so /pay/transact gives "transact";
        // getRequestURI excludes the query string, and unknown commands fall through to 400.
        String command = request.getRequestURI().substring(request.getRequestURI().lastIndexOf("/") + 1);
        // The body is parsed before dispatch, so each command reads its PayTransaction from the
        // JSON body, with Date fields handled by the JsonDate adapter.
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDate()).create();
        PayTransaction payTransaction = gson.fromJson(request.getReader(), PayTransaction.class);
        if(command.equals("transact")) {
          // The thread holds only one transaction at a time, so false means it is still busy and
          // the client gets 503.
          if(payThread.queueTransaction(payTransaction)) {
            // The empty reply only confirms queueing; the outcome is fetched later with the next
            // command.
            PayTransaction payResponse = new PayTransaction();
            String json = gson.toJson(payResponse);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().println(json);
            return;
          }
          else {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
          }
        }
        else if(command.equals("next")) {
          // Returns the JSON of the oldest queued result or null; PrintWriter.println(null) writes
          // the text "null", which the client must treat as nothing pending.
          String json = payThread.getNextPayResult(payTransaction);
          response.setContentType("application/json");
          response.setCharacterEncoding("UTF-8");
          response.getWriter().println(json);
          return;
        }
        else if(command.equals("archive")) {
          // False when the result file could not be moved, for example because no such transaction
          // is queued, which is reported as 404.
          if(payThread.archivePayResult(payTransaction)) {
            PayTransaction payResponse = new PayTransaction();
            // Echoes tenant, POS and transaction id so the client can match the confirmation to
            // its request.
            payResponse.setTenantNo(payTransaction.getTenantNo());
            payResponse.setPosCd(payTransaction.getPosCd());
            payResponse.setTransactionId(payTransaction.getTransactionId());
            String json = gson.toJson(payResponse);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().println(json);
            return;
          }
          // Not Found
          response.sendError(HttpServletResponse.SC_NOT_FOUND);
          return;
        }
      }
      // Bad Request
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    // Internal Server Error
    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
  }

  @OnOpen
  public void onOpen(Session session) {
    // Locked because resultsAvailable iterates the map on the pay thread while sessions open and
    // close.
    synchronized(sessions) {
      sessions.put(session.getId(), session);
    }
  }

  /**
   * Incoming messages and errors are ignored; the socket only pushes notices out.
   */
  @OnMessage
  public void onMessage(Session session, String message) {
  }

  @OnError
  public void onError(Session session, Throwable t) {
  }

  @OnClose
  public void onClose(Session session, CloseReason reason) {
    synchronized(sessions) {
      sessions.remove(session.getId());
    }
  }

  /**
   * Runs on the pay thread and holds the map lock for the whole loop; a failed send is printed and
   * the remaining sessions are still notified.
   */
  public void resultsAvailable() {
    synchronized(sessions) {
      for(Session session: sessions.values()) {
        try {
          // The only message ever pushed; clients are expected to follow it with an HTTP next
          // request.
          session.getBasicRemote().sendText("results-available");
        }
        catch(IOException ioex) {
          ioex.printStackTrace();
        }
      }
    }
  }

  public String getProperty(String key) {
    return getProperty(key, null);
  }

  /**
   * Looks up the key under java:comp/env; a missing name normally throws NameNotFoundException, so
   * the stack trace is printed and the default returned.
   */
  public String getProperty(String key, String defaultValue) {
    try {
      InitialContext c = new InitialContext();
      Object env = c.lookup("java:comp/env");
      if(!(env instanceof Context)) {
        return defaultValue;
      }
      Object value = ((Context) env).lookup(key);
      if(value == null) {
        return defaultValue;
      }
      return value.toString();
    }
    catch(NamingException nex) {
      nex.printStackTrace();
      return defaultValue;
    }
  }
  
  public boolean getBooleanProperty(String key, boolean defaultValue) {
    // The default is passed as its string form, so a missing key yields it directly; values other
    // than true or false, such as "yes", also fall back to the default.
    String s = getProperty(key, defaultValue + "");
    if(s != null) {
      if(s.equalsIgnoreCase("true")) {
        return true;
      }
      if(s.equalsIgnoreCase("false")) {
        return false;
      }
    }
    return defaultValue;
  }

  public int getIntProperty(String key, int defaultValue) {
    // A missing or non-numeric value, for example "abc", returns the default.
    String s = getProperty(key);
    if(s != null) {
      try {
        return Integer.parseInt(s);
      }
      catch(Exception e) {
      }
    }
    return defaultValue;
  }

  @Override
  public void destroy() {
    super.log("Pay service down");
    // shutdown wakes the waiting thread, then this polls isAlive every 20 ms until the current
    // transaction finishes; an interrupt is printed and polling continues.
    if(payThread != null) {        
      payThread.shutdown();
      while(payThread.isAlive()) {
        try {
          Thread.sleep(20);
        }
        catch(InterruptedException iex) {
          iex.printStackTrace();
        }
      }
      // Cleared so any request arriving after destroy gets 500 instead of reaching the stopped
      // thread.
      payThread = null;
    }
    super.destroy();
  }

}

/*
 * Runs the payment service: it starts one worker thread per terminal listed in
 * catalina.base/pay/config.json and serves authenticated JSON HTTP commands against those workers.
 * It also acts as a websocket endpoint that pushes "results-available" to connected clients. Each
 * request is dispatched on a path segment: "reload" rebuilds the workers, "config" edits the
 * stored config file, "transact" hands a transaction to the matching terminal, "next" returns the
 * oldest queued result, and "archive" moves a result to processed. Workers call resultsAvailable
 * when a transaction ends, so clients can then poll "next" and "archive". Both shared collections
 * are static, so every instance of this class sees the same workers and sessions.
 */
package de.mibetix.pay.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.mibetix.pay.beans.PayConfig;
import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pay.service.elpay.ElPayThread;
import de.mibetix.pay.service.verifone.VerifoneThread;
import de.mibetix.zvt.verifone.utils.ZvtCurreny;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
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

@ServerEndpoint("/payws")
public class PayServlet extends HttpServlet implements IPayResultListener {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the running workers. Request handling, reload and cleanup all lock on this list, so a
     * reload can never swap workers in the middle of a request.
     */
    private static final ArrayList<PayThread> payThreads = new ArrayList<PayThread>();
    /**
     * Open websocket sessions keyed by session id. Insertion order is kept, so broadcasts go out
     * in the order the sessions opened.
     */
    private static final Map<String,Session> sessions = new LinkedHashMap<String, Session>();
    
    @Override
    public void init() throws ServletException {
        super.init();
        // Starts the terminals from the stored config as soon as the servlet comes up.
        reloadConfigs();
        super.log("Pay service up");
    }
    

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	// Every request runs under the workers lock, so HTTP commands are handled one at a time.
    	synchronized (payThreads) {
        	// Turns slashes into tabs and splits on them. For example "/ctx/pay/config/store"
        	// becomes ["", "ctx", "pay", "config", "store"], so index 3 is the command and index 4
        	// the config function.
        	String[] split = request.getRequestURI().replace("/", "\t").split("\t");
        	if (split.length > 3) {
        		String command =split[3];
        		// && binds tighter than ||, so "reload" is accepted with any content type. Every
        		// other command needs application/json, and any parameters after ';' are ignored.
        		if (command.equals("reload") || request.getContentType() != null && request.getContentType().split(";")[0].trim().equals("application/json")) {
        			Credentials credentials = Credentials.credentialsWithBasicAuthentication(request);
        			// With no basic-auth credentials the client gets a 401 with a Basic challenge.
        			if (credentials==null) {
        				response.addHeader("WWW-Authenticate", "Basic realm=\"Payment\"");
        				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        				return;
        			}
        			// If access is denied, control falls through to the 400 at the end.
        			if (credentials.hasAccess(credentials)) {
                        // The JsonDate adapter handles Date fields in request and response bodies.
                        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDate()).create();                			
        				if (command.equals("reload")) {
                        	reloadConfigs();
                        	// Reload replies with an empty body and the default status.
                        	return;
        				}
        				else if (command.equals("config")) {
        					PayConfig payConfig = gson.fromJson(request.getReader(),PayConfig.class);
        					if (payConfig.code!=null && split.length > 4) {
        						String func =split[4];
        						// Rebuilds the stored configs keyed by code, so configs with the
        						// same code collapse and the later one wins.
        						ArrayList<PayConfig> configs = loadConfigs();
        						HashMap<String,PayConfig> map= new HashMap<String, PayConfig>();
        						for (PayConfig payCfg : configs) {
        							map.put(payCfg.code, payCfg);
        						}
        						if (func.equals("store")) {
        							map.put(payConfig.code, payConfig);
        							// Rewrites the whole config file. Changes only take effect
        							// after a reload.
        							storeConfigs(map.values());
        							return;
        						}
        						else if (func.equals("remove")) {
        							map.remove(payConfig.code);
        							storeConfigs(map.values());
        							return;
        						}
        						else if (func.equals("load")) {
        							PayConfig payCfg = map.get(payConfig.code);
        							if (payCfg!=null) {
        								String json = gson.toJson(payCfg);
                		            	response.setContentType("application/json");
                		            	response.setCharacterEncoding("UTF-8");
                		            	response.getWriter().println(json);
                                		return;
        							}
    								response.sendError(HttpServletResponse.SC_NOT_FOUND);
                            		return;
        						}
        					}
       						// Reached when the body has no code, the path has no function segment,
       						// or the function is unknown.
       						response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                    		return;
                	    }
        				else if (command.equals("transact")) {
        					PayTransaction payTransaction = gson.fromJson(request.getReader(),PayTransaction.class);
        					// Every worker must be idle before anything is queued. If any terminal
        					// is busy, the request gets a 503 even when it targets a different
        					// terminal.
        					boolean canQueue = true;
                	    	for (PayThread payThread : payThreads) {
                	    		if (!payThread.canQueueTransaction()) {
                	    			canQueue = false;
                	    			break;
                	    		}
                	    	}
                	    	if (canQueue) {
                    	    	for (PayThread payThread : payThreads) {
                    	    		if (payThread.getTerminalCd()!=null && payThread.getTerminalCd().equals(payTransaction.getTerminalCd())) {
                    	    			if (payThread.queueTransaction(payTransaction)) {
                                            PayTransaction payResponse = new PayTransaction();
                                            // Reports the worker timeout divided by 1000, so a
                                            // timeout of 120000 is returned as 120.
                                            payResponse.setTransactionTimeout((int)payThread.getTimeout() / 1000);
                                            String json = gson.toJson(payResponse);
                                	        response.setContentType("application/json");
                                	        response.setCharacterEncoding("UTF-8");
                                	        response.getWriter().println(json);
                                    		return;
                    	    			}
                    	    		}
                    	    	}
                    	    	// No worker has the requested terminal code, or the matching
                    	    	// worker was taken between the check and the queue attempt.
                    	    	response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                        		return;
                	    	}
                	    	response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                    		return;
        				}
        				else if (command.equals("next")) {
        					PayTransaction payTransaction = gson.fromJson(request.getReader(),PayTransaction.class);
        	    	    	for (PayThread payThread : payThreads) {
        	    	    		if (payThread.getTerminalCd()!=null) {
                                	// Each worker looks in its own directory for the body's tenant
                                	// and POS. The first non-null result wins.
                                	String json = payThread.getNextPayResult(payTransaction);
                                	if (json!=null) {
                        	    	    response.setContentType("application/json");
                        	    	    response.setCharacterEncoding("UTF-8");
                        	    	    response.getWriter().println(json);
                        	    	    return;
                                	}
        	    	    		}
        	    	    	}
        	    	    	// When no result is queued, the response is empty with the default
        	    	    	// status.
        	    	    	return;
        				}
        				else if (command.equals("archive")) {
        					PayTransaction payTransaction = gson.fromJson(request.getReader(),PayTransaction.class);
        	    	    	for (PayThread payThread : payThreads) {
        	    	    		// The first worker whose rename succeeds archives the result. The
        	    	    		// reply echoes the tenant, POS and transaction id.
        	    	    		if (payThread.getTerminalCd()!=null && payThread.archivePayResult(payTransaction)) {
                                    PayTransaction payResponse = new PayTransaction();
                                    payResponse.setTenantNo(payTransaction.getTenantNo());
                                    payResponse.setPosCd(payTransaction.getPosCd());
                                    payResponse.setTransactionId(payTransaction.getTransactionId());
                                    String json = gson.toJson(payResponse);
                        	    	response.setContentType("application/json");
                        	    	response.setCharacterEncoding("UTF-8");
                        	    	response.getWriter().println(json);
                                	return;
        	    	    		}
        	    	    	}
        	    	    	response.sendError(HttpServletResponse.SC_NOT_FOUND);
        	    	    	return;
        				}
        			}
        		}
        	} 
	    }
    	// Reached for short paths, a wrong content type, denied access or an unknown command.
    	response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }
    


    @OnOpen
    public void onOpen(Session session) {
        synchronized (sessions) {
            // Registers the session so later broadcasts reach it.
            sessions.put(session.getId(), session);
        }
    }


	@OnMessage
    public void onMessage(Session session, String message) {
    }


	@OnError
    public void onError(Session session, Throwable t) {
    }


	@OnClose
    public void onClose(Session session, CloseReason reason) {
        synchronized (sessions) {
        	// Unregisters the session so broadcasts stop trying to reach it.
        	sessions.remove(session.getId());
        }
    }


	/* (non-Javadoc)
	 * @see de.mibetix.pay.service.IPayResultListener#resultsAvailable(boolean)
	 */
	@Override
	public void resultsAvailable(boolean success) {
        // Called on worker threads after every transaction, whether it succeeded or not. The flag
        // is not used here. Sending under the sessions lock stops open and close from changing the
        // map during the loop, and a failed send to one session is only printed, so the others
        // still get the message.
        System.out.println("Sending messages to all ws");
        synchronized (sessions) {
            for (Session session: sessions.values()) {
                try {
                    session.getBasicRemote().sendText("results-available");
                }
                catch (IOException ioex) {
                	ioex.printStackTrace();
                }
            }
        }
        System.out.println("completed");
	}
	
	
	/**
	 * Signals all workers first and then joins each one for up to 30 s, so they wind down in
	 * parallel. The list is cleared even if a join times out.
	 */
	private void cleanup() {
		synchronized (payThreads) {
			for (PayThread payThread : payThreads) {
				payThread.shutdown();
			}
			for (PayThread payThread : payThreads) {
				try {
					payThread.join(30000);
				}
				catch (InterruptedException ex) {
				}
			}
			payThreads.clear();
		}
	}
	

	/**
	 * Reads the config file as a JSON array. A missing file or a read error gives an empty list.
	 */
	private ArrayList<PayConfig> loadConfigs() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
        File dir = new File(System.getProperty("catalina.base"), "pay");
        dir.mkdirs();
        File file = new File(dir, "config.json");
        ArrayList<PayConfig> result = new ArrayList<PayConfig>();
        if (file.exists()) {
        	try {
	            byte[] data = Files.readAllBytes(file.toPath());
	            PayConfig[] payConfigs = gson.fromJson(new String(data, StandardCharsets.UTF_8), PayConfig[].class);
	            for (PayConfig payConfig : payConfigs) {
	            	result.add(payConfig);
				}
	            return result;
	        } 
	        catch (IOException e) {
	        	e.printStackTrace();
	        }
        }
        return result;
	}


	/**
	 * Overwrites the whole config file with the given configs. Write errors reach the caller as
	 * IOException, while errors on the final close calls are ignored.
	 */
	private void storeConfigs(Collection<PayConfig> payConfigs) throws IOException {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
        File dir = new File(System.getProperty("catalina.base"), "pay");
        dir.mkdirs();
        File file = new File(dir, "config.json");
        FileOutputStream fos = new FileOutputStream(file);
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
        try {
            w.append(gson.toJson(payConfigs));
            w.flush();
            w.close();
            fos.flush();
            fos.close();
        }
        finally {
            try {
                w.close();
                w = null;
            }
            catch (IOException ignored) {
            }
            try {
                fos.close();
                fos = null;
            }
            catch (IOException ignored) {
            }
        }
	}

	
	private void reloadConfigs() {
        // Old workers are stopped before new ones are created for the same terminals.
        cleanup();
        File dir = new File(System.getProperty("catalina.base"), "pay");
        dir.mkdirs();
        ArrayList<PayConfig> configs = loadConfigs();
        for (PayConfig cfg : configs) {
            try {
            	// Only "zvt" and "elpay" configs start a worker; other types are skipped without a
            	// message.
            	if (cfg.type.equals("zvt")) {
            		System.out.println("LOAD ZVT");
            		// Debug output is always on for ZVT terminals.
            		boolean debug = true;
            		// A null or unknown charset name throws here. The catch below logs it and
            		// moves on to the next config.
            		Charset charset = Charset.forName(cfg.charset);
            		ZvtCurreny currency = ZvtCurreny.EUR;
            		if (cfg.currency != null) {
	            		// "chf" in any case selects CHF. Anything else, or no currency at all,
	            		// gives EUR.
	            		switch (cfg.currency.toLowerCase()) {
						case "chf":
			            	currency = ZvtCurreny.CHF;
							break;
						default:
			            	currency = ZvtCurreny.EUR;
							break;
						}
            		}
					VerifoneThread verifoneThread = new VerifoneThread(this, dir, currency, cfg.host, cfg.port, debug, cfg.pin, cfg.timeout, charset, cfg.blankCode,
						cfg.cutCode, cfg.editable, cfg.registration, cfg.initialisation, cfg.statusEnquiry);
					verifoneThread.setTimeout(cfg.timeout);
					verifoneThread.setTerminalCd(cfg.code);
					verifoneThread.start();
					System.out.println("START ZVT "+ cfg.host+" "+ cfg.port);
					synchronized (payThreads) {
						payThreads.add(verifoneThread);
					}
            	}
            	else if (cfg.type.equals("elpay")) {
            		File payDir = new File(cfg.dir);
					ElPayThread elPayThread = new ElPayThread(this, payDir);
					elPayThread.setTimeout(cfg.timeout);
					elPayThread.setTerminalCd(cfg.code);
					elPayThread.start();
					synchronized (payThreads) {
						payThreads.add(elPayThread);
					}
            	}
            }
            catch (Exception ex) {
            	// A failing config is logged, and the remaining terminals still start.
            	log("terminal " + cfg.code + " not started", ex);
            }
		}
	}
	
	
    public String getProperty(String key) {
        return getProperty(key, null);
    }

    
    /**
     * Looks the key up in the JNDI java:comp/env context. The default is returned when that
     * context is missing, the value is null, or a NamingException occurs (for example a missing
     * name).
     */
    public String getProperty(String key, String def) {
        try {
            InitialContext c = new InitialContext();
            Object o = c.lookup("java:comp/env");
            if (!(o instanceof Context)) {
                return def;
            }
            Object v = ((Context) o).lookup(key);
            if (v == null) {
                return def;
            }
            return v.toString();
        }
        catch (NamingException nex) {
            nex.printStackTrace();
        }
        return def;
    }
    
    
    public boolean getBooleanProperty(String key, boolean def) {
        // Passes the default as text, so a missing key still resolves to it. Only "true" or
        // "false" (any case) are read; any other text returns the default.
        String p = getProperty(key, "" + def);
        if (p != null) {
            if (p.equalsIgnoreCase("true")) {
                return true;
            }
            else if (p.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return def;
    }

    
    /**
     * Values that are missing or do not parse as an int return the default. getLongProperty below
     * does the same for long.
     */
    public int getIntProperty(String key, int def) {
        String p = getProperty(key);
        if (p != null) {
        	try {
        		return Integer.parseInt(p);
        	}
        	catch (Exception ex) {
        	}
        }
        return def;
    }

    
    public long getLongProperty(String key, long def) {
        String p = getProperty(key);
        if (p != null) {
        	try {
        		return Long.parseLong(p);
        	}
        	catch (Exception ex) {
        	}
        }
        return def;
    }

    
    @Override
    public void destroy() {
        super.log("Pay service down");
        // Stops and joins all terminal workers before the servlet is torn down.
        cleanup();
        super.destroy();
    }

}

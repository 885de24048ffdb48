/*
 * Runs the pay webapp in an embedded Tomcat for the tests and talks to it as a POS does. The
 * constructor builds and starts the server; post sends JSON with Basic credentials and collects
 * status, WWW-Authenticate header and body. take and transact retry through waitFor until the
 * service accepts a request or gives a result, and transact archives the result it got. listen
 * opens the WebSocket and hands its text messages over in a queue.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;
import javax.websocket.Session;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;

import com.google.gson.Gson;

import de.mibetix.pay.beans.PayTransaction;

/**
 * The pay service as Tomcat runs it: the webapp folder with target/classes as WEB-INF/classes,
 * naming enabled for context.xml, catalina.base a new temporary folder, on a free port of 127.0.0.1.
 */
public class PayServer {

    /**
     * The path is relative, so the tests must run from the project root.
     */
    static final String WEBAPP = "src/main/webapp";

    final File base;
    private final Tomcat tomcat = new Tomcat();

    PayServer() throws Exception {
        this.base = Files.createTempDirectory("pay-base").toFile();
        this.tomcat.setBaseDir(this.base.getAbsolutePath());
        // Port 0 lets the system pick a free port; url reads the real one from the connector.
        this.tomcat.setPort(0);
        this.tomcat.getConnector().setProperty("address", "127.0.0.1");
        // Naming is needed for the JNDI entries of context.xml that Credentials looks up.
        this.tomcat.enableNaming();
        this.tomcat.setAddDefaultWebXmlToWebapp(false);
        Context context = this.tomcat.addWebapp("/pay", new File(WEBAPP).getAbsolutePath());
        context.setConfigFile(new File(WEBAPP, "META-INF/context.xml").toURI().toURL());
        WebResourceRoot resources = new StandardRoot(context);
        // The compiled classes of the build are laid over the webapp as WEB-INF/classes, so the
        // tests run the current code.
        resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", new File("target/classes").getAbsolutePath(), "/"));
        context.setResources(resources);
        // the default servlet of Tomcat's conf/web.xml: requests to /pay/payws reach the WebSocket filter through it
        Tomcat.addServlet(context, "default", "org.apache.catalina.servlets.DefaultServlet");
        context.addServletMappingDecoded("/", "default");
        this.tomcat.start();
    }

    void stop() throws Exception {
        // destroy after stop releases the connector and the rest of the server.
        this.tomcat.stop();
        this.tomcat.destroy();
    }

    String url(String path) {
        return "http://127.0.0.1:" + this.tomcat.getConnector().getLocalPort() + "/pay/" + path;
    }

    /** a JSON request as a POS sends it, with the credentials of context.xml */
    Response post(String path, String json) throws IOException {
        return post(path, json, "pos:pay-secret");
    }

    Response post(String path, String json, String credentials) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url(path)).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // A null credentials string sends no Authorization header, which the access tests use.
        if (credentials != null) {
            con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        try (OutputStream out = con.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        Response response = new Response();
        response.status = con.getResponseCode();
        response.authenticate = con.getHeaderField("WWW-Authenticate");
        // Status 400 or above puts the body in the error stream, which may be null, so the null
        // check below is needed.
        InputStream in = response.status < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            // read gives -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        // Trimming makes an empty answer compare equal to "".
        response.body = new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
        return response;
    }

    /** transacts, again while the terminal's thread, which tells of a result before it frees its slot, answers 503 */
    Response take(final String json) throws Exception {
        // The one-element array lets the anonymous Callable hand back its last response.
        final Response[] response = new Response[1];
        waitFor("the terminal to take it", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                response[0] = post("service/transact", json);
                // Every answer other than 200, such as 503 while the thread is busy, leads to
                // another try until waitFor times out.
                return response[0].status == 200;
            }
        });
        return response[0];
    }

    /** transacts and waits for the result that next gives, then archives it */
    PayTransaction transact(String json, final String posCd) throws Exception {
        take(json);
        final String[] result = new String[1];
        waitFor("a result", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                result[0] = post("service/next", "{\"tenantNo\":1,\"posCd\":\"" + posCd + "\"}").body;
                // An empty body means no result yet, so the next call to service/next tries again.
                return !result[0].isEmpty();
            }
        });
        PayTransaction t = new Gson().fromJson(result[0], PayTransaction.class);
        // Archiving here means a later next for this posCd gives nothing, as the tests check.
        assertEquals(200, post("service/archive", "{\"tenantNo\":1,\"posCd\":\"" + posCd + "\",\"transactionId\":" + t.getTransactionId() + "}").status);
        return t;
    }

    /** the messages that the WebSocket /pay/payws receives */
    BlockingQueue<String> listen() throws Exception {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
        final CountDownLatch pong = new CountDownLatch(1);
        Endpoint endpoint = new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                session.addMessageHandler(new MessageHandler.Whole<String>() {
                    @Override
                    public void onMessage(String message) {
                        messages.add(message);
                    }
                });
                session.addMessageHandler(new MessageHandler.Whole<PongMessage>() {
                    @Override
                    public void onMessage(PongMessage message) {
                        pong.countDown();
                    }
                });
            }
        };
        // The same address with the ws scheme reaches /pay/payws.
        URI uri = URI.create(url("payws").replace("http:", "ws:"));
        Session session = ContainerProvider.getWebSocketContainer().connectToServer(endpoint, ClientEndpointConfig.Builder.create().build(), uri);
        // the server answers a ping only once its endpoint is open, so the servlet knows the session from then on
        session.getBasicRemote().sendPing(ByteBuffer.allocate(0));
        // After 10 seconds without a pong the method returns anyway instead of failing.
        pong.await(10, TimeUnit.SECONDS);
        return messages;
    }

    /** waits up to 30 seconds for the condition */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked at least once and then every 50 ms; an exception it throws ends
        // the wait at once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * authenticate is null when the answer has no WWW-Authenticate header.
     */
    static class Response {
        int status;
        String authenticate;
        String body;
    }
}

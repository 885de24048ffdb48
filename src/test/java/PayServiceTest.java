/*
 * Tests the servlet's access rules in a PayServer started once for the class and stopped after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The servlet's access rules, in Tomcat. */
public class PayServiceTest {

    private static PayServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new PayServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void credentialsAreChecked() throws Exception {
        // A request without credentials is answered 401 with a WWW-Authenticate header.
        PayServer.Response none = server.post("service/transact", "{}", null);
        assertEquals(401, none.status);
        assertNotNull(none.authenticate);

        // A wrong password gets 400, not 401.
        assertEquals(400, server.post("service/transact", "{}", "pos:wrong").status);
        assertEquals(401, server.post("service/reload", "", null).status);
        // Valid credentials and an unknown configuration code give 404.
        assertEquals(404, server.post("service/config/load", "{\"code\":\"unknown\"}").status);
    }
}

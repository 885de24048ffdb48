/*
 * Tests the pay service in Tomcat with a terminal of type elpay, and the ElPayThread device on its
 * own. One PayServer and one ElPayTerminal on a temporary folder are shared by all tests; the
 * configuration for terminal E1 is stored and loaded once before them. Each test uses its own
 * posCd, so the results of one test never show up in the next-result queue of another. The device
 * test starts its own terminal and folder so that the servlet's thread and the device never share
 * files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.Gson;

import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pay.device.ElPayThread;
import de.mibetix.pay.device.PayTransactionListener;

/** Terminals of type elpay in the pay service, and the older device ElPayThread, against the ElPay stand-in. */
public class ElPayServiceTest {

    /**
     * Shared by every test of the class; set in start and released in stop.
     */
    private static ElPayTerminal terminal;
    private static PayServer server;
    private static File dir;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("elpay").toFile();
        terminal = new ElPayTerminal(dir);
        terminal.start();
        server = new PayServer();
        // The JSON fields code, type, dir and timeout match the fields of PayConfig.
        String config = "{\"code\":\"E1\",\"type\":\"elpay\",\"dir\":\"" + dir.getAbsolutePath() + "\",\"timeout\":180000}";
        assertEquals(200, server.post("service/config/store", config).status);
        // The reload makes the servlet take up the configuration just stored, so the tests can
        // transact on E1.
        assertEquals(200, server.post("service/reload", "").status);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The server goes down before the terminal, so its thread does not outlive the folder it
        // watches.
        server.stop();
        terminal.shutdown();
    }

    /**
     * Builds a transaction request, leaving out each field whose argument is null;
     * transaction("E1", 1, 1, 5, 2500, null) gives terminalCd, tenantNo, posCd, transactionId,
     * transactionType 1, cardType 5 and transactionAmt 2500.
     */
    static String transaction(String posCd, int id, Integer type, Integer cardType, Integer amount, String beleg) {
        return "{\"terminalCd\":\"E1\",\"tenantNo\":1,\"posCd\":\"" + posCd + "\",\"transactionId\":" + id
            + (type == null ? "" : ",\"transactionType\":" + type) + (cardType == null ? "" : ",\"cardType\":" + cardType)
            + (amount == null ? "" : ",\"transactionAmt\":" + amount) + (beleg == null ? "" : ",\"terminalTransactionCd\":\"" + beleg + "\"") + "}";
    }

    @Test
    public void payment() throws Exception {
        // A payment of 2500 cents, which the notes show as 25,00 EUR.
        PayTransaction t = server.transact(transaction("E1", 1, 1, 5, 2500, null), "E1");
        assertEquals(Integer.valueOf(0), t.getTransactionState());
        assertEquals(t.getProperties().get("Beleg-Nr"), t.getTerminalTransactionCd());
        // Note 2 holds the dealer's receipt and note 1 the customer's.
        String dealer = t.getNote(2).printToString();
        String customer = t.getNote(1).printToString();
        assertTrue(dealer, dealer.contains("Zahlung Kreditkarte") && dealer.contains("Betrag 25,00 EUR") && dealer.contains("Haendlerbeleg"));
        assertFalse(dealer, dealer.contains("Kundenbeleg"));
        assertTrue(customer, customer.contains("Kundenbeleg") && !customer.contains("Haendlerbeleg"));
        // transact has archived the result, so no further result is waiting for this posCd.
        assertEquals("", server.post("service/next", "{\"tenantNo\":1,\"posCd\":\"E1\"}").body);
    }

    @Test
    public void cancelAndBalance() throws Exception {
        PayTransaction payment = server.transact(transaction("E2", 1, 1, 4, 700, null), "E2");
        // The cancel refers to the payment by the receipt number the terminal gave it.
        PayTransaction cancel = server.transact(transaction("E2", 2, 2, 4, 700, payment.getTerminalTransactionCd()), "E2");
        assertEquals(Integer.valueOf(0), cancel.getTransactionState());
        assertTrue(cancel.getNote(4).printToString().contains("Storno girocard"));
        assertTrue(cancel.getNote(3).printToString().contains("Kundenbeleg"));

        // A cancel of a receipt number the terminal does not know ends in state -5, with the
        // rejection in note 6.
        PayTransaction unknown = server.transact(transaction("E2", 3, 2, 4, 700, "999"), "E2");
        assertEquals(Integer.valueOf(-5), unknown.getTransactionState());
        assertTrue(unknown.getNote(6).printToString().contains("Storno abgelehnt"));

        // A balance request, type 3, needs neither card type nor amount.
        PayTransaction balance = server.transact(transaction("E2", 4, 3, null, null, null), "E2");
        assertEquals(Integer.valueOf(0), balance.getTransactionState());
        String report = balance.getNote(5).printToString();
        // The report counts the one cancel of 700 cents made above.
        assertTrue(report, report.contains("Stornos 1  7,00 EUR"));
        assertTrue(report, report.trim().endsWith("Kassenschnitt erfolgreich"));
    }

    @Test
    public void requestErrorsLeaveNoResult() throws Exception {
        // The WebSocket is opened before the requests, so none of their messages is missed.
        BlockingQueue<String> messages = server.listen();
        // Each request is incomplete or wrong: no type, card type 7, no amount, and a cancel
        // without a receipt number.
        String[] requests = { transaction("E3", 1, null, 4, 100, null), transaction("E3", 2, 1, 7, 100, null),
            transaction("E3", 3, 1, 4, null, null), transaction("E3", 4, 2, 4, 100, null) };
        for (String request : requests) {
            server.take(request);
            // Each faulty request still sends results-available, yet stores no result.
            assertEquals("results-available", messages.poll(30, TimeUnit.SECONDS));
        }
        assertEquals("", server.post("service/next", "{\"tenantNo\":1,\"posCd\":\"E3\"}").body);
        // No request file reached the terminal folder, so none of the four was passed on.
        assertFalse(new File(dir, "infile.001").exists());
    }

    @Test
    public void devicePayment() throws Exception {
        // A folder and terminal of its own keep this test apart from the servlet's E1.
        File deviceDir = Files.createTempDirectory("elpay-device").toFile();
        ElPayTerminal deviceTerminal = new ElPayTerminal(deviceDir);
        deviceTerminal.start();
        final BlockingQueue<String> available = new LinkedBlockingQueue<String>();
        ElPayThread device = new ElPayThread(deviceDir, new PayTransactionListener() {
            public void resultsAvailable() {
                available.add("results-available");
            }
        });
        device.start();
        try {
            PayTransaction t = new Gson().fromJson(transaction("D1", 1, 1, 4, 990, null), PayTransaction.class);
            // sendTransaction returns 0 when it has taken the transaction.
            assertEquals(0, device.sendTransaction(t));
            assertEquals("results-available", available.poll(30, TimeUnit.SECONDS));
            PayTransaction result = new Gson().fromJson(device.getNextPayResult(t), PayTransaction.class);
            assertEquals(Integer.valueOf(0), result.getTransactionState());
            assertTrue(result.getNote(1).printToString().contains("Betrag 9,90 EUR"));
            // After archiving, getNextPayResult has nothing more for this transaction and returns
            // null.
            assertEquals(0, device.archivePayResult(t));
            assertNull(device.getNextPayResult(t));
        }
        finally {
            device.shutdown();
            deviceTerminal.shutdown();
        }
    }
}

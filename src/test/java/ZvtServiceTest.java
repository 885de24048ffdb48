/*
 * End-to-end tests that drive the pay service through its HTTP endpoints under service/ while it
 * talks to a ZvtTerminal over TCP. Class setup starts the terminal on port 0, stores config T1
 * with that terminal's port, reloads, and waits until registration and initialisation show up in
 * the terminal's log. Every test shares this one server and terminal. Each test therefore uses its
 * own posCd codes (P1 to P4), so that finished transactions fetched with service/next don't mix
 * between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.Gson;

import de.mibetix.pay.beans.PayTransaction;

/** A terminal of type zvt in the pay service, against the terminal stand-in. */
public class ZvtServiceTest {

    private static ZvtTerminal terminal;
    private static PayServer server;

    @BeforeClass
    public static void start() throws Exception {
        terminal = new ZvtTerminal(0);
        terminal.start();
        server = new PayServer();
        assertEquals(200, server.post("service/config/store", "{\"code\":\"T1\",\"type\":\"zvt\",\"host\":\"127.0.0.1\",\"port\":" + terminal.getPort()
            + ",\"pin\":\"000000\",\"timeout\":20000,\"charset\":\"CP437\",\"registration\":true,\"initialisation\":true}").status);
        assertEquals(200, server.post("service/reload", "").status);
        // ready once the cash register has acknowledged the end of its initialisation
        PayServer.waitFor("registration and initialisation", new Callable<Boolean>() {
            public Boolean call() {
                String log = terminal.log().toString();
                return log.contains("06 00") && log.contains("06 93, 80 00");
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        // The server stops before the terminal closes.
        server.stop();
        terminal.close();
    }

    /**
     * Builds the request JSON by concatenation. transaction("P1", 7, 1, 1234, null) gives
     * {"terminalCd":"T1","tenantNo":1,"posCd":"P1","transactionId":7,"transactionType":1,"cardType":1,"transactionAmt":1234}.
     * A null amount leaves out transactionAmt, and a null receipt leaves out
     * terminalTransactionCd, which only cancels set.
     */
    static String transaction(String posCd, int id, int type, Integer amount, String receipt) {
        return "{\"terminalCd\":\"T1\",\"tenantNo\":1,\"posCd\":\"" + posCd + "\",\"transactionId\":" + id + ",\"transactionType\":" + type
            + ",\"cardType\":1" + (amount == null ? "" : ",\"transactionAmt\":" + amount)
            + (receipt == null ? "" : ",\"terminalTransactionCd\":\"" + receipt + "\"") + "}";
    }

    @Test
    public void configStoreLoadRemove() throws Exception {
        // Config X points at port 1 and is never contacted; only the store, load and remove calls
        // are checked.
        assertEquals(200, server.post("service/config/store", "{\"code\":\"X\",\"type\":\"zvt\",\"host\":\"127.0.0.1\",\"port\":1}").status);
        PayServer.Response load = server.post("service/config/load", "{\"code\":\"X\"}");
        assertEquals(200, load.status);
        // cutCode was not stored, yet load returns 129 (0x81), the value the service fills in.
        assertTrue(load.body, load.body.contains("\"host\":\"127.0.0.1\"") && load.body.contains("\"cutCode\":129"));
        assertEquals(200, server.post("service/config/remove", "{\"code\":\"X\"}").status);
        assertEquals(404, server.post("service/config/load", "{\"code\":\"X\"}").status);
        // A config without a code is refused with 503.
        assertEquals(503, server.post("service/config/store", "{\"type\":\"zvt\"}").status);
    }

    @Test
    public void paymentIsAnsweredNotifiedAndArchived() throws Exception {
        // Listening starts before take so that the "results-available" message cannot arrive
        // unheard.
        BlockingQueue<String> messages = server.listen();
        PayServer.Response response = server.take(transaction("P1", 7, 1, 1234, null));
        // The 20000 timeout stored for T1 comes back as 20 in the immediate answer.
        assertEquals(Integer.valueOf(20), new Gson().fromJson(response.body, PayTransaction.class).getTransactionTimeout());
        assertEquals("results-available", messages.poll(30, TimeUnit.SECONDS));

        PayTransaction t = new Gson().fromJson(server.post("service/next", "{\"tenantNo\":1,\"posCd\":\"P1\"}").body, PayTransaction.class);
        assertEquals(Integer.valueOf(0), t.getTransactionState());
        assertEquals(Integer.valueOf(7), t.getTransactionId());
        assertEquals(Integer.valueOf(1234), t.getTransactionAmt());
        assertEquals(Integer.valueOf(1), t.getCardType());
        // Note 2 is the dealer receipt and note 1 the customer receipt. The amount 1234 is printed
        // as "12,34 EUR", and the Beleg-Nr. on the receipt equals the returned
        // terminalTransactionCd.
        String dealer = t.getNote(2).printToString();
        String customer = t.getNote(1).printToString();
        assertTrue(dealer, dealer.contains("Betrag 12,34 EUR") && dealer.contains("Beleg-Nr. " + t.getTerminalTransactionCd()));
        assertTrue(dealer, dealer.contains("Händlerbeleg") && !dealer.contains("Kundenbeleg"));
        assertTrue(customer, customer.contains("Kundenbeleg") && !customer.contains("Händlerbeleg"));

        assertEquals(200, server.post("service/archive", "{\"tenantNo\":1,\"posCd\":\"P1\",\"transactionId\":7}").status);
        // After archiving, service/next has nothing left for P1 and answers with an empty body.
        assertEquals("", server.post("service/next", "{\"tenantNo\":1,\"posCd\":\"P1\"}").body);
    }

    @Test
    public void cancelAndBalance() throws Exception {
        PayTransaction payment = server.transact(transaction("P2", 1, 1, 500, null), "P2");
        // The cancel refers to the payment by its terminalTransactionCd; its receipts land in
        // notes 4 and 3.
        PayTransaction cancel = server.transact(transaction("P2", 2, 2, 500, payment.getTerminalTransactionCd()), "P2");
        assertEquals(Integer.valueOf(0), cancel.getTransactionState());
        assertTrue(cancel.getNote(4).printToString().contains("Storno girocard"));
        assertTrue(cancel.getNote(3).printToString().contains("Kundenbeleg"));

        // A receipt number the terminal never issued ends in transaction state -5.
        PayTransaction unknown = server.transact(transaction("P2", 3, 2, 500, "9999"), "P2");
        assertEquals(Integer.valueOf(-5), unknown.getTransactionState());

        // The balance is sent without an amount and its report lands in note 5.
        PayTransaction balance = server.transact(transaction("P2", 4, 3, null, null), "P2");
        assertEquals(Integer.valueOf(0), balance.getTransactionState());
        String report = balance.getNote(5).printToString();
        // The 500 cancel above is the only cancel in the class that succeeds, so the report shows
        // one cancel of 5,00 EUR in whatever order the tests run.
        assertTrue(report, report.contains("Kassenschnitt") && report.contains("Stornos 1  5,00 EUR"));
    }

    @Test
    public void unknownOrBusyTerminalAndMissingAmount() throws Exception {
        // T0 is not configured, so the transaction is refused with 503.
        assertEquals(503, server.post("service/transact", transaction("P3", 1, 1, 100, null).replace("T1", "T0")).status);

        BlockingQueue<String> messages = server.listen();
        server.take(transaction("P3", 1, 1, 100, null));
        // While P3's first payment is still running, a second transaction on T1 is refused with
        // 503.
        assertEquals(503, server.post("service/transact", transaction("P3", 2, 1, 100, null)).status);
        assertEquals("results-available", messages.poll(30, TimeUnit.SECONDS));

        server.take(transaction("P4", 1, 1, null, null));
        assertEquals("results-available", messages.poll(30, TimeUnit.SECONDS));
        // The payment without an amount leaves nothing to fetch for P4, while P3's finished
        // payment is still waiting.
        assertEquals("", server.post("service/next", "{\"tenantNo\":1,\"posCd\":\"P4\"}").body);
        assertFalse(server.post("service/next", "{\"tenantNo\":1,\"posCd\":\"P3\"}").body.isEmpty());
    }
}

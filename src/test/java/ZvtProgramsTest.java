/*
 * Tests the console programs PayTest and Test and a ZvtThread against ZvtTerminal on a free local
 * port. Before each test a new terminal is started and its host and port are set as the properties
 * zvt.host and zvt.port; after each test it is closed. waitForLog polls the terminal's log until
 * it holds a given sequence of entries, which tells when the code under test has reached a step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.gson.Gson;

import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pay.service.IPayResultListener;
import de.mibetix.pay.service.PayTest;
import de.mibetix.pay.service.zvt.ZvtThread;
import de.mibetix.pay.service.zvt.terminal.TerminalConnection;
import de.mibetix.pay.service.zvt.terminal.TerminalLabor;
import de.mibetix.pay.service.zvt.utils.Config;
import de.mibetix.pay.service.zvt.utils.Currency;
import de.mibetix.pay.service.zvt.utils.Password;

/** The two console programs and ZvtThread against the terminal stand-in. */
public class ZvtProgramsTest {

    private ZvtTerminal terminal;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then gives.
        this.terminal = new ZvtTerminal(0);
        this.terminal.start();
        System.setProperty("zvt.host", "127.0.0.1");
        System.setProperty("zvt.port", String.valueOf(this.terminal.getPort()));
    }

    @After
    public void stop() throws Exception {
        this.terminal.close();
    }

    /**
     * Waits up to 30 seconds, through PayServer.waitFor, for the text to appear in the terminal's
     * log.
     */
    private void waitForLog(final String part) throws Exception {
        PayServer.waitFor(part, new Callable<Boolean>() {
            public Boolean call() {
                return ZvtProgramsTest.this.terminal.log().toString().contains(part);
            }
        });
    }

    @Test
    public void payTestRegistersInitialisesAndEnquires() throws Exception {
        PayTest payTest = new PayTest();
        payTest.start();
        try {
            // The test passes once this sequence of entries shows in the log.
            waitForLog("06 00, 80 00, 06 93, 80 00, 05 01");
        }
        finally {
            payTest.stop();
        }
    }

    @Test
    public void testProgramPrintsThePaymentReceipt() throws Exception {
        PipedOutputStream typed = new PipedOutputStream();
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard input and output are replaced, so the program can be typed to and its printing
        // read.
        System.setIn(new PipedInputStream(typed));
        System.setOut(new PrintStream(printed, true));
        try {
            // main runs on a thread of its own since it blocks reading standard input.
            Thread program = new Thread() {
                public void run() {
                    try {
                        de.mibetix.zvt.verifone.test.Test.main(new String[0]);
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            };
            program.start();
            waitForLog("06 93, 80 00");
            // Two typed lines, each ended by a newline, are sent once the log shows the program
            // has reached that step.
            typed.write("a\nd\n".getBytes());
            // After 30 seconds the test goes on even if the program is still running.
            program.join(30000);
        }
        finally {
            // Restoring standard input and output in finally keeps a failure from leaving them
            // redirected for later tests.
            System.setIn(in);
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text, text.contains("0:Betrag 0,01 EUR") && text.contains("0:Kundenbeleg"));
    }

    @Test
    public void zvtThreadStoresPaymentAndRejectedCancel() throws Exception {
        Charset charset = Charset.forName("CP437");
        TerminalConnection connection = new TerminalConnection("127.0.0.1", this.terminal.getPort());
        connection.setTimeout(50);
        TerminalLabor labor = new TerminalLabor(connection, new Password("000000"), new Config(false, true, false, true, true, true), new Currency(Currency.EUR), charset);
        // Registration is required here, and the test waits for it in the log before it queues a
        // payment.
        labor.setRequiredRegistration(true);
        connection.init(labor);
        connection.start();
        final BlockingQueue<Boolean> results = new LinkedBlockingQueue<Boolean>();
        File dir = Files.createTempDirectory("zvt").toFile();
        // The listener puts each success flag in a queue for the test to wait on.
        final ZvtThread thread = new ZvtThread(charset, new IPayResultListener() {
            public void resultsAvailable(boolean success) {
                results.add(success);
            }
        }, dir, labor, 30000);
        thread.start();
        try {
            waitForLog("06 00, 80 00");
            PayTransaction payment = new Gson().fromJson("{\"tenantNo\":1,\"posCd\":\"Z1\",\"transactionId\":1,\"transactionType\":1,\"transactionAmt\":4200,\"cardType\":1}", PayTransaction.class);
            // queueTransaction returns true when the thread has taken the transaction.
            assertTrue(thread.queueTransaction(payment));
            assertEquals(Boolean.TRUE, results.poll(30, TimeUnit.SECONDS));
            PayTransaction t = new Gson().fromJson(thread.getNextPayResult(payment), PayTransaction.class);
            assertEquals(Integer.valueOf(0), t.getTransactionState());
            assertEquals(Integer.valueOf(4200), t.getTransactionAmt());
            assertEquals(Integer.valueOf(1), t.getCardType());
            // The dealer's receipt in note 2 holds the receipt number that became
            // terminalTransactionCd.
            assertTrue(t.getNote(2).printToString().contains("Beleg-Nr. " + t.getTerminalTransactionCd()));
            assertTrue(t.getNote(2).printToString().contains("Händlerbeleg"));
            assertTrue(t.getNote(1).printToString().contains("Kundenbeleg"));
            assertTrue(thread.archivePayResult(payment));

            // The cancel names receipt number 77, which the terminal rejects.
            PayTransaction cancel = new Gson().fromJson("{\"tenantNo\":1,\"posCd\":\"Z1\",\"transactionId\":2,\"transactionType\":2,\"transactionAmt\":4200,\"cardType\":1,\"terminalTransactionCd\":\"77\"}", PayTransaction.class);
            // the thread tells of its result before it frees its slot
            PayServer.waitFor("the thread to be free", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return thread.canQueueTransaction();
                }
            });
            assertTrue(thread.queueTransaction(cancel));
            assertEquals(Boolean.TRUE, results.poll(30, TimeUnit.SECONDS));
            // The rejected cancel is still stored as a result, with state -5.
            assertEquals(Integer.valueOf(-5), new Gson().fromJson(thread.getNextPayResult(cancel), PayTransaction.class).getTransactionState());
        }
        finally {
            thread.shutdown();
        }
    }
}

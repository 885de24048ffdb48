/*
 * Tests the library parts LogWriter, BeanUtil and PayTransactionNote. Person, Address and Name are
 * plain beans with public fields; person builds a Person with a new Address each time. The
 * BeanUtil tests show which fields each copy method takes and how blank strings count, and the
 * LogWriter test waits for its asynchronous output before it checks the file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;

import de.mibetix.pay.beans.PayTransactionNote;
import net.taldatec.logging.LogWriter;
import net.taldatec.transaction.BeanUtil;

/** The library parts: LogWriter, BeanUtil and the printing of notes. */
public class LibraryTest {

    public static class Address {
        public String city;
    }

    public static class Person {
        public Integer id;
        public String name;
        public String note;
        public Address address;
    }

    /**
     * Name lacks the field id, so copying a Person into it fails.
     */
    public static class Name {
        public String name;
    }

    private static Person person(Integer id, String name, String note, String city) {
        Person p = new Person();
        p.id = id;
        p.name = name;
        p.note = note;
        p.address = new Address();
        p.address.city = city;
        return p;
    }

    @Test
    public void logWriterWritesMessagesAndThrowables() throws Exception {
        // The nanoTime suffix gives each run a log file of its own.
        String name = "librarytest-" + System.nanoTime();
        // The test expects the file under logs, named after the writer and the day's date.
        final File file = new File("logs", name + "." + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        LogWriter writer = new LogWriter(name);
        writer.start();
        try {
            writer.log("plain message");
            writer.log(new IOException("broken pipe"));
            writer.log("with cause", new IllegalStateException("bad state"));
            // The writer works on its own thread, so the test waits until the last entry has
            // reached the file.
            PayServer.waitFor("the log lines", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return file.exists() && new String(Files.readAllBytes(file.toPath())).contains("bad state");
                }
            });
            writer.shutdown();
            // Joining after shutdown makes sure the shutdown line is written before the file is
            // read.
            writer.join(10000);
            String log = new String(Files.readAllBytes(file.toPath()));
            assertTrue(log, log.contains("] Log Writer startup") && log.contains("] plain message") && log.contains("] broken pipe"));
            // The stack trace of a cause is written as frames after that prefix.
            assertTrue(log, log.contains("] with cause") && log.contains(".  .  .  . \tLibraryTest.logWriterWritesMessagesAndThrowables"));
            assertTrue(log, log.trim().endsWith("Log Writer shutdown"));
        }
        finally {
            // A second shutdown in finally stops the writer when an assertion failed before the
            // first one.
            writer.shutdown();
            file.delete();
            new File("logs").delete(); // only when empty
        }
    }

    @Test
    public void updateFromTakesDifferingValues() {
        Person to = person(1, "Ann", "old", "Bonn");
        Address address = to.address;
        // updateFrom leaves id as it was, turns the blank name into null, takes note and city,
        // keeps the same Address object and returns true as values changed.
        assertTrue(BeanUtil.updateFrom(to, person(2, "  ", "new", "Köln")));
        assertEquals(Integer.valueOf(1), to.id);
        assertNull(to.name);
        assertEquals("new", to.note);
        assertSame(address, to.address);
        assertEquals("Köln", to.address.city);
        // An empty name counts as equal to the null already there and id is not taken, so nothing
        // changes and the result is false.
        assertFalse(BeanUtil.updateFrom(to, person(3, "", "new", "Köln")));
    }

    @Test
    public void copyToAndSetFrom() throws Exception {
        Person copy = new Person();
        BeanUtil.copyTo(person(1, "Ann", null, "Bonn"), copy);
        assertEquals("Ann", copy.name);
        try {
            // copyTo throws NoSuchFieldException when the target lacks a field of the source.
            BeanUtil.copyTo(copy, new Name());
            fail("Name has no field id");
        }
        catch (NoSuchFieldException expected) {
        }
        Person set = person(1, "Ann", "x", "Bonn");
        // setFrom takes every value as it is, id, empty string and null included.
        BeanUtil.setFrom(set, person(2, "", null, "Köln"));
        assertEquals(Integer.valueOf(2), set.id);
        assertEquals("", set.name);
        assertNull(set.note);
    }

    @Test
    public void notePrintsItsLines() {
        PayTransactionNote note = new PayTransactionNote();
        note.addNoteLine("Z", "Betrag 1,00 EUR");
        note.addNoteLine("E", null);
        note.addNoteLine(null, "Danke");
        String n = System.lineSeparator();
        // Only the text is printed, each line ended by the line separator; a null text prints an
        // empty line and the attribute is not printed.
        assertEquals("Betrag 1,00 EUR" + n + n + "Danke" + n, note.printToString());
    }
}

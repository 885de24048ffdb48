/*
 * Background thread that writes log calls into a daily file. The three log overloads can be called
 * from any thread: each appends an entry to a shared list while holding its monitor, then wakes
 * the writer. run() waits on that monitor, drains the list oldest first, and appends each entry
 * with a time stamp to logs/<container>.<yyyy-MM-dd>.log. Nothing is written until Thread.start()
 * has been called. shutdown() wakes the writer so it can drain what is left, write a closing line
 * and end.
 */
package net.taldatec.logging;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Simple class to write the log file contents in their own thread.
 */
public class LogWriter extends Thread implements ILog
{
    /**
     * Both formatters are used only inside run(), so only the writer thread touches them.
     */
    private final SimpleDateFormat FILE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private final SimpleDateFormat LOG_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");

    private boolean stop;
    /**
     * Holds the pending entries and is shared between callers of log and the writer thread. It
     * also serves as the monitor for wait and notifyAll, so every access holds its lock.
     */
    private List<LogEntry> queue;
    private String container;

    public LogWriter(String c)
    {
        stop = false;
        queue = new ArrayList<>();
        container = c;
    }

    @Override
    public void run()
    {
        final File dir = new File("logs");
        dir.mkdirs();
        
        // The date is taken once at startup, so a writer that runs past midnight keeps appending
        // to the first day's file.
        Path path = new File(dir, container + "." + FILE_FORMAT.format(new Date()) + ".log").toPath();

        try
        {
            // APPEND with CREATE makes the file if it is missing, so a restart on the same day
            // adds to the earlier file instead of replacing it.
            Files.write(path, ("[" + LOG_FORMAT.format(new Date()) + "] Log Writer startup" + System.lineSeparator()).getBytes(),
                StandardOpenOption.WRITE, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace();
        }

        while (!stop)
        {
            try
            {
                synchronized (queue)
                {
                    // The writer waits only when nothing is queued. Entries added while it was
                    // busy writing are picked up without blocking, because a notifyAll sent before
                    // wait is reached would otherwise be lost.
                    if (queue.isEmpty())
                    {
                        try
                        {
                            queue.wait();
                        }
                        catch (InterruptedException intex)
                        {
                            // ignored
                        }
                    }
                    // After a wake-up the writer drains if it is still running or if entries
                    // remain. Only a stop with an empty list leaves the loop here, so entries
                    // logged before shutdown are still written.
                    if (!stop || !queue.isEmpty())
                    {
                        while (!queue.isEmpty())
                        {
                            // remove(0) takes the oldest entry, which keeps the file order equal
                            // to the call order.
                            LogEntry entry = queue.remove(0);

                            if (entry.getMessage() != null)
                            {
                            	Files.write(path, ("[" + LOG_FORMAT.format(new Date()) + "] " + entry.getMessage() + System.lineSeparator()).getBytes(),
                                    StandardOpenOption.WRITE, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
                            }
                            if (entry.getThrowable() != null)
                            {
                                // A throwable is written as its message, followed by one indented
                                // line per frame of its own stack trace; its cause is not written.
                                Files.write(path, ("[" + LOG_FORMAT.format(new Date()) + "] " + entry.getThrowable().getMessage() + System.lineSeparator()).getBytes(),
                                        StandardOpenOption.WRITE, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
                                for (StackTraceElement e : entry.getThrowable().getStackTrace())
                                {
                                    Files.write(path, (".  .  .  . \t" + e.toString() + System.lineSeparator()).getBytes(),
                                    		StandardOpenOption.WRITE, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
                                }
                            }
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
            catch (IOException ioex)
            {
                // An I/O failure abandons the current drain and leaves the unwritten entries
                // queued for the next pass; the loop keeps running.
                ioex.printStackTrace();
            }
        }

        try
        {
            Files.write(path, ("[" + LOG_FORMAT.format(new Date()) + "] Log Writer shutdown" + System.lineSeparator()).getBytes(),
            		StandardOpenOption.WRITE, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace();
        }
    }

    @Override
    public void log(String m)
    {
        LogEntry entry = new LogEntry(m, null);
        synchronized (queue)
        {
            queue.add(entry);
            // Wakes the writer if it is waiting on an empty list.
            queue.notifyAll();
        }
    }

    @Override
    public void log(Throwable ex)
    {
        LogEntry entry = new LogEntry(null, ex);
        synchronized (queue)
        {
            queue.add(entry);
            queue.notifyAll();
        }
    }

    @Override
    public void log(String m, Throwable ex)
    {
        LogEntry entry = new LogEntry(m, ex);
        synchronized (queue)
        {
            queue.add(entry);
            queue.notifyAll();
        }
    }

    public void shutdown()
    {
        // The flag is set before notifying, so the woken writer sees it and ends after its final
        // drain.
        stop = true;
        synchronized (queue)
        {
            queue.notifyAll();
        }
    }
}

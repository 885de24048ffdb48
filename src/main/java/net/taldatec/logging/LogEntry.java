package net.taldatec.logging;

/**
 * One queued entry of the LogWriter: a message, a throwable or both.
 */
public class LogEntry
{
    private final String message;
    private final Throwable throwable;

    /**
     * Neither argument is checked. LogWriter writes only the parts that are non-null.
     */
    public LogEntry(String message, Throwable throwable)
    {
        this.message = message;
        this.throwable = throwable;
    }

    public String getMessage()
    {
        return message;
    }

    public Throwable getThrowable()
    {
        return throwable;
    }
}

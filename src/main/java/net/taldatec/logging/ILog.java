package net.taldatec.logging;

/**
 * Logging interface to be implemented by your Logger.
 */
public interface ILog
{
    /**
     * Implementations receive a plain message, a bare throwable, or both together.
     */
    public void log(String message);
    public void log(Throwable ex);
    public void log(String message, Throwable ex);
}

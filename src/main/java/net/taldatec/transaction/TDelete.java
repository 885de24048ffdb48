/*
 * Transaction that removes one row, the key, through the cache table registered under the row's
 * class name. executeSQL deletes it through a database connection, and executeCache deletes it
 * from the in-memory rows of that class. Both return what the table's delete returns and mark the
 * transaction for notification.
 */
package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;

import net.taldatec.logging.ILog;

/**
 * Class to delete a instance from the entity store.
 * 
 * Client takes it from the entity manager:
 *
 * <code>
 * Account a = ...;
 * TDelete d = new TDelete();
 * d.setKey(a);
 * </code>
 */
public class TDelete extends Transaction

{
    private static final long serialVersionUID = 1L;
    private TRow key;

    public TDelete()
    {
    }

    public void setKey(TRow k)
    {
        key = k;
    }

    public TRow getKey()
    {
        return key;
    }

    @Override
    public Serializable executeSQL(Connection con, Cache c)
        throws TransactException
    {
        // With a null logger, failures are printed to the standard error stream instead.
        return executeSQL(con, c, null);
    }
    /**
     * delete a single instance from the shop
     */
    @Override
    public Serializable executeSQL(Connection con, Cache c, ILog log)
        throws TransactException
    {
        // This is checked first, so a missing key fails with the PROGRAMMING code rather than a
        // NullPointerException on getClass.
        if (key == null)
        {
            throw new TransactException(TransactException.PROGRAMMING, "cannot delete null key");
        }

        try
        {
            TRow ret = c.getCacheTable(key.getClass().getName()).delete(con, key);
            // Notify is set only after a successful delete; a failing delete leaves it unchanged.
            setNotify(true);
            return ret;
        }
        catch (TransactException t)
        {
            if (log != null)
            {
                String instDescr = "";
                if (getKey() != null)
                {
                    instDescr += getKey().getClass().getName() + " (" + getKey().getKey() + ")";
                }
                // The log entry names the row's class and key. The exception is rethrown in both
                // branches, so the caller still sees the failure.
                log.log("TDelete[" + instDescr + "]", t);
            }
            else
            {
                t.printStackTrace();
            }
            throw t;
        }
    }

    @Override
    public Serializable executeCache(Cache c)
        throws TransactException
    {
        return executeCache(c, null);
    }

    /**
     * delete a single instance from the shop
     */
    @Override
    public Serializable executeCache(Cache c, ILog log)
        throws TransactException
    {
        if (key == null)
        {
            throw new TransactException(TransactException.PROGRAMMING, "cannot delete null key");
        }

        // This uses the same class-name lookup, but removes the key from the cached rows of that
        // class instead of going through a connection.
        TRow ret = c.getCacheTable(key.getClass().getName()).delete(c.getRows(key.getClass().getName()), key);
        setNotify(true);
        return ret;
    }
}

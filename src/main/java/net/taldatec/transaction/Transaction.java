package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;

import net.taldatec.logging.ILog;

/**
 * Represents a single client request to the Server, synchronously executed.
 *
 */
public abstract class Transaction implements Serializable
{

    /**
     * Fixed at 1 so serialized transactions stay readable between builds; change it only when the
     * serialized form stops being compatible.
     */
    private static final long serialVersionUID = 1L;
    private TSession session;
    private boolean notify;
    /**
     * Defaults to false, meaning a server intern, until setClient(true) marks an end-user.
     */
    private boolean client;

    public Transaction()
    {
    }

    /**
     * Hook to initialize this transaction from a property source; does
     * nothing by default.
     */
    public void initProperties(IPropertySource source)
    {
    }

    /**
     * Override this to do your user operations. Throw an exception to rollback.
     *
     * @param con the database connection to operator on
     * @param c the cache - it allows to fetch data for the role. It is NOT used
     * for commit, changes done there are silently ignored
     * @return transformed result object for sending back
     */
    public Serializable executeSQL(Connection con, Cache c, ILog log)
        throws TransactException
    {
        // Drops the logger and calls the two-argument form. TDelete overrides that form to call
        // back here with a null logger. Any subclass doing the same must also override this
        // method, or the two calls recurse without end.
        return executeSQL(con, c);
    }

    /**
     * Override this to do your user operations. Throw an exception to rollback.
     *
     * @param c the cache to operate on
     * @return transformed result object for sending back
     */
    public Serializable executeCache(Cache c, ILog log)
        throws TransactException
    {
        // The same forwarding and the same recursion rule apply to the cache overloads.
        return executeCache(c);
    }

    /**
     * do the job on the database connection.
     *
     * @param con the database connection to operator on
     * @param c the cache - it allows to fetch data for the role. It is NOT used
     * for commit, changes done there are silently ignored
     * @return void or transformed result object for sending back
     */
    public abstract Serializable executeSQL(Connection con, Cache c)
        throws TransactException;

    /**
     * do the job on the given cache.
     *
     * @param c the cache to operate on
     * @return void or transformed result object for sending back
     */
    public abstract Serializable executeCache(Cache c)
        throws TransactException;

    public void setNotify(boolean n)
    {
        notify = n;
    }

    public boolean isNotify()
    {
        return notify;
    }

    public void setSession(TSession s)
    {
        session = s;
    }

    public TSession getSession()
    {
        return session;
    }

    public String getSessionUserName()
    {
        // Yields null instead of failing when no session has been set.
        return session == null ? null : session.getUserName();
    }

    /**
     * This determines the type of the user. If client is set, the user is a
     * end-user, else it is a server intern.
     *
     * @param client the client to set
     */
    public void setClient(boolean client)
    {
        this.client = client;
    }

    /**
     * @return the client
     */
    public boolean isClient()
    {
        return client;
    }
}

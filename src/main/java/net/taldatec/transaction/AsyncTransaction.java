package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;

import net.taldatec.logging.ILog;

/**
 * This class allows for processing TAsyncEvents on the server side.
 *
 * To process asynchronous events on the server side, derive from the class and
 * implement both executeSQL() and executeCache().
 *
 * Events are placed using tsession.postEvent(). They are processed immediately
 * in post order, except never during a current client transaction. When
 * processing is requested by the server whilst a client is running a
 * transaction then this will wait until the client transaction is done. It will
 * then finish all event processing and then process the client request.
 *
 */
public abstract class AsyncTransaction implements Serializable
{
    /**
     * Fixed at 1 so serialized events stay readable between builds; change it only when the
     * serialized form stops being compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null until setSession is called; getSessionUserName tolerates that.
     */
    private TSession session;
    /**
     * Defaults to false and is only changed through setNotify.
     */
    private boolean notify;
    /**
     * Defaults to false, so an event counts as a server intern until setClient(true) marks it as
     * coming from an end-user.
     */
    private boolean client;

    public AsyncTransaction()
    {

    }

    /**
     * This method is called once on postEvent and once when all changes through
     * the current session have been committed. Any call to the getJDBCProvider
     * of the session from here will return a connection with an open
     * transaction, that will be committed or rolled back, depending on the
     * outcome of executeSQL.
     *
     * @param connection the database connection to operator on
     * @param cache the cache - it allows to fetch data for the role. It is
     * NOT used for commit, changes done there are silently ignored
     * @param eventReturnValue - an eventual return value can be passsed to fire
     * a feedback event back to the client. the receiving client can define a
     * listener to receive this data in the insuing sQL update event. For
     * interns, it is not possible to process feedback events.
     * @throws net.taldatec.transaction.TransactException - throwing this exceptio
     * will cause a rollback and the commit process is stopped.
     */
    public abstract void executeSQL(Connection connection, Cache cache, IAsyncResultListener eventReturnValue) throws TransactException;

    /**
     * This method is called immediately after the corresponding executeSQL
     * without a commit. Changes made to the cache - either directly or
     * indirectly by modifying custom instances are applied using the inverse
     * command to cache in the next round.
     *
     * @param cache the cache to operate on - which is finally updated and
     * submitted
     * @param eventReturnValue - an eventual return value can be passed to fire
     * a feedback event back to the client. the receiving client can define a
     * listener to receive this data in the insuing sQL update event. For
     * interns, it is not possible to process feedback events.
     */
    public abstract void executeCache(Cache cache, IAsyncResultListener eventReturnValue) throws TransactException;

    /**
     * This method is called once on postEvent and once when all changes through
     * the current session have been committed. Any call to the getJDBCProvider
     * of the session from here will return a connection with an open
     * transaction, that will be committed or rolled back, depending on the
     * outcome of executeSQL.
     *
     * @throws net.taldatec.transaction.TransactException - throwing this exceptio
     * will cause a rollback and the commit process is stopped.
     */
    public void executeSQL(Connection conn, Cache c, IAsyncResultListener eventReturnValue, ILog logger)
        throws TransactException
    {
        // The default drops the logger and forwards to the abstract three-argument form. Override
        // this overload only if the logger is needed.
        executeSQL(conn, c, eventReturnValue);
    }

    /**
     * This method is called immediately after the corresponding executeSQL
     * without a commit. Changes made to the cache - either directly or
     * indirectly by modifying custom instances are applied using the inverse
     * command to cache in the next round.
     *
     */
    public void executeCache(Cache c, IAsyncResultListener eventReturnValue, ILog log)
        throws TransactException
    {
        // Same forwarding as the SQL overload: the logger is ignored unless a subclass overrides
        // this method.
        executeCache(c, eventReturnValue);
    }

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
        // Yields null instead of failing when no session has been set yet.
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

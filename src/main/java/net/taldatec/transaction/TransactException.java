/*
 * Checked exception that carries an integer category code next to the usual message and cause.
 * Callers either pass one of the public constants or hand over a standard exception, in which case
 * the constructor picks the code from the exception's type. getCode returns the code, so handlers
 * can branch on the category without inspecting the cause.
 */
package net.taldatec.transaction;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import javax.naming.NamingException;

/**
 * this class represents an exception that can occur through parser, processing
 * and execution of a server request.
 *
 */
public class TransactException extends Exception
{
    private static final long serialVersionUID = 1L;
    /**
     * each exception is tagged with an error code to categorize the error.
     */
    private int code = -1;
    /**
     * These are the category values returned by getCode; UNKNOWN matches the field's default of
     * -1.
     */
    public static final int UNKNOWN = -1;
    public static final int CLASS_NOT_FOUND = 1;
    public static final int ILLEGAL_ACCESS = 2;
    public static final int ILLEGAL_ARGUMENT = 3;
    public static final int INVOCATION_TARGET = 4;
    public static final int NO_SUCH_METHOD = 5;
    public static final int IO = 6;
    public static final int SECURITY = 7;
    public static final int SQL = 8;
    public static final int INSTANTIATION = 9;
    public static final int DATAMODEL = 10;
    public static final int NOT_FOUND = 11;
    public static final int CONFIGURATION = 12;
    public static final int ACCESS = 13;
    public static final int PROGRAMMING = 14;
    public static final int SERVER_ERROR = 15;
    public static final int NAMING = 16;
    public static final int CLONE_NOT_SUPPORTED = 17;
    public static final int REFERENTIAL_CONSTRAINT = 18;
    public static final int ONLINE_ORDER_CONFLICT_ERROR = 19;
    public static final int MESSAGE_FOR_USER = 20;

    public String message;

    /**
     * constructor to use is TransactException(ErrorCode,Message).
     */
    public TransactException(int code, String msg)
    {
        super(msg);
        this.code = code;
    }
    
    public TransactException(int code, String msg, Exception ex)
    {
        super(msg, ex);
        this.code = code;
    }

    public TransactException(int code, Exception exception)
    {
        super(exception);
        this.code = code;

        // When the cause is itself a TransactException, its code wins. For example, wrapping one
        // tagged SQL (8) with SERVER_ERROR still yields 8. A null cause keeps the passed code.
        if ((exception != null) && (exception instanceof TransactException))
        {
            this.code = ((TransactException) exception).getCode();
        }
    }

    /**
     * The typed constructors below fix the code from the cause's class. Java chooses the overload
     * from the static type, so a SQLException variable lands on SQL, while the same object held as
     * Exception needs the (int, Exception) form.
     */
    public TransactException(ClassNotFoundException thr)
    {
        super(thr);
        code = CLASS_NOT_FOUND;
    }

    public TransactException(NoSuchMethodException e)
    {
        super(e);
        code = NO_SUCH_METHOD;
    }

    public TransactException(IllegalAccessException e)
    {
        super(e);
        code = ILLEGAL_ACCESS;
    }

    public TransactException(IllegalArgumentException e)
    {
        super(e);
        code = ILLEGAL_ARGUMENT;
    }

    public TransactException(InvocationTargetException e)
    {
        super(e);
        code = INVOCATION_TARGET;
    }

    public TransactException(IOException e)
    {
        super(e);
        code = IO;
    }

    public TransactException(SecurityException e)
    {
        super(e);
        code = SECURITY;
    }

    /**
     * These use the same mapping as the single-argument forms, which take their message from the
     * cause's toString(); here a custom message is given instead.
     */
    public TransactException(String s, ClassNotFoundException e)
    {
        super(s, e);
        code = CLASS_NOT_FOUND;
    }

    public TransactException(String s, NoSuchMethodException e)
    {
        super(s, e);
        code = NO_SUCH_METHOD;
    }

    public TransactException(String s, IllegalAccessException e)
    {
        super(s, e);
        code = ILLEGAL_ACCESS;
    }

    public TransactException(String s, IllegalArgumentException e)
    {
        super(s, e);
        code = ILLEGAL_ARGUMENT;
    }

    public TransactException(String s, InvocationTargetException e)
    {
        super(s, e);
        code = INVOCATION_TARGET;
    }

    public TransactException(String s, IOException e)
    {
        super(s, e);
        code = IO;
    }

    public TransactException(String s, SecurityException e)
    {
        super(s, e);
        code = SECURITY;
    }

    public TransactException(String s, SQLException e)
    {
        super(s, e);
        code = SQL;
    }

    public TransactException(SQLException s)
    {
        super(s);
        code = SQL;
    }

    public TransactException(NamingException s)
    {
        super(s);
        code = NAMING;
    }

    public TransactException(InstantiationException ex)
    {
        super(ex);
        code = INSTANTIATION;
    }

    /**
     * Here the exception comes first and the message second, the reverse of the other two-argument
     * constructors.
     */
    public TransactException(CloneNotSupportedException ex, String msg)
    {
        super(msg, ex);
        code = CLONE_NOT_SUPPORTED;
    }

    public int getCode()
    {
        return code;
    }
}

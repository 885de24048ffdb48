/*
 * Checked exception of the zvt package; the helpers in ZvtUtils wrap stream IOExceptions in it as
 * the cause.
 */
package de.mibetix.pay.service.zvt;

public class ZvtException extends Exception
{

    private static final long serialVersionUID = 1L;

    public ZvtException()
    {
        super();
    }

    public ZvtException(Throwable throwable)
    {
        super(throwable);
    }

    public ZvtException(String message)
    {
        super(message);
    }

}

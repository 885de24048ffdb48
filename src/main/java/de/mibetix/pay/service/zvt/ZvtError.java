/*
 * Unchecked Error subtype for the zvt package that carries an optional message or cause.
 */
package de.mibetix.pay.service.zvt;

public class ZvtError extends Error
{

    private static final long serialVersionUID = 1L;

    public ZvtError()
    {
        super();
    }

    public ZvtError(Throwable throwable)
    {
        super(throwable);
    }

    public ZvtError(String message)
    {
        super(message);
    }

}

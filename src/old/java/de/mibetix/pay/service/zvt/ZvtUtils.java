/*
 * Low-level helpers for the terminal protocol: writing and reading packed-BCD numbers, reading
 * fixed-length and terminator-delimited text from a stream, and mapping a PayTransaction to its
 * request APDU. Stream IOExceptions are wrapped in ZvtException, so callers handle a single
 * checked type.
 */
package de.mibetix.pay.service.zvt;

import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pay.service.PayUtils;
import de.mibetix.pay.service.zvt.apdu.APDU;
import de.mibetix.pay.service.zvt.apdu.Authorisation;
import de.mibetix.pay.service.zvt.apdu.EndOfDay;
import de.mibetix.pay.service.zvt.apdu.Reversal;
import de.mibetix.pay.service.zvt.utils.Currency;
import de.mibetix.pay.service.zvt.utils.Password;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class ZvtUtils extends PayUtils
{

    /**
     * Writes the lowest digits decimal digits of num as packed BCD, most significant first, two
     * per byte with the first in the high nibble. Higher digits are dropped, and digits <= 0
     * writes nothing. For example num 1250 with 6 digits gives 0x00 0x12 0x50. With an odd count,
     * such as 125 with 3 digits, the last byte is 0x50 with a zero low nibble.
     */
    public static void write(OutputStream out, long num, int digits) throws ZvtException
    {
        if (digits > 0)
        {
            int pos = 0;
            int bcd = 0;
            for (int k = digits - 1; k >= 0; k--)
            {
                long p = (long) Math.pow(10, k);
                long d = (num / p) % 10;

                if (pos == 0)
                {
                    bcd = ((int) d) << 4;
                    pos = 1;
                }
                else
                {
                    bcd = (int) (bcd + d);
                    try
                    {
                        out.write(bcd);
                        pos = 0;
                    }
                    catch (IOException ioex)
                    {
                        throw new ZvtException(ioex);
                    }
                }
            }
            if (pos == 1)
            {
                // an odd number of digits: the last one in the high nibble
                try
                {
                    out.write(bcd);
                }
                catch (IOException ioex)
                {
                    throw new ZvtException(ioex);
                }
            }
        }
    }

    /**
     * Reverses write: it reads (digits + 1) / 2 bytes and adds each nibble times its power of ten,
     * high nibble first. Bytes 0x00 0x12 0x50 with 6 digits give 1250; with an odd count, the low
     * nibble of the last byte is ignored.
     */
    public static long read(InputStream in, int digits) throws ZvtException
    {
        long num = 0;
        if (digits > 0)
        {
            int pos = 0;
            int bcd = 0;
            for (int k = digits - 1; k >= 0; k--)
            {
                long p = (long) Math.pow(10, k);
                if (pos == 0)
                {
                    try
                    {
                        bcd = in.read();
                        num = num + (((bcd) >> 4) * p);
                        pos = 1;
                    }
                    catch (IOException ioex)
                    {
                        throw new ZvtException(ioex);
                    }
                }
                else
                {
                    num = num + ((bcd & 0xF) * p);
                    pos = 0;
                }
            }
        }

        return num;
    }

    /**
     * Reads len bytes with a single read call and decodes them as CP437. If that call returns
     * fewer bytes than len, which a stream may legally do, it throws ZvtException. len <= 0
     * returns null, as does an unsupported CP437 after the error is printed.
     */
    public static String parse(InputStream is, int len) throws ZvtException
    {
        if (len > 0)
        {
            byte[] buffer = new byte[len];
            int length;
            try
            {
                length = is.read(buffer);
            }
            catch (IOException ioex)
            {
                throw new ZvtException(ioex);
            }
            if (length != -1 && length == len)
            {
                if (length > 0)
                {
                    try
                    {
                        return new String(buffer, "CP437");
                    }
                    catch (UnsupportedEncodingException uex)
                    {
                        uex.printStackTrace();
                    }
                }
                else
                {
                    return null;
                }
            }
            else
            {
                throw new ZvtException();
            }
        }

        return null;
    }

    /**
     * Same as the CP437 variant, but decodes with the given charset and also prints the decoded
     * text to standard output.
     */
    public static String parse(InputStream is, int len, Charset charset) throws ZvtException
    {
        if (len > 0)
        {
            byte[] buffer = new byte[len];
            int length;
            try
            {
                length = is.read(buffer);
            }
            catch (IOException ioex)
            {
                throw new ZvtException(ioex);
            }
            if (length != -1 && length == len)
            {
                if (length > 0)
                {
                    System.out.println(new String(buffer, charset) + " > " + charset.name());
                    return new String(buffer, charset);
                }
                else
                {
                    return null;
                }
            }
            else
            {
                throw new ZvtException();
            }
        }

        return null;
    }

    /**
     * Collects bytes up to the stop byte, mapping each directly to the char of the same value, and
     * returns them without the stop byte. Reading ends once available() reports zero. It returns
     * null when the stop byte has not yet arrived or the stream ends, and the bytes read so far
     * are then lost.
     */
    public static String terminate(InputStream is, int stop) throws ZvtException
    {
        StringBuffer sb = new StringBuffer();

        try
        {
            while (is.available() > 0)
            {
                int b = is.read();

                if (b == -1)
                {
                    return null;
                }
                if (b == stop)
                {
                    return new String(sb);
                }
                sb.append((char) b);
            }
        }
        catch (IOException ioex)
        {
            throw new ZvtException(ioex);
        }

        return null;
    }

    /**
     * Maps transaction type 1 to an authorisation, 2 to a reversal of the receipt named by the
     * terminal transaction code, and 3 to an end-of-day request; any other type throws. The card
     * type must be present for types 1 and 2, but its value is not used.
     */
    public static APDU getAPDU(PayTransaction payTransaction, Password pin) throws ZvtException
    {
        if (payTransaction.getTransactionType() == null)
        {
            throw new ZvtException("no transaction type");
        }

        switch (payTransaction.getTransactionType())
        {
        case 1:
        {
            Currency currency = new Currency(120);

            Long amount;

            if (payTransaction.getCardType() == null)
            {
                throw new ZvtException("card type missing.");
            }

            if (payTransaction.getTransactionAmt() == null)
            {
                throw new ZvtException("no transaction amount.");
            }
            else
            {
                amount = new Long(payTransaction.getTransactionAmt().longValue());
            }

            return new Authorisation(currency, amount);
        }
        case 2:
        {
            Long receiptNo;

            if (payTransaction.getCardType() == null)
            {
                throw new ZvtException("card type missing.");
            }

            if (payTransaction.getTerminalTransactionCd() == null)
            {
                throw new ZvtException("no terminal transaction code.");
            }
            else
            {
                // new Long(String) throws NumberFormatException for a code that is not a plain
                // decimal number, and that exception is not converted to ZvtException.
                receiptNo = new Long(payTransaction.getTerminalTransactionCd());
            }

            Long amount;

            if (payTransaction.getTransactionAmt() == null)
            {
                throw new ZvtException("no transaction amount.");
            }
            else
            {
                amount = new Long(payTransaction.getTransactionAmt().longValue());
            }

            return new Reversal(pin, receiptNo, amount);
        }
        case 3:
        {

            return new EndOfDay(pin);
        }
        default:
        {
            throw new ZvtException("transaction type '" + payTransaction.getTransactionType() + "' unknown.");
        }

        }
    }

}

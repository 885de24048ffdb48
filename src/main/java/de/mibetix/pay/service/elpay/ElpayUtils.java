/*
 * Speaks a line-based key:value text protocol with an external program over files. getInContent
 * builds the CRLF-joined request for a payment, cancel or balance. write publishes it under a
 * fixed name, and read picks up the reply. parseOutContent turns the reply into a new
 * PayTransaction that carries every plain key as a property, a final state and receipt notes. Both
 * file helpers move an existing file aside under a timestamped .tmp name first, so a fixed name
 * holds only the latest file.
 */
package de.mibetix.pay.service.elpay;

import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pay.beans.PayTransactionNote;
import de.mibetix.pay.service.PayUtils;

import java.io.File;
import java.io.IOException;

public class ElpayUtils extends PayUtils
{

    /**
     * Returns a new transaction and leaves t unchanged: identity fields are copied, and the state
     * starts rejected. It becomes completed only when a Fehlercode of 0000 follows a Funktion of
     * 00, 01 or 99. Lines whose key starts with Druckz are receipt lines and go into whichever
     * note is current; all other key:value lines become properties. For example Funktion:00,
     * Fehlercode:0000, Druckzeile:T;A, Druckzeile:S;B yields a completed transaction whose dealer
     * note holds A with code T, plus a new, empty customer note. content must not be null.
     */
    public static PayTransaction parseOutContent(PayTransaction t, String content) throws IOException
    {
        PayTransaction payTransaction = new PayTransaction();
        payTransaction.setTransactionState(PayTransaction.STATE_REJECTED);

        payTransaction.setTenantNo(t.getTenantNo());
        payTransaction.setPosCd(t.getPosCd());
        payTransaction.setTerminalCd(t.getTerminalCd());
        payTransaction.setTransactionId(t.getTransactionId());
        payTransaction.setTransactionType(t.getTransactionType());
        payTransaction.setTerminalTransactionCd(t.getTerminalTransactionCd());

        // Stays -1 until a recognised Funktion line; with -1 a later 0000 error code matches no
        // case, so the state stays rejected and no note is opened.
        int function = -1;
        PayTransactionNote payTransactionNote = null;
        // Splits on carriage return only; the line feed of each CRLF stays at the start of the
        // next piece and is removed by trim.
        String[] al = content.split("\r");
        // Turns false after the Z-coded Kassenschnitt erfolgreich line; from then on no receipt
        // line is added to any note.
        boolean printAllow = true;
        for (String l : al)
        {
            l = l.trim();

            if (l.isEmpty())
            {
                continue;
            }

            int p = l.indexOf(':');
            // Skips lines without a colon and lines whose colon comes first, since they have no
            // key.
            if (p <= 0)
            {
                continue;
            }

            String nm = l.substring(0, p);
            // A colon at the very end means an empty value, which the else branch below handles.
            if (p < l.length() - 1)
            {
                String v = l.substring(p + 1);

                v = v.trim();

                System.err.println(">>" + nm + "<< >>" + v + "<<");
                if (nm.startsWith("Druckz"))
                {
                    // Receipt values have the form code;text. Without a semicolon after the first
                    // character, the whole value becomes a line with no code.
                    int p2 = v.indexOf(';');
                    if (p2 <= 0)
                    {
                        if (payTransactionNote != null && printAllow)
                        {
                            payTransactionNote.addNoteLine(null, v);
                        }
                        continue;
                    }

                    String nm2 = v.substring(0, p2);
                    // A semicolon as the last character means empty text, and such a line is
                    // dropped.
                    if (p2 >= v.length() - 1)
                    {
                        continue;
                    }

                    String v2 = v.substring(p2 + 1);
                    // An S code starts the next copy: after a dealer or cancel-dealer note, a
                    // matching customer note is opened and registered. The S line's own text is
                    // not stored, and with any other current note nothing changes.
                    if (nm2.startsWith("S"))
                    {
                        if (payTransactionNote == null)
                        {
                            continue;
                        }

                        // switch from the dealer note (2 / 4) to the customer note (1 / 3)
                        if (payTransactionNote.getNoteType() == PayTransaction.NOTE_DEALER)
                        {
                            payTransactionNote = new PayTransactionNote();
                            payTransactionNote.setNoteType(PayTransaction.NOTE_CUSTOMER);
                            payTransaction.putNote(payTransactionNote);
                        }
                        else if (payTransactionNote.getNoteType() == PayTransaction.NOTE_CANCEL_DEALER)
                        {
                            payTransactionNote = new PayTransactionNote();
                            payTransactionNote.setNoteType(PayTransaction.NOTE_CANCEL_CUSTOMER);
                            payTransaction.putNote(payTransactionNote);
                        }
                    }
                    else
                    {
                        // The Kassenschnitt erfolgreich line is added once here with its code.
                        // Then printAllow turns false, so the add below skips it and all later
                        // receipt lines are dropped.
                        if (nm2.startsWith("Z") && v2.equalsIgnoreCase("Kassenschnitt erfolgreich"))
                        {
                            if (payTransactionNote != null && printAllow)
                            {
                                payTransactionNote.addNoteLine(nm2, v2);
                                printAllow = false;
                            }
                        }

                        if (payTransactionNote != null)
                        {
                            if (printAllow)
                            {
                                payTransactionNote.addNoteLine(nm2, v2);
                            }
                        }
                    }
                }
                else
                {
                    // The limit of 2 keeps any further colons in the value: A:B:C gives key A and
                    // value B:C.
                    String[] av = l.split(":", 2);
                    if (av.length == 2)
                    {
                        String key = av[0];
                        String value = av[1].trim();
                        // Every such line, Funktion and Fehlercode included, is kept as a
                        // property; the key keeps any spaces written before the colon.
                        payTransaction.putProperty(key, value);

                        if (key.equalsIgnoreCase("Beleg-Nr"))
                        {
                            // Only fills a missing code, so a cancel keeps the code it was sent
                            // with.
                            if (payTransaction.getTerminalTransactionCd() == null)
                            {
                                payTransaction.setTerminalTransactionCd(value);
                            }
                        }
                        else if (key.equalsIgnoreCase("Funktion"))
                        {
                            if (value.equalsIgnoreCase("00"))
                            {
                                function = 0;
                            }
                            else if (value.equalsIgnoreCase("01"))
                            {
                                function = 1;
                            }
                            else if (value.equalsIgnoreCase("99"))
                            {
                                function = 99;
                            }
                        }
                        else if (key.equalsIgnoreCase("Fehlercode"))
                        {
                            if (value.equalsIgnoreCase("0000"))
                            {
                                // Each approved function opens a fresh note of its own kind; later
                                // receipt lines fill it until an S code switches copies.
                                switch (function)
                                {
                                case 0:
                                    payTransaction.setTransactionState(PayTransaction.STATE_COMPLETED);
                                    payTransactionNote = new PayTransactionNote();
                                    payTransactionNote.setNoteType(PayTransaction.NOTE_DEALER);
                                    payTransaction.putNote(payTransactionNote);
                                    break;
                                case 1:
                                    payTransaction.setTransactionState(PayTransaction.STATE_COMPLETED);
                                    payTransactionNote = new PayTransactionNote();
                                    payTransactionNote.setNoteType(PayTransaction.NOTE_CANCEL_DEALER);
                                    payTransaction.putNote(payTransactionNote);
                                    break;
                                case 99:
                                    payTransaction.setTransactionState(PayTransaction.STATE_COMPLETED);
                                    payTransactionNote = new PayTransactionNote();
                                    payTransactionNote.setNoteType(PayTransaction.NOTE_BALANCE);
                                    payTransaction.putNote(payTransactionNote);
                                    break;
                                }
                            }
                            else
                            {
                                // Any other error code keeps the state rejected but opens an
                                // error-report note, so the receipt lines that follow are kept.
                                payTransactionNote = new PayTransactionNote();
                                payTransactionNote.setNoteType(PayTransaction.NOTE_ERROR_REPORT);
                                payTransaction.putNote(payTransactionNote);
                            }
                        }
                    }
                }
            }
            else
            {
                System.err.println(">>" + nm + "<< >><<");
                // A receipt line with an empty value adds a blank line with no code to the current
                // note.
                if (nm.startsWith("Druckz"))
                {
                    if (payTransactionNote != null)
                    {
                        if (printAllow)
                        {
                            payTransactionNote.addNoteLine(null, null);
                        }
                    }
                }
            }
        }

        return payTransaction;
    }

    /**
     * Builds the request as CRLF-separated key:value lines with no CRLF after the last one. Checks
     * run in order, and the first missing field throws. Card type 5 maps to kk and 4 to gc; any
     * other value throws. For example, a payment with card type 5 and amount 1250 yields
     * Funktion:00, Zahlart:kk, Betrag:1250, Valuta:2 and the two software lines. A balance needs
     * neither card nor amount.
     */
    public static String getInContent(PayTransaction payTransaction) throws IOException
    {
        if (payTransaction.getTransactionType() == null)
        {
            throw new IOException("no transaction type");
        }

        StringBuilder sb = new StringBuilder();

        switch (payTransaction.getTransactionType())
        {
        case PayTransaction.TRANSACTION_TYPE_PAYMENT:
        {
            sb.append("Funktion:00\r\n");
            if (payTransaction.getCardType() == null)
            {
                throw new IOException("card type missing.");
            }
            else
            {
                if (payTransaction.getCardType().equals(5))
                {
                    sb.append("Zahlart:kk\r\n");
                }
                else if (payTransaction.getCardType().equals(4))
                {
                    sb.append("Zahlart:gc\r\n");
                }
                else
                {
                    throw new IOException("card type " + payTransaction.getCardType() + " unknown.");
                }
            }

            if (payTransaction.getTransactionAmt() == null)
            {
                throw new IOException("no transaction amount.");
            }
            else
            {
                // The amount is written through its string form, with no formatting or scaling.
                sb.append("Betrag:").append(payTransaction.getTransactionAmt()).append("\r\n");
            }

            sb.append("Valuta:2\r\n");
            sb.append("Softwarename:TG.Sat\r\n");
            sb.append("Softwareversion:1.0.0");
            break;
        }

        case PayTransaction.TRANSACTION_TYPE_CANCEL:
        {
            sb.append("Funktion:01\r\n");
            if (payTransaction.getCardType() == null)
            {
                throw new IOException("card type missing.");
            }
            else
            {
                if (payTransaction.getCardType().equals(5))
                {
                    sb.append("Zahlart:kk\r\n");
                }
                else if (payTransaction.getCardType().equals(4))
                {
                    sb.append("Zahlart:gc\r\n");
                }
                else
                {
                    throw new IOException("card type " + payTransaction.getCardType() + " unknown.");
                }
            }

            if (payTransaction.getTransactionAmt() == null)
            {
                throw new IOException("no transaction amount.");
            }
            else
            {
                sb.append("Betrag:").append(payTransaction.getTransactionAmt()).append("\r\n");
            }

            if (payTransaction.getTerminalTransactionCd() == null)
            {
                throw new IOException("no terminal transaction code.");
            }
            else
            {
                // A cancel also sends the stored terminal transaction code under Beleg.
                sb.append("Beleg:").append(payTransaction.getTerminalTransactionCd()).append("\r\n");
            }

            sb.append("Valuta:2\r\n");
            sb.append("Softwarename:TG.Sat\r\n");
            sb.append("Softwareversion:1.0.0");
            break;
        }

        case PayTransaction.TRANSACTION_TYPE_BALANCE:
        {
            sb.append("Funktion:99\r\n");
            sb.append("Softwarename:TG.Sat\r\n");
            sb.append("Softwareversion:1.0.0");
            break;
        }

        default:
        {
            throw new IOException("transaction type '" + payTransaction.getTransactionType() + "' unknown.");
        }
        }

        return sb.toString();
    }

    /**
     * Publishes content under name in dir. An existing file is first moved aside to
     * name.<millis>.tmp. The new text is then written to name.<millis>.new and renamed to name, so
     * the fixed name appears only once the text is complete. Only a failure of that last rename
     * throws.
     */
    public static void write(File dir, String name, String content) throws IOException
    {
        dir.mkdirs();
        File f = new File(dir, name);
        if (f.exists())
        {
            File f2 = new File(dir, name + "." + System.currentTimeMillis() + ".tmp");
            f.renameTo(f2);
        }

        File f2 = new File(dir, name + "." + System.currentTimeMillis() + ".new");
        PayUtils.write(f2, content);
        if (!f2.renameTo(f))
        {
            throw new IOException("cannot rename " + f2 + " to " + f);
        }
    }

    /**
     * Returns the text of dir/name, or null when the file does not exist. With rename set, the
     * file is first moved to name.<millis>.tmp and read from there, which frees the fixed name so
     * a later poll cannot pick up the same reply again.
     */
    public static String read(File dir, String name, boolean rename) throws IOException
    {
        File f = new File(dir, name);
        System.err.println("F " + f.getAbsolutePath() + " exists " + f.exists());
        if (f.exists())
        {
            File f2 = new File(dir, name + "." + System.currentTimeMillis() + ".tmp");
            if (rename)
            {
                f.renameTo(f2);
                return PayUtils.read(f2);
            }
            else
            {
                return PayUtils.read(f);
            }
        }
        else
        {
            return null;
        }
    }

}

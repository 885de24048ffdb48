/*
 * Runs one card transaction through a TerminalLabor. process builds a request APDU from the
 * incoming transaction, posts it as an APDUTask and blocks on SEMAPHOR. The wait ends when the
 * response callback signals an end, when three minutes pass, or when shutdown wakes it. The
 * callback gathers printed lines and status values into a separate result transaction. Afterwards
 * the printed lines are cut into dealer and customer notes by transaction type, and the result
 * goes to storePayResult.
 */
package de.mibetix.pay.service.zvt;

import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pay.beans.PayTransactionNote;
import de.mibetix.pay.service.IPayResultListener;
import de.mibetix.pay.service.PayThread;
import de.mibetix.pay.service.zvt.apdu.APDU;
import de.mibetix.pay.service.zvt.apdu.parser.APDUParser;
import de.mibetix.pay.service.zvt.apdu.parser.AbortParser;
import de.mibetix.pay.service.zvt.apdu.parser.CompletionParser;
import de.mibetix.pay.service.zvt.apdu.parser.IParseResponse;
import de.mibetix.pay.service.zvt.apdu.parser.IntermediateStatusInformationParser;
import de.mibetix.pay.service.zvt.apdu.parser.PrintLineParser;
import de.mibetix.pay.service.zvt.apdu.parser.StatusInformationParser;
import de.mibetix.pay.service.zvt.apdu.task.APDUTask;
import de.mibetix.pay.service.zvt.terminal.TerminalLabor;
import de.mibetix.pay.service.zvt.utils.PrintLine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ZvtThread extends PayThread
{

    /**
     * Serves both as the monitor shared by process, the callback and shutdown, and as the wait
     * limit: 1000 * 60 * 3 = 180000 ms, three minutes. It is an instance field, so each thread
     * object has its own lock.
     */
    private final Long SEMAPHOR = new Long(1000 * 60 * 3);

    private TerminalLabor    terminalLabor;

    public ZvtThread (IPayResultListener listener, File dir, TerminalLabor terminalLabor)
    {
        super(listener, dir);
        this.terminalLabor = terminalLabor;
    }

    @Override
    protected boolean process(final PayTransaction payTransaction) throws IOException
    {

        // Without a terminal, nothing is sent or stored and the call reports failure.
        if (this.terminalLabor != null)
        {
            final List<PrintLine> printLines = new ArrayList<PrintLine>();
            final PayTransaction t = new PayTransaction();
            // A one-element array lets the anonymous callback set the flag, since captured locals
            // must be effectively final. It is read and written only while SEMAPHOR is held.
            final boolean[] done = new boolean[1];

            try
            {
                // Starts at -5, the same value an abort sets, so a timeout, a shutdown or a
                // declined response without a completion leaves -5.
                t.setTransactionState(-5);

                t.setTenantNo(payTransaction.getTenantNo());
                t.setPosCd(payTransaction.getPosCd());
                t.setTerminalCd(payTransaction.getTerminalCd());
                t.setTransactionId(payTransaction.getTransactionId());
                t.setTransactionType(payTransaction.getTransactionType());
                t.setTerminalTransactionCd(payTransaction.getTerminalTransactionCd());

                // Errors while building or posting the request surface as ZvtException and are
                // rethrown below as IOException, before any waiting.
                APDU apdu = ZvtUtils.getAPDU(payTransaction, this.terminalLabor.getPassword());

                APDUTask task = new APDUTask(apdu, new IParseResponse()
                {

                    @Override
                    public void parsed(boolean responseApproved, APDUParser parser) throws ZvtException
                    {
                        // A response that is not approved ends the wait without touching the
                        // state.
                        if (responseApproved)
                        {
                            if (parser instanceof CompletionParser)
                            {
                                t.setTransactionState(0);
                                synchronized (SEMAPHOR)
                                {
                                    done[0] = true;
                                    SEMAPHOR.notifyAll();
                                }
                            }
                            else if (parser instanceof AbortParser)
                            {
                                t.setTransactionState(-5);
                                synchronized (SEMAPHOR)
                                {
                                    done[0] = true;
                                    SEMAPHOR.notifyAll();
                                }
                            }
                            else if (parser instanceof IntermediateStatusInformationParser)
                            {
                                // intermediate status messages are ignored
                            }
                            else if (parser instanceof PrintLineParser)
                            {
                                PrintLineParser printLineParser = (PrintLineParser) parser;
                                if (printLineParser.getPrintLine() != null)
                                {
                                    // Lines are kept in arrival order and are cut into notes only
                                    // after the wait ends.
                                    printLines.add(printLineParser.getPrintLine());
                                }
                            }
                            else if (parser instanceof StatusInformationParser)
                            {
                                StatusInformationParser statusInformationParser = (StatusInformationParser) parser;
                                // Sets the amount and overwrites the receipt code copied from the
                                // request with the values the terminal reports.
                                t.setTransactionAmt(new Integer(new Long(statusInformationParser.getAmount()).intValue()));
                                t.setTerminalTransactionCd(String.valueOf(statusInformationParser.getReceiptNo()));
                            }
                        }
                        else
                        {
                            synchronized (SEMAPHOR)
                            {
                                done[0] = true;
                                SEMAPHOR.notifyAll();
                            }
                        }
                    }
                });

                this.terminalLabor.post(task);
            }
            catch (ZvtException zvtex)
            {
                throw new IOException(zvtex);
            }

            synchronized (SEMAPHOR)
            {
                try
                {
                    // Checking done first avoids waiting the full three minutes when the callback
                    // finished before this thread took the lock.
                    if (!done[0])
                    {
                        // Returns on notify, on timeout or spuriously; these cases are not told
                        // apart, and processing carries on with whatever has arrived.
                        SEMAPHOR.wait(SEMAPHOR.longValue());
                    }
                }
                catch (InterruptedException iex)
                {
                    // An interrupt is only printed; the result is still built and stored.
                    iex.printStackTrace();
                }
            }

            // notes 2 / 4 are dealer copies, 1 / 3 customer copies
            if (payTransaction.getTransactionType() != null)
            {
                switch (payTransaction.getTransactionType())
                {
                case 1:
                {
                    int state = 0;

                    PayTransactionNote dealerNote = new PayTransactionNote();
                    dealerNote.setNoteType(2);

                    PayTransactionNote customerNote = new PayTransactionNote();
                    customerNote.setNoteType(1);

                    for (PrintLine printLine : printLines)
                    {
                        // No decoration is derived from the print code; every note line gets null.
                        String decoration = null;
                        String line = printLine.getLine();

                        if (printLine.getCode() != null)
                        {
                            switch (printLine.getCode())
                            {
                            case 0x81:
                            {
                                if (state == 0)
                                {
                                    state = 1;
                                }
                                else if (state == 1)
                                {
                                    state = -1;
                                }
                                break;
                            }
                            default:
                            {
                            }
                            }
                        }

                        if (state == -1)
                        {
                            continue;
                        }
                        else if (state == 0)
                        {
                            dealerNote.addNoteLine(decoration, line);
                            continue;
                        }
                        else if (state == 1)
                        {
                            customerNote.addNoteLine(decoration, line);
                            continue;
                        }
                    }

                    t.putNote(dealerNote);
                    t.putNote(customerNote);

                    break;
                }

                // Case 2, the reversal, uses the same split as case 1, with note type 4 for the
                // dealer copy and 3 for the customer copy.
                case 2:
                {
                    int state = 0;

                    PayTransactionNote dealerNote = new PayTransactionNote();
                    dealerNote.setNoteType(4);

                    PayTransactionNote customerNote = new PayTransactionNote();
                    customerNote.setNoteType(3);

                    for (PrintLine printLine : printLines)
                    {
                        String decoration = null;
                        String line = printLine.getLine();

                        if (printLine.getCode() != null)
                        {
                            switch (printLine.getCode())
                            {
                            case 0x81:
                            {
                                if (state == 0)
                                {
                                    state = 1;
                                }
                                else if (state == 1)
                                {
                                    state = -1;
                                }
                                break;
                            }
                            default:
                            {
                            }
                            }
                        }

                        if (state == -1)
                        {
                            continue;
                        }
                        else if (state == 0)
                        {
                            dealerNote.addNoteLine(decoration, line);
                            continue;
                        }
                        else if (state == 1)
                        {
                            customerNote.addNoteLine(decoration, line);
                            continue;
                        }
                    }

                    t.putNote(dealerNote);
                    t.putNote(customerNote);

                    break;
                }

                // Case 3, end of day: a single note of type 5 takes the lines before the first
                // 0x81-coded line; that line and all later ones are dropped.
                case 3:
                {
                    int state = 0;

                    PayTransactionNote note = new PayTransactionNote();
                    note.setNoteType(5);

                    for (PrintLine printLine : printLines)
                    {
                        String decoration = null;
                        String line = printLine.getLine();

                        if (printLine.getCode() != null)
                        {
                            switch (printLine.getCode())
                            {
                            case 0x81:
                            {
                                if (state == 0)
                                {
                                    state = -1;
                                }
                                break;
                            }
                            default:
                            {
                            }
                            }
                        }

                        if (state == -1)
                        {
                            continue;
                        }
                        else if (state == 0)
                        {
                            note.addNoteLine(decoration, line);
                            continue;
                        }
                    }

                    t.putNote(note);

                    break;
                }

                default:
                {
                }
                }
            }

            // True only when the result was stored and a completion set state 0; a stored abort or
            // timeout still returns false.
            if (this.storePayResult(t))
            {
                if (t.getTransactionState().intValue() == 0)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Stops the base thread and the terminal, then wakes a process call blocked on SEMAPHOR so it
     * does not sit out the three minutes. That call then stores whatever result it has.
     */
    @Override
    public void shutdown()
    {
        super.shutdown();
        if (this.terminalLabor != null)
        {
            this.terminalLabor.shutdown();
        }
        synchronized (SEMAPHOR)
        {
            SEMAPHOR.notifyAll();
        }
    }

}

/*
 * Runs pay transactions on a ZVT terminal through ApplicationLayer, which the constructor builds
 * from host, port, pin and the initialisation and status enquiry flags. start starts the layer
 * before the thread, and shutdown stops the thread before the layer. process picks a command from
 * the checks of ZvtUtils, sends it with the thread's timeout, and folds the APDUs that the command
 * then holds into a result. Status information fills card, amount and receipt number, print lines
 * become the notes, and completion or abort sets the state before the result is stored.
 */
package de.mibetix.pay.service.verifone;

import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pay.service.IPayResultListener;
import de.mibetix.pay.service.PayThread;
import de.mibetix.pay.service.zvt.ZvtException;
import de.mibetix.pay.service.zvt.ZvtUtils;
import de.mibetix.pay.service.zvt.apdu.Authorisation;
import de.mibetix.pay.service.zvt.apdu.Reversal;
import de.mibetix.pay.service.zvt.utils.Password;
import de.mibetix.pay.service.zvt.utils.PrintLine;
import de.mibetix.zvt.verifone.ApplicationLayer;
import de.mibetix.zvt.verifone.apdu.APDU;
import de.mibetix.zvt.verifone.apdu.api.AbortAPDU;
import de.mibetix.zvt.verifone.apdu.api.AuthorisationAPDU;
import de.mibetix.zvt.verifone.apdu.api.CompletionAPDU;
import de.mibetix.zvt.verifone.apdu.api.EndOfDayAPDU;
import de.mibetix.zvt.verifone.apdu.api.PrintLineAPDU;
import de.mibetix.zvt.verifone.apdu.api.ReversalAPDU;
import de.mibetix.zvt.verifone.apdu.api.StatusInformationAPDU;
import de.mibetix.zvt.verifone.apdu.parser.PrintLineParser;
import de.mibetix.zvt.verifone.apdu.parser.StatusInformationParser;
import de.mibetix.zvt.verifone.utils.ZvtCurreny;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Pay thread of a ZVT terminal, driven through the verifone protocol layers.
 * The layers always register in EUR, so currency, editable and registration are taken and not used.
 */
public class VerifoneThread extends PayThread {

    /**
     * Owns the connection to the terminal for the whole life of the thread.
     */
    private final ApplicationLayer applicationLayer;
    private final String pin;
    private final Charset charset;
    /**
     * Blank and cut codes are passed to ZvtUtils.putNotes when print lines become notes.
     */
    private final int blankCode;
    private final int cutCode;

    public VerifoneThread(IPayResultListener listener, File dir, ZvtCurreny currency, String host, int port, boolean debug, String pin, int timeout,
        Charset charset, int blankCode, int cutCode, boolean editable, boolean registration, boolean initialisation, boolean statusEnquiry) {
        super(listener, dir);
        // The application layer is created here but not started until start is called.
        this.applicationLayer = new ApplicationLayer(host, port, debug, pin, initialisation, statusEnquiry);
        this.pin = pin;
        this.charset = charset;
        this.blankCode = blankCode;
        this.cutCode = cutCode;
        setTimeout(timeout);
    }

    @Override
    public synchronized void start() {
        // The layer has to be running before the thread's loop can send its first command.
        this.applicationLayer.start();
        super.start();
    }

    @Override
    protected boolean process(PayTransaction payTransaction) throws IOException {
        // t is the result that is filled in and stored, while payTransaction stays the request.
        PayTransaction t = ZvtUtils.startResult(payTransaction);
        APDU apdu;
        try {
            // the checks of the zvt thread, then the same command for the verifone layers
            de.mibetix.pay.service.zvt.apdu.APDU zvtApdu = ZvtUtils.getAPDU(payTransaction, new Password(this.pin));
            // An authorisation carries only its amount, a reversal carries the pin, the receipt
            // number to reverse and the amount, and every other command becomes an end of day with
            // the pin.
            if (zvtApdu instanceof Authorisation) {
                apdu = new AuthorisationAPDU(((Authorisation) zvtApdu).getAmount());
            }
            else if (zvtApdu instanceof Reversal) {
                apdu = new ReversalAPDU(this.pin, ((Reversal) zvtApdu).getReceiptNo(), ((Reversal) zvtApdu).getAmount());
            }
            else {
                apdu = new EndOfDayAPDU(this.pin);
            }
            // Blocks for up to the thread's timeout; a ZVT error or an interrupt is turned into an
            // IOException for the caller.
            this.applicationLayer.send(apdu, getTimeout());
        }
        catch (ZvtException | InterruptedException ex) {
            throw new IOException(ex);
        }

        List<APDU> list = new ArrayList<APDU>();
        // copy fills the list with the APDUs the sent command holds, and the loop handles each by
        // its type, in order.
        apdu.copy(list);
        List<PrintLine> printLineList = new ArrayList<PrintLine>();
        for (APDU response : list) {
            // Each status information entry adds card id, amount and receipt number to the result.
            if (response instanceof StatusInformationAPDU) {
                StatusInformationParser parser = new StatusInformationParser();
                parser.parse(this.charset, (StatusInformationAPDU) response);
                ZvtUtils.putStatusInformation(t, parser.getCardId(), parser.getAmount(), parser.getReceiptNo());
            }
            else if (response instanceof PrintLineAPDU) {
                PrintLineParser parser = new PrintLineParser();
                parser.parse(this.charset, (PrintLineAPDU) response);
                printLineList.add(new PrintLine(parser.getAttribute(), parser.getText()));
            }
            else if (response instanceof CompletionAPDU) {
                // A later completion or abort entry overrides the state that an earlier one set,
                // and entries of other types are passed over.
                t.setTransactionState(PayTransaction.STATE_COMPLETED);
            }
            else if (response instanceof AbortAPDU) {
                t.setTransactionState(PayTransaction.STATE_REJECTED);
            }
        }
        ZvtUtils.putNotes(payTransaction, t, printLineList, this.blankCode, this.cutCode);
        // The return value of storePayResult becomes the result of process.
        return storePayResult(t);
    }

    @Override
    public void shutdown() {
        // Stopping the thread first keeps it from sending through a layer that is already shut
        // down.
        super.shutdown();
        this.applicationLayer.shutdown();
    }
}

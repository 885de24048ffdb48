package de.mibetix.pay.service.zvt.utils;

/**
 * Steuer-Byte, gesetzt nach den Protokoll-Vorgaben mit Verbindungsaufbau
 */
public class Config {

	/**
	 * Konfigurations-Bits (0 - 7), Index 0 ist das hoechstwertige Bit.
	 */
	private boolean config[] = new boolean[8];
	
    /**
     * Konstruktor
     */
    public Config(boolean paymentReceiptPrintedByECR, boolean administrationReceiptPrintedByECR, boolean requiresIntermediateStatusInformation, boolean amountInputOnPTNotPossible, boolean startOfAdministrationFunctionOnPTNotPossible, boolean receiptPrintoutViaECRUsingCommand) {
        // Index 0 becomes the highest-value bit (128) and index 7 the lowest (1), so the parameter
        // order differs from the array order.
        config[0] = receiptPrintoutViaECRUsingCommand;
        config[1] = false;// immer false
        config[2] = startOfAdministrationFunctionOnPTNotPossible;
        config[3] = amountInputOnPTNotPossible;
        config[4] = requiresIntermediateStatusInformation;
        config[5] = administrationReceiptPrintedByECR;
        config[6] = paymentReceiptPrintedByECR;
        config[7] = false;// immer false
    }

    /**
     * Liefert das Konfigurations-Byte
     * @return Konfigurations-Byte aus den gesetzten Bits
     */
    public int getConfigByte() {
        int s = 1;
        int b = 0;
        // Walking from index 7 down doubles the weight each step. For example, only
        // paymentReceiptPrintedByECR gives 2; adding receiptPrintoutViaECRUsingCommand gives 130.
        // The result is always 0 to 255, with indexes 1 and 7 always clear.
        for (int i=config.length-1; i>=0; i--) {
            if (config[i]) {
                b += s;
            }
            s*=2;
        }
        return b;
    }
	
	
}

package de.mibetix.pay.service.zvt.utils;

/**
 * Liste der im ZVT-Protokoll erlaubten Wahrungs-Codes. Hier nur EUR.
 */
public class Currency {
	
	/**
	 * EUR
	 */
	public static final int EUR = 120;
	
	/**
	 * Waehrungs-Code
	 */
	private int currencyCode;
	
	/**
	 * Konstruktor
	 * @param currencyCode
	 */
	public Currency(int currencyCode) {
		// Any int is stored unchecked, not only EUR.
		this.currencyCode = currencyCode;
	}
	
	/**
	 * Liefert den CurrencyCode
	 * @return Waehrungs-Code
	 */
	public int getCurrencyCode() {
		return currencyCode;
	}

}

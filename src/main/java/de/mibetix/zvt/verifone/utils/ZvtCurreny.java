/*
 * Two currencies, EUR and CHF, that the verifone code can be given.
 */
package de.mibetix.zvt.verifone.utils;

public enum ZvtCurreny {
	EUR, CHF
}

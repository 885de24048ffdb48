package de.mibetix.pay.service.zvt.utils;

/**
 * Passwort-Daten, liegen als Ziffern-String vor und werden paarweise in Bytes zerlegt.
 */
public class Password {
    
    /**
     * Passwort als Ziffern-String
     */
    private String password;
    
    /**
     * Konstruktor
     * @param password
     */
    public Password(String password) {
        this.password = password;
    }
    
    /**
     * Transferiert einen String mit dem Passwort in eine Liste von Bytes fuer die Kommunikation,
     * je zwei Ziffern ergeben einen Wert
     * @return Liste der Werte oder null, wenn kein Passwort gesetzt ist
     */
    public int[] getPasswordBCD() {
        if (password != null) {
            // An odd length drops the last digit, and an empty string yields an empty array.
            int[] byteArray = new int[password.length() / 2];
            for (int i=0; i<byteArray.length; i++) {
                // Each pair is read as a decimal number, so "123456" gives 12, 34, 56. Non-digits
                // throw NumberFormatException.
                byteArray[i] = Integer.parseInt(password.substring(i*2, (i*2)+2));
            }
            return byteArray;
        }
        return null;
    }

}

/*
 * Holds an integer language code for the ZVT protocol and maps it back to a readable name. The
 * sixteen public constants, numbered 0 to 15, name the codes. The constructor stores any int as
 * given, getLanguage returns it unchanged, and toString translates it through a switch over the
 * same constants. Codes outside 0 to 15 can still be built and read back, but they print as
 * UNKNOWN.
 */
package de.mibetix.pay.service.zvt.utils;

/**
 * Liste der im ZVT-Protokoll erlaubten Sprachen
 */
public class Language {
	
    /**
     * German
     */
    public static final int GERMAN = 0;
    
    /**
     * English
     */
    public static final int ENGLISH = 1;
	
    /**
     * French
     */
    public static final int FRENCH = 2;
    
    /**
     * Italian
     */
    public static final int ITALIAN = 3;
    
    /**
     * Hungarian
     */
    public static final int HUNGARIAN = 4;
    
    /**
     * Slovenian
     */
    public static final int SLOVENIAN = 5;
    
    /**
     * Spanish
     */
    public static final int SPANISH = 6;
    
    /**
     * Czech
     */
    public static final int CZECH = 7;
    
    /**
     * Swedish
     */
    public static final int SWEDISH = 8;
    
    /**
     * Dutch
     */
    public static final int DUTCH = 9;
    
    /**
     * Polish
     */
    public static final int POLISH = 10;
    
    /**
     * Slovak
     */
    public static final int SLOVAK = 11;
    
    /**
     * Danish
     */
    public static final int DANISH = 12;
    
    /**
     * Greek
     */
    public static final int GREEK = 13;
    
    /**
     * Portuguese
     */
    public static final int PORTUGUESE = 14;
    
    /**
     * Lithuanian
     */
    public static final int LITHUANIAN = 15;
    
    
    /**
     * Sprach-Code
     */
    private int language;
    
    /**
     * Konstruktor
     * @param language
     */
    public Language(int language) {
        // There is no range check, so values that match none of the constants are kept as well.
        this.language = language;
    }
    
    /**
     * Liefert den Sprach-Code
     * @return Sprach-Code
     */
    public int getLanguage() {
        return language;
    }
    
    
    @Override
    public String toString() {
        // Each case matches exactly one constant, so new Language(9).toString() returns "DUTCH".
        switch (language) {
        case GERMAN: return "GERMAN";
        case ENGLISH: return "ENGLISH";
        case FRENCH: return "FRENCH";
        case ITALIAN: return "ITALIAN";
        case HUNGARIAN: return "HUNGARIAN";
        case SLOVENIAN: return "SLOVENIAN";
        case SPANISH: return "SPANISH";
        case CZECH: return "CZECH";
        case SWEDISH: return "SWEDISH";
        case DUTCH: return "DUTCH";
        case POLISH: return "POLISH";
        case SLOVAK: return "SLOVAK";
        case DANISH: return "DANISH";
        case GREEK: return "GREEK";
        case PORTUGUESE: return "PORTUGUESE";
        case LITHUANIAN: return "LITHUANIAN";
        }
        // Reached for any code without a matching case, such as -1 or 16; no exception is thrown.
        return "UNKNOWN";
    }
  

}

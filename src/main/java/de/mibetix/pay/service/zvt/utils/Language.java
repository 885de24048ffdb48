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
        switch (language) {
        case 0: return "GERMAN";
        case 1: return "ENGLISH";
        case 2: return "FRENCH";
        case 3: return "ITALIAN";
        case 4: return "HUNGARIAN";
        case 5: return "SLOVENIAN";
        case 6: return "SPANISH";
        case 7: return "CZECH";
        case 8: return "SWEDISH";
        case 9: return "DUTCH";
        case 10: return "POLISH";
        case 11: return "SLOVAK";
        case 12: return "DANISH";
        case 13: return "GREEK";
        case 14: return "PORTUGUESE";
        case 15: return "LITHUANIAN";
        }
        return "UNKNOWN";
    }
  

}

package app.weather.config;

/**
 * Each constant carries the exact string sent as the lang query parameter.
 */
public enum Language {

    ENGLISH("en");

    String value;

    Language(String value) {
        this.value = value;
    }

    /**
     * Returns the string sent as lang, for example "en" for ENGLISH.
     */
    public String getValue() {
        return value;
    }

}

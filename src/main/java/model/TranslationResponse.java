package model;

import java.util.Map;

/**
 * The texts found, by key, or the service's error.
 */
public class TranslationResponse {

    /**
     * No constructor or setter here sets these, so a plain new instance reports false, null and
     * null.
     */
    private boolean success;
    private Map<String, String> translations;
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public Map<String, String> getTranslations() {
        return translations;
    }

    public String getError() {
        return error;
    }
}

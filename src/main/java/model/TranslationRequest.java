package model;

import java.util.List;

/**
 * The keys to translate and the locale ("zh-CN", "en-US") to translate them into.
 */
public class TranslationRequest {

    /**
     * Neither argument is checked, so null keys or a null locale are stored as given.
     */
    private final List<String> keys;
    private final String locale;

    public TranslationRequest(List<String> keys, String locale) {
        this.keys = keys;
        this.locale = locale;
    }
}

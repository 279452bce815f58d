package com.renvivex.swstclient.common.base.utils;

/**
 * How much room a character takes in a length-limited field: a wide (CJK or full-width)
 * character counts twice.
 */
public class TextWeight {

    /**
     * Each char counts on its own. Any char outside these blocks, each half of a surrogate pair
     * included, weighs 1, so "ab中" weighs 4. The whole half-width and full-width block counts as
     * wide.
     */
    public static int weightOf(char ch) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
        boolean wide = block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HIRAGANA
                || block == Character.UnicodeBlock.KATAKANA
                || block == Character.UnicodeBlock.HANGUL_SYLLABLES
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
        return wide ? 2 : 1;
    }
}

// Stand-in for the maker's commons library (com.renvivex.commons.utils.MD5Utils), which no registry serves: the MD5 hex of a text.
package com.renvivex.commons.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    /**
     * The lower-case hex MD5 of the text's UTF-8 bytes ("null" for a null text).
     */
    public static String toMd5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

package com.renvivex.swstclient.module.base.util;

/**
 * Compares dotted version strings part by part as numbers: "3.10.0" is above "3.4.0". A missing
 * part counts as 0, and only the leading digits of a part count ("3.4.0-beta" equals "3.4.0").
 */
public class VersionUtil {

    /**
     * Negative, zero or positive as v1 is below, equal to or above v2. A null version is below
     * every other.
     */
    public static int compare(String v1, String v2) {
        if (v1 == null || v2 == null) {
            // Two nulls are equal.
            return v1 == null ? (v2 == null ? 0 : -1) : 1;
        }
        // split drops trailing empty parts, so "3.4." gives the parts "3" and "4".
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int diff = Long.compare(number(parts1, i), number(parts2, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String part = parts[index].trim();
        int end = 0;
        // At most 18 digits are read, so the number always fits in a long; a longer part counts by
        // its first 18 digits.
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        // A part that starts with no digit, such as "beta", counts as 0.
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}

package com.renvivex.libdiscovery.ble

import android.util.Base64
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Helpers for the short ids that device adverts carry.
 */
object BLEUtil {

    /**
     * A UUID as the URL-safe Base64 of its 16 bytes, without padding (22 characters). A string that
     * is not a UUID is kept as it is; null or empty gives "".
     */
    fun compressUuid(uuid: String?): String {
        if (uuid.isNullOrEmpty()) {
            return ""
        }
        val parsed = try {
            UUID.fromString(uuid)
        } catch (e: IllegalArgumentException) {
            // Short ids that are not UUIDs pass through untouched instead of failing.
            return uuid
        }
        // ByteBuffer is big-endian by default, so the most significant byte comes first.
        val bytes = ByteBuffer.allocate(16)
            .putLong(parsed.mostSignificantBits)
            .putLong(parsed.leastSignificantBits)
            .array()
        // 128 bits in 6-bit characters need 22; padding would add "==" and wrapping a newline.
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}

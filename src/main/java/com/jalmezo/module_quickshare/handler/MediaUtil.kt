/*
 * Each lookup opens a fresh MediaMetadataRetriever on the Uri, extracts one key as text and parses
 * it, so a missing, unreadable or non-numeric value yields 0.
 */
package com.jalmezo.module_quickshare.handler

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

/**
 * Reads a shared video's rotation and length from its metadata.
 */
object MediaUtil {

    fun getOrientation(context: Context, uri: Uri): Int =
        read(context, uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toIntOrNull() ?: 0

    fun getDuration(context: Context, uri: Uri): Long =
        read(context, uri, MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L

    private fun read(context: Context, uri: Uri, key: Int): String? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(key)
        } catch (e: RuntimeException) {
            null
        } finally {
            retriever.release()
        }
    }
}

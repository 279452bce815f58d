/*
 * Turns a shared video content URI into a VideoEntity. It queries the content resolver with the
 * companion's projection and reads the first row's columns, then adds orientation and duration
 * taken from MediaUtil for the same URI. match accepts any MIME type with the video prefix, and
 * handle does not check the type itself. The cursor is opened and closed inside handle, and a null
 * URI, a null cursor or an empty result each give null.
 */
package com.jalmezo.module_quickshare.handler

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.jalmezo.module_quickshare.model.BaseShareEntity
import com.jalmezo.module_quickshare.model.VideoEntity
import com.renvivex.log.loglib.XLog
import com.renvivex.swstclient.module.base.util.TimeUtils
import java.io.IOException

/**
 * 视频分享处理器
 */
class VideoHandler : BaseHandler() {

    /**
     * Matches by prefix only, so "video/mp4" and "video/" both match but "VIDEO/mp4" does not,
     * because startsWith is case-sensitive here.
     */
    override fun match(type: String): Boolean {
        return type.startsWith("video/")
    }

    /**
     * The declared IOException is not caught here and passes to the caller; the finally block
     * still closes the cursor first.
     */
    @Throws(IOException::class)
    override fun handle(uri: Uri?, type: String, context: Context): BaseShareEntity? {
        uri ?: return null
        val cursor = context.contentResolver.query(uri, projection, null, null, null)
        cursor ?: return null
        try {
            // An empty result yields no entity.
            if (!cursor.moveToFirst()) return null
            cursor.columnNames.forEach { XLog.debug(TAG, "find columnName:$it") }
            cursor.getLongData(MediaStore.Video.VideoColumns._ID)
            val orientation = MediaUtil.getOrientation(context, uri)
            val path = cursor.getStringData(MediaStore.Video.VideoColumns.DATA)
            val displayName = cursor.getStringData(MediaStore.Video.VideoColumns.DISPLAY_NAME)
            val size = cursor.getLongData(MediaStore.Video.VideoColumns.SIZE)
            val width = cursor.getIntData(MediaStore.Video.VideoColumns.WIDTH)
            val height = cursor.getIntData(MediaStore.Video.VideoColumns.HEIGHT)
            val date = cursor.getLongData(MediaStore.Video.VideoColumns.DATE_ADDED)
            // MediaStore keeps DATE_ADDED in seconds, so it is scaled to milliseconds before
            // TimeUtils; e.g. 5 becomes 5000. A negative value gives 0 instead.
            val dateMillis = if (date >= 0) {
                TimeUtils.getMonthDayAsLong(date * 1000)
            } else {
                0L
            }
            // Duration comes from MediaUtil, not from the DURATION column that the projection also
            // requests.
            val duration = MediaUtil.getDuration(context, uri)
            return VideoEntity().also {
                it.uri = uri
                it.mimeType = type
                it.size = size
                it.path = path
                it.displayName = displayName
                it.duration = duration
                it.width = width
                it.height = height
                it.dateMillis = dateMillis
                // dateAdded keeps the raw seconds value, while dateMillis holds what TimeUtils
                // derived from it.
                it.dateAdded = date
                it.orientation = orientation
            }
        } finally {
            // Closed on every path, also when a read above throws.
            cursor.close()
        }
    }

    companion object {
        const val TAG = "VideoHandler"
        /**
         * Columns requested from the content resolver; handle reads _ID, DATA, DISPLAY_NAME, SIZE,
         * WIDTH, HEIGHT and DATE_ADDED out of them.
         */
        val projection = arrayOf(
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Video.VideoColumns.DATE_ADDED,
            MediaStore.Video.VideoColumns.DISPLAY_NAME,
            MediaStore.Video.VideoColumns.SIZE,
            MediaStore.Video.VideoColumns.WIDTH,
            MediaStore.Video.VideoColumns.HEIGHT,
            MediaStore.Video.VideoColumns.MIME_TYPE,
        )
    }
}

package com.jalmezo.module_quickshare.handler

import android.content.Context
import android.net.Uri
import com.jalmezo.module_quickshare.model.BaseShareEntity
import java.io.IOException

/**
 * Turns a shared content Uri of the MIME types it matches into a share entity.
 */
abstract class BaseHandler {

    /**
     * True when this handler accepts the given MIME type.
     */
    abstract fun match(type: String): Boolean

    /**
     * May return null when nothing can be built from the Uri; read failures surface as
     * IOException.
     */
    @Throws(IOException::class)
    abstract fun handle(uri: Uri?, type: String, context: Context): BaseShareEntity?
}

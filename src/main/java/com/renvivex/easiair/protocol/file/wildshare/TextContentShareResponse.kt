/*
 * Reply to a text share message; result holds a companion code, with 100 meaning success, and is 0
 * if unset.
 */
package com.renvivex.easiair.protocol.file.wildshare

import com.google.gson.annotations.SerializedName
import com.renvivex.easiair.protocol.Message

class TextContentShareResponse : Message() {
    companion object {
        const val RESULT_SUCCESS = 100
        const val RESULT_FOR_ADMIN_REJECT = 101
        const val RESULT_FOR_ACTION_ERROR = 102
        const val RESULT_FOR_LOBBY_MODE = 110
    }

    @SerializedName("result")
    var result: Int = 0
}

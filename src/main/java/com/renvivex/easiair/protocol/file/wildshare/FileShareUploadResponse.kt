/*
 * Reply to a file share upload request, which Gson fills from the result, token, url and paramsKey
 * keys; the companion lists the result codes.
 */
package com.renvivex.easiair.protocol.file.wildshare

import com.google.gson.annotations.SerializedName
import com.renvivex.easiair.protocol.Message

class FileShareUploadResponse : Message() {
    /**
     * 100 means agreement, and the other codes name a failure case; result defaults to 0, which
     * matches none of them.
     */
    companion object {
        const val RESULT_AGREE = 100
        const val RESULT_FOR_ADMIN_REJECT = 101
        const val RESULT_FOR_SPACE_NOT_ENOUGH = 102
        const val RESULT_FOR_SERVER_ERROR = 103
        const val RESULT_FOR_INVALID_FILENAME = 104
        const val RESULT_FOR_LOBBY_MODE = 110
    }

    @SerializedName("result")
    var result: Int = 0

    @SerializedName("token")
    var token: String = ""

    @SerializedName("url")
    var url: String = ""

    @SerializedName("paramsKey")
    var paramsKey: String = ""

    /**
     * The label printed here is FileShareResponse, not the class name.
     */
    override fun toString(): String {
        return "FileShareResponse(" +
                "result=$result, token='$token', url='$url', paramsKey='$paramsKey')"
    }
}

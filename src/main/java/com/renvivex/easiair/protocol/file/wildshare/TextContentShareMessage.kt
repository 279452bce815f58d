/*
 * Message carrying TextContent items, filled by Gson from "contents" and empty by default.
 */
package com.renvivex.easiair.protocol.file.wildshare

import com.google.gson.annotations.SerializedName
import com.renvivex.easiair.protocol.Message

class TextContentShareMessage : Message() {
    @SerializedName("contents")
    var contents: List<TextContent> = emptyList()
}

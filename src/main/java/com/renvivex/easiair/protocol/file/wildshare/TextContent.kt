/*
 * One shared text with an action code: open in browser or copy to clipboard.
 */
package com.renvivex.easiair.protocol.file.wildshare

data class TextContent(val content: String, val action: Int) {
    companion object {
        const val ACTION_OPEN_WITH_BROWSER = 0
        const val ACTION_COPY_TO_CLIPBOARD = 1
    }
}

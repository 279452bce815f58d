package com.renvivex.swstclient.module.network.relay

/**
 * Takes each frame of the video link as it arrived: its two header words and its data.
 */
interface IDataReceivedListener {
    /**
     * length and flags are the frame's header words as read from the link.
     */
    fun onDataReceived(length: Int, flags: Int, data: ByteArray)
}

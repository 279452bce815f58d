package com.renvivex.libmediacodec.analyze

/**
 * What a video decoder reports as it runs: its state, each frame handed to it, decoded and
 * rendered, and the size of its output.
 */
interface IAnalyticsListener {
    /**
     * The decoder's name and a state code, reported each time its state changes.
     */
    fun onDecoderStateChanged(decoderName: String, state: Int)

    /**
     * The size in bytes of one compressed frame handed to the decoder.
     */
    fun onFrameQueued(bytes: Int)

    fun onFrameDecoded()

    fun onFrameRendered()

    /**
     * The size of the decoder's output, in pixels.
     */
    fun onResolutionChanged(width: Int, height: Int)
}

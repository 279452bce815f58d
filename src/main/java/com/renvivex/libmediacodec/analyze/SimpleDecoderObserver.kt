/*
 * Forwards each report to the listener held in a volatile field, so setAnalyticsListener can swap
 * it from another thread and later reports go to the new one. Unlike SimpleAnalyticsListener, it
 * needs a non-null listener.
 */
package com.renvivex.libmediacodec.analyze

/**
 * An observer that hands every report to its current analytics listener.
 */
open class SimpleDecoderObserver(@Volatile private var listener: IAnalyticsListener) : IDecoderObserver {
    override fun setAnalyticsListener(listener: IAnalyticsListener) {
        this.listener = listener
    }

    override fun onDecoderStateChanged(decoderName: String, state: Int) =
        listener.onDecoderStateChanged(decoderName, state)

    override fun onFrameQueued(bytes: Int) = listener.onFrameQueued(bytes)

    override fun onFrameDecoded() = listener.onFrameDecoded()

    override fun onFrameRendered() = listener.onFrameRendered()

    override fun onResolutionChanged(width: Int, height: Int) = listener.onResolutionChanged(width, height)
}

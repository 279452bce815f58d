/*
 * Forwards each of the five calls unchanged to the delegate given at construction; a null delegate
 * turns every call into a no-op. Being open, a subclass can override single calls and call super
 * to keep forwarding.
 */
package com.renvivex.libmediacodec.analyze

/**
 * Passes each report on to the given listener; with none it drops them.
 */
open class SimpleAnalyticsListener(private val delegate: IAnalyticsListener?) : IAnalyticsListener {
    override fun onDecoderStateChanged(decoderName: String, state: Int) {
        delegate?.onDecoderStateChanged(decoderName, state)
    }

    override fun onFrameQueued(bytes: Int) {
        delegate?.onFrameQueued(bytes)
    }

    override fun onFrameDecoded() {
        delegate?.onFrameDecoded()
    }

    override fun onFrameRendered() {
        delegate?.onFrameRendered()
    }

    override fun onResolutionChanged(width: Int, height: Int) {
        delegate?.onResolutionChanged(width, height)
    }
}

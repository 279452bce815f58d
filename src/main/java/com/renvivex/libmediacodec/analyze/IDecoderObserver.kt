package com.renvivex.libmediacodec.analyze

/**
 * Watches one decoder and hands what it reports to an analytics listener, which can be swapped.
 */
interface IDecoderObserver : IAnalyticsListener {
    /**
     * Reports that arrive after this call go to the new listener.
     */
    fun setAnalyticsListener(listener: IAnalyticsListener)
}

/*
 * Publishes a service over SSDP by wrapping one SSDPServer built in configInfo, so configInfo must
 * succeed before publish, release or setPublisherListener touch the lateinit server. The
 * registered flag changes only through the listener wrapper installed by setPublisherListener,
 * which updates it before forwarding each callback.
 */
package com.renvivex.libdiscovery

import android.content.Context
import com.renvivex.log.loglib.XLog
import com.renvivex.libdiscovery.ssdp.SSDPServer

class SSDPPublisher : IServicePublisher {

    companion object {
        const val TAG = "SSDPPublisher"
    }

    private var mIsServicePublished = false

    private lateinit var mSsdpServer: SSDPServer

    override fun configInfo(infoBean: ServiceConfigBean, context: Context?) {
        // With a null context the server is never created, and later calls throw on the
        // uninitialized field.
        context ?: run {
            XLog.error(TAG, "config info context is null, just return")
            return
        }
        // A missing di key is only logged; configuration continues with a null device id.
        if (!infoBean.attributes.containsKey("di")) {
            XLog.error(TAG, "unknow device identifier, just return")
        }
        val deviceId = infoBean.attributes["di"]
        XLog.debug(TAG, "publish info: $infoBean")
        mSsdpServer = SSDPServer(context, infoBean.ipAddress)
        mSsdpServer.configure(
            infoBean.serviceType,
            infoBean.friendlyName,
            deviceId,
            infoBean.port,
            infoBean.attributes
        )
    }

    override fun isServiceRegistered(): Boolean {
        return mIsServicePublished
    }

    /**
     * ipAddr is not used; the server is bound to infoBean.ipAddress from configInfo.
     */
    override fun publish(ipAddr: String) {
        mSsdpServer.start()
    }

    override fun release() {
        // Stopping does not touch the flag directly; it drops to false only when the server
        // reports unregistration or an error.
        mSsdpServer.stop()
    }

    override fun setPublisherListener(publisherListener: IServicePublisherListener) {
        mSsdpServer.setListener(object : IServicePublisherListener {
            override fun onError(type: PublisherType, error: Int) {
                mIsServicePublished = false
                publisherListener.onError(type, error)
            }

            override fun onServiceRegister(type: PublisherType) {
                mIsServicePublished = true
                publisherListener.onServiceRegister(type)
            }

            override fun onServiceUnRegistered(type: PublisherType) {
                mIsServicePublished = false
                publisherListener.onServiceUnRegistered(type)
                // The wrapper detaches itself after unregistration, so later server events are
                // dropped until setPublisherListener is called again.
                mSsdpServer.setListener(null)
            }
        })
    }
}

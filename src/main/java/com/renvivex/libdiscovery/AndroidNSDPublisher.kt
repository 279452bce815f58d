/*
 * Publishes one service over Android's NsdManager with DNS-SD and reports the results to an
 * optional listener. configInfo must run first with a non-null context: it gets the manager and
 * builds the service record. publish and release rely on those lateinit fields, so calling them
 * earlier throws. The registration callbacks set the flag that isServiceRegistered returns and
 * pass each outcome on, using code 1 or 11 for failures.
 */
package com.renvivex.libdiscovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.renvivex.log.loglib.XLog

/**
 * android sdk 服务模式
 */
class AndroidNSDPublisher : IServicePublisher {
    private lateinit var mNsdManager: NsdManager
    private lateinit var mNsdServiceInfo: NsdServiceInfo
    /**
     * Only the callbacks change this flag, so it stays false between publish and the asynchronous
     * confirmation.
     */
    private var mIsServicePublished = false
    private var mServicePublisherListener: IServicePublisherListener? = null
    private val mRegistrationListener: NsdManager.RegistrationListener =
        object : NsdManager.RegistrationListener {
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                XLog.error(TAG, "onRegistrationFailed errorCode: $errorCode")
                // 1: register error
                mServicePublisherListener?.onError(PublisherType.ANDROID_SDK, 1)
            }

            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                XLog.info(TAG, "onServiceRegistered: $serviceInfo")
                mServicePublisherListener?.onServiceRegister(PublisherType.ANDROID_SDK)
                // The flag is set after the listener is notified, so isServiceRegistered still
                // returns false inside onServiceRegister.
                mIsServicePublished = true
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                XLog.info(TAG, "onServiceUnregistered: $serviceInfo")
                mServicePublisherListener?.onServiceUnRegistered(PublisherType.ANDROID_SDK)
                // As above, this is cleared only after the listener has been told.
                mIsServicePublished = false
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                XLog.error(TAG, "onUnregistrationFailed errorCode: $errorCode")
                // 11: unregister error
                mServicePublisherListener?.onError(
                    PublisherType.ANDROID_SDK, 11
                )
            }
        }

    override fun configInfo(infoBean: ServiceConfigBean, context: Context?) {
        if (context == null) {
            return
        }
        // If the context or the service is null, this returns early and leaves the lateinit fields
        // unset.
        mNsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager? ?: return
        mNsdServiceInfo = NsdServiceInfo()
        mNsdServiceInfo.serviceName = infoBean.serviceName
        mNsdServiceInfo.port = infoBean.port
        mNsdServiceInfo.serviceType = infoBean.serviceType
        // Each attr entry becomes a TXT record attribute.
        for ((key, value) in infoBean.attr) {
            mNsdServiceInfo.setAttribute(key, value)
        }
    }

    override fun isServiceRegistered(): Boolean {
        return mIsServicePublished
    }

    override fun publish(ipAddr: String) {
        // The ipAddr argument is not used here.
        mNsdManager.registerService(mNsdServiceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener)
    }

    override fun release() {
        mNsdManager.unregisterService(mRegistrationListener)
    }

    override fun setPublisherListener(publisherListener: IServicePublisherListener) {
        mServicePublisherListener = publisherListener
    }

    companion object {
        const val TAG = "AndroidNSDPublisher"
    }
}

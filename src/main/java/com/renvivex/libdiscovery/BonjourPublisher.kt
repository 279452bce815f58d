/*
 * Advertises a single DNS-SD service that configInfo builds and publish registers. The
 * registration runs on an IO thread and reports on the main thread, where success or failure sets
 * the published flag and notifies the optional listener. Call configInfo with a non-null context
 * before publish, and publish before release, because both rely on lateinit fields those calls
 * assign.
 */
package com.renvivex.libdiscovery

import android.content.Context
import com.github.druk.rx2dnssd.BonjourService
import com.github.druk.rx2dnssd.d_2
import com.renvivex.log.loglib.XLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

class BonjourPublisher : IServicePublisher {
    private var mIsServicePublished =false
    private lateinit var mRx2Dnssd: d_2
    private lateinit var mBonjourService: BonjourService
    private lateinit var mDisposable: Disposable
    private var mServicePublisherListener: IServicePublisherListener? = null

    override fun configInfo(infoBean: ServiceConfigBean, context: Context?) {
        // Returning here leaves the lateinit fields unassigned.
        if (context == null) {
            return
        }
        mRx2Dnssd = com.github.druk.rx2dnssd.e_2(context)
        // The domain is fixed to "local.", and the name, type, port and attributes come from the
        // config bean.
        mBonjourService =
            BonjourService.b_2(0, 0, infoBean.friendlyName, infoBean.serviceType, "local.")
                .p(infoBean.port)
                .k(infoBean.attributes)
                .j()
    }

    override fun isServiceRegistered(): Boolean {
        return mIsServicePublished
    }

    /**
     * getByName can throw this for a host name it cannot resolve. An IPv6 literal such as "::1"
     * resolves but fails the safe cast.
     */
    @Throws(UnknownHostException::class)
    override fun publish(ipAddr: String) {
        XLog.debug(TAG, "publish ipAddr: $ipAddr")
        // The service carries the given address when it is an IPv4 one, and no address otherwise.
        val inet4Addr = if (ipAddr.isEmpty()) null else InetAddress.getByName(ipAddr) as? Inet4Address
        val service = inet4Addr?.let { BonjourService.b_2(mBonjourService).m(it).j() } ?: mBonjourService
        mDisposable = mRx2Dnssd.h(service)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bonjourService ->
                XLog.debug(
                    TAG,
                    "publish service succeed: $bonjourService"
                )
                mServicePublisherListener?.onServiceRegister(PublisherType.APPLE_BONJOUR)
                mIsServicePublished = true
            }, {
                XLog.debug(
                    TAG,
                    "publish service error: $it"
                )
                mServicePublisherListener?.onError(PublisherType.APPLE_BONJOUR, 3)
                // Resetting the flag makes isServiceRegistered report false after a failed
                // attempt.
                mIsServicePublished = false
            })
    }

    override fun release() {
        XLog.debug(TAG, "BonjourPublisher release")
        // The listener is told the service is unregistered even if publishing had failed.
        mDisposable.dispose()
        mIsServicePublished =false
        mServicePublisherListener?.onServiceUnRegistered(PublisherType.APPLE_BONJOUR)
    }

    override fun setPublisherListener(publisherListener: IServicePublisherListener) {
        mServicePublisherListener = publisherListener
    }

    companion object {
        const val TAG = "BonjourPublisher"
    }
}

/*
 * Browses one DNS-SD service type at a time and keeps a set of ServiceInfo entries in step with
 * the found and lost events, passing each event to an optional listener. browser() builds the
 * reactive stream, which runs on an IO thread and delivers on the main thread. stopBrowser()
 * disposes the stream, clears the type and empties the set. The type, the disposable and the set
 * are shared across these calls, and stopBrowser needs an earlier browser call to have set the
 * lateinit disposable.
 */
package com.renvivex.libdiscovery

import android.content.Context
import android.text.TextUtils
import com.github.druk.rx2dnssd.BonjourService
import com.renvivex.log.loglib.XLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.Inet4Address
import java.net.InetAddress

class BonjourBrowser(context: Context) : IServiceBrowser {
    private var mRx2Dnssd: com.github.druk.rx2dnssd.e_2 = com.github.druk.rx2dnssd.e_2(context)
    /**
     * A lost event removes an entry only when it compares equal to the one added on the matching
     * found event.
     */
    private val mBonjourServiceList = HashSet<ServiceInfo>(3)
    private lateinit var mBrowserDisposable: Disposable
    private var mBrowserType: String? = null

    private fun getIpv4Addr(inetAddresses: List<InetAddress>): InetAddress? {
        for (inetAddress in inetAddresses) {
            if (inetAddress is Inet4Address) {
                return inetAddress
            }
        }
        return null
    }

    /**
     * The host address is null when the service has no IPv4 address.
     */
    private fun map2ServiceInfo(bonjourService: BonjourService) = bonjourService.run {
        val inet4ddr = getIpv4Addr(p())
        val name = s()
        val type = r()
        val txtRecords = t()
        ServiceInfo(
            name, type, txtRecords, inet4ddr?.hostAddress,
            q()
        )
    }

    override fun browser(
        serviceType: String,
        domain: String, ip: String?,
        serviceBrowserListener: IServiceBrowserListener?
    ) {
        // Only one service type is browsed at a time; stop the previous one first
        if (!TextUtils.isEmpty(mBrowserType) && serviceType != mBrowserType) {
            XLog.debug(TAG, "already browser type: $mBrowserType first stop ip")
            // mBrowserType is a mutable property, so it can't be smart-cast here, and the elvis
            // supplies the non-null value.
            stopBrowser(mBrowserType ?: return)
        }
        XLog.debug(TAG, "start browser type: $serviceType")
        mBrowserType = serviceType
        val mRx2DnsBrowse = mRx2Dnssd.a(serviceType, domain)
            .compose(mRx2Dnssd.e())
            .compose(mRx2Dnssd.c())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        // Replaces the disposable. When the type is unchanged, the earlier subscription is disposed
        // first, so only this one delivers.
        if (::mBrowserDisposable.isInitialized) {
            mBrowserDisposable.dispose()
        }
        mBrowserDisposable = mRx2DnsBrowse.subscribe(
            { service ->
                XLog.debug(
                    TAG,
                    "find service $service  isLost: ${service.u()}"
                )
                // When u() is true the entry is removed and reported as lost. Otherwise it is
                // added and reported as found.
                map2ServiceInfo(service)?.let { it ->
                    if (service.u()) {
                        mBonjourServiceList.remove(it)
                        serviceBrowserListener?.onServiceLost(it)
                    } else {
                        mBonjourServiceList.add(it)
                        serviceBrowserListener?.onServiceFound(it)
                    }
                }
            }, { t ->
                XLog.errorWithThrowable(
                    "BonjourBrowser",
                    "error occured", t
                )
                // An error ends the Rx stream. The type and the set keep their last values until
                // stopBrowser runs.
                serviceBrowserListener?.onError(t)
            })
    }

    override fun getBrowserType(): String? {
        return mBrowserType
    }

    /**
     * The argument is ignored, and the live mutable set is returned rather than a copy. stopBrowser
     * clears this set.
     */
    override fun getCurrentBrowserList(serviceType: String?): Set<ServiceInfo> = mBonjourServiceList

    /**
     * The argument is only logged, and whichever subscription is current gets disposed.
     */
    override fun stopBrowser(serviceType: String) {
        XLog.debug(TAG, "stopBrowser: $serviceType")
        mBrowserDisposable.dispose()
        mBrowserType = null
        mBonjourServiceList.clear()
    }

    companion object {
        const val TAG = "BonjourBrowser"
    }
}

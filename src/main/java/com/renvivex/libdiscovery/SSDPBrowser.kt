/*
 * Discovers services of one type over SSDP through a single SSDPClient bound to a given local
 * address, and keeps the found services in a set that callers can read. browser resolves the
 * address and replaces any running client. It then registers a listener that mirrors found and
 * lost devices into the set and the caller's listener, and starts the client. stopBrowser tears
 * the client down and empties the set, and switching to a different type goes through it first.
 */
package com.renvivex.libdiscovery

import android.content.Context
import android.text.TextUtils
import com.renvivex.log.loglib.XLog
import com.renvivex.libdiscovery.ssdp.SSDPClient
import com.renvivex.libdiscovery.ssdp.SSDPClientListener
import com.renvivex.libdiscovery.ssdp.SSDPDevice
import java.net.InetAddress

class SSDPBrowser(private val context: Context) : IServiceBrowser {

    companion object {
        const val TAG = "SSDPBrowser"
    }

    /**
     * Entries are added and removed by ServiceInfo equality, so a device reported twice is stored
     * once only if its mapped values compare equal.
     */
    private val mSSDPServiceList = HashSet<ServiceInfo>(3)

    private var mBrowserType: String? = null

    private var mSSDPClient: SSDPClient? = null

    override fun browser(
        serviceType: String,
        domain: String,
        localAddress: String?,
        serviceBrowserListener: IServiceBrowserListener?
    ): Boolean {
        if (!TextUtils.isEmpty(mBrowserType) && serviceType != mBrowserType) {
            XLog.debug(TAG, "already browser type: $mBrowserType first stop it")
            // Stopping clears the set and the client; the elvis return only guards against
            // mBrowserType being null at this point.
            stopBrowser(mBrowserType ?: return false)
        }
        XLog.debug(TAG, "browser serviceType: $serviceType domain: $domain ip: $localAddress ")
        val localHostAddress = try {
            InetAddress.getByName(localAddress)
        } catch (e: Exception) {
            XLog.error(TAG, "get local address error: $e")
            return false
        }
        localHostAddress ?: run {
            XLog.error(TAG, "local address is null, just return")
            return false
        }
        // A client still running for the same type is stopped before it is replaced.
        mSSDPClient?.stop()
        // Detaching the listener keeps the old client from reporting into the set; for the same
        // type the set is not cleared, so earlier entries stay.
        mSSDPClient?.setListener(null)
        mSSDPClient = SSDPClient(context, localHostAddress.hostAddress).apply {
            // search runs inside apply, before the listener is attached and before start.
            search(serviceType)
        }
        mSSDPClient?.setListener(object : SSDPClientListener {
            override fun onServiceFound(device: SSDPDevice?) {
                device ?: return
                val info = map2ServiceInfo(device)
                mSSDPServiceList.add(info)
                serviceBrowserListener?.onServiceFound(info)
            }

            override fun onServiceLost(device: SSDPDevice?) {
                device ?: return
                val info = map2ServiceInfo(device)
                mSSDPServiceList.remove(info)
                serviceBrowserListener?.onServiceLost(info)
            }
        })
        mSSDPClient?.start()
        // The type is recorded only after start, so a failed address lookup leaves the previous
        // state either stopped or unchanged.
        mBrowserType = serviceType
        return true
    }

    override fun getBrowserType(): String? {
        return mBrowserType
    }

    /**
     * Returns the live set itself, not a copy, and protocol is ignored; its contents change as
     * callbacks arrive and are emptied by stopBrowser.
     */
    override fun getCurrentBrowserList(protocol: String?): MutableSet<ServiceInfo> =
        mSSDPServiceList

    override fun stopBrowser(serviceType: String) {
        XLog.debug(TAG, "stopBrowser: $serviceType")
        mSSDPClient?.stop()
        mSSDPClient?.setListener(null)
        mBrowserType = null
        mSSDPClient = null
        mSSDPServiceList.clear()
    }

    private fun map2ServiceInfo(device: SSDPDevice): ServiceInfo {
        return ServiceInfo(
            device.serviceName,
            device.serviceType,
            device.attributes,
            device.host,
            device.port,
            device.address
        )
    }

}

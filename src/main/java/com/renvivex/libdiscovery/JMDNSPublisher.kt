/*
 * Publishes one configured service over multicast DNS on every usable local address, keeping one
 * JmDNS instance per address. configInfo builds the template ServiceInfo that publish and release
 * both read, so it must run first or the lateinit access throws. publish walks the addresses from
 * getAllAvailableInetAddresses, registers a copy of the template on a new instance for each and
 * records it in jmDNSMap. release unregisters and closes every recorded instance and empties the
 * map. Results go to the optional listener, and the published flag tracks whether any address
 * succeeded.
 */
package com.renvivex.libdiscovery

import android.content.Context
import com.renvivex.log.loglib.XLog
import java.io.IOException
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

class JMDNSPublisher : IServicePublisher {

    companion object {
        const val TAG = "JMDNSPublisher"
    }

    private lateinit var mServiceInfo: ServiceInfo
    /**
     * Filled by publish, keyed by bound address; drained and cleared by release.
     */
    private val jmDNSMap = mutableMapOf<InetAddress, JmDNS>()
    private var mIsServicePublished: Boolean = false
    private var mServicePublisherListener: IServicePublisherListener? = null

    override fun configInfo(infoBean: ServiceConfigBean, context: Context?) {
        mServiceInfo =
            ServiceInfo.create(
                infoBean.serviceType,
                infoBean.friendlyName.replace("\\.", "\\\\\\."),
                infoBean.port,
                0,
                0,
                infoBean.attributes
            )
    }

    override fun isServiceRegistered(): Boolean {
        return mIsServicePublished
    }

    override fun publish(ipAddr: String) {
        XLog.debug(TAG, "Try to create JmDNS instances for all available network interfaces.")
        var successCount = 0
        getAllAvailableInetAddresses(ipAddr).forEach { address: InetAddress ->
            try {
                // JmDNS.create signals failure with IOException, caught below; any other exception
                // leaves the loop and the published flag is not updated.
                val jmDns = JmDNS.create(address, address.hostAddress)
                
                // A fresh ServiceInfo per instance, copied from the template, so no two JmDNS
                // instances register the same object.
                val info =
                    ServiceInfo.create(
                        mServiceInfo.a0(),
                        mServiceInfo.J(),
                        mServiceInfo.L(),
                        0,
                        0,
                        mServiceInfo.Y()
                    )
                jmDns.b0(info)
                jmDNSMap[address] = jmDns
                XLog.debug(TAG, "registerService on ${address.hostAddress}: ${info.K()}")
                successCount++
            } catch (e: IOException) {
                XLog.errorWithThrowable(
                    TAG,
                    "catch exception on ${address.hostAddress}\n",
                    e
                )
                // A failure on one address is reported with code 2, and the loop moves on to the
                // next address.
                mServicePublisherListener?.onError(PublisherType.JMDNS, 2)
            }
        }
        // True when at least one address registered: two addresses with one failure give
        // successCount 1 and true. A call where every address fails sets it false even if
        // instances from an earlier call remain in the map.
        mIsServicePublished = successCount > 0
        if (mIsServicePublished) {
            mServicePublisherListener?.onServiceRegister(PublisherType.JMDNS)
        }
    }

    override fun release() {
        var unRegistered = false
        jmDNSMap.forEach { (address: InetAddress, jmDns: JmDNS) ->
            try {
                XLog.debug(TAG, "release service on " + address.hostAddress);
                // Unregisters using the template; a failure is reported with code 11 and does not
                // stop the remaining instances.
                jmDns.K0(mServiceInfo)
                jmDns.close()
                unRegistered = true
            } catch (ex: IOException) {
                XLog.errorWithThrowable(
                    TAG,
                    "catch exception on ${address.hostAddress}\n",
                    ex
                )
                mServicePublisherListener?.onError(PublisherType.JMDNS, 11)
            }
        }
        // The map is emptied even when some instances failed, so a later release does not retry
        // them.
        jmDNSMap.clear()
        // The unregistered callback fires once if at least one instance was handled, not once per
        // address.
        if (unRegistered) {
            mServicePublisherListener?.onServiceUnRegistered(PublisherType.JMDNS)
        }
        mIsServicePublished = false
    }

    override fun setPublisherListener(publisherListener: IServicePublisherListener) {
        this.mServicePublisherListener = publisherListener
    }

    /**
     * Lists candidate addresses in priority order and falls back to defaultAddress only when
     * nothing usable is found. The result may be empty, in which case publish registers nothing
     * and clears the published flag.
     */
    private fun getAllAvailableInetAddresses(defaultAddress: String): List<InetAddress> {
        data class InterfaceAddress(
            val addr: InetAddress,
            val interfaceName: String,
            val priority: Int
        )

        // result is filled only after the full scan and sort, so an exception midway leaves it
        // empty and triggers the default-address fallback.
        val result = mutableListOf<InetAddress>()
        val validAddresses = mutableListOf<InterfaceAddress>()
        
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in interfaces) {
                // 跳过未启用、回环、虚拟接口
                if (!networkInterface.isUp || networkInterface.isLoopback || 
                    networkInterface.isVirtual || 
                    networkInterface.name.contains("dummy")) continue  // 过滤dummy接口
                
                val addresses = Collections.list(networkInterface.inetAddresses)
                for (address in addresses) {
                    // 排除回环地址和链路本地地址
                    if (address.isLoopbackAddress || address.isLinkLocalAddress) {
                        continue
                    }
                    // This is a substring match on the interface name: wlan0 gets 1, wlan1 gets 2,
                    // and anything else such as eth0 gets 4. The stable sort below puts lower
                    // values first and keeps discovery order within equal priorities.
                    val priority = when {
                        networkInterface.name.contains("wlan0") -> 1 // 最高优先级
                        networkInterface.name.contains("wlan1") -> 2 // 次高优先级
                        else -> 4 // 其他接口
                    }
                    validAddresses.add(InterfaceAddress(address, networkInterface.name, priority))
                    XLog.debug(TAG, "Found address: ${address.hostAddress} from ${networkInterface.name} (priority=$priority)")
                }
            }
            
            // 按接口优先级排序
            validAddresses.sortBy { it.priority }
            
            // 按优先级顺序添加地址
            result.addAll(validAddresses.map { it.addr })
            
        } catch (e: Exception) {
            XLog.errorWithThrowable(TAG, "getAllAvailableInetAddresses error", e)
        }
        
        // 后备方案：使用传入的默认地址
        if (result.isEmpty()) {
            try {
                // If the default address cannot be resolved either, the error is logged and an
                // empty list is returned.
                result.add(InetAddress.getByName(defaultAddress))
            } catch (e: Exception) {
                XLog.errorWithThrowable(TAG, "getByName($defaultAddress) error", e)
            }
        }
        
        return result
    }
}

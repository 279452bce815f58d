package com.renvivex.libdiscovery

import android.annotation.SuppressLint
import android.content.Context
import com.renvivex.libdiscovery.ble.BLEServiceBrowser
import com.renvivex.libdiscovery.ble.BLEServicePublisher
import com.renvivex.log.loglib.XLog

/**
 * The held context is the application context, set in initialize, so keeping it in this singleton
 * does not pin an Activity.
 */
@SuppressLint("StaticFieldLeak")
object DiscoveryManager : IServiceBrowser {
    private const val TAG = "DiscoveryManager"
    /**
     * initialize must run before any register, browse or createPublisher call, or this lateinit
     * access throws.
     */
    private lateinit var mContext: Context
    private val mServiceMap: HashMap<String, IServicePublisher> = HashMap()
    private val mBrowserMap: HashMap<String, IServiceBrowser> = HashMap()
    private var mBleBrowser: BLEServiceBrowser? = null

    fun initialize(context: Context) {
        mContext = context.applicationContext
    }

    /**
     * 广播服务
     *
     * @param friendlyName 服务名称
     * @param serviceType  服务类型
     * @param port         端口号
     * @param attr         服务属性，TXT record 或者 CharacterStringSegments
     * @param ipAddr       地址
     * @param listener     服务回调
     * @param type         服务发布类型
     */
    fun register(
        friendlyName: String,
        serviceType: String,
        port: Int,
        attr: HashMap<String, String>,
        ipAddr: String = "",
        listener: IServicePublisherListener? = null,
        type: PublisherType = PublisherType.ANDROID_SDK
    ) {
        // Keys are "name-type"; for example "Board" and "_http._tcp" give "Board-_http._tcp". A
        // name that itself contains a hyphen can collide with another pair.
        val contentKey = getIdentifier(friendlyName, serviceType)
        XLog.debug(TAG, "register service $contentKey port: $port type: $type attr: $attr")
        // Only a publisher that has already confirmed registration blocks a new one; an entry
        // still waiting for its callback is released and replaced below.
        if (isServiceRegister(friendlyName, serviceType)) {
            XLog.debug(TAG, "service $contentKey has registered, just return")
            return
        }

        // Zero and negative ports are rejected before any publisher is created, with error code
        // 12.
        if (port <= 0) {
            // 12: port error
            listener?.onError(type, 12)
            XLog.error(TAG, "port: $port not illegal, just return")
            return
        }

        if (mServiceMap.containsKey(contentKey)) {
            unregister(friendlyName, serviceType)
        }
        val configBean = ServiceConfigBean(
            serviceType, friendlyName, ipAddr, port, attr
        )
        val servicePublisher = createPublisher(type)
        servicePublisher.configInfo(configBean, mContext)
        listener?.let {
            servicePublisher.setPublisherListener(it)
        }
        val configIpAddr = configBean.ip
        servicePublisher.publish(configIpAddr)
        // The map stores the publisher right after publish returns, so the entry exists before the
        // asynchronous registration outcome is known.
        mServiceMap[contentKey] = servicePublisher
    }

    /**
     * 注销服务
     * @param friendlyName 服务名称
     * @param serviceType 服务类型
     */
    fun unregister(friendlyName: String, serviceType: String) {
        val contentKey = getIdentifier(friendlyName, serviceType)
        XLog.debug(TAG, "Unregistering service $contentKey")
        // All three branches remove the key. A pending registration is released as well, or it
        // would stay advertised once it completes.
        if (mServiceMap.containsKey(contentKey)) {
            val servicePublisher: IServicePublisher? = mServiceMap[contentKey]
            if (servicePublisher == null) {
                mServiceMap.remove(contentKey)
                return
            }
            if (servicePublisher.isServiceRegistered()) {
                servicePublisher.release()
                mServiceMap.remove(contentKey)
                XLog.info(TAG, "Service $contentKey unregistered.")
                return
            }
            XLog.debug(TAG, "Service $contentKey was found in map but not registered. Releasing and removing from map.")
            // NSD refuses to release a registration that failed, which has nothing to undo.
            try {
                servicePublisher.release()
            } catch (e: IllegalArgumentException) {
                XLog.debug(TAG, "Service $contentKey had nothing to release: $e")
            }
            mServiceMap.remove(contentKey)
        }
        // Also logged after the found-in-map branches fall through, so this message does not by
        // itself mean the key was absent.
        XLog.debug(TAG, "Service $contentKey not found in map for unregistration.")
    }

    /**
     * ble服务发布
     *
     * @param serviceInfo 发布服务参数 type,name @see [ServiceInfo.getServiceType], [ServiceInfo.getServiceName]
     */
    fun register(serviceInfo: ServiceInfo, listener: IServicePublisherListener? = null) {
        // The key is name plus "ble.uuid", falling back to the name twice, for example "Pen-Pen"
        // when no uuid is given.
        val uuid = serviceInfo.textRecord["ble.uuid"] ?: serviceInfo.serviceName
        val contentKey = getIdentifier(serviceInfo.serviceName, uuid)
        XLog.debug(TAG, "Attempting to register BLE service $contentKey, ServiceInfo: $serviceInfo")

        if (mServiceMap.containsKey(contentKey)) {
            val servicePublisher = mServiceMap[contentKey]
            // Do not republish a service that is already in the map and registered.
            if (servicePublisher != null && servicePublisher.isServiceRegistered()) {
                XLog.debug(TAG, "BLE service $contentKey has already been registered, just return")
                return
            }
            // One still unconfirmed is released before its replacement.
            servicePublisher?.release()
        }

        // The cast relies on createPublisher returning BLEServicePublisher for BLE, which must
        // implement IBlePublisher.
        val publisher: IBlePublisher = createPublisher(PublisherType.BLE) as IBlePublisher
        publisher.configInfo(serviceInfo, mContext)
        listener?.let { publisher.setPublisherListener(it) }
        // Falls back to the host, then to an empty string.
        val bleIpAddr = serviceInfo.textRecord["ble.ip"] ?: serviceInfo.host ?: ""
        publisher.publish(bleIpAddr)

        mServiceMap[contentKey] = publisher
        XLog.info(TAG, "BLE service $contentKey registration process initiated.")
    }

    /**
     * 服务注销
     *
     * @param serviceInfo 发布服务参数 type,name @see [ServiceInfo.getServiceType], [ServiceInfo.getServiceName]
     */
    fun unregisterBle(serviceInfo: ServiceInfo) {
        // Same key generation as in register.
        val uuid = serviceInfo.textRecord["ble.uuid"] ?: serviceInfo.serviceName
        val contentKey = getIdentifier(serviceInfo.serviceName, uuid)

        XLog.debug(TAG, "Unregistering BLE service $contentKey")
        // Unlike the non-BLE unregister, release is called whether or not registration was
        // confirmed.
        val servicePublisher: IServicePublisher? = mServiceMap.remove(contentKey)
        if (servicePublisher != null) {
            servicePublisher.release()
        }
        XLog.info(TAG, "BLE service $contentKey unregistered.")
    }

    /**
     * 停止服务浏览
     * @param serviceType 服务类型
     */
    override fun stopBrowser(serviceType: String) {
        XLog.debug(TAG, "Stopping (non-BLE) browser for serviceType: $serviceType")
        // Only SSDP browsers from mBrowserMap are reached here; the BLE browser is stopped through
        // stopBrowseBLE.
        mBrowserMap[serviceType]?.stopBrowser(serviceType)
    }

    /**
     * 获取当前服务列表
     *
     */
    override fun getCurrentBrowserList(serviceType: String?): Set<ServiceInfo> {
        if (serviceType != null && mBrowserMap.containsKey(serviceType)) {
            // Each browser in the map was created for one type, so null is passed to ask it for
            // its whole list.
            return mBrowserMap[serviceType]?.getCurrentBrowserList(null) ?: emptySet()
        } else if (serviceType == null && mBrowserMap.size == 1) {
            // If no specific type and only one active browser, return its list
            return mBrowserMap.values.firstOrNull()?.getCurrentBrowserList(null) ?: emptySet()
        }
        // Otherwise, ambiguous or unknown type
        XLog.warn(TAG, "getCurrentBrowserList called with ambiguous or unknown serviceType: $serviceType. For BLE, direct interaction with BLEServiceBrowser instance is needed or a dedicated method.")
        return emptySet()
    }

    /**
     * 服务浏览
     * @param serviceType 服务类型
     * @param domain 服务域名
     * @param typePattern 类型匹配
     * @param listener 回调
     */
    override fun browser(
        serviceType: String, domain: String, typePattern: String?, listener: IServiceBrowserListener?
    ): Boolean {
        XLog.debug(TAG, "Browsing for (non-BLE) serviceType: $serviceType, domain: $domain")
        return getBrowser(serviceType).browser(serviceType, domain, typePattern, listener)
    }

    /**
     * 浏览ble设备, 有uuid，厂商ID
     *
     */
    fun browseBLE(
        serviceUUIDToScan: String, manufacturerId: String? = null, listener: IServiceBrowserListener?
    ) {
        XLog.debug(TAG, "Browsing for BLE service UUID: $serviceUUIDToScan, Manufacturer ID: $manufacturerId")

        // One BLE browser is reused for every scan; a later call replaces its listener and filter.
        if (mBleBrowser == null) {
            mBleBrowser = BLEServiceBrowser(mContext)
        }

        // ServiceInfo used as the BLE scan filter
        val bleFilterInfo = ServiceInfo(
            "ble_scan_filter",
            "_ble._scan"
        )
        bleFilterInfo.textRecord["ble.uuid"] = serviceUUIDToScan
        manufacturerId?.let { bleFilterInfo.textRecord["ble.manufacturerId"] = it }

        mBleBrowser!!.setListener(listener)

        // Configure the browser with the filter
        (mBleBrowser as? IBleBrowser)?.configFilter(bleFilterInfo) ?: run {
            XLog.error(TAG, "mBleBrowser does not implement IBleBrowser or is null after check - cannot configFilter")
        }

        // Only the first four characters of the UUID go into this type string, so UUIDs sharing a
        // prefix map to the same string.
        val bleServiceTypeForBrowse = "_ble_uuid_${serviceUUIDToScan.take(4)}"
        mBleBrowser!!.browser(
            serviceType = bleServiceTypeForBrowse, domain = "",
            typePattern = null, listener = listener
        )
    }

    /**
     * 停止浏览ble设备
     */
    fun stopBrowseBLE() {
        XLog.debug(TAG, "Stopping BLE browser")
        // Stops with the filter's type string, which differs from the type passed to browser in
        // browseBLE.
        mBleBrowser?.stopBrowser("_ble._scan")
    }

    private fun getBrowser(serviceType: String): IServiceBrowser {
        var browser = mBrowserMap[serviceType]
        if (browser == null) {
            XLog.debug(TAG, "Creating new SSDPBrowser for serviceType: $serviceType")
            // Every non-BLE browse uses SSDP, whatever the service type.
            browser = SSDPBrowser(mContext)
            mBrowserMap[serviceType] = browser
        }
        return browser
    }

    override fun getBrowserType(): String? {
        return "DiscoveryManagerFacade"
    }

    private fun isServiceRegister(friendlyName: String, serviceType: String): Boolean {
        val key = getIdentifier(friendlyName, serviceType)
        XLog.debug(TAG, "isServiceRegister $key")
        return mServiceMap.containsKey(key) && mServiceMap[key]?.isServiceRegistered() == true
    }

    private fun getIdentifier(friendlyName: String, serviceType: String): String {
        return "$friendlyName-$serviceType"
    }

    /**
     * 服务发布工厂方法
     *
     */
    private fun createPublisher(type: PublisherType): IServicePublisher {
        return when (type) {
            PublisherType.ANDROID_SDK -> {
                // Falls back to JMDNS when the platform offers no NSD service, so an ANDROID_SDK
                // request can produce a JMDNS publisher.
                if (mContext.getSystemService(Context.NSD_SERVICE) != null) {
                    AndroidNSDPublisher()
                } else {
                    JMDNSPublisher()
                }
            }
            PublisherType.JMDNS -> JMDNSPublisher()
            PublisherType.SSDP -> SSDPPublisher()
            PublisherType.BLE -> {
                BLEServicePublisher(mContext)
            }
        }
    }
}

package com.renvivex.libdiscovery

import android.content.Context

/**
 * 服务发布接口
 *
 */
interface IServicePublisher {
    /**
     * 设置信息
     *
     * @param infoBean 服务信息
     * @param context  上下文
     */
    fun configInfo(infoBean: ServiceConfigBean, context: Context? = null)

    /**
     * 是否发布广播
     *
     * @return 是否已发布
     */
    fun isServiceRegistered(): Boolean

    /**
     * 发布广播
     *
     * @param ipAddr ip地址
     */
    fun publish(ipAddr: String = "")

    /**
     * 关闭广播服务
     *
     */
    fun release()

    /**
     * 添加服务发布监听器
     *
     * @param publisherListener 回调监听
     */
    fun setPublisherListener(publisherListener: IServicePublisherListener)
}

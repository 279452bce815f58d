package com.renvivex.swstclient.viewmodel

/**
 * What the main screen's guide shows after an NFC tap: the receiver's hotspot to join (ssid and
 * password), or, with showEthernetGuide, the Ethernet guide.
 */
data class NfcInfo(
    val show: Boolean,
    val ssid: String? = null,
    val password: String? = null,
    val showEthernetGuide: Boolean = false
)

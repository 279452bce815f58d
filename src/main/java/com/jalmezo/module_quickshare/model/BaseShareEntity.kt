/*
 * Holds the fields common to every shared item and parcels them in a fixed order that each
 * subclass extends by appending its own fields.
 */
package com.jalmezo.module_quickshare.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * What the quick-share intake learned about one shared item; handed to the main screen as the
 * "key_share_entity" extra.
 */
abstract class BaseShareEntity : Parcelable {
    var uri: Uri? = null
    var mimeType: String? = null
    var size: Long = 0
    var path: String? = null
    var displayName: String? = null

    /**
     * Must read exactly the order writeToParcel writes; subclass constructors call it before
     * reading their own fields.
     */
    protected fun readBase(parcel: Parcel) {
        // This typed readParcelable overload needs API level 33.
        uri = parcel.readParcelable(Uri::class.java.classLoader, Uri::class.java)
        mimeType = parcel.readString()
        size = parcel.readLong()
        path = parcel.readString()
        displayName = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(uri, flags)
        dest.writeString(mimeType)
        dest.writeLong(size)
        dest.writeString(path)
        dest.writeString(displayName)
    }

    override fun describeContents(): Int = 0
}

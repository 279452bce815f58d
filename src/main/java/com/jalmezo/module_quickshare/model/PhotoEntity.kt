/*
 * An image share: the base fields plus the time it was added, parcelled after them.
 */
package com.jalmezo.module_quickshare.model

import android.os.Parcel
import android.os.Parcelable

class PhotoEntity() : BaseShareEntity() {
    var dateAdded: Long = 0

    /**
     * Mirrors writeToParcel, base fields through readBase and then dateAdded, so both sides stay
     * in step.
     */
    private constructor(parcel: Parcel) : this() {
        readBase(parcel)
        dateAdded = parcel.readLong()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeLong(dateAdded)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PhotoEntity> {
            override fun createFromParcel(parcel: Parcel) = PhotoEntity(parcel)
            override fun newArray(size: Int) = arrayOfNulls<PhotoEntity>(size)
        }
    }
}

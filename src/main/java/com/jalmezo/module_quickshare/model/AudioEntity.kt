/*
 * An audio share: the base fields plus its length, parcelled after them.
 */
package com.jalmezo.module_quickshare.model

import android.os.Parcel
import android.os.Parcelable

class AudioEntity() : BaseShareEntity() {
    var duration: Long = 0

    /**
     * Reads in the same order writeToParcel writes, base fields first and then duration; any
     * mismatch shifts every later value.
     */
    private constructor(parcel: Parcel) : this() {
        readBase(parcel)
        duration = parcel.readLong()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeLong(duration)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AudioEntity> {
            override fun createFromParcel(parcel: Parcel) = AudioEntity(parcel)
            override fun newArray(size: Int) = arrayOfNulls<AudioEntity>(size)
        }
    }
}

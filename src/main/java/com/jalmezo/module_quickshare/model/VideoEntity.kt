/*
 * A video share that adds length, frame size, two timestamps and rotation to the base fields,
 * parcelling them after those in one fixed order.
 */
package com.jalmezo.module_quickshare.model

import android.os.Parcel
import android.os.Parcelable

class VideoEntity() : BaseShareEntity() {
    var duration: Long = 0
    var width: Int = 0
    var height: Int = 0
    var dateMillis: Long = 0
    var dateAdded: Long = 0
    var orientation: Int = 0

    /**
     * Reads the six extra fields in writeToParcel's order and types (long, int, int, long, long,
     * int); reordering one side alone corrupts every following value.
     */
    private constructor(parcel: Parcel) : this() {
        readBase(parcel)
        duration = parcel.readLong()
        width = parcel.readInt()
        height = parcel.readInt()
        dateMillis = parcel.readLong()
        dateAdded = parcel.readLong()
        orientation = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeLong(duration)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeLong(dateMillis)
        dest.writeLong(dateAdded)
        dest.writeInt(orientation)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoEntity> {
            override fun createFromParcel(parcel: Parcel) = VideoEntity(parcel)
            override fun newArray(size: Int) = arrayOfNulls<VideoEntity>(size)
        }
    }
}

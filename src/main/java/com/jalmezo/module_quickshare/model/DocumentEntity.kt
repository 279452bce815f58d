/*
 * A document share with no fields of its own, so the base class alone writes it and the
 * constructor only reads those.
 */
package com.jalmezo.module_quickshare.model

import android.os.Parcel
import android.os.Parcelable

class DocumentEntity() : BaseShareEntity() {

    private constructor(parcel: Parcel) : this() {
        readBase(parcel)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DocumentEntity> {
            override fun createFromParcel(parcel: Parcel) = DocumentEntity(parcel)
            override fun newArray(size: Int) = arrayOfNulls<DocumentEntity>(size)
        }
    }
}

/*
 * Holds three text fields and an OrderStatus and makes them Parcelable: writeToParcel writes them
 * in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that
 * same order.
 */
package com.caldedex.user.models

import android.os.Parcel
import android.os.Parcelable
import com.caldedex.user.util.OrderStatus

/**
 * Parcels message, title, tvTime and status (by its name).
 */
class TimeLineModel : Parcelable
{
    lateinit var message: String
    lateinit var title: String
    lateinit var tvTime: String
    lateinit var status: OrderStatus


    // Reads must follow the write order; a null string becomes the text "null" through toString(),
    // and an unknown status name makes valueOf throw IllegalArgumentException.
    constructor(parcel: Parcel) : this() {
        message = parcel.readString().toString()
        title = parcel.readString().toString()
        tvTime = parcel.readString().toString()
        status = OrderStatus.valueOf(parcel.readString().toString())
    }

    constructor()
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(message)
        parcel.writeString(title)
        parcel.writeString(tvTime)
        // Every lateinit field must be set before writing, or access throws
        // UninitializedPropertyAccessException.
        parcel.writeString(status.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TimeLineModel> {
        override fun createFromParcel(parcel: Parcel): TimeLineModel {
            return TimeLineModel(parcel)
        }

        override fun newArray(size: Int): Array<TimeLineModel?> {
            return arrayOfNulls(size)
        }
    }

}

package com.caldedex.user.util

/**
 * Only used as TimeLineModel.status in these files, and never written to a parcel.
 */
enum class OrderStatus {
    COMPLETED,
    ACTIVE,
    INACTIVE
}

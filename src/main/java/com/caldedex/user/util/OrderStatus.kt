package com.caldedex.user.util

/**
 * Only used as TimeLineModel.status in these files, which parcels it by name.
 */
enum class OrderStatus {
    COMPLETED,
    ACTIVE,
    INACTIVE
}

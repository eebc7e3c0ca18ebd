/*
 * The map position whose address is looked up as the pickup.
 */
package com.caldedex.user.models

class RNGetPickupAddress {
    var pickUpLatitude: Double = 0.0
    var pickUpLongitude: Double = 0.0
}

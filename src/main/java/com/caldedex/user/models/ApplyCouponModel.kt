/*
 * A coupon from the coupon list; type 1 takes amount off in rupees, type 2 takes amount per cent.
 * It travels between screens as Gson JSON.
 */
package com.caldedex.user.models

class ApplyCouponModel {
    var id: Int = 0
    var name: String = ""
    var amount: Double = 0.0
    var categoryId: Int = 0
    var description: String = ""
    var status: String = ""
    var type: Int = 0
}

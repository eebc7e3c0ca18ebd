/*
 * Payment option holding a selection flag and a wallet amount, which default to unselected and
 * zero.
 */
package com.caldedex.user.models

class PaymentMethodModel {
    var id: Int = 0
    var isSelected: Boolean = false
    var walletAmount: Double = 0.0
    var paymentName: String = ""
    var paymentImage: String = ""

}

/*
 * Display record for a past trip; reading any lateinit string before it is set throws.
 */
package com.caldedex.user.models

class PastTrips {
    lateinit var image: String
    lateinit var name: String
    lateinit var time: String
    lateinit var milage: String
    var price = 0.0
    lateinit var carName: String
    lateinit var status: String
    lateinit var paymentType: String
    var rating = 0.0
    lateinit var userImage: String
}

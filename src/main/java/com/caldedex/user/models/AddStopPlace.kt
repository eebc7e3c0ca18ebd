/*
 * Holds a named stop with its coordinates; after the no-argument constructor, reading placeName
 * throws until it is assigned.
 */
package com.caldedex.user.models

class AddStopPlace{
    lateinit var placeName : String
    var latitude : Double = 0.0
    var longitude : Double = 0.0

    constructor(placeName : String, latitude : Double, longitude: Double){
        this.placeName = placeName
        this.latitude = latitude
        this.longitude = longitude
    }

    constructor(){}


}

/*
 * One place suggestion from the autocomplete search; each field stays empty when its key is missing.
 */
package com.caldedex.user.models

class PlaceModel {
    var id: String = ""
    var placeDetail: String = ""
    var placeId: String = ""
    var placeName: String = ""
}

/*
 * Carpool list entry holding a user's name, profile image and from/to locations, with every field
 * defaulting to zero or empty.
 */
package com.caldedex.user.models

class CarPoolModel (
    var id: Int = 0,
    var userName: String = "",
    var userProfileImage: String = "",
    var userFromLocation: String = "",
    var userToLocation: String = ""
){

}

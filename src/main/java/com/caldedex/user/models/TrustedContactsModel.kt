/*
 * Mutable contact record whose fields start as empty strings or zero, so every constructor leaves
 * each field readable.
 */
package com.caldedex.user.models

class TrustedContactsModel
{
    var name: String = ""
    var contactNo: String = ""
    var email: String = ""
    var id: Int = 0
    var riderId: Int = 0

    constructor()

    // Other fields keep their empty or zero defaults.
    constructor(contactNo: String)
    {
        this.contactNo = contactNo
    }

    constructor(id: Int, name: String, contactNo: String, email: String, riderId: Int)
    {
        this.id = id
        this.name = name
        this.contactNo = contactNo
        this.email = email
        this.riderId = riderId
    }
}

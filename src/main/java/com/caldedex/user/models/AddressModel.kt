/*
 * Gson-mapped saved-address record in which any key missing from the JSON leaves its field null.
 */
package com.caldedex.user.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AddressModel {
    @SerializedName("address")
    @Expose
    var address: String? = null

    @SerializedName("address_type")
    @Expose
    var addressType: Int? = null

    @SerializedName("createdAt")
    @Expose
    var createdAt: String? = null

    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("lat")
    @Expose
    var lat: Double? = null

    /**
     * The JSON key long maps to a property of the same name, which Kotlin allows because long is
     * not a keyword.
     */
    @SerializedName("long")
    @Expose
    var long: Double? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("riderId")
    @Expose
    var riderId: Int? = null

    @SerializedName("updatedAt")
    @Expose
    var updatedAt: String? = null
}

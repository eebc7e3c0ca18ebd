/*
 * Vehicle option holding a name, an image, a fare price and a per-km price, with both prices kept
 * as strings.
 */
package com.caldedex.user.models

class OutStationVehicleModel {
    var id : Int = 0
    var vehicleName: String = ""
    var vehicleImage : String = ""
    var vehicleFarePrice: String = ""
    var kmPrice: String = ""

}

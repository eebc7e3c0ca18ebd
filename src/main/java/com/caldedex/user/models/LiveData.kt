/*
 * Gson model of a driver's live position from the socket: "data" holds lat, lng and the heading in
 * angle. A message without "data" keeps the zero position made here.
 */
package com.caldedex.user.models

class LiveData {
    var data = Data()

    class Data {
        var lat = 0.0
        var lng = 0.0
        var angle = 0.0
    }
}

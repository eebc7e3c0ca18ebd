/*
 * Gson model of one page of the rider's upcoming out-station trips (rider/get-rating with
 * outStation=1). The rows come from the same path as the past trips and have their shape.
 */
package com.caldedex.user.models;

import java.util.List;

public class UpcomingTripsRESP {

    private Boolean status;
    private Data data;

    public Boolean getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<RiderRating> riderRating;

        public List<RiderRating> getRiderRating() {
            return riderRating;
        }
    }

    public static class RiderRating extends TripsRESP.RiderRating {
    }
}

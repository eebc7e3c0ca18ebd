/*
 * Gson model of one page of the rider's trips (rider/get-rating): "pageCount" is the number of pages
 * and each "riderRating" row holds a trip and its driver, who is null when none took the trip. The
 * driver has the same shape as in a trip message, so TripAvilable's classes are reused. Boxed fields
 * stay null when their key is missing.
 */
package com.caldedex.user.models;

import java.util.List;

public class TripsRESP {

    private Boolean status;
    private Data data;

    public Boolean getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private int pageCount;
        private List<RiderRating> riderRating;

        public int getPageCount() {
            return pageCount;
        }

        public List<RiderRating> getRiderRating() {
            return riderRating;
        }
    }

    public static class RiderRating {
        private TripData tripData;
        private TripAvilable.Driver driver;

        public TripData getTripData() {
            return tripData;
        }

        public TripAvilable.Driver getDriver() {
            return driver;
        }
    }

    public static class TripData {
        private Integer id;
        private Integer status;
        private String createdAt;
        private List<TripAddress> tripAddress;
        private TripFare tripFare;
        private TripAvilable.Name paymentMethod;

        public Integer getId() {
            return id;
        }

        public Integer getStatus() {
            return status;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public List<TripAddress> getTripAddress() {
            return tripAddress;
        }

        public TripFare getTripFare() {
            return tripFare;
        }

        public TripAvilable.Name getPaymentMethod() {
            return paymentMethod;
        }
    }

    /**
     * addressType 1 is the pickup and 2 the drop.
     */
    public static class TripAddress {
        private Integer addressType;
        private String address;

        public Integer getAddressType() {
            return addressType;
        }

        public String getAddress() {
            return address;
        }
    }

    /**
     * The trip's fare: price for the ride, waitingPrice for the wait, totalPrice as charged.
     */
    public static class TripFare {
        private Double price;
        private Double waitingPrice;
        private double totalPrice;

        public Double getPrice() {
            return price;
        }

        public Double getWaitingPrice() {
            return waitingPrice;
        }

        public double getTotalPrice() {
            return totalPrice;
        }
    }
}

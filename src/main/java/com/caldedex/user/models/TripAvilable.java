/*
 * Gson model of a trip message from the socket (the event name in "en" and the trip in "data"); the
 * ongoing trip the server returns has the same "data" shape. It is kept as JSON under "trip_data" and
 * "on_going_trip_data". The getters serve both the Kotlin property form (data.driver) and the getter
 * form (getData()). Boxed fields stay null when their key is missing.
 */
package com.caldedex.user.models;

import java.util.List;

public class TripAvilable {

    private String en;
    private Data data;

    public String getEn() {
        return en;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private Integer id;
        private Integer driverId;
        private Integer isPool;
        private Integer isReturnTrip;
        private Double driverRating;
        private Driver driver;
        private List<Trip> trips;
        private List<TripAddress> tripAddress;

        public Integer getId() {
            return id;
        }

        public Integer getDriverId() {
            return driverId;
        }

        public Integer getIsPool() {
            return isPool;
        }

        public Integer getIsReturnTrip() {
            return isReturnTrip;
        }

        public Double getDriverRating() {
            return driverRating;
        }

        public Driver getDriver() {
            return driver;
        }

        public List<Trip> getTrips() {
            return trips;
        }

        public List<TripAddress> getTripAddress() {
            return tripAddress;
        }
    }

    public static class Driver {
        private String firstName;
        private String lastName;
        private String mobileNumber;
        private double lat;
        private double lng;
        private double angle;
        private DriverDocument driverDocument;
        private Vehicle vehicle;

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getMobileNumber() {
            return mobileNumber;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

        public double getAngle() {
            return angle;
        }

        public DriverDocument getDriverDocument() {
            return driverDocument;
        }

        public Vehicle getVehicle() {
            return vehicle;
        }
    }

    public static class DriverDocument {
        private String profilePicture;

        public String getProfilePicture() {
            return profilePicture;
        }
    }

    public static class Vehicle {
        private Name make;
        private Name vehicleModel;
        private String vehicleNumber;

        public Name getMake() {
            return make;
        }

        public Name getVehicleModel() {
            return vehicleModel;
        }

        public String getVehicleNumber() {
            return vehicleNumber;
        }
    }

    /**
     * The vehicle's make and model each arrive as an object holding only a name.
     */
    public static class Name {
        private String name;

        public String getName() {
            return name;
        }
    }

    /**
     * One rider's booking inside the trip; a pooled trip holds one per rider.
     */
    public static class Trip {
        private Integer id;
        private Integer status;
        private Integer isPool;
        private Integer riderId;
        private Integer otp;
        private Rider rider;

        public Integer getId() {
            return id;
        }

        public Integer getStatus() {
            return status;
        }

        public Integer getIsPool() {
            return isPool;
        }

        public Integer getRiderId() {
            return riderId;
        }

        public Integer getOtp() {
            return otp;
        }

        public Rider getRider() {
            return rider;
        }
    }

    public static class Rider {
        private Integer id;
        private String firstName;
        private String lastName;

        public Integer getId() {
            return id;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }
    }

    public static class TripAddress {
        private String address;
        private Double lat;
        private Double lng;

        public String getAddress() {
            return address;
        }

        public Double getLat() {
            return lat;
        }

        public Double getLng() {
            return lng;
        }
    }
}

/*
 * Gson model of the vehicle types offered for a route (rider/get-vehicle): each with its images, fare
 * and time, and the drivers of that type nearby. isSelected is the rider's choice, kept on the client.
 */
package com.caldedex.user.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VehicleListRESP {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Vehicle> vehicles;

        public List<Vehicle> getVehicles() {
            return vehicles;
        }
    }

    public static class Vehicle {
        private Integer vehicleTypeID;
        private String vehicleTypeName;
        private String vehicleImage;
        private String vehicleSelectImage;
        private String vehicleMapImage;
        private double price;
        private String time;
        private boolean isSelected;
        private List<Driver> driver;

        public Integer getVehicleTypeID() {
            return vehicleTypeID;
        }

        public String getVehicleTypeName() {
            return vehicleTypeName;
        }

        public String getVehicleImage() {
            return vehicleImage;
        }

        public String getVehicleSelectImage() {
            return vehicleSelectImage;
        }

        public String getVehicleMapImage() {
            return vehicleMapImage;
        }

        public double getPrice() {
            return price;
        }

        public String getTime() {
            return time;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        public List<Driver> getDriver() {
            return driver;
        }
    }

    public static class Driver {
        private int id;
        private double lat;
        /**
         * The key is "long", which is a Java keyword, hence the field name; getLong() reads it.
         */
        @SerializedName("long")
        private double lng;

        public int getId() {
            return id;
        }

        public double getLat() {
            return lat;
        }

        public double getLong() {
            return lng;
        }
    }
}

/*
 * Gson model for a trip-end payload: a top-level "en" string plus a nested Data object holding
 * distance, fare breakdown, payment split, status and message. Each field is bound to its JSON key
 * by @SerializedName, so a field can be renamed without changing the wire format. Primitive fields
 * read as zero when their key is missing, while boxed fields stay null. @Expose is on every field,
 * so the mapping stays the same whether or not Gson is built to skip unexposed fields.
 */
package com.caldedex.user.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TripEnd {

    /**
     * The Java field has the same name as its key.
     */
    @SerializedName("en")
    @Expose
    private String en;
    /**
     * Null when the payload has no "data" key, so callers must check it before reading any
     * amounts.
     */
    @SerializedName("data")
    @Expose
    private Data data;

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }


    /**
     * A non-static inner class, so code that constructs Data directly needs an enclosing TripEnd
     * instance.
     */
    public class Data {

        /**
         * Keys mix snake_case (total_km, trip_fare, total_fare) and camelCase (walletAmount,
         * tripType). Each annotation must match the server key exactly, or that field silently
         * stays at its default.
         */
        @SerializedName("total_km")
        @Expose
        private Double totalKm;
        /**
         * A primitive double, so a missing key gives 0.0, and an absent amount cannot be told
         * apart from a real zero. The same holds for cashAmount and cancellationCharges.
         */
        @SerializedName("walletAmount")
        @Expose
        private double walletAmount;
        @SerializedName("cashAmount")
        @Expose
        private double cashAmount;
        @SerializedName("cancellationCharges")
        @Expose
        private double cancellationCharges;
        /**
         * Boxed, so it can be null; using it directly in an if statement would throw
         * NullPointerException on unboxing.
         */
        @SerializedName("status")
        @Expose
        private Boolean status;
        @SerializedName("msg")
        @Expose
        private String msg;
        /**
         * Like the other Double fields, this is null when the key is absent; for example, adding
         * tripFare + tolls with tolls missing throws NullPointerException.
         */
        @SerializedName("trip_fare")
        @Expose
        private Double tripFare;
        @SerializedName("total_fare")
        @Expose
        private Double totalFare;
        @SerializedName("tolls")
        @Expose
        private Double tolls;
        @SerializedName("discount")
        @Expose
        private Double discount;
        @SerializedName("outstanding")
        @Expose
        private Double outstanding;
        @SerializedName("waitingPrice")
        @Expose
        private Double waitingPrice;
        @SerializedName("nightAllowance")
        @Expose
        private Double nightAllowance;
        @SerializedName("driverAllowance")
        @Expose
        private Double driverAllowance;
        /**
         * Defaults to 0 when the key is missing.
         */
        @SerializedName("tripType")
        @Expose
        private int tripType;

        /**
         * Returns the stored boxed value unchanged, so null passes through to the caller.
         */
        public Double getTotalKm() {
            return totalKm;
        }

        public void setTotalKm(Double totalKm) {
            this.totalKm = totalKm;
        }

        public Boolean getStatus() {
            return status;
        }

        public void setStatus(Boolean status) {
            this.status = status;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public Double getTripFare() {
            return tripFare;
        }

        public void setTripFare(Double tripFare) {
            this.tripFare = tripFare;
        }

        public Double getTolls() {
            return tolls;
        }

        public void setTolls(Double tolls) {
            this.tolls = tolls;
        }

        public Double getDiscount() {
            return discount;
        }

        public void setDiscount(Double discount) {
            this.discount = discount;
        }

        public Double getOutstanding() {
            return outstanding;
        }

        public void setOutstanding(Double outstanding) {
            this.outstanding = outstanding;
        }

        public Double getTotalFare() {
            return totalFare;
        }

        public void setTotalFare(Double totalFare) {
            this.totalFare = totalFare;
        }

        /**
         * Never returns null; it is 0.0 when the key was absent.
         */
        public double getWalletAmount() {
            return walletAmount;
        }

        public void setWalletAmount(double walletAmount) {
            this.walletAmount = walletAmount;
        }

        public double getCashAmount() {
            return cashAmount;
        }

        public void setCashAmount(double cashAmount) {
            this.cashAmount = cashAmount;
        }

        public double getCancellationCharges() {
            return cancellationCharges;
        }

        public void setCancellationCharges(double cancellationCharges) {
            this.cancellationCharges = cancellationCharges;
        }

        public Double getWaitingPrice() {
            return waitingPrice;
        }

        public void setWaitingPrice(Double waitingPrice) {
            this.waitingPrice = waitingPrice;
        }

        public Double getNightAllowance() {
            return nightAllowance;
        }

        public void setNightAllowance(Double nightAllowance) {
            this.nightAllowance = nightAllowance;
        }

        public Double getDriverAllowance() {
            return driverAllowance;
        }

        public void setDriverAllowance(Double driverAllowance) {
            this.driverAllowance = driverAllowance;
        }

        public int getTripType() {
            return tripType;
        }

        public void setTripType(int tripType) {
            this.tripType = tripType;
        }
    }
}

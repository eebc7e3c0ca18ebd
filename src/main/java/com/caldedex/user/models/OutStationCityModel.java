/*
 * Gson model of the out-station city mapping: each "cityMapping" entry is a group of city names, and
 * a trip between two cities of one group counts as out-station.
 */
package com.caldedex.user.models;

import java.util.List;

public class OutStationCityModel {

    private boolean status;
    private Data data;

    public boolean getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<List<String>> cityMapping;

        public List<List<String>> getCityMapping() {
            return cityMapping;
        }
    }
}

/*
 * Holds a single package-private day string, with no accessors or annotations.
 */
package com.caldedex.user.models;

public class UpcomingTrips {
 
    String day;
}

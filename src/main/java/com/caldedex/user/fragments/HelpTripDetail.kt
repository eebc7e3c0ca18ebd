/*
 * The help tab of a past trip: the trip's fare and total from the host's trip above the help text.
 */
package com.caldedex.user.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.caldedex.user.R
import com.caldedex.user.activities.TripDetails

class HelpTripDetail : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_help_trip_detail, container, false)
        // Only TripDetails carries a trip; under any other host the layout's texts stay.
        val host = activity
        if (host is TripDetails) {
            val fare = host.trip.tripData.tripFare
            rootView.findViewById<TextView>(R.id.tv_trip_fare).text = host.amount(fare?.price)
            rootView.findViewById<TextView>(R.id.tv_total).text = host.amount(fare?.totalPrice)
        }
        return rootView
    }
}

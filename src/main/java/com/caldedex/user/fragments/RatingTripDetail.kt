package com.caldedex.user.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.caldedex.user.R
import com.caldedex.user.activities.TripDetails

import kotlinx.android.synthetic.main.fragment_rating_trip_detail.view.*

class RatingTripDetail : Fragment() {
    lateinit var rootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_rating_trip_detail, container, false)
        return rootView
    }

   // Only fills values when hosted by TripDetails, and must run after onCreateView because view is
   // dereferenced with !!.
   fun initViews(){
        if (activity is TripDetails){
      // Each label is the currency string from R.string.rs followed by an amount of the host's trip.
      val host = activity as TripDetails
      val fare = host.trip.tripData.tripFare
      view!!.tv_rs_trip_fare.text = host.amount(fare?.price)
      view!!.tv_rs_sub_total.text = host.amount(fare?.price)
      view!!.tv_rs_wait_time.text = host.amount(fare?.waitingPrice)
      // The total is the trip's total price as charged; it is not summed from the fields above.
      view!!.tv_rs_total.text = host.amount(fare?.totalPrice)
      // Sets the same sub-total value again.
      view!!.tv_rs_sub_total.text = host.amount(fare?.price)
      view!!.tv_total_cash.text = host.amount(fare?.totalPrice)
        }
   }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViews()
    }
}

/*
 * Shows one past trip, passed as the "trip_data" extra (a trip row as JSON), on two tabs: help
 * (HelpTripDetail) and rating (RatingTripDetail). A tap on a tab header or a swipe changes the page.
 */
package com.caldedex.user.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson
import com.caldedex.user.R
import com.caldedex.user.adapters.TripDetailPagerAdapter
import com.caldedex.user.models.TripsRESP

import java.text.DecimalFormat

class TripDetails : AppCompatActivity() {
    lateinit var trip: TripsRESP.RiderRating

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_details)
        trip = Gson().fromJson(intent.getStringExtra("trip_data"), TripsRESP.RiderRating::class.java)

        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        viewPager.adapter = TripDetailPagerAdapter(this, supportFragmentManager, 2)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_help).setOnClickListener {
            viewPager.currentItem = 0
        }
        findViewById<TextView>(R.id.tv_rating).setOnClickListener {
            viewPager.currentItem = 1
        }
    }

    /**
     * An amount as the tabs show it: the currency sign and two decimals; a missing amount shows 0.00.
     */
    fun amount(value: Double?): String {
        return resources.getString(R.string.rs) + DecimalFormat("#0.00").format(value ?: 0.0)
    }
}

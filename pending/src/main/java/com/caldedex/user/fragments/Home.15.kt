/*
 * Builds and drives the confirmation bottom sheet for a scheduled ride inside the home fragment.
 * selectedScheduleRide inflates the sheet, binds its views to fragment fields, and fills in the
 * pickup and drop addresses, the chosen date and time and a rounded distance. It also wires a fare
 * toggle and a continue button. On continue, the caller's trip JSON gets the schedule, an optional
 * return date and the vehicle id, and is sent as a REQUEST_TRIP message over the application's web
 * socket. Coordinates, addresses, the trip-type flag and the server date and time strings are
 * shared fragment state that must be set before the sheet is shown.
 */
package com.caldedex.user.fragments

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.extra.OnResponseListener
import java.text.DecimalFormat
import org.json.JSONObject

/**
 * Acts as the listener for map, location, Google API connection, adapter selection, response and
 * ride cancel and schedule callbacks, so one instance receives all of them.
 */
class Home : Fragment(), OnMapReadyCallback,
    LocationListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    VehicleDisplayAdapter.ItemSelection,
    PaymentMethodAdapter.OnPaymentSelectionListener,
    OnResponseListener, MainActivity.onCancleRide,
    MainActivity.onScheduleRide,
    OutStationVehicleListAdapter.OutStationVehicleSelect { 

    /**
     * Pickup and drop coordinates default to 0.0 and feed the distance computed when the sheet
     * opens, so they must be set before it is built.
     */
    var sourceLat: Double = 0.0
    var sourceLng: Double = 0.0
    var dropLat: Double = 0.0
    var dropLng: Double = 0.0
    
    /**
     * Shown as the pickup and drop addresses on the sheet; if they are empty strings, those lines
     * stay blank.
     */
    private var currentAddress: String = ""
    private var dropAddress: String = ""


    
        

    /**
     * These fare views are reassigned every time the scheduled-ride sheet is built, so they always
     * point at the most recently inflated sheet.
     */
    lateinit var txBookingFees: TextView
    lateinit var txTaxes: TextView
    lateinit var txTaxesAndFees: TextView
    lateinit var txFarePrice: TextView
    lateinit var txDriverAllowance: TextView
    lateinit var txNightTimeAllowance: TextView
    lateinit var txDriverAllowanceMsg: TextView
    lateinit var txNightTimeAllowanceMsg: TextView
    lateinit var txBaseFarePrice: TextView
    lateinit var txAdditionalHour: TextView
    lateinit var txAdditionalKms: TextView
    lateinit var txDistance: TextView

    lateinit var txShowFares: TextView
    lateinit var txSelectedVehicleName: TextView
    lateinit var txRideDetail: TextView

    lateinit var ivSelectedVehicle: ImageView
    lateinit var txEstimatedFare: TextView
    lateinit var cvPriceDetails: CardView
    lateinit var cvPriceInfo: CardView

    lateinit var tvDate: TextView
    lateinit var tvTime: TextView

    lateinit var btnContinue: Button

    /**
     * selectedScheduleRide assigns a new dialog here on every call; the isInitialized checks
     * matter for the ride-schedule popup, which may never have been created.
     */
    private lateinit var mScheduleSelectedVehiclePopUp: BottomSheetDialog
    private lateinit var mSchdeuleRidePopUp: BottomSheetDialog
    
    // Shows the bottom sheet for the selected vehicle of a scheduled ride and sends the trip request on continue
    private fun selectedScheduleRide(tripObj: JSONObject, vehicleId:Int) {
        mScheduleSelectedVehiclePopUp = BottomSheetDialog(activity!!)
        // Back presses and outside taps cannot cancel the sheet, so it is dismissed only by the
        // close icon or by a continue that sends the request.
        mScheduleSelectedVehiclePopUp.setCancelable(false)
        val inflater = context!!.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Inflate a custom view using layout inflater
        val view = inflater.inflate(R.layout.item_out_station_selected_vehicle, null)
        ivSelectedVehicle = view.findViewById(R.id.iv_selected_vehicle)
        txSelectedVehicleName = view.findViewById(R.id.tx_selected_vehicle)
        val txPickUpAddress = view.findViewById<TextView>(R.id.tx_pickup_address)
        val txDropAddress = view.findViewById<TextView>(R.id.tx_drop_address)
        val txDropTime = view.findViewById<TextView>(R.id.tx_time)
        txRideDetail = view.findViewById(R.id.tx_ride_detail)
        txFarePrice = view.findViewById(R.id.tx_fare_price)
        txBaseFarePrice = view.findViewById(R.id.tx_base_fare_price)
        txDistance = view.findViewById(R.id.tx_distance)
        txTaxesAndFees = view.findViewById(R.id.tx_taxes_and_fees)
        txDriverAllowance = view.findViewById(R.id.tx_driver_allowance)
        txNightTimeAllowance = view.findViewById(R.id.tx_night_allowance)
        txBookingFees = view.findViewById(R.id.tx_booking_fees)
        txTaxes = view.findViewById(R.id.tx_taxes)
        txEstimatedFare = view.findViewById(R.id.tx_estimated_fare_price)
        txDriverAllowanceMsg = view.findViewById(R.id.tx_driver_allowance_msg)
        txNightTimeAllowanceMsg = view.findViewById(R.id.tx_night_allowance_msg)
        txAdditionalHour = view.findViewById(R.id.tx_extra_additional_hours)
        txAdditionalKms = view.findViewById(R.id.tx_extra_additional_kms)
        txShowFares = view.findViewById(R.id.tx_show_fares)

        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                if (this@Home::mScheduleSelectedVehiclePopUp.isInitialized) {
                    mScheduleSelectedVehiclePopUp.dismiss()
                }
            }

        })
        btnContinue = view.findViewById(R.id.btn_continue)
        cvPriceDetails = view.findViewById(R.id.cv_price_details)
        cvPriceInfo = view.findViewById(R.id.cv_price_info)

         txPickUpAddress.setText(currentAddress)
         txDropAddress.setText(dropAddress)
         // tvDate and tvTime are read here, so they must already be initialized; otherwise Kotlin
         // throws UninitializedPropertyAccessException.
         txDropTime.setText(tvDate.text.toString()+" "+tvTime.text.toString())

        // Get the distance by km from lat lng
        val df = DecimalFormat("#.##")
        // The distance is rounded to a whole number before formatting, so 12.6 becomes 13 and is
        // shown as "13 km approx"; the #.## pattern therefore never adds decimals.
        var km = HaHaCarsApplication.getKmFromLatLong(sourceLat, sourceLng, dropLat, dropLng)
        // The prefix string differs for one-way and two-way trips, but both use the same computed
        // distance between pickup and drop.
        if (isOneWayTrip) {
            txRideDetail.setText(activity!!.resources.getString(R.string.about_km) + " " + df.format(Math.round(km)) + " km approx")
        } else {
            txRideDetail.setText(activity!!.resources.getString(R.string.two_way_about_km) + " " + df.format(Math.round(km)) + " km approx")
        }
        txDistance.setText(df.format(Math.round(km)) + " km approx")

       

        // show fares dropdown
        txShowFares.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The current label decides the state. "Show fares" reveals both price cards and
                // switches the label, "Hide fares" hides them again, and any other text leaves
                // everything unchanged.
                if (txShowFares.text.toString() == activity!!.resources.getString(R.string.show_fares)) {
                    txShowFares.setText(activity!!.resources.getString(R.string.hide_fares))
                    cvPriceDetails.visibility = View.VISIBLE
                    cvPriceInfo.visibility = View.VISIBLE
                } else if (txShowFares.text.toString() == activity!!.resources.getString(R.string.hide_fares)) {
                    txShowFares.setText(activity!!.resources.getString(R.string.show_fares))
                    cvPriceDetails.visibility = View.GONE
                    cvPriceInfo.visibility = View.GONE
                }
            }

        })

        // continue to create ride
        btnContinue.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
            // For round trips both return fields must be filled. Each missing case shows its own
            // toast and returns before anything is sent.
            if(!isOneWayTrip){
                if(TextUtils.isEmpty(tvReturnDate.text.toString()) && TextUtils.isEmpty(tvReturnTime.text.toString()))
                {
                    Toast.makeText(activity!!,"Please select Return trip date time", Toast.LENGTH_SHORT).show()
                    return
                }else if(TextUtils.isEmpty(tvReturnDate.text.toString()))
                {
                    Toast.makeText(activity!!,"Please select Return trip date.", Toast.LENGTH_SHORT).show()
                    return
                }else if(TextUtils.isEmpty(tvReturnTime.text.toString()))
                {
                    Toast.makeText(activity!!,"Please select Return trip time.", Toast.LENGTH_SHORT).show()
                    return
                }

            }
                // If either the server date or the server time is still empty, the click does
                // nothing: no message appears and the sheet stays open.
                if( serverDate != "" && serverTime != "") {
                    var emitObj = JSONObject()
                    emitObj.put("en", "REQUEST_TRIP")
                    // tripObj is the caller's object and is edited in place. The category id is
                    // removed, and the schedule, return date and vehicle id are added before it is
                    // wrapped under "data".
                    tripObj.remove("tripCategoryId")
                    // The server date and time are joined with a single space; the return entry
                    // below uses the same form and is added only for round trips.
                    tripObj.put("tripSchedule", serverDate+" "+serverTime)
                    if(!isOneWayTrip){
                        tripObj.put("tripReturnDate", returnTripServerDate+" "+returnTripServerTime)
                    }
                    tripObj.put("vehicleId", vehicleId)
                    emitObj.put("data", tripObj)
                    Log.e("emitMsg", emitObj.toString())
                    // The message goes out through the shared web socket controller with no reply
                    // awaited here, and both sheets are closed right after.
                    HaHaCarsApplication.getWebSocketController().emitMessage(emitObj)
                    if (this@Home::mScheduleSelectedVehiclePopUp.isInitialized) {
                        mScheduleSelectedVehiclePopUp.dismiss()
                    }
                    if (this@Home::mSchdeuleRidePopUp.isInitialized) {
                        mSchdeuleRidePopUp.dismiss()
                    }
                }
            }
        })
        // The content is set only after all listeners are attached, just before show, so the sheet
        // appears fully wired.
        mScheduleSelectedVehiclePopUp.setContentView(view)
        mScheduleSelectedVehiclePopUp.show()
    }


    
    /**
     * Selects one-way or round-trip handling for the distance text and the return-date checks; it
     * defaults to one-way.
     */
    var isOneWayTrip : Boolean = true
    /**
     * These hold the server-formatted schedule strings; an empty value means not yet chosen and
     * blocks sending the trip request.
     */
    private var serverTime = ""
    private var serverDate = ""
    private var returnTripServerTime = ""
    private var returnTripServerDate = ""



}

/*
 * Runs the outstation trip scheduling step: a bottom sheet where the rider picks one-way or round
 * trip, a start date and time and, for round trips, a return date and time. The fields of Home
 * carry the coordinates, the chosen times and the trip type between the popup, its listeners and
 * the picker methods. Toggling the trip type or failing a check on Continue empties the shared
 * vehicle list and refreshes its adapter. When every check passes, the schedule strings are
 * written into the caller's trip JSON, which is converted to a Gson object and handed to
 * getOutstationRideVehicleList.
 */
package com.caldedex.user.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.models.OutStationVehicleModel
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Receives map, location, API client, adapter selection, payment, response and ride cancel and
 * schedule callbacks through the interfaces it implements. The fields below hold the outstation
 * trip state that the popup and those callbacks share.
 */
class Home : Fragment(), OnMapReadyCallback, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, VehicleDisplayAdapter.ItemSelection, PaymentMethodAdapter.OnPaymentSelectionListener, OnResponseListener, MainActivity.onCancleRide, MainActivity.onScheduleRide, OutStationVehicleListAdapter.OutStationVehicleSelect {

    /**
     * Rebuilt on every editPickUpTimePopup call, so it refers to the latest popup; the back
     * handler checks isInitialized before dismissing it.
     */
    private lateinit var mSchdeuleRidePopUp: BottomSheetDialog
    
    /**
     * Pickup and drop coordinates default to 0.0 and feed the distance label shown in the popup.
     */
    private var sourceLat: Double = 0.0
    
    private var sourceLng: Double = 0.0
    
    private var dropLat: Double = 0.0
    
    private var dropLng: Double = 0.0
    
    /**
     * These lateinit views are assigned only inside editPickUpTimePopup, so any read before the
     * first popup throws.
     */
    lateinit var tvDate: TextView
    
    lateinit var tvTime: TextView
    
    lateinit var tvReturnDate: TextView
    
    lateinit var tvReturnTime: TextView
    
    lateinit var outStationVehicleListAdapter: OutStationVehicleListAdapter
    
    /**
     * The popup replaces this list with a fresh one bound to the adapter; clear() plus
     * notifyDataSetChanged then empties what the sheet shows.
     */
    var outStationVehicleList = ArrayList<OutStationVehicleModel>()
    
    /**
     * Keeps its value across popups, so the next popup reopens on the last chosen trip type.
     */
    var isOneWayTrip = true
    
    /**
     * Calendar of the chosen start day; only its year, month and day are read, and it must be
     * non-null wherever the code below dereferences it.
     */
    private var selectedDate: Calendar? = null
    
    /**
     * Start date as "MM-dd-yyyy" and time as 24-hour "HH:mm:ss"; both must be non-empty for
     * Continue to send a request.
     */
    private var serverDate = ""
    
    private var serverTime = ""
    
    /**
     * Trip duration in seconds: it is converted with SECONDS.toMinutes for the default return time
     * and compared with a seconds difference when validating.
     */
    private var duration: Int = 0
    
    /**
     * Return-trip counterparts of selectedDate, serverDate and serverTime, written by the
     * round-trip listener and read on Continue.
     */
    private var returnTripDate: Calendar? = null
    
    private var returnTripServerDate = ""
    
    private var returnTripServerTime = ""
    
    // Shows the outstation schedule popup and requests the vehicle list for the chosen trip times
    fun editPickUpTimePopup(tripObj: JSONObject) {
        mSchdeuleRidePopUp = BottomSheetDialog(activity!!)
        // Not cancelable, so the back icon is the only way out, and it also calls
        // backOutStationRide.
        mSchdeuleRidePopUp.setCancelable(false)
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with a null parent because the view is handed to the dialog through
        // setContentView further down.
        @SuppressLint("InflateParams") val view = inflater.inflate(R.layout.item_schedule_ride_popup_date_time, null)
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        tvDate = view.findViewById(R.id.tv_date) as TextView
        tvTime = view.findViewById(R.id.tv_time) as TextView
        tvReturnDate = view.findViewById(R.id.tv_return_date) as TextView
        tvReturnTime = view.findViewById(R.id.tv_return_time) as TextView
        val llReturnTrip = view.findViewById<LinearLayout>(R.id.ll_return_trip)
        val btnContinue = view.findViewById<Button>(R.id.btn_continue)
        val rvVehicle = view.findViewById<RecyclerView>(R.id.rec_vehicle_view)
        val txDistance = view.findViewById<TextView>(R.id.tx_about_trip)
        val ivBack = view.findViewById<ImageView>(R.id.iv_back)
        val rbOneWay = view.findViewById(R.id.rb_one_way) as RadioButton
        val rbRoundTrip = view.findViewById(R.id.rb_round_trip) as RadioButton

        // Computed once per popup; each label rounds it to whole kilometres before formatting, so
        // 12.6 is shown as "13 km approx".
        val distance = HaHaCarsApplication.getKmFromLatLong(sourceLat, sourceLng, dropLat, dropLng)
        val df = DecimalFormat("#.##")
        
        // Selecting one-way hides the return row, restores the one-way label and empties the
        // vehicle list, so results fetched for the other trip type are not shown until Continue is
        // pressed again.
        rbOneWay.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked){
                isOneWayTrip = true
                llReturnTrip.visibility = View.GONE
                txDistance.text = activity!!.resources.getString(R.string.about_km) + " " +  df.format(Math.round(distance)) + " km " + "approx"
                outStationVehicleList.clear()
                if (::outStationVehicleListAdapter.isInitialized){
                    outStationVehicleListAdapter.notifyDataSetChanged()
                }
            }
        }

        // Selecting round trip proposes a return time equal to the chosen start plus the trip
        // duration.
        rbRoundTrip.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked){
                isOneWayTrip = false
                llReturnTrip.visibility = View.VISIBLE

                val cal = Calendar.getInstance()
                val returnCal = Calendar.getInstance()
                cal.set(Calendar.YEAR, selectedDate!!.get(Calendar.YEAR))
                cal.set(Calendar.MONTH, selectedDate!!.get(Calendar.MONTH))
                cal.set(Calendar.DAY_OF_MONTH, selectedDate!!.get(Calendar.DAY_OF_MONTH))
                // When serverTime is empty or lacks a colon, the hour and minute stay at the
                // current clock time; a parse failure is only logged.
                if(!TextUtils.isEmpty(serverTime) && serverTime.contains(":")) {
                    try {
                        var hour = serverTime.split(":")[0].toInt()
                        val minute = serverTime.split(":")[1].toInt()
                        // serverTime is already 24-hour, so this adds 12 only when the hour is
                        // below 12 and the shown text says PM; "14:05:00" with "02:05 PM" stays
                        // 14.
                        if (!TextUtils.isEmpty(tvTime.text.toString()) && tvTime.text.toString().contains("PM")) {
                            if (hour < 12) {
                                hour = hour + 12
                            }
                        }
                        cal.set(Calendar.HOUR_OF_DAY, hour)
                        cal.set(Calendar.MINUTE, minute)
                    } catch (e: Exception) {
                        e.printStackTrace()

                    }
                }

                returnCal.time = cal.time //Set start time
                // Minutes are floored from seconds: a duration of 5430 moves a 14:00 start to a
                // 15:30 return, shown as "03:30 PM" and stored as "15:30:..." with the current
                // clock's seconds.
                returnCal.add(Calendar.MINUTE, TimeUnit.SECONDS.toMinutes(duration.toLong()).toInt())
                returnTripDate = returnCal
                tvReturnDate.text = getFormattedDate(returnCal)
                returnTripServerDate = SimpleDateFormat("MM-dd-yyyy").format(returnCal.time)
                tvReturnTime.text = SimpleDateFormat("hh:mm a").format(returnCal.time)
                returnTripServerTime = SimpleDateFormat("HH:mm:ss").format(returnCal.time)

                txDistance.text = activity!!.resources.getString(R.string.two_way_about_km) + " " +  df.format(Math.round(distance)) + " km " + "approx"
                outStationVehicleList.clear()
                if (::outStationVehicleListAdapter.isInitialized){
                    outStationVehicleListAdapter.notifyDataSetChanged()
                }
            }
        }

        ivBack.setOnClickListener {
            if (::mSchdeuleRidePopUp.isInitialized){
                mSchdeuleRidePopUp.dismiss()
            }
            backOutStationRide()
        }
        
        // Checking a button here fires the listener above at once, before the adapter is rebuilt
        // below; their isInitialized guard covers the very first popup, when no adapter exists
        // yet.
        if(isOneWayTrip) {
            rbOneWay.isChecked = true
        } else {
            rbRoundTrip.isChecked = true
        }

        if(isOneWayTrip) {
            txDistance.text = activity!!.resources.getString(R.string.about_km) + " " +  df.format(Math.round(distance)) + " km " + "approx"
        } else {
            txDistance.text = activity!!.resources.getString(R.string.two_way_about_km) + " " +  df.format(Math.round(distance)) + " km " + "approx"
        }
        
        tvTitle.text = activity!!.resources.getString(R.string.journey)
        val ivCar = view.findViewById<ImageView>(R.id.iv_car_popup)
        ivCar.visibility = View.GONE
        rvVehicle.setHasFixedSize(true)
        rvVehicle.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        
        // A new list and adapter per popup, so vehicles from an earlier popup never carry over.
        outStationVehicleList = ArrayList()
        outStationVehicleListAdapter = OutStationVehicleListAdapter(activity!!, outStationVehicleList, this)
        outStationVehicleListAdapter.isOneWayTrip = isOneWayTrip
        rvVehicle.adapter = outStationVehicleListAdapter
        
        mSchdeuleRidePopUp.setContentView(view)
        mSchdeuleRidePopUp.show()


        
        // The start date defaults to today and the start time to 20 minutes from now; at 10:45 the
        // view shows "11:05 AM" and serverTime becomes "11:05:..." with the current seconds.
        val currentCal = Calendar.getInstance()
        tvDate.text = getFormattedDate(currentCal)

        val serverTimeCal = Calendar.getInstance()
        this.serverDate = SimpleDateFormat("MM-dd-yyyy").format(serverTimeCal.time)
        serverTimeCal.add(Calendar.MINUTE, 20)
        tvTime.text = SimpleDateFormat("hh:mm a").format(serverTimeCal.time)
        this.serverTime = SimpleDateFormat("HH:mm:ss").format(serverTimeCal.time)
        
        // The start and return fields each open their own picker, so the checks on Continue can
        // read both pairs.
        tvDate.setOnClickListener { v -> openDatePicker(tvDate) }

        tvTime.setOnClickListener { v -> openTimePicker(tvTime) }
        
        tvReturnDate.setOnClickListener { v -> openReturnTripDatePicker(tvReturnDate) }

        tvReturnTime.setOnClickListener { v -> openReturnTripTimePicker(tvReturnTime) }

        
        // Checks run in order: return fields filled, minimum gap between start and return, return
        // not before start, then the lead time for a same-day start. Each failure shows a toast
        // and returns before any request is sent.
        btnContinue.setOnClickListener {
            
            if(!isOneWayTrip) {
                // Both return fields empty gets one combined message before the single-field
                // checks.
                if (TextUtils.isEmpty(tvReturnDate.text.toString()) && TextUtils.isEmpty(tvReturnTime.text.toString())) {
                    Toast.makeText(activity!!, "Please select Return trip date time.", Toast.LENGTH_SHORT).show()
                    outStationVehicleList.clear()
                    if (::outStationVehicleListAdapter.isInitialized){
                        outStationVehicleListAdapter.notifyDataSetChanged()
                    }
                    return@setOnClickListener
                }
            }

            if(!isOneWayTrip) {
                if (TextUtils.isEmpty(tvReturnDate.text.toString())) {
                    Toast.makeText(activity!!, "Please select Return trip date.", Toast.LENGTH_SHORT).show()
                    outStationVehicleList.clear()
                    if (::outStationVehicleListAdapter.isInitialized){
                        outStationVehicleListAdapter.notifyDataSetChanged()
                    }
                    return@setOnClickListener
                }
            }

            if(!isOneWayTrip) {
                if (TextUtils.isEmpty(tvReturnTime.text.toString())) {
                    Toast.makeText(activity!!, "Please select Return trip time.", Toast.LENGTH_SHORT).show()
                    outStationVehicleList.clear()
                    if (::outStationVehicleListAdapter.isInitialized){
                        outStationVehicleListAdapter.notifyDataSetChanged()
                    }
                    return@setOnClickListener
                }
            }

            // Both calendars start at the current instant, so seconds and milliseconds keep their
            // present values and only the fields set below change.
            val cal = Calendar.getInstance()
            val returnCal = Calendar.getInstance()
            // With an empty serverDate every check is skipped, and the send condition further down
            // is then false as well.
            if (!TextUtils.isEmpty(serverDate)) {
                cal.set(Calendar.YEAR, selectedDate!!.get(Calendar.YEAR))
                cal.set(Calendar.MONTH, selectedDate!!.get(Calendar.MONTH))
                cal.set(Calendar.DAY_OF_MONTH, selectedDate!!.get(Calendar.DAY_OF_MONTH))

                if(!TextUtils.isEmpty(serverTime) && serverTime.contains(":")) {
                    try {
                        var hour = serverTime.split(":")[0].toInt()
                        val minute = serverTime.split(":")[1].toInt()
                        if (!TextUtils.isEmpty(tvTime.text.toString()) && tvTime.text.toString().contains("PM")) {
                            if (hour < 12) {
                                hour = hour + 12
                            }
                        }
                        cal.set(Calendar.HOUR_OF_DAY, hour)
                        cal.set(Calendar.MINUTE, minute)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // The return calendar is rebuilt the same way as the start one, from
                // returnTripDate's day and returnTripServerTime, with the same PM adjustment.
                returnCal.set(Calendar.YEAR, returnTripDate!!.get(Calendar.YEAR))
                returnCal.set(Calendar.MONTH, returnTripDate!!.get(Calendar.MONTH))
                returnCal.set(Calendar.DAY_OF_MONTH, returnTripDate!!.get(Calendar.DAY_OF_MONTH))
                if(!TextUtils.isEmpty(returnTripServerTime) && returnTripServerTime.contains(":")) {
                    try {
                        var hour = returnTripServerTime.split(":")[0].toInt()
                        val minute = returnTripServerTime.split(":")[1].toInt()
                        if (!TextUtils.isEmpty(tvReturnTime.text.toString()) && tvReturnTime.text.toString().contains("PM")) {
                            if (hour < 12) {
                                hour = hour + 12
                            }
                        }
                        returnCal.set(Calendar.HOUR_OF_DAY, hour)
                        returnCal.set(Calendar.MINUTE, minute)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }


                if(!isOneWayTrip) { //Compare round trip min time duration
                    // One minute of slack is allowed; with a duration of 5430, a return 89 minutes
                    // after the start (5340 s) is below 5370 and rejected with "1 hour 30 minute".
                    if (TimeUnit.MILLISECONDS.toSeconds(returnCal.timeInMillis - cal.timeInMillis) < duration - 60) {
                        // The duration is split into whole hours and leftover minutes for the
                        // message; seconds do not appear in it.
                        val seconds = duration % 60
                        var minute: Int = duration / 60
                        var hour = 0
                        if (minute>=60){
                            hour = minute/60
                            minute = minute%60
                        }
                        if (hour>0){
                            if (minute>0){
                                Toast.makeText(activity!!, "Return time should be after $hour hour $minute minute", Toast.LENGTH_SHORT).show()

                            }else{
                                Toast.makeText(activity!!, "Return time should be after $hour hour", Toast.LENGTH_SHORT).show()

                                outStationVehicleList.clear()
                                if (::outStationVehicleListAdapter.isInitialized){
                                    outStationVehicleListAdapter.notifyDataSetChanged()
                                }
                            }
                            return@setOnClickListener
                        }else if (minute > 0){
                            Toast.makeText(activity!!, "Return time should be after $minute minute", Toast.LENGTH_SHORT).show()

                            outStationVehicleList.clear()
                            if (::outStationVehicleListAdapter.isInitialized){
                                outStationVehicleListAdapter.notifyDataSetChanged()
                            }
                            return@setOnClickListener
                        }
                    }

                    // Rejects a return that falls before the start, including one that is equal in
                    // date but earlier in time.
                    if(returnCal.timeInMillis < cal.timeInMillis) {
                        Toast.makeText(activity!!, "Return date must be greater than start date", Toast.LENGTH_SHORT).show()

                        outStationVehicleList.clear()
                        if (::outStationVehicleListAdapter.isInitialized){
                            outStationVehicleListAdapter.notifyDataSetChanged()
                        }
                        return@setOnClickListener
                    }
                }


                // The lead-time check applies only when getFormattedDate labels the start as
                // Today; later days skip it.
                if(getFormattedDate(cal).equals("Today",ignoreCase = true)) {
                    if(TimeUnit.MINUTES.toMinutes(cal.timeInMillis - Calendar.getInstance().timeInMillis) < 30) {
                        Toast.makeText(activity!!, "Please select time after 20 minute of current time.", Toast.LENGTH_SHORT).show()

                        outStationVehicleList.clear()
                        if (::outStationVehicleListAdapter.isInitialized){
                            outStationVehicleListAdapter.notifyDataSetChanged()
                        }
                        return@setOnClickListener
                    }
                }
            }

            if(serverDate != "" && serverTime != "") {
                // put replaces any previous value, so pressing Continue again overwrites the
                // schedule rather than adding a second one.
                tripObj.put("tripSchedule", this.serverDate + " " + this.serverTime)

                if(!isOneWayTrip) {
                    // The return schedule is added only for round trips and uses the same
                    // "MM-dd-yyyy HH:mm:ss" shape as tripSchedule.
                    tripObj.put("tripReturnDate", this.returnTripServerDate + " " + this.returnTripServerTime)
                }

                val jsonParser: JsonParser = JsonParser()
                // Converts the org.json object to Gson by serialising it to a string and parsing
                // it back, since getOutstationRideVehicleList takes a Gson JsonObject.
                val reqObj: JsonObject = jsonParser.parse(tripObj.toString()).asJsonObject
                getOutstationRideVehicleList(reqObj)
            }
        }
    }
}

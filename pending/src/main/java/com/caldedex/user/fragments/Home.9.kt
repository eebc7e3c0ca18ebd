/*
 * Shows the rider's "pickup arriving" bottom sheet and, after a fixed delay, replaces it with the
 * assigned driver's details. waitTimePopup locks the activity drawer and records the current popup
 * stage in the shared currentPopUp. It builds a two-entry stop timeline from list and shows the
 * sheet. When dataModel.data is present, it schedules a seven-second task that dismisses the sheet
 * and fills the driver name, vehicle, photo, rating and verification views from dataModel.data.
 */
package com.caldedex.user.fragments

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.caldedex.user.R
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.ExampleTimeLineAdapter
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.models.AddStopPlace
import com.caldedex.user.models.TimeLineModel
import com.caldedex.user.models.TripAvilable
import com.caldedex.user.util.OrderStatus
import com.nostra13.universalimageloader.core.ImageLoader
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

class Home : Fragment(),
    OnMapReadyCallback,
    LocationListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,

    VehicleDisplayAdapter.ItemSelection,
    PaymentMethodAdapter.OnPaymentSelectionListener, OnResponseListener,
    MainActivity.onCancleRide, MainActivity.onScheduleRide, OutStationVehicleListAdapter.OutStationVehicleSelect {


    /**
     * Shared by every Home instance, so the popup stage survives fragment recreation.
     */
    companion object {
        /**
         * Stage of the trip flow on screen: waitTimePopup sets 4 while the wait sheet is up and 5
         * once the driver panel replaces it.
         */
        var currentPopUp: Int = 0
    }

    var dataModel: TripAvilable = TripAvilable()
    lateinit var txVerificationNo: TextView
    lateinit var txDriverName: TextView
    lateinit var txVehicleDetail: TextView
    lateinit var ivDriverCall: ImageView
    lateinit var tvTimer: TextView
    lateinit var ivDriver: ImageView
    lateinit var llTxPickUp: LinearLayout
    lateinit var llOtp: LinearLayout
    lateinit var llBottom: LinearLayout
    lateinit var txNote: TextView
    lateinit var llAnyPickupNote: LinearLayout
    /**
     * Holds the sheet while it is pending; reset to null after the delayed swap, so a non-null
     * value means it may still be showing.
     */
    var mWaitTimePickupDialog: BottomSheetDialog? = null
    /**
     * Trip stops in order; only the first and last entries reach the timeline.
     */
    private var list: ArrayList<AddStopPlace> = arrayListOf()

    /**
     * Extra seconds added to the timeline's final time, but not to the "Latest" label.
     */
    var duration: Int = 0


    var imageLoader: ImageLoader = ImageLoader.getInstance()

    val driverNotFoundReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    val tripAddedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    val endTripReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    @SuppressLint("SetTextI18n")
    fun waitTimePopup() {
        if (activity is MainActivity) {
            (activity as MainActivity).findViewById<TextView>(R.id.icon_text).text =
                resources.getString(R.string.pick_up_arriving)
        }
        MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        MainActivity.toggle.isDrawerIndicatorEnabled = true
        MainActivity.ivBack.visibility = View.GONE
        // Set before the sheet opens, so other code sees stage 4 for the whole wait.
        currentPopUp = 4
        if (this::llBottom.isInitialized) llBottom.visibility = View.GONE
        // 12-hour clock with AM/PM marker, used for every time shown in the sheet.
        val format = SimpleDateFormat("hh:mm a")
        val arrivalDate = Calendar.getInstance()
        // The estimated arrival is five minutes from now, and the latest arrival is ten minutes
        // from now.
        arrivalDate.add(Calendar.MINUTE, 5)
        val endTime = Calendar.getInstance()
        endTime.add(Calendar.MINUTE, 10)

        mWaitTimePickupDialog = BottomSheetDialog(activity!!)
        val inflater =
            activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.item_pickup_arriving, null)
        val rvTimeline = dialogView.findViewById<RecyclerView>(R.id.rv_timeline)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel_ride)
        tvTimer = dialogView.findViewById<TextView>(R.id.tv_timer)
        val arrvialTime = dialogView.findViewById<TextView>(R.id.tv_arrival_date)
        val latestTime = dialogView.findViewById<TextView>(R.id.tv_latest_date)
        arrvialTime.text = format.format(arrivalDate.time)
        latestTime.text = format.format(endTime.time) + " Latest"
        // Applied after the "Latest" text is set. With duration 120, the label shows now+10 min
        // while the timeline's last stop shows now+12 min.
        endTime.add(Calendar.SECOND, duration)
        Log.e("END TIME : ", endTime.time.toString() + " : " + duration)

        val mData = ArrayList<TimeLineModel>()
        if (list.isNotEmpty()) {
            for (i in 0 until list.size) {
                // Keeps only the endpoints. With a single stop, i is both 0 and size-1, so one
                // ACTIVE entry with the arrival time is added. With no stops, the RecyclerView
                // gets no adapter.
                if (i == 0 || i == list.size - 1) {
                    val timeLineModel = TimeLineModel()
                    timeLineModel.title = list[i].placeName
                    timeLineModel.message = ""
                    // The first stop is marked ACTIVE with the arrival time, and the last is
                    // INACTIVE with the duration-adjusted end time.
                    if (i == 0) {
                        timeLineModel.status = OrderStatus.ACTIVE
                        timeLineModel.tvTime = format.format(arrivalDate.time)
                    } else {
                        timeLineModel.status = OrderStatus.INACTIVE
                        timeLineModel.tvTime = format.format(endTime.time)
                    }
                    mData.add(timeLineModel)
                }
            }
            rvTimeline.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            rvTimeline.adapter = ExampleTimeLineAdapter(mData)
        }
        mWaitTimePickupDialog!!.setContentView(dialogView)
        // Cancelable, so the rider can dismiss the sheet before the timer fires; the delayed task
        // then does nothing.
        mWaitTimePickupDialog!!.setCancelable(true)
        mWaitTimePickupDialog!!.show()

        // Cancel hands off to cancelRidePopup; it is attached after show, so it works while the
        // sheet is visible.
        tvCancel.setOnClickListener {
            cancelRidePopup()
        }
        // The driver swap is scheduled only when trip data has arrived. Otherwise the sheet stays
        // up until dismissed.
        if (dataModel.data != null) {
            MainActivity.toggle.isDrawerIndicatorEnabled = true
            MainActivity.ivBack.visibility = View.GONE
            MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            llAnyPickupNote.visibility = View.VISIBLE
            llOtp.visibility = View.VISIBLE
            txNote.visibility = View.VISIBLE
            llTxPickUp.visibility = View.VISIBLE
            ivDriverCall.visibility = View.VISIBLE
            // Posted on a new Handler, which by default uses the calling thread's looper, so the
            // view updates run on the UI thread seven seconds later.
            Handler().postDelayed(
                {
                    // Checks both null and isShowing, so a sheet already dismissed or replaced is
                    // not swapped again.
                    if (mWaitTimePickupDialog != null && mWaitTimePickupDialog!!.isShowing) {
                        mWaitTimePickupDialog!!.dismiss()
                        // Moves to stage 5 and reveals the pickup panel before its fields are
                        // filled.
                        currentPopUp = 5
                        llPickUp.visibility = View.VISIBLE
                        if (this::ivDriver.isInitialized) {
                            imageLoader.displayImage(
                                dataModel.data.driver.driverDocument.profilePicture,
                                ivDriver,
                                options
                            )
                        }
                        setTvDriverContactNumber(dataModel.data.driver.mobileNumber.toString())
                        // A missing rating counts as 0.0.
                        driverRatings = if (dataModel.data.driverRating != null) {
                            dataModel.data.driverRating.toDouble()
                        } else {
                            0.0
                        }

                        // Zero gives empty stars and "0.0". Any other value uses two decimals, so
                        // 4.5 shows as "4.50".
                        if (driverRatings == 0.0) {
                            ratingBar.setStar(0f)
                            txRating.text = "0.0"
                        } else {
                            ratingBar.setStar(driverRatings.toFloat())
                            txRating.text = DecimalFormat("#0.00").format(driverRatings)
                        }

                        txDriverName.text =
                            dataModel.data.driver.firstName + " " + dataModel.data.driver.lastName

                        txVehicleDetail.text =
                            dataModel.data.driver.vehicle.make.name + " " + dataModel.data.driver.vehicle.vehicleModel.name + " " + dataModel.data.driver.vehicle.vehicleNumber

                        //set driver's verification no
                        val riderTripList = dataModel.data.trips.filter(fun(x): Boolean {
                            // Keeps trips whose rider object matches the logged-in user.
                            return x.rider.id == LoadTables.userId

                        })
                        // Narrows further to trips whose riderId also matches, so both identifiers
                        // must agree.
                        val tripList = riderTripList.filter {
                            it.riderId == LoadTables.userId
                        }
                        // The code on the first matching trip is shown as a whole number; when it
                        // is null the field keeps its previous text.
                        if (tripList[0].otp != null) {
                            txVerificationNo.text = tripList[0].otp.toInt().toString()
                        }


                        // Cleared so that a later call starts with a fresh sheet and this task's
                        // guard no longer matches.
                        mWaitTimePickupDialog = null
                    }
                }, 7 * 1000L
            )
        }


    }

}

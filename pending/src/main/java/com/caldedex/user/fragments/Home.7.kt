/*
 * Inflates the home screen layout, binds its views to lateinit fields, and attaches listeners that
 * route taps to booking, payment, passenger count, cancellation, car pool, dialer and emergency
 * actions. onCreateView must run before any listener or other member reads these fields, because a
 * lateinit property throws when read before it is assigned. The emergency button takes its trip id
 * from one of two sources, chosen by tripAccepted: dataModel, which may be restored from the
 * stored "trip_data" JSON with Gson, or onGoingTrip. In both cases only trips whose rider matches
 * LoadTables.userId are kept. View setup ends by calling getPaymentMethodList before the inflated
 * root is returned.
 */
package com.caldedex.user.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.activities.CarPoolList
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.models.AddStopPlace
import com.caldedex.user.models.TripAvilable
import com.hedgehog.ratingbar.RatingBar

/**
 * Implements the map, location and API client callbacks together with the adapter and activity
 * listener interfaces, so the fragment itself can act as the receiver for all of those events.
 */
class Home : Fragment(),
        OnMapReadyCallback
        ,LocationListener
        ,GoogleApiClient.ConnectionCallbacks
        ,GoogleApiClient.OnConnectionFailedListener
        , VehicleDisplayAdapter.ItemSelection
        , PaymentMethodAdapter.OnPaymentSelectionListener, OnResponseListener, MainActivity.onCancleRide, MainActivity.onScheduleRide
        , OutStationVehicleListAdapter.OutStationVehicleSelect {

    private var list= ArrayList<AddStopPlace>()

    // Assigned first in onCreateView, and every view field below is looked up from it, so it holds
    // views only after inflation.
    lateinit var rootView: View

    lateinit var mainView: RelativeLayout
    lateinit var tvAddress: TextView
    lateinit var llPickUp: LinearLayout
    lateinit var llAnyPickupNote: LinearLayout
    lateinit var llTxPickUp: LinearLayout
    lateinit var llOtp: LinearLayout
    lateinit var llAddStop: LinearLayout
    lateinit var llBottom: LinearLayout
    lateinit var ivSelectLocation: ImageView
    lateinit var llConfirmPickup: LinearLayout
    lateinit var txSharing: TextView
    lateinit var txPersons: TextView
    lateinit var txNote: TextView
    lateinit var llPaymentMethod: LinearLayout
    lateinit var llDriver: LinearLayout
    lateinit var txSelectPaymentMethod: TextView
    lateinit var cbInsureRide: CheckBox
    lateinit var llConfirm: LinearLayout
    lateinit var btnConfirmLocation: Button
    lateinit var llVehicleListClick: LinearLayout
    lateinit var recView: RecyclerView
    lateinit var ratingBar: RatingBar
    lateinit var txRating: TextView
    lateinit var txDriverName: TextView
    lateinit var txVehicleDetail: TextView
    lateinit var txVerificationNo: TextView
    lateinit var ivEmergencyBtn: ImageView
    lateinit var ivDriverCall: ImageView
    lateinit var ivDriver:ImageView
    lateinit var btnCancleBooking: Button

    // May never be assigned during the fragment's life, which is why the click handler on mainView
    // checks isInitialized before reading it.
    private lateinit var mSchdeuleRidePopUp: BottomSheetDialog


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment returns this view and the framework adds it
        // to the container.
        rootView= inflater.inflate(R.layout.fragment_home, container, false)

        mainView=rootView.findViewById(R.id.fl_main)
        tvAddress=rootView.findViewById(R.id.tv_address)
        llPickUp=rootView.findViewById(R.id.ll_pickup_note)
        llAnyPickupNote=rootView.findViewById(R.id.ll_any_pick_up_note)
        llTxPickUp=rootView.findViewById(R.id.ll_tx_pick_up)
        llOtp=rootView.findViewById(R.id.ll_otp)
        llAddStop=rootView.findViewById(R.id.ll_add_stop)
        llBottom=rootView.findViewById(R.id.ll_bottom)
        ivSelectLocation=rootView.findViewById(R.id.iv_select_location)
        llConfirmPickup=rootView.findViewById(R.id.ll_confirming_pickup)
        txSharing=rootView.findViewById(R.id.tx_sharing)
        txPersons=rootView.findViewById(R.id.tx_persons)
        txNote=rootView.findViewById(R.id.tx_note)
        txSelectPaymentMethod=rootView.findViewById(R.id.tx_payment_method)
        llConfirm=rootView.findViewById(R.id.ll_confirm)
        llPaymentMethod=rootView.findViewById(R.id.ll_payment_method)
        ratingBar=rootView.findViewById(R.id.rating_driver)
        txRating=rootView.findViewById(R.id.tx_rating)
        txDriverName=rootView.findViewById(R.id.tx_driver_name)
        txVehicleDetail=rootView.findViewById(R.id.tx_vehicle_detail)
        txVerificationNo=rootView.findViewById(R.id.tx_verification_no)
        ivEmergencyBtn=rootView.findViewById(R.id.iv_emergency_btn)
        ivDriverCall=rootView.findViewById(R.id.iv_driver_call)
        ivDriver=rootView.findViewById(R.id.iv_driver)
        btnCancleBooking=rootView.findViewById(R.id.btn_cancel)
        btnConfirmLocation=rootView.findViewById(R.id.btn_confirm_location)

        cbInsureRide=rootView.findViewById(R.id.cb_insure_ride)
        // Forwards every toggle, both checking and unchecking, so setInsuranceRide receives the
        // current state each time.
        cbInsureRide.setOnCheckedChangeListener(object :CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                setInsuranceRide(isChecked)
            }
        })

        // An empty listener still makes the view clickable, so taps on it are consumed here
        // instead of passing to the views behind it.
        llConfirm.setOnClickListener { }
        ivEmergencyBtn.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                // The accepted-trip branch reads dataModel and matches on rider.id. The other
                // branch reads onGoingTrip and matches on riderId.
                if (tripAccepted==1){
                    // If dataModel has no data, it is rebuilt from the persisted "trip_data"
                    // string. When that string is empty, the tap does nothing. If the fragment has
                    // no activity, the code throws NullPointerException.
                    if (dataModel.data==null){
                        if (HaHaCarsApplication.getString(activity?:throw NullPointerException(),"trip_data").isNotEmpty()){
                            val gson= Gson()
                            // Replaces dataModel with the parsed value, so later taps go straight
                            // to the else branch without reading storage again.
                            dataModel = gson.fromJson(HaHaCarsApplication.getString(activity?:throw NullPointerException(),
                                "trip_data"), TripAvilable::class.java)
                            val filteredTrips= ArrayList<TripAvilable.Trip>()
                            for (tripAvilable:TripAvilable.Trip in dataModel.data!!.trips){
                                if (tripAvilable.rider.id==LoadTables.userId){
                                    filteredTrips.add(tripAvilable)
                                }
                            }
                            // Uses only the first trip that belongs to the current user. For
                            // example, if the trips have riders 5, 9 and 5 and userId is 5, the id
                            // of the first of those trips is sent as a string.
                            showEmergencyTripPopUp(filteredTrips[0].id.toString())
                        }
                    }
                    else{
                        val filteredTrips= ArrayList<TripAvilable.Trip>()
                        for (tripAvilable:TripAvilable.Trip in dataModel.data!!.trips){
                            if (tripAvilable.rider.id==LoadTables.userId){
                                filteredTrips.add(tripAvilable)
                            }
                        }
                        showEmergencyTripPopUp(filteredTrips[0].id.toString())
                    }
                }
                else{
                    // This branch runs only when tripId is 0 and onGoingTrip has data. In any
                    // other case, tapping the emergency button while no trip is accepted does
                    // nothing.
                    if (tripId==0&&onGoingTrip.data!=null){
                        if (onGoingTrip.data!=null){
                            val filteredTrips= ArrayList<TripAvilable.Trip>()
                            for (tripAvilable:TripAvilable.Trip in onGoingTrip.data!!.trips){
                                if (tripAvilable.riderId==LoadTables.userId){
                                    filteredTrips.add(tripAvilable)
                                }
                            }
                            showEmergencyTripPopUp(filteredTrips[0].id.toString())
                        }
                    }
                }
            }

        })
        llVehicleListClick=rootView.findViewById(R.id.ll_vehicle_list_click)
        // Also an empty listener, so taps on the vehicle list area are absorbed here.
        llVehicleListClick.setOnClickListener { }
        mainView.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                // The isInitialized check avoids UninitializedPropertyAccessException when the
                // schedule popup was never built. Only while that popup is showing does a tap set
                // currentPopUp to 2 and reveal the location marker and the confirm-pickup panel.
                if(::mSchdeuleRidePopUp.isInitialized && mSchdeuleRidePopUp.isShowing){
                    currentPopUp=2
                    ivSelectLocation.visibility=View.VISIBLE
                    llConfirmPickup.visibility=View.VISIBLE
                }
            }

        })
        llDriver=rootView.findViewById(R.id.ll_driver)


        llPaymentMethod.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                selectPaymentMethod()
            }

        })

        btnCancleBooking.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                cancelRidePopup()
            }
        })

        txPersons.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                selectPersonsPopup()
            }

        })

        txSharing.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                // Opens CarPoolList as a separate activity. This fragment stays underneath it on
                // the back stack.
                val intent=Intent(activity,CarPoolList::class.java)
                startActivity(intent)
            }
        })

        ivDriverCall.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                val intent=Intent(Intent.ACTION_DIAL)
                // ACTION_DIAL opens the dialer with tvDriverContactNumber filled in but does not
                // place the call, so it needs no call permission.
                intent.data= Uri.parse("tel:$tvDriverContactNumber")
                startActivity(intent)
            }
        })

        recView=rootView.findViewById(R.id.rv_vehicle_list)
        // Tells the RecyclerView that changes to the adapter's content never change its own size,
        // so item updates do not cause a full relayout.
        recView.setHasFixedSize(true)


        // Called only after every view field has been assigned, so any code reached from this call
        // can use those fields without risk.
        getPaymentMethodList()

        return rootView
    }

}

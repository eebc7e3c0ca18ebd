/*
 * Declares a fragment that receives map-ready, location-update, Google API client connection and
 * failure callbacks, plus selection callbacks from vehicle, payment and outstation adapters and
 * ride cancel and schedule callbacks from MainActivity. Its fields keep the state those callbacks
 * share: view references, the current marker and its options, a list of LatLng points, string
 * state and a location permission array.
 */
package com.caldedex.user.fragments

import android.Manifest
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.extra.OnResponseListener
import com.hedgehog.ratingbar.RatingBar
import java.util.ArrayList

// View references for the booking screens, the map marker and route string
// state, and the location permission list, each exposed through its accessor.
class Home : Fragment(), OnMapReadyCallback, LocationListener
    , GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    VehicleDisplayAdapter.ItemSelection,
    PaymentMethodAdapter.OnPaymentSelectionListener, OnResponseListener, MainActivity.onCancleRide, MainActivity.onScheduleRide,
    OutStationVehicleListAdapter.OutStationVehicleSelect {
    // Nullable and null at construction, so every reader must handle the case where no marker has
    // been set yet.
    var currentMarker: Marker? = null

    // Kotlin throws UninitializedPropertyAccessException if any of these lateinit fields is read
    // before it is assigned, so each must be set before any callback reads it.
    lateinit var cvStop: CardView
    lateinit var llAddStop: LinearLayout
    lateinit var txSelectPaymentMethod: TextView
    lateinit var btnConfirmLocation: Button
    lateinit var llConfirm: LinearLayout
    lateinit var llBottom: LinearLayout
    lateinit var llPaymentMethod: LinearLayout
    lateinit var llVehicleListClick: LinearLayout
    lateinit var llConfirmPickup: LinearLayout
    lateinit var llOtp: LinearLayout
    lateinit var llDriver: LinearLayout
    lateinit var llAnyPickupNote: LinearLayout
    lateinit var llTxPickUp: LinearLayout
    lateinit var markerOptions: MarkerOptions
    lateinit var ivSelectLocation: ImageView
    lateinit var txVerificationNo: TextView
    lateinit var txDriverName: TextView
    lateinit var ivDriver: ImageView
    lateinit var txVehicleDetail: TextView
    lateinit var txSharing: TextView
    lateinit var txNote: TextView
    lateinit var txPersons: TextView
    lateinit var tvTimer: TextView
    lateinit var txRating: TextView
    lateinit var ivDriverCall: ImageView
    lateinit var cbInsureRide: CheckBox
    lateinit var ratingBar: RatingBar
    // Holds a String rather than a view, and is lateinit like the others, so it also throws if
    // read before it is assigned.
    lateinit var tvDriverContactNumber: String
    lateinit var btnCancleBooking: Button
    // Mutable list that starts empty.
    var animList = ArrayList<LatLng>()
    var mapMarker = ""
    var getLatLongRandomString = ""
    var setPolyLineRandomString = ""
    // Lists the fine location permission first, then the coarse one.
    var permit = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    // Internal visibility lets any code in the same module read or change this counter, which
    // starts at 0.
    internal var request = 0


}

/*
 * Holds the state of a map-based fragment: a Google map with markers and a route polyline, pickup
 * and drop coordinates, vehicle, fare, payment and driver views, several bottom-sheet dialogs and
 * a set of broadcast receivers. The class is itself the callback target for map readiness, Play
 * services location updates and connection events, adapter selections, API responses and the
 * activity's cancel and schedule hooks. All of those events land on the fields declared here.
 * Trip-wide flags sit in the companion object, where every instance shares them.
 */
package com.caldedex.user.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branerex.extras.NetConnectivity
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.activities.AddMoney
import com.caldedex.user.activities.AddPickupNoteActivity
import com.caldedex.user.activities.AddStopActivity
import com.caldedex.user.activities.ApplyCouponActivity
import com.caldedex.user.activities.CarPoolList
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.CancelRideReasonAdapter
import com.caldedex.user.adapters.ExampleTimeLineAdapter
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.APIManger
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.MapAnimator
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.extra.WebSocketController
import com.caldedex.user.models.AddStopPlace
import com.caldedex.user.models.ApplyCouponModel
import com.caldedex.user.models.CancelReasonModel
import com.caldedex.user.models.LiveData
import com.caldedex.user.models.OutStationVehicleModel
import com.caldedex.user.models.PaymentMethodModel
import com.caldedex.user.models.RNGetPickupAddress
import com.caldedex.user.models.TimeLineModel
import com.caldedex.user.models.TripAvilable
import com.caldedex.user.models.VehicleListRESP
import com.caldedex.user.util.OrderStatus
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.hedgehog.ratingbar.RatingBar
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import java.io.IOException
import java.lang.reflect.Type
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Because the fragment implements every listener interface itself, the map, the location client,
 * the adapters, the API manager and MainActivity can all take `this` as their callback, and each
 * callback works on the same set of fields below.
 */
class Home : Fragment(), OnMapReadyCallback, LocationListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    VehicleDisplayAdapter.ItemSelection,
    PaymentMethodAdapter.OnPaymentSelectionListener, OnResponseListener, MainActivity.onCancleRide,
    MainActivity.onScheduleRide, OutStationVehicleListAdapter.OutStationVehicleSelect {

    // Assigned first in onCreateView, and every view field below is looked up from it, so it holds
    // views only after inflation.
    lateinit var rootView: View

    /**
     * Set once the map is ready. The back-arrow stage-1 path checks isInitialized before clearing
     * it, because the handler can run before onMapReady.
     */
    lateinit var mMap: GoogleMap
    private lateinit var mapFragment: SupportMapFragment

    /**
     * When non-empty, receivers pass the driver position to createMapMarker; when empty, they
     * build a marker with the built-in car drawable instead.
     */
    private var mapMarker = ""
    // Empty until a route has been decoded (PolylineCallback); ConfirmRideClickListener reads it either way.
    var encodedString: String = ""

    /**
     * Pickup and drop coordinates default to 0.0 and feed the distance computed when the sheet
     * opens, so they must be set before it is built.
     * 0.0 is a valid latitude and longitude, so a zero pair here does not by itself show that no
     * source or drop point has been set.
     */
    var sourceLat: Double = 0.0
    var sourceLng: Double = 0.0
    var dropLat: Double = 0.0
    var dropLng: Double = 0.0

    // Null until waitTimePopup builds the wait sheet; the ride countdown ticks before that.
    var tvTimer: TextView? = null

    lateinit var llDriver: LinearLayout

    /**
     * Sent to the server as distanceInMeter with every vehicle-list request; it stays 0 until
     * something assigns it.
     */
    var distance: Int = 0
    /**
     * Trip duration in seconds: it is converted with SECONDS.toMinutes for the default return time
     * and compared with a seconds difference when validating.
     */
    var duration: Int = 0

    /**
     * Fine and coarse location are requested together by requestpermission.
     */
    private var permit = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * Set to true in onPause; nothing in onResume sets it back.
     */
    private var isPaused = false
    // Nullable and null at construction, so every reader must handle the case where no marker has
    // been set yet.
    private var currentMarker: Marker? = null
    private var distanceKm: String = ""

    /**
     * Maps a driver id followed by the driver's list index to that driver's marker, so driver id
     * 42 at index 3 is stored under "423".
     * Markers keyed by string. Putting an existing key replaces only the stored reference; the
     * older Marker stays drawn on the map until its own remove() is called.
     */
    private var hashMapMarker: HashMap<String, Marker> =
        HashMap<String, Marker>()

    lateinit var vehicleAdapter: VehicleDisplayAdapter
    /**
     * Holds the last filtered response; the adapter receives this same list, so changing
     * isSelected here changes what the adapter shows.
     */
    private var vehicleList: List<VehicleListRESP.Vehicle> = ArrayList()
    lateinit var paymentMethodAdapter: PaymentMethodAdapter
    lateinit var recView: RecyclerView
    lateinit var recPaymentMethodView: RecyclerView
    lateinit var cvPriceInfo: CardView
    lateinit var cvPriceDetails: CardView
    // Kotlin throws UninitializedPropertyAccessException if any of these lateinit fields is read
    // before it is assigned, so each must be set before any callback reads it.
    lateinit var cvStop: CardView
    lateinit var txTaxesAndFees: TextView
    lateinit var txTaxes: TextView
    lateinit var txDriverAllowance: TextView
    lateinit var txDriverAllowanceMsg: TextView
    lateinit var txNightTimeAllowance: TextView
    lateinit var txNightTimeAllowanceMsg:TextView
    /**
     * Shows the OTP of the user's trip while the driver is on the way; the status 1 branch writes
     * it only when the trip's otp is non-null.
     */
    lateinit var txVerificationNo: TextView
    /**
     * These fare views are reassigned every time the scheduled-ride sheet is built, so they always
     * point at the most recently inflated sheet.
     */
    lateinit var txBookingFees: TextView
    lateinit var txEstimatedFare: TextView
    lateinit var txFarePrice: TextView
    lateinit var txBaseFarePrice: TextView
    lateinit var txDistance: TextView
    /**
     * These labels are lateinit, so they must be assigned before getSelectedVehicleAPI's response
     * handler writes to them; reading one earlier throws UninitializedPropertyAccessException.
     */
    lateinit var txAdditionalHour: TextView
    lateinit var txAdditionalKms: TextView
    /**
     * These widgets are lateinit, so reading one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ivSelectedVehicle: ImageView
    lateinit var txSelectedVehicleName: TextView
    /**
     * Shows the seat count with a leading zero, such as "01" or "02".
     */
    lateinit var txPersons: TextView
    lateinit var btnCancleBooking: Button
    lateinit var llPickUp: LinearLayout
    /**
     * Hidden once a stop list comes back, so it needs to be set up before that result arrives.
     */
    lateinit var llAddStop: LinearLayout
    lateinit var btnConfirmLocation: Button
    lateinit var llConfirmPickup: LinearLayout
    lateinit var llOtp: LinearLayout
    lateinit var llConfirm: LinearLayout
    lateinit var llAnyPickupNote: LinearLayout
    lateinit var llTxPickUp: LinearLayout
    lateinit var txNote: TextView
    lateinit var txRideDetail: TextView
    lateinit var txVehicleDetail: TextView
    lateinit var tvAddress: TextView
    lateinit var mainView: RelativeLayout
    /**
     * These lateinit views are assigned only inside editPickUpTimePopup, so any read before the
     * first popup throws.
     */
    lateinit var tvDate: TextView
    lateinit var tvTime: TextView
    lateinit var ratingBar: RatingBar
    lateinit var txRating: TextView
    lateinit var llBottom: LinearLayout
    lateinit var locationManager: LocationManager
    /**
     * Rebuilt on every editPickUpTimePopup call, so it refers to the latest popup; the back
     * handler checks isInitialized before dismissing it.
     */
    lateinit var mSchdeuleRidePopUp: BottomSheetDialog
    /**
     * These sheets are lateinit, so each reset checks isInitialized first. A callback can arrive
     * before a sheet was ever built.
     */
    lateinit var mTimePickupDialog: BottomSheetDialog
    lateinit var mSelectPaymentMethodDialog: BottomSheetDialog
    // Assigned in cancelRidePopup; reading it before then throws
    // UninitializedPropertyAccessException.
    lateinit var mCancelRidePickupDialog: BottomSheetDialog
    /**
     * selectedScheduleRide assigns a new dialog here on every call; the isInitialized checks
     * matter for the ride-schedule popup, which may never have been created.
     */
    lateinit var mScheduleSelectedVehiclePopUp: BottomSheetDialog
    lateinit var ivEmergencyBtn: ImageView
    lateinit var ivDriverCall: ImageView
    lateinit var llPaymentMethod: LinearLayout
    /**
     * txSelectPaymentMethod, paymentMethodAdapter and selectPaymentMethodList must be set before
     * onPaymentSelect runs for a non-3 id; reading an unset lateinit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var txSelectPaymentMethod: TextView
    /**
     * Driver panel views; reading any of these before assignment throws, which is why several
     * receivers guard them with isInitialized first.
     */
    lateinit var ivDriver: ImageView
    lateinit var txDriverName: TextView
    lateinit var btnContinue: Button
    lateinit var cbInsureRide: CheckBox
    /**
     * Collects the trip request fields. onOutStationVehicleSelect adds tripCategoryId here before
     * the object is sent.
     */
    var tripObj: JSONObject = JSONObject()
    /**
     * Checked with isInitialized in onResume because it may not have been assigned yet when the
     * fragment first resumes.
     */
    lateinit var dialogLoader: DialogLoader
    private lateinit var apiManger: APIManger
    /**
     * Replaced in onResume by the object decoded from the "on_going_trip_data" preference; status
     * branch 4 reads its driver fields.
     * onGoingTrip and dataModel are two separate TripAvilable objects; a change to one is not seen
     * through the other.
     */
    @JvmField
    var onGoingTrip: TripAvilable = TripAvilable()
    /**
     * Points that startAnim passes to MapAnimator; they must be filled before animating.
     */
    private var animList: ArrayList<LatLng> = ArrayList()
    private var isInsuranceRide: Boolean = false
    /**
     * Set to 1 once a selected vehicle type has at least one driver to draw.
     */
    private var onItemClick = 0
    /**
     * Starts true and is set false once the user moves on to pickup confirmation.
     */
    var isConfirmBooking = true
    /**
     * Empty until a valid time is picked; an empty or unparsable value makes the time picker open
     * at the rounded current time.
     */
    private var serverTime = ""
    private var dataModel = TripAvilable()
    private var liveDriverData = LiveData()
    /**
     * Starts at 2, so the wallet balance check on confirm booking applies until another payment
     * method is chosen.
     */
    /// 3 => Haha Corporate
    @JvmField
    var selectedPaymentMethod = 2
    @JvmField
    var selectedFarePrice: Double = 0.0
    @JvmField
    var selectedVehicleType = 0
    /**
     * Seat count chosen in the popup, only ever 1 or 2, and kept between openings of the sheet.
     */
    var selectedPerson = 1
    /**
     * Nullable, so a null check tells whether a Polyline object is currently held.
     */
    @JvmField
    var mPolyline: Polyline? = null
    /**
     * Set to 1 while a vehicle-list request is pending and back to 0 in both the success and the
     * failure callback.
     */
    private var isVehicle = 0
    lateinit var onCameraIdleListener: GoogleMap.OnCameraIdleListener
    /**
     * Set true only by the coupon-screen result and reset only after the server accepts
     * removeCoupon.
     */
    private var isCouponApplied = false

    lateinit var markerOptions: MarkerOptions

    /**
     * Trip stops in order; only the first and last entries reach the timeline.
     * Holds the stops decoded from the Keys.places preference; it is passed to the polyline
     * drawing methods and keeps its previous contents whenever that preference is empty.
     */
    @JvmField
    var list: ArrayList<AddStopPlace> = ArrayList()

    private var hahaMoneyWalletAmount: Double = 0.0

    lateinit var llVehicleListClick: LinearLayout
    /**
     * May be uninitialized when a time is rejected, which is why the time listener checks
     * isInitialized before notifying it.
     */
    lateinit var outStationVehicleListAdapter: OutStationVehicleListAdapter
    /**
     * The popup replaces this list with a fresh one bound to the adapter; clear() plus
     * notifyDataSetChanged then empties what the sheet shows.
     * Indexed by the adapter position in onOutStationVehicleSelect. A position outside its size
     * throws IndexOutOfBoundsException.
     */
    private var outStationVehicleList: ArrayList<OutStationVehicleModel> = ArrayList()

    lateinit var txShowFares: TextView

    /**
     * Pickup date in MM-dd-yyyy form, set when the date picker opens and again when a date is
     * chosen.
     */
    private var serverDate = ""
    /**
     * Chooses the filter on the response: true keeps every type but 7, false keeps only type 7.
     * Starts true but is overwritten by every successful stop-list result, where a missing extra
     * yields false.
     */
    private var isOutStationCity: Boolean = true
    private var isReturnTrip = 0
    lateinit var tvReturnDate: TextView
    lateinit var tvReturnTime: TextView
    /**
     * Holds HH:mm:ss once a time is picked, so its hour is already on a 24-hour basis.
     */
    private var returnTripServerTime = ""
    /**
     * Return date in MM-dd-yyyy form.
     */
    private var returnTripServerDate = ""
    lateinit var txSharing: TextView
    /*--- views & global variable define ---*/
    lateinit var ivSelectLocation: ImageView
    /**
     * Set from the first stop whenever showPolylineOnMap sends a route request;
     * showPolylineOnMapSocket leaves them unchanged.
     */
    private var originLat = 0.0
    private var originLng = 0.0
    @JvmField
    var changedLat = 0.0
    @JvmField
    var changedLng = 0.0

    /**
     * Holds the driver's mobile number as text, taken from the stored trip data.
     */
    lateinit var tvDriverContactNumber: String

    // Holds the text of the reason that is picked. An empty value means nothing is picked and
    // blocks the cancel button.
    var cancelRideReason: String = ""
    private var mPrevLocation: Location? = null
    private var mLocationRequest: LocationRequest? = null
    /**
     * Declared lateinit. getLocation checks isInitialized before using it, but showGPSDialog does
     * not, so that method must run only after the client is built.
     * Either the application's shared client or one rebuilt by buildGoogleApiClient() in
     * onViewCreated.
     */
    lateinit var mGoogleApiClient: GoogleApiClient
    private lateinit var locationListener: LocationListener
    /**
     * A value of 0.0 means no rating: the bar is set to zero stars and the label reads "0.0"
     * without formatting.
     */
    @JvmField
    var driverRatings = 0.0
    private var userRatings = 0.0

    /*
     * Runs the rider's map screen while a ride is matched and under way. Broadcast receivers take JSON
     * from intent extras and parse it with Gson into trip or live-location models. They then dismiss
     * open dialogs, fill the driver panel, move a single car marker and redraw the route from the list
     * of stops (AddStopPlace) stored under Keys.places. All receivers share mCurrLocationMarker and
     * mapMarker. The map and some views are lateinit, so most paths check isInitialized, because a
     * broadcast can arrive before they are set.
     */
    /**
     * Car marker currently on the map; every receiver removes it before adding a new one, so at
     * most one car marker is shown at a time.
     */
    var mCurrLocationMarker: Marker? = null

    // A driver accepted the ride: close open dialogs, show the driver details and the car on the map.
    private val tripAvialableReceiver = object : BroadcastReceiver() {
        // Expects the trip JSON under the "data" extra; a null intent is ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val myString: String? = intent.getStringExtra("data")
            val gson = Gson()
            dataModel = gson.fromJson(myString, TripAvilable::class.java)
            val driverLat = dataModel.data.driver.lat
            val driverLon = dataModel.data.driver.lng
            val finalRotation = dataModel.data.driver.angle
            ivEmergencyBtn.visibility = View.VISIBLE
            dialogLoader.hideProgressDialog()
            // Each dialog and view is touched only if it was ever created, since the broadcast can
            // come before the screens that build them.
            if (::llBottom.isInitialized) {
                llBottom.visibility = View.GONE
            }
            if (::mTimePickupDialog.isInitialized && mTimePickupDialog.isShowing) {
                mTimePickupDialog.dismiss()
            }
            if (::mSelectPaymentMethodDialog.isInitialized && mSelectPaymentMethodDialog.isShowing) {
                mSelectPaymentMethodDialog.dismiss()
            }
            if (::mCancelRidePickupDialog.isInitialized && mCancelRidePickupDialog.isShowing) {
                mCancelRidePickupDialog.dismiss()
            }
            if (mWaitTimePickupDialog != null) {
                if (mWaitTimePickupDialog!!.isShowing) {
                    mWaitTimePickupDialog!!.dismiss()
                    // Reset to null only when it was showing, so a created but hidden dialog keeps
                    // its reference.
                    mWaitTimePickupDialog = null
                }
            }
            // The header lives in MainActivity's layout, so it is changed only when the fragment
            // is hosted there.
            if (activity is MainActivity) {
                val changeHeaderText: TextView = (activity as MainActivity).findViewById(R.id.icon_text)
                changeHeaderText.text = resources.getString(R.string.pick_up_arriving)
            }
            if (dataModel.data != null) {
                // Accepting a ride restores the drawer icon and unlocks the drawer; the
                // ongoing-trip receiver locks it closed again.
                MainActivity.toggle.setDrawerIndicatorEnabled(true)
                MainActivity.ivBack.visibility = View.GONE
                MainActivity.drawerLayout.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_UNLOCKED
                )
                llAnyPickupNote.visibility = View.VISIBLE
                currentPopUp = 5
                val trip: MutableList<TripAvilable.Trip> = mutableListOf()
                // Picks the trips belonging to this rider by comparing the rider id with
                // LoadTables.userId; the code then reads index 0, so the payload must contain at
                // least one matching trip.
                val curTrip = dataModel.data.trips.filter {
                    it.rider.id?.toInt() == LoadTables.userId
                }
                // Status 1 or 4 sets both tripAccepted and tripOnGoing to 1; any other status
                // leaves them unchanged.
                if (curTrip[0].status?.toInt() == 1 || curTrip[0].status?.toInt() == 4) {
                    tripAccepted = 1
                    tripOnGoing = 1
                }
                // The sharing label shows only when isPool is 1; a null or any other value hides
                // it.
                if (curTrip[0].isPool?.toInt() != 1) {
                    txSharing.visibility = View.GONE
                } else {
                    txSharing.visibility = View.VISIBLE
                }
                if (::ivDriver.isInitialized) {
                    imageLoader.displayImage(
                        dataModel.data.driver.driverDocument.profilePicture,
                        ivDriver, options
                    )
                }
                tvDriverContactNumber = dataModel.data.driver.mobileNumber.toString()

                // A missing rating is stored as 0.0 so later formatting always has a number.
                if (dataModel.data.driverRating != null) {
                    driverRatings = dataModel.data.driverRating.toDouble()
                } else {
                    driverRatings = 0.0
                }

                txDriverName.text =
                    dataModel.data.driver.firstName + " " + (dataModel.data.driver.lastName)
                txVehicleDetail.text =
                    dataModel.data.driver.vehicle.make.name + " " + dataModel.data.driver.vehicle.vehicleModel.name + " " + dataModel.data.driver.vehicle.vehicleNumber
                val tripTrip = curTrip.filter { it.riderId?.toInt() == LoadTables.userId }
                // The code is written only when an OTP is present; otherwise the label keeps
                // whatever it showed before.
                if (tripTrip[0].otp != null) {
                    txVerificationNo.text = tripTrip[0].otp.toInt().toString()
                }
                // Status 4 hides the pickup, OTP, note, call and cancel controls; every other
                // status shows them along with the emergency button.
                if (curTrip[0].status?.toInt() == 4) {
                    if (curTrip[0].status?.toInt() != 2) {
                        llPickUp.visibility = View.GONE
                        llOtp.visibility = View.GONE
                        txNote.visibility = View.GONE
                        llTxPickUp.visibility = View.GONE
                        ivDriverCall.visibility = View.GONE
                        btnCancleBooking.visibility = View.GONE
                    } else {
                        llPickUp.visibility = View.GONE
                        ivEmergencyBtn.visibility = View.GONE
                    }
                } else {
                    llPickUp.visibility = View.VISIBLE
                    ivEmergencyBtn.visibility = View.VISIBLE
                    llOtp.visibility = View.VISIBLE
                    txNote.visibility = View.VISIBLE
                    llTxPickUp.visibility = View.VISIBLE
                    ivDriverCall.visibility = View.VISIBLE
                    btnCancleBooking.visibility = View.VISIBLE
                }
            }
            // The car marker is drawn only once the map is ready; earlier broadcasts update only
            // the panel.
            if (::mMap.isInitialized) {
                if (!TextUtils.isEmpty(mapMarker)) {
                    createMapMarker(mapMarker, driverLat, driverLon)
                } else {
                    val startPosition =
                        LatLng(driverLat, driverLon)
                    markerOptions = MarkerOptions()
                    markerOptions.position(startPosition)
                    System.gc()
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_marker))
                    // Rotating by the driver's angle points the car icon along its heading, e.g.
                    // an angle of 90 turns it a quarter turn.
                    markerOptions.rotation(finalRotation.toFloat())
                    if (mCurrLocationMarker != null) {
                        mCurrLocationMarker!!.remove()
                    }
                    mCurrLocationMarker = mMap.addMarker(markerOptions)
                    if (::ivSelectLocation.isInitialized) {
                        ivSelectLocation.visibility = View.GONE
                    }
                    // zoomTo changes only the zoom level, so the camera keeps its current centre.
                    mMap.animateCamera(
                        CameraUpdateFactory.zoomTo(
                            14f
                        )
                    )
                }
            }
            // A TypeToken is needed because the generic type is erased at runtime; without it Gson
            // could not build a list of AddStopPlace.
            val listType = object : TypeToken<ArrayList<AddStopPlace>>() {}.type
            // requireActivity throws if the fragment is detached, so this path assumes a live
            // host.
            list = Gson().fromJson(HaHaCarsApplication.getString(requireActivity(), Keys.places), listType)
            showPolylineOnMapSocket(list)
        }
    }
    /**
     * These receivers are separate classes; the ones given this fragment can call back into it.
     */
    private val driverNotFoundReceiver: BroadcastReceiver =
        DriverNotFoundReceiver(this)
    private val tripAddedReceiver: BroadcastReceiver = TripAddedReceiver()
    /**
     * Pickup day; both pickers read it with !! and the time check compares its year, month and day
     * with today.
     */
    private var selectedDate = Calendar.getInstance()
    /**
     * Return moment, set as the pickup time plus duration whenever a round-trip time is picked.
     * Seeds the date picker and supplies the day for the time check; an accepted date pick
     * replaces it with the picked calendar object.
     */
    private var returnTripDate = Calendar.getInstance()
    private val endTripReceiver: BroadcastReceiver = EndTripReceiver(this)

    /**
     * Registered under "live_driver_location"; unlike the other receivers it is declared var.
     */
    // Moves the driver's car marker on every live location update.
    private var liveData: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val liveDataObj: String? = intent.getStringExtra("live_driver_data")
            liveDriverData = Gson().fromJson(liveDataObj, LiveData::class.java)
            // Home.liveData is a different member from this receiver property; it is set to 1 once
            // any live update has arrived.
            Home.liveData = 1
            val driverLat = liveDriverData.data.lat
            val driverLon = liveDriverData.data.lng
            val finalRotation = liveDriverData.data.angle
            if (::llBottom.isInitialized) {
                llBottom.visibility = View.GONE
            }
            // No camera animation here, so frequent updates do not keep pulling the view away from
            // where the rider has moved it.
            if (::mMap.isInitialized) {
                if (!TextUtils.isEmpty(mapMarker)) {
                    createMapMarker(mapMarker, driverLat, driverLon)
                } else {
                    val startPosition =
                        LatLng(driverLat, driverLon)
                    markerOptions = MarkerOptions()
                    markerOptions.position(startPosition)
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_marker))
                    markerOptions.rotation(finalRotation.toFloat())
                    if (mCurrLocationMarker != null) {
                        mCurrLocationMarker!!.remove()
                    }
                    mCurrLocationMarker = mMap.addMarker(markerOptions)
                    val locnew = Location("")
                    locnew.latitude = driverLat
                    locnew.longitude = driverLon
                }
                // Here the view is hidden whenever the map is ready, without the isInitialized
                // guard the other receivers use.
                ivSelectLocation.visibility = View.GONE
            }
        }
    }

    // The trip is running: keep the screen on and show the driver and the route.
    private val onGoingTripReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Handles the trip-in-progress event, whose payload uses the same TripAvilable model as
        // the acceptance broadcast.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val onGoingTripObj: String? = intent.getStringExtra("on_going_trip_data")
            val gson = Gson()
            onGoingTrip = gson.fromJson(onGoingTripObj, TripAvilable::class.java)
            val driverLat = onGoingTrip.data.driver.lat
            val driverLon = onGoingTrip.data.driver.lng
            val finalRotation = onGoingTrip.data.driver.angle
            // Only the TRIP_START_BY_DRIVER event name changes the header text; other events leave
            // it as it was.
            if (!TextUtils.isEmpty(onGoingTrip.en)) {
                if (onGoingTrip.en.equals("TRIP_START_BY_DRIVER")) {
                    if (activity is MainActivity) {
                        val changeHeaderText: TextView =
                            (activity as MainActivity).findViewById(R.id.icon_text)
                        changeHeaderText.text = resources.getString(R.string.trip_started)
                    }
                }
            }
            if (activity != null) {
                // The keep-screen-on flag stays on the window after this receiver returns.
                activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            llBottom.visibility = View.GONE
            if (onGoingTrip != null) {
                if (onGoingTrip.data != null) {
                    // Sets the same popup state, 5, as the acceptance receiver, so both events
                    // lead to the driver panel.
                    currentPopUp = 5
                    llPickUp.visibility = View.VISIBLE
                    imageLoader.displayImage(
                        onGoingTrip.data.driver.driverDocument.profilePicture,
                        ivDriver, options
                    )

                    if (::mMap.isInitialized) {
                        if (!TextUtils.isEmpty(mapMarker)) {
                            createMapMarker(mapMarker, driverLat, driverLon)
                        } else {
                            val startPosition =
                                LatLng(driverLat, driverLon)
                            markerOptions = MarkerOptions()
                            markerOptions.position(startPosition)
                            System.gc()
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_marker))
                            markerOptions.rotation(finalRotation.toFloat())
                            if (mCurrLocationMarker != null) {
                                mCurrLocationMarker!!.remove()
                            }
                            mCurrLocationMarker = mMap.addMarker(markerOptions)
                            if (::ivSelectLocation.isInitialized) {
                                ivSelectLocation.visibility = View.GONE
                            }
                            // Zooms closer (16) than on acceptance (14) while the trip runs.
                            mMap.animateCamera(
                                CameraUpdateFactory.zoomTo(
                                    16f
                                )
                            )
                        }
                    }
                    val listType = object : TypeToken<ArrayList<AddStopPlace>>() {}.type
                    list = Gson().fromJson(
                        HaHaCarsApplication.getString(
                            requireActivity(), Keys.places
                        ), listType
                    )
                    showPolylineOnMapSocket(list)
                    MainActivity.toggle.setDrawerIndicatorEnabled(true)
                    MainActivity.ivBack.visibility = View.GONE
                    // During the trip the drawer is locked closed, unlike the unlocked state set
                    // on acceptance.
                    MainActivity.drawerLayout.setDrawerLockMode(
                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                    )
                    tvDriverContactNumber =
                        onGoingTrip.data.driver.mobileNumber.toString()
                    if (onGoingTrip.data.driverRating != null) {
                        driverRatings = onGoingTrip.data.driverRating.toDouble()
                    } else {
                        driverRatings = 0.0
                    }
                    // A zero rating shows "0.0"; any other value uses two decimals, e.g. 4.5 shows
                    // as "4.50" and the bar gets 4.5 stars.
                    if (driverRatings == 0.0) {
                        ratingBar.setStar(0f)
                        txRating.text = "0.0"
                    } else {
                        ratingBar.setStar(driverRatings.toFloat())
                        txRating.text = DecimalFormat("#0.00").format(driverRatings)
                    }
                    txDriverName.text =
                        onGoingTrip.data.driver.firstName + " " + onGoingTrip.data.driver.lastName
                    txVehicleDetail.text =
                        onGoingTrip.data.driver.vehicle.make.name + " " + onGoingTrip.data.driver.vehicle.vehicleModel.name + " " + onGoingTrip.data.driver.vehicle.vehicleNumber
                    // Once the trip has started, the OTP, note, pickup text and call button are
                    // hidden while the driver panel stays visible.
                    llOtp.visibility = View.GONE
                    txNote.visibility = View.GONE
                    llTxPickUp.visibility = View.GONE
                    ivDriverCall.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Ignores the intent's contents and rechecks the ongoing trip through checkOnGoingTrip on
     * every broadcast.
     */
    private val outStationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            checkOnGoingTrip()
        }
    }

    /*
     * Home screen fragment that keeps the ride-booking state: ratings, wallet balance, chosen payment
     * method, vehicle type and fare, coordinates, stop list, out-station vehicles and the ongoing
     * trip. Network replies arrive through onSuccess, which reads the rider rating from the response
     * data and writes it into MainActivity's rating label. Payment taps arrive through
     * onPaymentSelect, which keeps exactly one entry of selectPaymentMethodList selected and mirrors
     * it into the label, the selected id and, for id 2, the wallet amount. The plain getters and
     * setters let other code read or replace this state directly.
     */

    /**
     * Empty until the first successful fetch; selectPaymentMethod uses its size to choose between
     * fetching and reusing it, and a fetch replaces it with a new list rather than appending.
     * Each entry has an id, a name, a wallet amount and a selected flag. After clearOutStationData
     * or a successful balance check, at most the entry with the chosen id stays selected.
     */
    var selectPaymentMethodList: ArrayList<PaymentMethodModel> = ArrayList()

    /**
     * Only an HTTP 200 reply with a true "status" changes anything; any other code, a false
     * status, a missing "data" object or a parse error leaves the rating as it was, and errors are
     * only printed.
     */
    override fun onSuccess(response: Response<JsonObject>) {
        try {
            if (response.code() == 200) {
                try {

                    Log.e("resp", "" + response.body())
                    // The Gson body is turned into text and reparsed with org.json so getBoolean
                    // and getJSONObject can be used.
                    val responseObj = JSONObject("" + response.body())
                    if (responseObj.getBoolean("status")) {

                        val data = responseObj.getJSONObject("data")
                        if (Utils.contains(data, "riderRating")) {
                            // The rating arrives as a string, so "4.5" becomes 4.5 and a
                            // non-numeric value throws NumberFormatException into the inner catch.
                            userRatings = data.getString("riderRating").toDouble()
                            // "#0.00" always keeps two decimals and at least one integer digit, so
                            // 4.5 shows as "(4.50)" and 0.456 as "(0.46)".
                            MainActivity.txUserRatings.setText("(" + DecimalFormat("#0.00").format(userRatings) + ")")

                        } else {
                            // When the key is absent only the label is reset; userRatings keeps
                            // its previous value.
                            MainActivity.txUserRatings.setText("(0.00)")
                        }

                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onFailed(t: Throwable) {
        t.printStackTrace()
    }

    fun isOutStationCity(): Boolean {
        return isOutStationCity
    }

    fun setOutStationCity(outStationCity: Boolean) {
        isOutStationCity = outStationCity
    }

    fun isOneWayTrip(): Boolean {
        return isOneWayTrip
    }

    fun setOneWayTrip(oneWayTrip: Boolean) {
        isOneWayTrip = oneWayTrip
    }

    fun getHahaMoneyWalletAmount(): Double {
        return hahaMoneyWalletAmount
    }

    fun setHahaMoneyWalletAmount(hahaMoneyWalletAmount: Double) {
        this.hahaMoneyWalletAmount = hahaMoneyWalletAmount
    }

    /**
     * With addMoney true, AddMoney is started through the host activity under Keys.ADD_PAYMENT, so
     * the result goes to the activity rather than this fragment. The selection logic below still
     * runs for the same position.
     */
    override fun onPaymentSelect(position: Int, addMoney: Boolean) {

        if (addMoney) {
            val starter = Intent(context, AddMoney::class.java)
            activity!!.startActivityForResult(starter, Keys.ADD_PAYMENT)
        }
        // Payment method id 3 is not selected here; it goes through the corporate balance check
        if (selectPaymentMethodList.get(position).id != 3) {
            // Traced with ids [1, 2, 3] and position 1: entries 0 and 2 are cleared, entry 1 is
            // marked, its walletAmount is copied, its name is shown and selectedPaymentMethod
            // becomes 2.
            for (i in selectPaymentMethodList.indices) {
                if (i != position) {
                    selectPaymentMethodList[i].isSelected = false
                } else if (i == position) {
                    selectPaymentMethodList[i].isSelected = true
                    if (selectPaymentMethodList[i].id == 2) {
                        hahaMoneyWalletAmount = selectPaymentMethodList[i].walletAmount
                    }
                    txSelectPaymentMethod.setText(selectPaymentMethodList[i].paymentName)
                    selectedPaymentMethod = selectPaymentMethodList[i].id

                }
            }

            // A full refresh is needed because every row's selected flag may have changed, not
            // only the tapped one.
            paymentMethodAdapter.notifyDataSetChanged()
        } else {

            checkCorporateBalance()

        }
    }

    fun getDriverRatings(): Double {
        return driverRatings
    }

    fun setDriverRatings(driverRatings: Double) {
        this.driverRatings = driverRatings
    }

    fun getMPolyline(): com.google.android.gms.maps.model.Polyline? {
        return mPolyline
    }

    fun setMPolyline(mPolyline: com.google.android.gms.maps.model.Polyline?) {
        this.mPolyline = mPolyline
    }

    fun getSelectedVehicleType(): Int {
        return selectedVehicleType
    }

    fun setSelectedVehicleType(selectedVehicleType: Int) {
        this.selectedVehicleType = selectedVehicleType
    }

    fun getSelectedFarePrice(): Double {
        return selectedFarePrice
    }

    fun setSelectedFarePrice(selectedFarePrice: Double) {
        this.selectedFarePrice = selectedFarePrice
    }

    fun getSelectedPaymentMethod(): Int {
        return selectedPaymentMethod
    }

    fun setSelectedPaymentMethod(selectedPaymentMethod: Int) {
        this.selectedPaymentMethod = selectedPaymentMethod
    }

    /**
     * The live list is returned, not a copy, so a caller that adds or removes entries changes this
     * fragment's list.
     */
    fun getList(): ArrayList<AddStopPlace> {
        return list
    }

    /**
     * The reference is replaced, so a list obtained earlier from getList no longer reflects the
     * fragment's state.
     */
    fun setList(list: ArrayList<AddStopPlace>) {
        this.list = list
    }

    fun getOutStationVehicleList(): ArrayList<OutStationVehicleModel> {
        return outStationVehicleList
    }

    fun setOutStationVehicleList(outStationVehicleList: ArrayList<OutStationVehicleModel>) {
        this.outStationVehicleList = outStationVehicleList
    }

    fun getOriginLat(): Double {
        return originLat
    }

    fun setOriginLat(originLat: Double) {
        this.originLat = originLat
    }

    fun getOriginLng(): Double {
        return originLng
    }

    fun setOriginLng(originLng: Double) {
        this.originLng = originLng
    }

    fun getChangedLat(): Double {
        return changedLat
    }

    fun setChangedLat(changedLat: Double) {
        this.changedLat = changedLat
    }

    fun getChangedLng(): Double {
        return changedLng
    }

    fun setChangedLng(changedLng: Double) {
        this.changedLng = changedLng
    }

    fun getOnItemClick(): Int {
        return onItemClick
    }

    fun setOnItemClick(onItemClick: Int) {
        this.onItemClick = onItemClick
    }

    fun getOnGoingTrip(): TripAvilable {
        return onGoingTrip
    }

    /**
     * Replaces the stored trip object as a whole; the value starts as an empty TripAvilable, so it
     * is never null unless a caller passes one from Java.
     */
    fun setOnGoingTrip(onGoingTrip: TripAvilable) {
        this.onGoingTrip = onGoingTrip
    }

    /*
     * Declares a fragment that receives map-ready, location-update, Google API client connection and
     * failure callbacks, plus selection callbacks from vehicle, payment and outstation adapters and
     * ride cancel and schedule callbacks from MainActivity. Its fields keep the state those callbacks
     * share: view references, the current marker and its options, a list of LatLng points, string
     * state and a location permission array.
     */
    // View references for the booking screens, the map marker and route string
    // state, and the location permission list, each exposed through its accessor.
    var getLatLongRandomString = ""
    var setPolyLineRandomString = ""
    /**
     * The same request code, 0, goes with every permission request here, so results from both
     * request paths arrive with the same code.
     */
    internal var request = 0

    /*
     * Drives a map-based ride-booking screen: picking a vehicle type draws that type's available
     * drivers as map markers and clears the markers of every other type. Driver markers are looked up
     * and removed through hashMapMarker, keyed by driver id followed by the driver's index in its
     * type's list. The map callback stores the map and configures its UI and location layer. The Play
     * services connection callback builds a one-second location request. onItemClick reads txPersons
     * and vehicleAdapter and draws markers, so the views and the map must be set up before the first
     * selection.
     */
    /**
     * Evaluates to the simple class name, "Home", for use as a log tag.
     */
    val TAG: String = Home::class.java.simpleName

    /**
     * Universal Image Loader's process-wide singleton, shared with every other caller in the app;
     * it must be initialised with a configuration before any display call, or the library throws.
     */
    var imageLoader = ImageLoader.getInstance()
    /**
     * Shared display settings: memory and disk caching, EXIF orientation applied, exact scaling,
     * and RGB_565 decoding. RGB_565 uses 2 bytes per pixel with no alpha, so a 200×200 image takes
     * 80,000 bytes instead of 160,000 under ARGB_8888.
     */
    var options = DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build()
    var availableDriverList: List<VehicleListRESP.Driver> = ArrayList()
    /**
     * Nullable until a timer is created; cancel() on a CountDownTimer stops any further onTick and
     * onFinish calls.
     */
    var timer: CountDownTimer? = null

    var appliedCoupon: ApplyCouponModel? = null

    // --- Selection ---

    override fun onItemClick(position: Int) {
        // An empty vehicle list makes the click do nothing; otherwise position is used directly as
        // an index into vehicleList.
        if (vehicleList.isNotEmpty()) {
            // An applied coupon is removed only when the newly picked type differs from the
            // previous one, so tapping the already selected type keeps the coupon.
            if (selectedVehicleType != vehicleList[position].vehicleTypeID) {
                if (isCouponApplied) {
                    removeCoupon()
                }
            }
            vehicleList[position].isSelected = true
            availableDriverList = vehicleList[position].driver
            selectedVehicleType = vehicleList[position].vehicleTypeID

            // The chosen type's price is kept in selectedFarePrice along with its type id and
            // driver list.
            selectedFarePrice = vehicleList[position].price

            // The persons count is only shown for vehicle types 5 and 6
            when (selectedVehicleType) {
                5 -> txPersons.visibility = View.VISIBLE
                6 -> txPersons.visibility = View.VISIBLE
                else -> txPersons.visibility = View.GONE
            }

            if (mCurrLocationMarker != null) {
                mCurrLocationMarker!!.remove()
            }

            // With drivers present, the type's map image is recorded and one marker is drawn per
            // driver; with none, mapMarker is cleared and no driver markers are added.
            if (availableDriverList.isNotEmpty()) {
                onItemClick = 1

                mapMarker = vehicleList[position].vehicleMapImage

                availableDriverList.forEachIndexed { index, drivers ->
                    createDriverMarker(
                        vehicleList[position].vehicleMapImage, drivers.lat.toDouble(),
                        drivers.long.toDouble(), drivers.id.toInt(), index
                    )
                }

            } else {
                mapMarker = ""
                if (mCurrLocationMarker != null) {
                    mCurrLocationMarker!!.remove()
                }
            }

            // Every other type is deselected and its drivers' markers are removed from the map and
            // from hashMapMarker, so picking position 1 of 3 clears the markers of types 0 and 2.
            vehicleList.forEachIndexed { index, vehicle ->
                if (index != position) {
                    vehicle.isSelected = false
                    var driver = vehicle.driver
                    driver.forEachIndexed { index, drivers ->
                        if (hashMapMarker.size > 0) {
                            if (hashMapMarker["" + drivers.id + index] != null) {
                                var marker = hashMapMarker["" + drivers.id + index]
                                marker?.remove()
                                hashMapMarker.remove("" + drivers.id + index)
                            }
                        }
                    }
                }
            }

            // The isInitialized check keeps notifyDataSetChanged from running before the adapter
            // is assigned, which would otherwise throw UninitializedPropertyAccessException.
            if (vehicleAdapter != null && this::vehicleAdapter.isInitialized) {
                vehicleAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap.uiSettings.isRotateGesturesEnabled = false
        mMap.uiSettings.isMyLocationButtonEnabled = false
        // From API 23 the my-location layer is enabled only after fine location permission has
        // been granted at runtime, because enabling it without that permission throws
        // SecurityException.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                mMap.isMyLocationEnabled = true
            }
            mMap.uiSettings.isZoomControlsEnabled = false
        } else {
            mMap.isMyLocationEnabled = true
            mMap.uiSettings.isZoomControlsEnabled = false
        }
        // The camera idle listener is attached only if it was assigned before the map became
        // ready.
        if (this::onCameraIdleListener.isInitialized) {
            mMap.setOnCameraIdleListener(onCameraIdleListener)
        }
        // A first fix that came before the map was ready is centred now, as onLocationChanged does.
        mLastLocation?.let { mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), 16f)) }

    }

    override fun onConnected(connectionHint: Bundle?) {
        // Requests a location update every second at balanced power accuracy, trading precision
        // for battery use.
        mLocationRequest = LocationRequest()
        mLocationRequest?.apply {
            interval = 1000
            fastestInterval = 1000
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }
        ContextCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    /**
     * A suspended connection is only logged and no reconnect is started here.
     */
    override fun onConnectionSuspended(cause: Int) {
        Log.e(TAG, "onConnectionSuspended")
    }

    /**
     * A failed connection is only logged, and the ConnectionResult is not inspected or resolved.
     */
    override fun onConnectionFailed(result: ConnectionResult) {
        Log.e(TAG, "onConnectionFailed")
    }

    /*
     * Shows the rider's map and follows the device's location on it. Each fix from onLocationChanged
     * is stored in HaHaCarsApplication.currentLocation. The first fix centres the camera at zoom 16
     * and requests its address; later fixes recentre the camera only when the shared currentPopUp
     * counter is above 2. In that state the saved stop list is also read back from stored JSON, and a
     * route is drawn once. onCreate must run before API responses arrive, because it creates the
     * APIManger and registers this fragment with MainActivity for ride cancel and schedule events.
     */

    /**
     * Last known device fix. Stays null until a location arrives, and every use above checks for
     * null first.
     */
    var mLastLocation: Location? = null

    /**
     * Shown as the pickup and drop addresses on the sheet; if they are empty strings, those lines
     * stay blank.
     */
    var currentAddress : String = ""
    var dropAddress : String = ""

    /**
     * Lint suppression only, so callers must already hold location permission before
     * isMyLocationEnabled is set.
     */
    @SuppressLint("MissingPermission")
    override fun onLocationChanged(location: Location?) {

        HaHaCarsApplication.currentLocation = location

        // True only for the first fix, when there is no earlier location yet
        var isCurrentMarker = false

        // Shifts the fixes along: after fixes A then B, mPrevLocation is A and mLastLocation is B.
        // On the first fix both are the same location.
        if(mLastLocation != null){
            mPrevLocation = mLastLocation
        }
        else {
            isCurrentMarker = true
            mPrevLocation = location

            // Only the very first fix triggers an address lookup; later movement does not refresh
            // it.
            getAddressFromLatLong(location!!.latitude, location.longitude)

        }

        mLastLocation = location

        // Fixes that arrive before the map is ready still update the stored locations but draw
        // nothing.
        if (this::mMap.isInitialized) {

            val latLong = LatLng(location!!.latitude, location.longitude)

            if (mCurrLocationMarker != null) {
                mCurrLocationMarker!!.remove()
            }

            if(isCurrentMarker){

                 // Animated zoom-in happens once; later fixes use the instant moveCamera below.
                 val update = CameraUpdateFactory.newLatLngZoom(latLong, 16f)
                 mMap.animateCamera(update)
                 mMap.isMyLocationEnabled = true

            } else if(currentPopUp > 2){

                try {
                    // Draws at most once while mPolyline is null, and skips the work if the
                    // fragment is detached.
                    if(mPolyline == null && activity != null) {
                        // An empty or missing stored value skips parsing entirely.
                        if (!TextUtils.isEmpty(
                                HaHaCarsApplication.getString(
                                    activity!!,
                                    Keys.places
                                )
                            )
                        ) {

                            // TypeToken keeps the element type so Gson builds AddStopPlace objects
                            // rather than generic maps.
                            val type: Type = object : TypeToken<ArrayList<AddStopPlace>>() {}.type

                            list = Gson().fromJson(
                                HaHaCarsApplication.getString(
                                    activity!!,
                                    Keys.places
                                ), type
                            )

                            showPolylineOnMap(list)
                        }
                    }
                }catch (e : Exception){
                    // A bad stored string or drawing error is only printed; the camera still
                    // recentres on the next line.
                    e.printStackTrace()

                }
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLong));
            }
        }
    }

    private fun buildGoogleApiClient() {
        mGoogleApiClient = GoogleApiClient.Builder(requireActivity())
                .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                    override fun onConnected(bundle: Bundle?) {
                        Log.e(TAG, "onConnected")
                        getLocation()
                    }

                    override fun onConnectionSuspended(i: Int) {
                        Log.e(TAG, "onConnectionSuspended")
                    }
                })
                .addOnConnectionFailedListener(object : GoogleApiClient.OnConnectionFailedListener {
                    override fun onConnectionFailed(connectionResult: ConnectionResult) {
                        Log.e(TAG, "onConnectionFailed")
                    }
                })
                .addApi(LocationServices.API).build()

        // connect is asynchronous; onConnected then starts the location updates through
        // getLocation.
        mGoogleApiClient.connect()

        // Published on the application object so the same client can be reached outside this
        // fragment.
        HaHaCarsApplication.mGoogleApiClient = mGoogleApiClient
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A new pair of 16-character strings is made each time the fragment is created.
        getLatLongRandomString = HaHaCarsApplication.getRandomString(16)
        setPolyLineRandomString = HaHaCarsApplication.getRandomString(16)

        MainActivity.OnCancelRide = this
        MainActivity.onScheduleRide = this
        // activity!! throws if the fragment is not attached. The manager reports responses back to
        // this fragment as its OnResponseListener.
        apiManger = APIManger(activity!!, this)

        HaHaCarsApplication.getAppDetails(activity!!)
    }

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
        // Forwards every toggle, both checking and unchecking, so isInsuranceRide holds the
        // current state each time.
        cbInsureRide.setOnCheckedChangeListener(object :CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                isInsuranceRide = isChecked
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
                    // This branch runs when onGoingTrip has data (a trip restored or started);
                    // otherwise tapping the emergency button while no trip is accepted does nothing.
                    if (onGoingTrip.data!=null){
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

    /*
     * Asks the user to confirm sharing a trip and, if they agree, posts the trip id to the server and
     * shows the server's message in an alert. The yes button of the dialog passes the trip id to the
     * network method. That method checks connectivity, shows the progress loader, sends the stored
     * token with a JSON body, and queues the call with Retrofit. The loader must be assigned before
     * the network method runs, because both Retrofit callbacks hide it. A 200 response reads a boolean
     * "status" to choose the alert flag, and any other code reads the same message key from the error
     * body.
     */

    /**
     * Builds and shows a modal yes/no dialog for tripId. Only the yes button triggers the network
     * request.
     */
    private fun showEmergencyTripPopUp(tripId:String) {
        val rideRequestDialogView = AppCompatDialog(activity)
        val tripDetailedView = layoutInflater.inflate(R.layout.item_alert_two_buttons, null)
        rideRequestDialogView.requestWindowFeature(Window.FEATURE_NO_TITLE)
        rideRequestDialogView.setContentView(tripDetailedView)
        // The dialog cannot be cancelled, so it only closes through one of its two buttons.
        rideRequestDialogView.setCancelable(false)
        rideRequestDialogView.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        tripDetailedView.findViewById<TextView>(R.id.tv_error_message).text = resources.getString(R.string.share_trip_confirmation)

        // The icon is hidden, so the dialog shows only the confirmation text and the buttons.
        tripDetailedView.findViewById<ImageView>(R.id.iv_icon).visibility=View.GONE

        tripDetailedView.findViewById<Button>(R.id.btn_no).setOnClickListener {
            rideRequestDialogView.dismiss()
        }

        // The request is queued before the dialog is dismissed. The call runs asynchronously, so
        // dismissing the dialog does not affect it.
        tripDetailedView.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            sendTripDetailEmergencyContact(tripId)
            rideRequestDialogView.dismiss()
        }
        rideRequestDialogView.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // These window settings are applied after setContentView and before show(). The dialog is
        // full width, sized to its content, centred and animated.
        rideRequestDialogView.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        rideRequestDialogView.window!!.setGravity(Gravity.CENTER)
        rideRequestDialogView.window!!.decorView.setLeft(20)
        rideRequestDialogView.window!!.decorView.setRight(20)
        rideRequestDialogView.window!!.attributes.windowAnimations = R.style.AlertDialogAnimation
        rideRequestDialogView.show()
    }

    /**
     * Sends tripId together with the saved user token. The result always reaches the user as a
     * Utils alert or a toast, or only in the log if something throws.
     */
    private fun sendTripDetailEmergencyContact(tripId:String) {
        try {
            // activity!! throws when the fragment is detached. The outer catch then logs the error
            // and nothing is sent.
            if (NetConnectivity.isOnline(activity!!)) {
                dialogLoader.showProgressDialog()
                val retrofitService = RetrofitExtra.normalInstance.create(RetrofitService::class.java)
                // The token is read from app storage under the key "token" and passed as the first
                // argument of the request.
                val userToken = HaHaCarsApplication.getString(activity!!, "token")
                val requestObject = JsonObject()
                requestObject.addProperty("tripId", tripId)
                Log.e("reqObj", requestObject.toString())
                retrofitService.sendEmergencyTripDetail(userToken, requestObject)
                        .enqueue(object : Callback<JsonObject> {
                            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                                t.printStackTrace()
                                dialogLoader.hideProgressDialog()
                            }
                            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                                try {
                                    dialogLoader.hideProgressDialog()
                                    // Only an exact 200 counts as success. For example, a 201 goes
                                    // to the error-body branch.
                                    if (response.code() == 200) {
                                        try {
                                            // The Gson body is turned back into text and parsed
                                            // with org.json. A null body produces text that cannot
                                            // be parsed, and the exception is caught.
                                            val res = response.body().toString()
                                            Log.e("resp", res)
                                            val responseObject = JSONObject(res)
                                            try {
                                                // A true status passes false to showAlert, and any
                                                // other value passes true. If "status" is missing,
                                                // getBoolean throws, the exception is caught and no
                                                // alert appears.
                                                if (responseObject.getBoolean("status")) {
                                                    Utils.showAlert(context, responseObject.getString(Keys.msg), false)
                                                }else{
                                                    Utils.showAlert(context, responseObject.getString(Keys.msg), true)
                                                }
                                            }catch(e:Exception){
                                                e.printStackTrace()
                                            }
                                        }catch(e:Exception){
                                            e.printStackTrace()
                                        }
                                    }else{
                                        try {
                                            dialogLoader.hideProgressDialog()
                                            val res = response.errorBody()
                                            // The error body is read as a string. If it is not
                                            // valid JSON, parsing throws, the exception is only
                                            // logged, and no alert is shown.
                                            val responseObject = JSONObject(res?.string())
                                            Utils.showAlert(context,responseObject.getString(Keys.msg),true)
                                        }catch(e:Exception){
                                            e.printStackTrace()
                                        }
                                    }
                                }catch(e:Exception){
                                    e.printStackTrace()
                                }
                            }
                        })
            } else {
                // When offline, the loader is never shown and the user sees only a short toast.
                Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }catch(e:Exception){
            e.printStackTrace()
        }
    }

    /*
     * Shows the rider's "pickup arriving" bottom sheet and, after a fixed delay, replaces it with the
     * assigned driver's details. waitTimePopup locks the activity drawer and records the current popup
     * stage in the shared currentPopUp. It builds a two-entry stop timeline from list and shows the
     * sheet. When dataModel.data is present, it schedules a seven-second task that dismisses the sheet
     * and fills the driver name, vehicle, photo, rating and verification views from dataModel.data.
     */
    /**
     * Nullable so timePopUp can tell whether a wait-time sheet is already held and show it again
     * instead of building another.
     */
    var mWaitTimePickupDialog: BottomSheetDialog? = null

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
                        tvDriverContactNumber = dataModel.data.driver.mobileNumber.toString()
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

    /*
     * Gets the device location through Google Play services' fused location API and prompts the user
     * to turn on location settings. getLocation builds the client on its first call. Once the client
     * exists, getLocation checks the coarse location permission and either asks for it or, once the
     * client has connected, starts updates that come back to this fragment as a LocationListener. showGPSDialog checks the settings
     * against a high-accuracy request and, when needed, starts the system prompt on the host activity.
     * mGoogleApiClient and mLocationRequest are shared by both paths and must be set before updates
     * start.
     */

    /**
     * Does nothing while the fragment is not attached, because activity is then null.
     */
    fun requestpermission() {
        if (activity != null) {
            ActivityCompat.requestPermissions(activity!!, permit, request)
        }
    }

    @SuppressLint("MissingPermission", "NewApi")
    internal fun getLocation() {
        // With no client yet, this call only builds it, and a later call is needed to start
        // updates.
        if (this::mGoogleApiClient.isInitialized) {

            var location: Location? = null
            val fine =
                ContextCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (fine != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    activity!!,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                    request
                )
            } else if (mGoogleApiClient.isConnected) {

                // Updates are delivered to this fragment's onLocationChanged at the rate set in
                // mLocationRequest. An unconnected client refuses them: onConnected asks again.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this)
            }
            mLastLocation = location

        } else {
            buildGoogleApiClient()
        }
    }

    private fun showGPSDialog() {
        val locationRequestGPS = LocationRequest.create()
        locationRequestGPS.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Sets 30 * 1000 = 30000 ms between updates and, on the next line, 5 * 1000 = 5000 ms as
        // the fastest rate.
        locationRequestGPS.interval = (30 * 1000).toLong()
        locationRequestGPS.fastestInterval = (5 * 1000).toLong()
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequestGPS)
        builder.setAlwaysShow(true)
        val result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build())
        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {

            override fun onResult(result: LocationSettingsResult) {
                val status = result.status
                val state = result.locationSettingsStates
                val statusCode = status.statusCode
                when (statusCode) {
                    // SUCCESS needs no action, and status codes other than these two are not
                    // handled.
                    LocationSettingsStatusCodes.SUCCESS -> {
                    }
                    // The result of the system prompt goes to the host activity's onActivityResult
                    // under Keys.REQUEST_CHECK_SETTINGS_GPS.
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                        // Ask the user to enable location settings
                        status.startResolutionForResult(
                            requireActivity(),
                            Keys.REQUEST_CHECK_SETTINGS_GPS
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        // If the prompt cannot be launched, the error is only printed.
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /*
     * Drives the ride-booking home screen: a map fragment that restores the driver panel of a trip in
     * progress, sets up the Google API client, the location request and the map, and wires the buttons
     * that move the user between booking stages. The stage is kept in the shared companion value
     * currentPopUp. The confirm-booking button advances it to 2, and the activity's back arrow steps
     * it back from 2 to 1 and from 1 to 0, each step switching panels, the drawer lock and the back
     * arrow together. Actions that need location first check both permissions from getPermit() and
     * that GPS is on (statusCheck()), and otherwise fall back to requestpermission() or
     * showGPSDialog(). Stops, coupons and place search are handled in other activities started with
     * startActivityForResult.
     */

    /**
     * Does all view wiring in one pass: it restores trip details, builds the location client and
     * map, then attaches click handlers. MissingPermission is suppressed because the permission
     * checks are made by hand before getLocation() is called.
     */
    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // When the shared stage is 5, the driver panel is refilled from the "trip_data" JSON
        // stored through HaHaCarsApplication. An empty stored string skips the whole block.
        if (currentPopUp == 5) {
            if (HaHaCarsApplication.getString(activity!!, "trip_data").length != 0) {
                val tripAvilable: TripAvilable =
                    Gson().fromJson<TripAvilable>(HaHaCarsApplication.getString(activity!!, "trip_data"), TripAvilable::class.java)
                // Keeps only the trips whose rider id matches the logged-in LoadTables.userId. The
                // first match supplies the companion tripId, so other screens reading Home.tripId
                // see this trip.
                val riderData = tripAvilable.data!!.trips!!.filter { r -> r.rider!!.id != null && r.rider!!.id == LoadTables.userId }.toMutableList().toList()
                if (riderData.isNotEmpty()) {
                    tripId = riderData[0].id!!
                }
                // Exactly one matching trip hides the add-stop row and shows the pickup panel and
                // the emergency button. With zero or several matches those views keep their
                // current visibility.
                if (riderData.size == 1) {
                    llAddStop.visibility = View.GONE
                    llPickUp.visibility = View.VISIBLE
                    ivEmergencyBtn.visibility = View.VISIBLE
                }
                // The driver photo is loaded only once ivDriver has been bound. Otherwise reading
                // the lateinit field would throw, so the photo is skipped.
                if (::ivDriver.isInitialized) {
                    imageLoader.displayImage(
                        tripAvilable.data!!.driver!!.driverDocument!!.profilePicture,
                        ivDriver,
                        options
                    )
                }
                tvDriverContactNumber = tripAvilable.data!!.driver!!.mobileNumber.toString()

                // A missing driverRating is treated as 0.0, so the zero branch below also covers
                // an unrated driver.
                driverRatings = if (tripAvilable.data!!.driverRating != null) {
                    tripAvilable.data!!.driverRating!!.toDouble()
                } else {
                    0.0
                }
                // Zero is shown as the literal "0.0", while any other rating goes through "#0.00".
                // For example, 4.5 displays as "4.50", and 3 displays as "3.00".
                if (driverRatings == 0.0) {
                    ratingBar.setStar(0f)
                    txRating.text = "0.0"

                } else {
                    ratingBar.setStar(driverRatings.toFloat())
                    txRating.text = DecimalFormat("#0.00").format(driverRatings)

                }

                // The name and vehicle line are built by plain string joining with single spaces
                // (make, model, then number), for example "Maruti Swift KA01AB1234".
                txDriverName.text =
                    tripAvilable.data!!.driver!!.firstName + " " + tripAvilable.data!!.driver!!.lastName
                txVehicleDetail.text =
                    tripAvilable.data!!.driver!!.vehicle!!.make!!.name + " " + tripAvilable.data!!.driver!!.vehicle!!.vehicleModel!!.name + " " + tripAvilable.data!!.driver!!.vehicle!!.vehicleNumber

                // Narrows the rider-matched trips again by riderId. The OTP is then read from the
                // first trip that passes both filters.
                val trips = tripAvilable.data!!.trips!!.filter { r -> r.rider!!.id != null && r.rider!!.id == LoadTables.userId }.toMutableList()
                val customerCurrentTrip =
                    trips.filter { r -> r.riderId != null && r.riderId == LoadTables.userId }
                        .toMutableList()
                if (customerCurrentTrip[0].otp != null) {
                    // The OTP goes through toInt() before being shown, so only its integer form
                    // appears.
                    txVerificationNo.text =
                        customerCurrentTrip[0].otp!!.toInt().toString()

                }
            }
        }
        // Everything from client setup to configureCameraIdle shares one try block. An exception
        // at any step skips every later step in it, including getMapAsync and the add-stop
        // handler, and is only printed.
        try {
            dialogLoader = DialogLoader(activity)
            // Reuses the application-wide client. A new one is built when that client is not
            // initialized or is not connected.
            mGoogleApiClient = HaHaCarsApplication.mGoogleApiClient
            if (::mGoogleApiClient.isInitialized) {
                if (!mGoogleApiClient.isConnected) {
                    buildGoogleApiClient()
                }
            } else {
                buildGoogleApiClient()
            }
            // Requests high-accuracy fixes about every 5000 ms, accepting them as often as every
            // 2000 ms when they are available sooner.
            mLocationRequest =
                LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(5000L).setFastestInterval(
                        2000L
                    )
            // From Android M onward, fine location is a runtime permission, so it is checked
            // before getLocation(). Older versions grant it at install and go straight to
            // getLocation() and showGPSDialog().
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) !== PackageManager.PERMISSION_GRANTED
                ) {
                    requestpermission()
                } else {
                    getLocation()
                    showGPSDialog()
                }
            } else {
                getLocation()
                showGPSDialog()
            }
            // The map is a child fragment of this fragment's layout. getMapAsync(this) later calls
            // onMapReady on this class, and mMap is expected to be set there.
            mapFragment =
                childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
            mapFragment.getMapAsync(this)

            // The add-stop row opens AddStopActivity only when both permissions are granted, GPS
            // is on, currentAddress is non-empty and a last location exists. An empty address does
            // nothing at all, while a GPS that is off shows the dialog.
            llAddStop.setOnClickListener {
                if (ActivityCompat.checkSelfPermission(
                        requireActivity(),
                        getPermit()[0]
                    ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                        requireActivity(),
                        getPermit()[1]
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    if (statusCheck()) {
                        if (!TextUtils.isEmpty(currentAddress) && mLastLocation != null) {
                            // Hands the current position and address to AddStopActivity. The
                            // result comes back under Keys.REQUEST_ADD_STOP_ACTIVITY.
                            val intent = Intent(activity, AddStopActivity::class.java)
                            if (mLastLocation != null) {
                                intent.putExtra("latitude", mLastLocation!!.latitude)
                                intent.putExtra("longitude", mLastLocation!!.longitude)
                            } else {
                                intent.putExtra("latitude", 0.0)
                                intent.putExtra("longitude", 0.0)
                            }
                            intent.putExtra("addressStr", currentAddress)
                            intent.putExtra("fromMarker", false)
                            startActivityForResult(intent, Keys.REQUEST_ADD_STOP_ACTIVITY)
                        }
                    } else {
                        showGPSDialog()
                    }

                } else {
                    requestpermission()
                }
            }

            configureCameraIdle()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The three vehicle icons behave as tabs. The tapped icon grows to _40sdp with its yellow
        // drawable and its label gets colorPrimary on white text, while the other two shrink to
        // _35sdp and turn grey with black-on-white labels. These handlers change only the look,
        // not the selected vehicle type.
        requireView().findViewById<ImageView>(R.id.iv_clock).setOnClickListener { }
        requireView().findViewById<ImageView>(R.id.iv_bike).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                requireView().findViewById<ImageView>(R.id.iv_micro).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen._35sdp).toInt(), resources.getDimension(R.dimen._35sdp).toInt())
                requireView().findViewById<ImageView>(R.id.iv_car).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen._35sdp).toInt(), resources.getDimension(R.dimen._35sdp).toInt())
                requireView().findViewById<ImageView>(R.id.iv_bike).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen._40sdp).toInt(), resources.getDimension(R.dimen._40sdp).toInt())
                requireView().findViewById<ImageView>(R.id.iv_bike).setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.bike_yellow))
                requireView().findViewById<ImageView>(R.id.iv_car).setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.car_circle_grey))
                requireView().findViewById<ImageView>(R.id.iv_micro).setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.car_grey))
                requireView().findViewById<TextView>(R.id.tv_car_pool).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white))
                requireView().findViewById<TextView>(R.id.tv_car_pool).setTextColor(ContextCompat.getColor(activity!!, R.color.black))
                requireView().findViewById<TextView>(R.id.tv_micro).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white))
                requireView().findViewById<TextView>(R.id.tv_micro).setTextColor(ContextCompat.getColor(activity!!, R.color.black))
                requireView().findViewById<TextView>(R.id.tv_bike_pool).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
                requireView().findViewById<TextView>(R.id.tv_bike_pool).setTextColor(ContextCompat.getColor(activity!!, R.color.white))
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_car).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                requireView().findViewById<ImageView>(R.id.iv_micro).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen._35sdp).toInt(), resources.getDimension(R.dimen._35sdp).toInt())
                requireView().findViewById<ImageView>(R.id.iv_bike).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen._35sdp).toInt(), resources.getDimension(R.dimen._35sdp).toInt())
                requireView().findViewById<ImageView>(R.id.iv_car).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen._40sdp).toInt(), resources.getDimension(R.dimen._40sdp).toInt())
                requireView().findViewById<ImageView>(R.id.iv_bike).setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.bike_grey))
                requireView().findViewById<ImageView>(R.id.iv_car).setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.car_circle_yellow))
                requireView().findViewById<ImageView>(R.id.iv_micro).setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.car_grey))
                requireView().findViewById<TextView>(R.id.tv_car_pool).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
                requireView().findViewById<TextView>(R.id.tv_car_pool).setTextColor(ContextCompat.getColor(activity!!, R.color.white))
                requireView().findViewById<TextView>(R.id.tv_micro).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white))
                requireView().findViewById<TextView>(R.id.tv_micro).setTextColor(ContextCompat.getColor(activity!!, R.color.black))
                requireView().findViewById<TextView>(R.id.tv_bike_pool).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white))
                requireView().findViewById<TextView>(R.id.tv_bike_pool).setTextColor(ContextCompat.getColor(activity!!, R.color.black))
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_micro).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                requireView().findViewById<ImageView>(R.id.iv_car).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen._35sdp).toInt(), resources.getDimension(R.dimen._35sdp).toInt())
                requireView().findViewById<ImageView>(R.id.iv_bike).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen._35sdp).toInt(), resources.getDimension(R.dimen._35sdp).toInt())
                requireView().findViewById<ImageView>(R.id.iv_micro).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen._40sdp).toInt(), resources.getDimension(R.dimen._40sdp).toInt())
                requireView().findViewById<ImageView>(R.id.iv_bike).setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.bike_grey))
                requireView().findViewById<ImageView>(R.id.iv_car).setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.car_circle_grey))
                requireView().findViewById<ImageView>(R.id.iv_micro).setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.car_yellow))
                requireView().findViewById<TextView>(R.id.tv_micro).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
                requireView().findViewById<TextView>(R.id.tv_micro).setTextColor(ContextCompat.getColor(activity!!, R.color.white))
                requireView().findViewById<TextView>(R.id.tv_car_pool).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white))
                requireView().findViewById<TextView>(R.id.tv_car_pool).setTextColor(ContextCompat.getColor(activity!!, R.color.black))
                requireView().findViewById<TextView>(R.id.tv_bike_pool).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white))
                requireView().findViewById<TextView>(R.id.tv_bike_pool).setTextColor(ContextCompat.getColor(activity!!, R.color.black))
            }
        }
        // Confirm booking proceeds only while isVehicle is 0. Otherwise the tap is ignored.
        requireView().findViewById<Button>(R.id.btn_confirm_booking).setOnClickListener {
            if (isVehicle == 0) {
                // When payment method 2 is selected, the wallet balance must be non-zero and at
                // least the selected fare before moving on. Every other method skips straight to
                // the pickup-confirmation step in the else branch below.
                if(selectedPaymentMethod == 2) {
                    if (getHahaMoneyWalletAmount() == 0.0) {
                        Toast.makeText(activity, getString(R.string.insuffiecent_balance), Toast.LENGTH_SHORT).show()
                    } else if (getSelectedFarePrice() > getHahaMoneyWalletAmount()) {
                        try {
                            val insufficientBalance =
                                DecimalFormat("#0.00").format(getSelectedFarePrice() - getHahaMoneyWalletAmount()).split(".")
                            val message =
                                "Insufficient balance in your wallet. Please add ₹${if (insufficientBalance.size > 0) if (insufficientBalance[1].length == 1) "${insufficientBalance[0]}.${insufficientBalance[1]}0" else "${insufficientBalance[0]}.${insufficientBalance[1]}" else ""} more to continue with this ride."
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        // Moves to pickup confirmation: the bottom sheet is hidden, the route and
                        // markers are cleared, and the camera centres on the first stop in list,
                        // or on the last known fix if there are no stops, at zoom 16.
                        llBottom.visibility = View.GONE
                        // A vehicle type must be picked (a positive id); otherwise a toast asks
                        // for one, and the bottom sheet stays hidden.
                        if (getSelectedVehicleType() > 0) {
                            isConfirmBooking = false
                            setMapMarker("")
                            if (mCurrLocationMarker != null)
                                mCurrLocationMarker!!.remove()
                            mMap.clear()

                            if (list.size > 0) {
                                val cameraUpdate = CameraUpdateFactory.newLatLng(
                                    LatLng(
                                        list[0].latitude,
                                        list[0].longitude
                                    )
                                )
                                val zoom = CameraUpdateFactory.zoomTo(16.0f)
                                mMap.moveCamera(cameraUpdate)
                                mMap.animateCamera(zoom)
                            } else if (mLastLocation != null) {
                                val cameraUpdate = CameraUpdateFactory.newLatLng(
                                    LatLng(
                                        mLastLocation!!.latitude,
                                        mLastLocation!!.longitude
                                    )
                                )
                                val zoom = CameraUpdateFactory.zoomTo(16.0f)
                                mMap.moveCamera(cameraUpdate)
                                mMap.animateCamera(zoom)
                            }
                            ivSelectLocation.visibility = View.VISIBLE
                            llConfirmPickup.visibility = View.VISIBLE
                            // Stage 2 tells the back-arrow handler to return to the route view at
                            // stage 1.
                            currentPopUp = 2
                            if (activity is MainActivity) {
                                val mainActivity = activity as MainActivity
                                val navHeader = mainActivity.findViewById<TextView>(R.id.icon_text)
                                navHeader.text = getResources().getString(R.string.confirm_pickup_point)
                            }
                            // Swaps the drawer hamburger for the activity's back arrow, which is
                            // the control that steps the stage back.
                            MainActivity.toggle.setDrawerIndicatorEnabled(false);
                            MainActivity.ivBack.visibility = View.VISIBLE
                        } else {
                            Toast.makeText(activity, getString(R.string.select_vehicle_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }else{
                    // Same pickup-confirmation sequence as the wallet path above, run without any
                    // balance check.
                    llBottom.visibility = View.GONE
                    if (getSelectedVehicleType() > 0) {
                        isConfirmBooking = false
                        setMapMarker("")
                        if (mCurrLocationMarker != null)
                            mCurrLocationMarker!!.remove()
                        mMap.clear()

                        if (list.size > 0) {
                            val cameraUpdate = CameraUpdateFactory.newLatLng(
                                LatLng(
                                    list[0].latitude,
                                    list[0].longitude
                                )
                            )
                            val zoom = CameraUpdateFactory.zoomTo(16.0f)
                            mMap.moveCamera(cameraUpdate)
                            mMap.animateCamera(zoom)
                        } else if (mLastLocation != null) {
                            val cameraUpdate = CameraUpdateFactory.newLatLng(
                                LatLng(
                                    mLastLocation!!.latitude,
                                    mLastLocation!!.longitude
                                )
                            )
                            val zoom = CameraUpdateFactory.zoomTo(16.0f)
                            mMap.moveCamera(cameraUpdate)
                            mMap.animateCamera(zoom)
                        }
                        ivSelectLocation.visibility = View.VISIBLE
                        llConfirmPickup.visibility = View.VISIBLE
                        currentPopUp = 2
                        if (activity is MainActivity) {
                            val mainActivity = activity as MainActivity
                            val navHeader = mainActivity.findViewById<TextView>(R.id.icon_text)
                            navHeader.text = getResources().getString(R.string.confirm_pickup_point)
                        }
                        MainActivity.toggle.setDrawerIndicatorEnabled(false);
                        MainActivity.ivBack.visibility = View.VISIBLE
                    } else {
                        Toast.makeText(activity, getString(R.string.select_vehicle_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // Confirm location treats a camera target latitude of exactly 0.0 as having no position
        // yet. It retries getLocation() after the permission and GPS checks instead of using the
        // map centre.
        btnConfirmLocation.setOnClickListener {
            try {
                if (mMap != null) {
                    if (mMap.cameraPosition.target.latitude == 0.0) {
                        if (ActivityCompat.checkSelfPermission(
                                requireActivity(),
                                getPermit()[0]
                            ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                                requireActivity(),
                                getPermit()[1]
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            if (statusCheck()) {
                                getLocation()
                            } else {
                                showGPSDialog()
                            }
                        } else {
                            requestpermission()
                        }
                    } else {
                        // Sends the camera centre as the pickup coordinates to
                        // getCustomerCurrentLocation, then requests the ride for this pickup.
                        val customerCurrentLocationRequest = RNGetPickupAddress()
                        customerCurrentLocationRequest.pickUpLatitude = mMap.cameraPosition.target.latitude
                        customerCurrentLocationRequest.pickUpLongitude = mMap.cameraPosition.target.longitude
                        getCustomerCurrentLocation(customerCurrentLocationRequest)
                        ConfirmRideClickListener(this@Home).onClick(it)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        llAnyPickupNote.setOnClickListener { startActivity(Intent(activity, AddPickupNoteActivity::class.java)) }

        // The activity's shared back arrow steps the stage back. From 1 it resets to stage 0, and
        // from 2 it returns to stage 1. Any other stage leaves the tap without effect.
        MainActivity.ivBack.setOnClickListener {
            if (currentPopUp == 1) {
                if (activity is MainActivity) {
                    val mainActivity = activity as MainActivity
                    val navHeader = mainActivity.findViewById<TextView>(R.id.icon_text)
                    navHeader.text = getResources().getString(R.string.book_ride)
                }
                // Returning to stage 0 resets the trip to one-way and restores the payment default
                // from entry 1 of the payment list. Any exception while reading that entry is
                // swallowed so the rest of the reset still runs.
                setMapMarker("")
                currentPopUp = 0
                setOneWayTrip(true)
                try {
                    if (selectPaymentMethodList.isNotEmpty()) {
                        setHahaMoneyWalletAmount(selectPaymentMethodList[1].walletAmount)
                        txSelectPaymentMethod.text = selectPaymentMethodList[1].paymentName
                        selectedPaymentMethod = selectPaymentMethodList[1].id
                    }
                } catch (e: Exception) {

                }
                // An applied coupon is dropped so a fresh booking starts without a discount.
                if (appliedCoupon != null && isCouponApplied)
                    removeCoupon()
                mMap.clear()
                if (mLastLocation != null) {
                    mMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(mLastLocation!!.latitude, mLastLocation!!.longitude), 16f
                        )
                    )
                }
                if (mCurrLocationMarker != null)
                    mCurrLocationMarker!!.remove()
                // Clearing Keys.isPolyline records that no route is drawn any more. The drawer is
                // then unlocked and the back arrow hidden.
                HaHaCarsApplication.setBoolean(requireActivity(), Keys.isPolyline, false)
                llBottom.visibility = View.GONE
                MainActivity.toggle.setDrawerIndicatorEnabled(true)
                MainActivity.ivBack.visibility = View.GONE
                llAddStop.visibility = View.VISIBLE
                MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            } else if (currentPopUp == 2) {
                setMapMarker("")
                if (mCurrLocationMarker != null)
                    mCurrLocationMarker!!.remove()
                if (activity is MainActivity) {
                    val mainActivity = activity as MainActivity
                    val navHeader = mainActivity.findViewById<TextView>(R.id.icon_text)
                    navHeader.text = getResources().getString(R.string.book_ride)
                }
                // Stage 1 redraws the route from the stops saved under Keys.places and shows the
                // bottom sheet again. The drawer is locked closed so only the back arrow can leave
                // this stage.
                currentPopUp = 1

                if (this@Home::mMap.isInitialized) {
                    this@Home.mMap.clear()
                }
                llAddStop.visibility = View.GONE
                // A TypeToken is needed because generic list types are erased at runtime, and
                // without it Gson would not know the element type is AddStopPlace.
                val listType: Type = object : TypeToken<ArrayList<AddStopPlace?>?>() {}.type
                val placeList: ArrayList<AddStopPlace> = Gson().fromJson(HaHaCarsApplication.getString(
                        requireActivity(), Keys.places), listType)
                showPolylineOnMap(placeList)
                llBottom.visibility = View.VISIBLE
                llConfirmPickup.visibility = View.GONE
                ivSelectLocation.visibility = View.GONE
                MainActivity.toggle.setDrawerIndicatorEnabled(false);
                MainActivity.ivBack.visibility = View.VISIBLE
                MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }

        }

        // The coupon label opens ApplyCouponActivity only while no coupon is applied and a vehicle
        // type is chosen. The vehicle type id and current fare are passed along so the coupon can
        // be checked against them.
        requireView().findViewById<TextView>(R.id.tv_coupon_name).setOnClickListener {
            if (!isCouponApplied) {
                if (getSelectedVehicleType() > 0) {
                    val intent = Intent(getActivity(), ApplyCouponActivity::class.java)
                    intent.putExtra("vehicleTypeId", getSelectedVehicleType())
                    intent.putExtra("price", getSelectedFarePrice())
                    startActivityForResult(intent, Keys.APPLY_COUPON)
                } else {
                    Utils.showAlert(activity, getString(R.string.select_vehicle_message), true)
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.iv_delete_coupon).setOnClickListener {
            removeCoupon()
        }

    }

    /**
     * Reports only whether the GPS provider is enabled. Network-based location is not considered,
     * so a device with GPS off fails this check.
     */
    private fun statusCheck(): Boolean {
        val manager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /*
     * Keeps the rider's home map screen in step with the rider's current trip. Most of the work
     * happens in onResume. It reloads rider ratings and registers local broadcast receivers for trip
     * events. It then rebuilds the screen from trip JSON and stop lists saved in the app's
     * preferences, choosing header text, panels, markers and the route by the saved trip status.
     * onPause and onDestroy unregister the receivers. Screen-wide state lives in the companion object
     * (currentPopUp, isTripOnGoing, tripAccepted, tripId), so every instance of the fragment reads and
     * writes the same values.
     */

    /**
     * Rebuilds the whole home screen every time the fragment returns to the foreground, because
     * trip state can change while the fragment is away. The order is: refresh ratings, listen for
     * broadcasts, reset the map, reconnect location, then restore the popup from saved
     * preferences.
     */
    override fun onResume() {
        super.onResume()
        // Hides any progress dialog left open from before the pause, but only if the loader
        // exists.
        if (this::dialogLoader.isInitialized) {
            dialogLoader.hideProgressDialog()
        }
        // apiManger is read without an isInitialized check, so it must be assigned before the
        // first onResume.
        apiManger.getRiderRatings()
        // checkOnGoingTrip runs before the receivers below are registered.
        checkOnGoingTrip()
        // LocalBroadcastManager delivers only inside this process. Each action string here must
        // match the sender's string exactly, including case, as with "OUT_STATION".
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            tripAvialableReceiver, IntentFilter("driver_accept"))
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            driverNotFoundReceiver, IntentFilter("driver_not_found"))
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            tripAddedReceiver, IntentFilter("trip_running"))
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            endTripReceiver, IntentFilter("trip_cancel"))
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            onGoingTripReceiver, IntentFilter("on_going_trip"))
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            liveData, IntentFilter("live_driver_location"))
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            outStationReceiver, IntentFilter("OUT_STATION"))
        // The map arrives asynchronously through onMapReady, so the first resume can come before
        // mMap is set. In popup state 0 the map is cleared and clickable; in any other state it
        // keeps its overlays and ignores taps.
        if (this::mMap.isInitialized) {
            if (currentPopUp == 0) {
                mMap.clear()
            }
            mapFragment.view!!.isClickable = currentPopUp == 0
        }
        // Formats the rating to two decimals: 4.5 becomes "4.50" and 4.0 becomes "4.00"; zero
        // skips formatting and shows "0.0".
        if (driverRatings == 0.0) {
            ratingBar.setStar(0f)
            txRating.text = "0.0"
        } else {
            ratingBar.setStar(driverRatings.toFloat())
            txRating.text = DecimalFormat("#0.00").format(driverRatings)
        }
        // Builds a new client both when none exists yet and when the existing one is disconnected.
        if (this::mGoogleApiClient.isInitialized) {
            if (!mGoogleApiClient.isConnected) {
                buildGoogleApiClient()
            }
        } else {
            buildGoogleApiClient()
        }
        // A ride cancelled after pickup: go back to the booking screen with the saved stops
        if (HaHaCarsApplication.getBoolean(requireActivity(), Keys.pickup) && HaHaCarsApplication.getBoolean(requireActivity(), Keys.cancelRide)) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Both flags are cleared first so this restore runs only once per cancellation.
            HaHaCarsApplication.setBoolean(requireActivity(), Keys.pickup, false)
            HaHaCarsApplication.setBoolean(requireActivity(), Keys.cancelRide, false)
            // Popup state 1 makes the later branch keep the add-stop panel hidden.
            currentPopUp = 1
            if (activity is MainActivity) {
                (activity as MainActivity).findViewById<TextView>(R.id.icon_text).text =
                    resources.getString(R.string.book_ride)
            }
            llPickUp.visibility = View.GONE
            if (this::mMap.isInitialized)
                mMap.clear()
            llAddStop.visibility = View.GONE
            // A TypeToken keeps the generic element type, so Gson builds AddStopPlace objects
            // instead of plain maps.
            val type: Type = object : TypeToken<java.util.ArrayList<AddStopPlace?>?>() {}.type
            val gson = Gson()
            list = gson.fromJson(
                HaHaCarsApplication.getString(
                    requireActivity(), Keys.places
                ), type
            )
            showPolylineOnMap(list)
            llBottom.visibility = View.VISIBLE
            // These are static members of MainActivity: the back arrow replaces the drawer icon
            // while the booking panel is shown.
            MainActivity.toggle.isDrawerIndicatorEnabled = false
            MainActivity.ivBack.visibility = View.VISIBLE
            llAddStop.visibility = View.GONE
        } else {
            // Only popup states 0 and 1 are restored here; any higher state keeps whatever the
            // screen already shows.
            if (currentPopUp <= 1) {
                // Restore the state of a trip that was saved while the screen was away
                if (HaHaCarsApplication.getString(requireActivity(), "on_going_trip_data") != "") {
                    try {
                        val widgetData = HaHaCarsApplication.getString(requireActivity(), "on_going_trip_data")
                        onGoingTrip = Gson().fromJson(
                            widgetData,
                            TripAvilable::class.java
                        )
                        // Takes the status of the first trip whose riderId matches the signed-in
                        // user. If no trip matches, indexing [0] throws, and the catch below logs
                        // it and skips the rest of the restoration.
                        val status = onGoingTrip.data!!.trips!!
                            .filter { tripStatus -> tripStatus.riderId == LoadTables.getUserId() }[0].status
                        ivEmergencyBtn.visibility = View.VISIBLE
                        // isPool equal to 1 shows the sharing label; any other value hides it.
                        if (onGoingTrip.data!!.isPool == 1) {
                            txSharing.visibility = View.VISIBLE
                        } else {
                            txSharing.visibility = View.GONE
                        }
                        // Each saved status selects a screen: 2 and 3 reset to booking, 1 shows
                        // the arriving driver, 0 reopens the search popup, and 4 shows the running
                        // trip.
                        when (status) {
                            // Releases the keep-screen-on flag and puts the book-ride text back in
                            // the activity header.
                            2, 3 -> {
                                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                                if (activity is MainActivity) {
                                    (activity as MainActivity).findViewById<TextView>(R.id.icon_text).text =
                                        resources.getString(R.string.book_ride)
                                }
                            }
                            // Marks the trip as accepted in the shared companion state, hides the
                            // booking panel, and draws the route and driver marker at the saved
                            // driver position.
                            1 -> {
                                tripAccepted = 1
                                if (onGoingTrip.data != null) {
                                    val lat = onGoingTrip.data!!.driver!!.lat
                                    val lng = onGoingTrip.data!!.driver!!.lng
                                    llBottom.visibility = View.GONE

                                    // Reloads the stops only when the preference holds text;
                                    // otherwise the route uses the list already in memory.
                                    if (!TextUtils.isEmpty(
                                            HaHaCarsApplication.getString(activity!!, Keys.places)
                                        )
                                    ) {

                                        val type: Type = object : TypeToken<java.util.ArrayList<AddStopPlace?>?>() {}.type
                                        val gson = Gson()
                                        list = gson.fromJson(
                                            HaHaCarsApplication.getString(
                                                requireActivity(), Keys.places
                                            ), type
                                        )

                                    }
                                    // The route and marker need a ready map; without one, only the
                                    // panels and text are updated.
                                    if (this::mMap.isInitialized) {
                                        showPolylineOnMapSocket(list)

                                        // A non-empty mapMarker goes through createMapMarker;
                                        // otherwise a default car icon is placed and the camera
                                        // jumps to the driver without animation.
                                        if (!TextUtils.isEmpty(mapMarker)) {
                                            createMapMarker(mapMarker, lat!!, lng!!)
                                        } else {
                                            val latLng = LatLng(lat!!, lng!!)
                                            markerOptions = MarkerOptions()
                                            markerOptions.position(latLng)
                                            System.gc()
                                            markerOptions.icon(
                                                BitmapDescriptorFactory.fromResource(
                                                    R.drawable.ic_car_marker
                                                )
                                            )
                                            // The old marker is removed first so the map never
                                            // shows two driver markers.
                                            mCurrLocationMarker.let {
                                                it?.remove()
                                            }
                                            mCurrLocationMarker = mMap.addMarker(markerOptions)
                                            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
                                        }
                                    }
                                    // Setting popup state 5 here also makes the trip_data block
                                    // further down run during this same call.
                                    currentPopUp = 5
                                    if (activity is MainActivity) {
                                        (activity as MainActivity).findViewById<TextView>(R.id.icon_text).text =
                                            resources.getString(R.string.pick_up_arriving)
                                    }
                                    llAddStop.visibility = View.GONE
                                    llPickUp.visibility = View.VISIBLE
                                    imageLoader.displayImage(
                                        onGoingTrip.data!!.driver!!.driverDocument!!.profilePicture,
                                        ivDriver,
                                        options
                                    )

                                    tvDriverContactNumber = onGoingTrip.data!!.driver!!.mobileNumber.toString()
                                    // A missing driver rating is stored as 0.0, which the check
                                    // below shows as zero stars.
                                    if (onGoingTrip.data!!.driverRating != null) {
                                        driverRatings = onGoingTrip.data!!.driverRating!!.toDouble()
                                    } else {
                                        driverRatings = 0.0
                                    }
                                    if (driverRatings == 0.0) {
                                        ratingBar.setStar(0f)
                                        txRating.text = "0.0"
                                    } else {
                                        ratingBar.setStar(driverRatings.toFloat())
                                        txRating.text =
                                            DecimalFormat("#0.00").format(driverRatings)
                                    }
                                    txDriverName.text =
                                        onGoingTrip.data!!.driver!!.firstName + " " + onGoingTrip.data!!.driver!!.lastName
                                    // Joins make, model and vehicle number with single spaces, for
                                    // example make A, model B and number C give "A B C".
                                    txVehicleDetail.text = onGoingTrip.data!!.driver!!.vehicle!!.make!!.name +
                                            " " + onGoingTrip.data!!.driver!!.vehicle!!.vehicleModel!!.name +
                                            " " + onGoingTrip.data!!.driver!!.vehicle!!.vehicleNumber

                                    llTxPickUp.visibility = View.VISIBLE
                                    ivDriverCall.visibility = View.VISIBLE
                                    // Keeps only trips where both rider.id and riderId equal the
                                    // current user. A rider with a null rider object throws inside
                                    // the filter and lands in the catch.
                                    val verificationNo =
                                        onGoingTrip.data!!.trips!!.filter { tripList -> tripList.rider!!.id == LoadTables.getUserId() }
                                            .filter { tripStatus ->
                                                tripStatus.riderId == LoadTables.getUserId()
                                            }
                                    // The OTP text is left unchanged when the trip carries no OTP;
                                    // a present value goes through toInt so it shows as an integer
                                    // string.
                                    if (verificationNo[0].otp != null) {
                                        txVerificationNo.text = verificationNo[0].otp!!.toInt().toString()
                                    }

                                    // Re-enables the navigation drawer, because booking mode had
                                    // swapped it for a back arrow.
                                    MainActivity.toggle.isDrawerIndicatorEnabled = true
                                    MainActivity.ivBack.visibility = View.GONE
                                    MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                                }
                            }
                            0 -> {
                                // Reopens the searching-driver popup through timePopUp with the
                                // argument 1.
                                timePopUp(activity!!.resources.getString(R.string.searching_driver), 1)
                            }
                            // Shows the started trip: keeps the screen on, sets isTripOnGoing and
                            // popup state 5, and hides the OTP, note, pick-up text and call
                            // button, which only apply before pickup.
                            4 -> {
                                if (onGoingTrip.data != null) {
                                    llAddStop.visibility = View.GONE
                                    imageLoader.displayImage(
                                        onGoingTrip.data!!.driver!!.driverDocument!!.profilePicture,
                                        ivDriver,
                                        options
                                    )
                                    activity?.window?.addFlags(
                                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                    )
                                    isTripOnGoing = 1
                                    currentPopUp = 5
                                    if (activity is MainActivity) {
                                        (activity as MainActivity).findViewById<TextView>(R.id.icon_text).text =
                                            resources.getString(R.string.trip_started)
                                    }
                                    // Draws the route from the list as currently held; unlike
                                    // branch 1, this branch does not reload Keys.places.
                                    showPolylineOnMapSocket(list)
                                    MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                                    MainActivity.toggle.isDrawerIndicatorEnabled = true
                                    MainActivity.ivBack.visibility = View.GONE
                                    tvDriverContactNumber = onGoingTrip.data!!.driver!!.mobileNumber.toString()
                                    if (onGoingTrip.data!!.driverRating != null) {
                                        driverRatings = onGoingTrip.data!!.driverRating!!.toDouble()
                                    } else {
                                        driverRatings = 0.0
                                    }
                                    if (driverRatings == 0.0) {
                                        ratingBar.setStar(0f)
                                        txRating.text = "0.0"
                                    } else {
                                        ratingBar.setStar(driverRatings.toFloat())
                                        txRating.text =
                                            DecimalFormat("#0.00").format(driverRatings)
                                    }
                                    txDriverName.text =
                                        onGoingTrip.data!!.driver!!.firstName + " " + onGoingTrip.data!!.driver!!.lastName
                                    txVehicleDetail.text = onGoingTrip.data!!.driver!!.vehicle!!.make!!.name +
                                            " " + onGoingTrip.data!!.driver!!.vehicle!!.vehicleModel!!.name +
                                            " " + onGoingTrip.data!!.driver!!.vehicle!!.vehicleNumber
                                    llOtp.visibility = View.GONE
                                    txNote.visibility = View.GONE
                                    llTxPickUp.visibility = View.GONE
                                    ivDriverCall.visibility = View.GONE
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                } else {
                    // With no saved trip, the screen goes back to the plain booking header and the
                    // display may turn off again.
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    if (activity is MainActivity) {
                        (activity as MainActivity).findViewById<TextView>(R.id.icon_text).text =
                            resources.getString(R.string.book_ride)
                    }
                }
                // Both branches restore the driver panel from "trip_data" when in popup state 5.
                // The isPolyline flag only decides whether the add-stop visibility and the camera
                // recentring in the else branch also run.
                if (HaHaCarsApplication.getBoolean(activity!!, Keys.isPolyline)) {
                    // Popup state 5 can have been set moments earlier by status branch 1 or 4, so
                    // this block often runs right after that restoration.
                    if (currentPopUp == 5 && HaHaCarsApplication.getString(activity!!, "trip_data").isNotEmpty()) {
                        val gson = Gson()
                        val widgetData = HaHaCarsApplication.getString(activity!!, "trip_data")
                        if (widgetData.isNotEmpty()) {
                            val tripAvialable = gson.fromJson(widgetData, TripAvilable::class.java)
                            val tripData = tripAvialable.data!!.trips!!
                            val tripStatus = tripData.filter { userID ->
                                userID.rider!!.id == LoadTables
                                    .getUserId()
                            }
                            // The shared tripId takes the id of the rider's first matching trip;
                            // this indexing is outside the try block.
                            tripId = tripStatus[0].id!!
                            // The pick-up panel and emergency button appear only when exactly one
                            // trip in the data belongs to this rider.
                            if (tripStatus.size == 1) {
                                llAddStop.visibility = View.GONE
                                llPickUp.visibility = View.VISIBLE
                                ivEmergencyBtn.visibility = View.VISIBLE
                            }
                            // Guards against an ivDriver that has not been set yet, before loading
                            // the driver photo into it.
                            if (this::ivDriver.isInitialized) {
                                imageLoader.displayImage(
                                    tripAvialable.data!!.driver!!.driverDocument!!.profilePicture,
                                    ivDriver,
                                    options
                                )
                            }
                            tvDriverContactNumber = tripAvialable.data!!.driver!!.mobileNumber.toString()
                            if (tripAvialable.data!!.driverRating != null) {
                                driverRatings = tripAvialable.data!!.driverRating!!.toDouble()
                            } else {
                                driverRatings = 0.0
                            }
                            if (driverRatings == 0.0) {
                                ratingBar.setStar(0f)
                                txRating.text = "0.0"
                            } else {
                                ratingBar.setStar(driverRatings.toFloat())
                                txRating.text =
                                    DecimalFormat("#0.00").format(driverRatings)
                            }
                            txDriverName.text =
                                tripAvialable.data!!.driver!!.firstName + " " + tripAvialable.data!!.driver!!.lastName

                            txVehicleDetail.text = tripAvialable.data!!.driver!!.vehicle!!.make!!.name +
                                    " " + tripAvialable.data!!.driver!!.vehicle!!.vehicleModel!!.name +
                                    " " + tripAvialable.data!!.driver!!.vehicle!!.vehicleNumber
                            // Uses the same double filter as before: the OTP comes from the first
                            // trip where both rider.id and riderId match the user.
                            val verificationNo = tripAvialable.data!!.trips!!.filter { userID ->
                                userID.rider!!.id == LoadTables
                                    .getUserId()
                            }
                                .filter { tripStatus ->
                                    tripStatus.riderId == LoadTables
                                        .getUserId()
                                }
                            if (verificationNo[0].otp != null) {
                                txVerificationNo.text = verificationNo[0].otp!!.toInt().toString()
                            }
                        }
                    }
                } else {
                    // Same restoration as the isPolyline branch, applied when the flag is off.
                    if (currentPopUp == 5) {
                        if (HaHaCarsApplication.getString(activity!!, "trip_data").isNotEmpty()) {
                            val gson = Gson()
                            val tripAvialable = gson.fromJson(
                                HaHaCarsApplication.getString(
                                    activity!!,
                                    "trip_data"
                                ), TripAvilable::class.java
                            )
                            val tripData = tripAvialable.data!!.trips!!
                            val tripStatus = tripData.filter { userID ->
                                userID.rider!!.id == LoadTables
                                    .getUserId()
                            }
                            tripId = tripStatus[0].id!!
                            if (tripStatus.size == 1) {
                                llAddStop.visibility = View.GONE
                                llPickUp.visibility = View.VISIBLE
                                ivEmergencyBtn.visibility = View.VISIBLE
                            }
                            if (this::ivDriver.isInitialized) {
                                imageLoader.displayImage(
                                    tripAvialable.data!!.driver!!.driverDocument!!.profilePicture,
                                    ivDriver,
                                    options
                                )
                            }
                            tvDriverContactNumber = tripAvialable.data!!.driver!!.mobileNumber.toString()
                            if (tripAvialable.data!!.driverRating != null) {
                                driverRatings = tripAvialable.data!!.driverRating!!.toDouble()
                            } else {
                                driverRatings = 0.0
                            }
                            if (driverRatings == 0.0) {
                                ratingBar.setStar(0f)
                                txRating.text = "0.0"
                            } else {
                                ratingBar.setStar(driverRatings.toFloat())
                                txRating.text =
                                    DecimalFormat("#0.00").format(driverRatings)
                            }
                            txDriverName.text =
                                tripAvialable.data!!.driver!!.firstName + " " + tripAvialable.data!!.driver!!.lastName

                            txVehicleDetail.text = tripAvialable.data!!.driver!!.vehicle!!.make!!.name +
                                    " " + tripAvialable.data!!.driver!!.vehicle!!.vehicleModel!!.name +
                                    " " + tripAvialable.data!!.driver!!.vehicle!!.vehicleNumber
                            val verificationNo = tripAvialable.data!!.trips!!.filter { userID ->
                                userID.rider!!.id == LoadTables
                                    .getUserId()
                            }
                                .filter { tripStatus ->
                                    tripStatus.riderId == LoadTables
                                        .getUserId()
                                }
                            if (verificationNo[0].otp != null) {
                                txVerificationNo.text = verificationNo[0].otp!!.toInt().toString()
                            }
                        }
                    } else {
                        // Reached only in popup state 0 or 1: state 1 keeps the add-stop panel
                        // hidden, and state 0 shows it.
                        if (currentPopUp == 1) {
                            llAddStop.visibility = View.GONE
                        } else {
                            llAddStop.visibility = View.VISIBLE
                        }
                    }
                    // Needs both a known location and a ready map; if either is missing, the
                    // camera stays where it was.
                    if (mLastLocation != null) {
                        if (this::mMap.isInitialized) {
                            // Looks up the address for the last fix and publishes the location
                            // through HaHaCarsApplication.
                            getAddressFromLatLong(mLastLocation!!.latitude, mLastLocation!!.longitude)

                            HaHaCarsApplication.setCurrentLocation(mLastLocation)

                            val latlng = LatLng(mLastLocation!!.latitude, mLastLocation!!.longitude)
                            // Only removes the old marker; no new marker is added here, and the
                            // user's position is shown by the camera move alone.
                            mCurrLocationMarker.let { it?.remove() }

                            // Zoom level 16 frames the surrounding streets, and the camera
                            // animates instead of jumping.
                            val update = CameraUpdateFactory.newLatLngZoom(latlng, 16f)
                            mMap.animateCamera(update)
                        }
                    }
                }
            }
        }
    }

    /**
     * Unregisters all seven receivers. LocalBroadcastManager ignores a receiver that is no longer
     * registered, so repeating the calls already made in onPause has no effect.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(tripAvialableReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(driverNotFoundReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(tripAddedReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(endTripReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(onGoingTripReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(liveData)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(outStationReceiver)
    }

    /**
     * Stops trip event delivery while the fragment is in the background. onResume registers the
     * receivers again and re-reads the saved trip state to catch up on anything missed.
     */
    override fun onPause() {
        super.onPause()
        isPaused = true
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(tripAvialableReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(driverNotFoundReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(tripAddedReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(endTripReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(onGoingTripReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(liveData)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(outStationReceiver)
    }

    /*
     * Runs the outstation trip scheduling step: a bottom sheet where the rider picks one-way or round
     * trip, a start date and time and, for round trips, a return date and time. The fields of Home
     * carry the coordinates, the chosen times and the trip type between the popup, its listeners and
     * the picker methods. Toggling the trip type or failing a check on Continue empties the shared
     * vehicle list and refreshes its adapter. When every check passes, the schedule strings are
     * written into the caller's trip JSON, which is converted to a Gson object and handed to
     * getOutstationRideVehicleList.
     */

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
                    if(TimeUnit.MILLISECONDS.toMinutes(cal.timeInMillis - Calendar.getInstance().timeInMillis) < 20) {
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

    /*
     * Loads the outstation vehicle types for a ride request and fills the fragment's vehicle list from
     * the server reply. getOutstationRideVehicleList adds the current distance to the request, sends
     * it with the saved token, and on success rebuilds outStationVehicleList before telling
     * outStationVehicleListAdapter the trip mode and refreshing it. dialogLoader spans the whole
     * request: it is shown before the call and hidden on every reply or failure. The view fields hold
     * the selected-vehicle and fare-breakdown widgets.
     */

    /**
     * With no network it only shows a toast. Otherwise the reply replaces the list only when
     * status is true and the vehicles array is non-empty. An empty array or a false status leaves
     * the previous vehicles on screen.
     */
    private fun getOutstationRideVehicleList(reqObj: JsonObject) {
        if (Utils.isNetworkAvailable(activity)) {
            dialogLoader.showProgressDialog()

            val retroInterface = RetrofitExtra.getRetroAuthInstance("").create(RetrofitService::class.java)
            // apply adds distanceInMeter to the caller's own reqObj and replaces any earlier value
            // under that key. The token is read under the key "token", and activity!! throws if
            // the fragment is detached.
            val call = retroInterface.getOutStationList(HaHaCarsApplication.getString(activity!!, "token"), reqObj.apply { addProperty("distanceInMeter",distance) })

            call.enqueue(object : Callback<JsonObject> {
                // A transport failure only logs and hides the dialog, so the user sees no message.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    t.printStackTrace()
                    dialogLoader.hideProgressDialog()
                }

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                    if (response.body() != null) {
                        Log.e("Resp", "onResponse: " + response.body())
                        // Re-parses the Gson body as org.json so the fields can be read with
                        // getBoolean and getJSONArray.
                        val jsonObject = JSONObject(response.body().toString())
                        if (jsonObject.getBoolean("status")) {
                            val dataObj = jsonObject.getJSONObject("data")
                            val vehicles = dataObj.getJSONArray("vehicles")
                            if (vehicles.length() > 0) {
                                // Clearing first keeps vehicles from an earlier load from piling
                                // up alongside the new ones.
                                outStationVehicleList.clear()
                                for (i in 0 until vehicles.length()) {
                                    val vehicleObj = vehicles.getJSONObject(i)
                                    val outStationVehicleModel = OutStationVehicleModel()
                                    outStationVehicleModel.id = vehicleObj.getInt("vehicleTypeID")
                                    outStationVehicleModel.vehicleName =
                                            vehicleObj.getString("vehicleTypeName")
                                    outStationVehicleModel.vehicleImage = vehicleObj.getString("vehicleImage")
                                    outStationVehicleModel.vehicleFarePrice = vehicleObj.getString("price")
                                    // kmPrice is optional and becomes an empty string when absent.
                                    // The other fields use get*, which throws if the key is
                                    // missing.
                                    outStationVehicleModel.kmPrice = vehicleObj.optString("kmPrice")

                                    outStationVehicleList.add(outStationVehicleModel)
                                }
                                // The mode is set before notifyDataSetChanged so the redraw uses
                                // it.
                                outStationVehicleListAdapter.setOneWayTrip(isOneWayTrip)
                                outStationVehicleListAdapter.notifyDataSetChanged()

                            }
                        }
                    } else {
                        // A non-2xx reply has no body. An alert appears only when the error JSON
                        // contains Keys.msg, and any parse or read error is just printed.
                        if (response.errorBody() != null) {
                            try {
                                val jObjError = JSONObject(response.errorBody()!!.string())
                                if (Utils.contains(jObjError, Keys.msg))
                                    Utils.showAlert(activity!!, jObjError.optString(Keys.msg), true)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    // Runs after both the success and error branches, so the dialog closes
                    // whatever the reply held.
                    dialogLoader.hideProgressDialog()

                }
            })
        } else {
            // No request is made and the progress dialog is never shown on this path.
            Toast.makeText(activity, activity!!.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /*
     * Builds and drives the confirmation bottom sheet for a scheduled ride inside the home fragment.
     * selectedScheduleRide inflates the sheet, binds its views to fragment fields, and fills in the
     * pickup and drop addresses, the chosen date and time and a rounded distance. It also wires a fare
     * toggle and a continue button. On continue, the caller's trip JSON gets the schedule, an optional
     * return date and the vehicle id, and is sent as a REQUEST_TRIP message over the application's web
     * socket. Coordinates, addresses, the trip-type flag and the server date and time strings are
     * shared fragment state that must be set before the sheet is shown.
     */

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
            override fun onClick(v: View?) {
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
            override fun onClick(v: View?) {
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
            override fun onClick(v: View?) {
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

    /*
     * Shows the fare breakdown for a chosen out-station vehicle in a map-based fragment. The caller's
     * JSON request is tagged with the trip type and the distance, then sent through Retrofit with the
     * stored token. The response's vehicle object supplies the image, the name and every price label.
     * Each price string gets ".00" appended when it has no decimal point. It is then parsed and
     * summed, so the estimated fare shows the base price plus taxes, allowances and booking fees.
     * distance and isOneWayTrip are read when the request is sent, and the lateinit labels must be
     * bound before a response arrives.
     */

    // Requests the selected out-station vehicle and fills the fare labels from the response
    private fun getSelectedVehicleAPI(reqObj: JsonObject) {
        // The network check comes first, so when offline the request object is left unchanged and
        // only the toast in the else branch runs.
        if (Utils.isNetworkAvailable(activity)) {
            val service = RetrofitExtra.getRetroAuthInstance("").create(RetrofitService::class.java)
            // The stored token is passed on each call to selectOutStationVehicle; activity!! makes
            // this throw if the fragment is detached when it runs.
            val token = HaHaCarsApplication.getString(activity!!, "token")
            // reqObj is changed in place, so the caller's object gains roundTrip and
            // distanceInMeter. Calling again replaces those two properties rather than duplicating
            // them.
            if (isOneWayTrip)
                reqObj.addProperty("roundTrip", 0)
            else
                reqObj.addProperty("roundTrip", 1)
            reqObj.addProperty("distanceInMeter", distance)
            val call = service.selectOutStationVehicle(token, reqObj)
            // enqueue runs the call asynchronously, and Retrofit on Android delivers onFailure and
            // onResponse on the main thread, which is why the handlers can set view text directly.
            call.enqueue(object : Callback<JsonObject> {
                // Transport failures such as no connection or a timeout are only printed, and the
                // labels keep whatever they showed before.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    t.printStackTrace()
                }

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // A non-null body comes with a successful HTTP status. The Gson body is turned
                    // into a string and parsed again with org.json so the vehicle fields can be
                    // read with getString.
                    if (response.body() != null) {
                        Log.e("Resp", "onResponse: " + response.body().toString())
                        val obj = JSONObject(response.body().toString())
                        val status = obj.getBoolean("status")
                        // When status is false, nothing on screen changes.
                        if (status) {
                            val data = obj.getJSONObject("data")
                            val vehicle = data.getJSONObject("vehicle")

                            imageLoader.displayImage(vehicle.getString("vehicleImage"), ivSelectedVehicle, options)
                            txSelectedVehicleName.text = vehicle.getString("vehicleTypeName")

                            // fare holds the numeric base price. It stays 0.0 when price is absent
                            // or cannot be parsed, so the total then comes from the fees alone.
                            var fare = 0.0
                            if (Utils.contains(vehicle, "price")) {
                                // Only the presence of a dot is checked, so "1200" is displayed as
                                // "1200.00" while "1200.5" is shown as is.
                                val price = if (vehicle.getString("price").contains(".")) {
                                    vehicle.getString("price")
                                } else {
                                    vehicle.getString("price") + ".00"
                                }
                                // txFarePrice and txEstimatedFare show the base price only until
                                // the total is computed below, which overwrites both;
                                // txBaseFarePrice keeps the base price.
                                txFarePrice.text = "₹ $price"
                                txBaseFarePrice.text = "₹ $price"
                                txEstimatedFare.text = "₹ $price"
                                try {
                                    fare = price.toDouble()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                txFarePrice.text = "₹ 0.00"
                                txBaseFarePrice.text = "₹ 0.00"
                                txEstimatedFare.text = "₹ 0.00"
                            }

                            // Taxes, allowances and booking fees are all summed here
                            var taxesAndFees = 0.0
                            // Each fee block follows the same pattern as price: it formats the
                            // string for its own labels, then adds the parsed value to
                            // taxesAndFees. A value that fails to parse is still displayed but
                            // adds nothing to the sum.
                            if (Utils.contains(vehicle, "taxes")) {
                                val taxes = if (vehicle.getString("taxes").contains(".")) {
                                    vehicle.getString("taxes")
                                } else {
                                    vehicle.getString("taxes") + ".00"
                                }
                                // txTaxesAndFees first shows taxes alone and is replaced by the
                                // combined sum once all fees have been added.
                                txTaxesAndFees.text = "₹ $taxes"
                                txTaxes.text = "₹ $taxes"
                                try {
                                    taxesAndFees += taxes.toDouble()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                txTaxesAndFees.text = "₹ 0.00"
                                txTaxes.text = "₹ 0.00"
                            }

                            if (Utils.contains(vehicle, "driverAllowance")) {
                                val driverAllwnce = if (vehicle.getString("driverAllowance").contains(".")) {
                                    vehicle.getString("driverAllowance")
                                } else {
                                    vehicle.getString("driverAllowance") + ".00"
                                }
                                txDriverAllowance.text = "₹ $driverAllwnce"
                                // The message line reuses the same formatted amount, prefixed with
                                // a dash and the localized driver_allowance_price text.
                                txDriverAllowanceMsg.text = "- " + activity!!.resources.getString(R.string.driver_allowance_price) + " " + driverAllwnce
                                try {
                                    taxesAndFees += driverAllwnce.toDouble()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                txDriverAllowance.text = "₹ 0.00"
                                txDriverAllowanceMsg.text = "- " + activity!!.resources.getString(R.string.driver_allowance_price) + " 0.00"
                            }

                            if (Utils.contains(vehicle, "nightAllowance")) {
                                val nightAllwnce = if (vehicle.getString("nightAllowance").contains(".")) {
                                    vehicle.getString("nightAllowance")
                                } else {
                                    vehicle.getString("nightAllowance") + ".00"
                                }
                                txNightTimeAllowance.text = "₹ $nightAllwnce"
                                // The amount is labelled as a per-night rate, and it is added to
                                // taxesAndFees exactly once.
                                txNightTimeAllowanceMsg.text = "- " + activity!!.resources.getString(R.string.night_time_allowance_price) + " " + nightAllwnce + "/night"
                                try {
                                    taxesAndFees += nightAllwnce.toDouble()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                txNightTimeAllowance.text = "₹ 0.00"
                                txNightTimeAllowanceMsg.text = "- " + activity!!.resources.getString(R.string.night_time_allowance_price) + " 0.00/night"
                            }

                            if (Utils.contains(vehicle, "bookingFees")) {
                                val booking = if (vehicle.getString("bookingFees").contains(".")) {
                                    vehicle.getString("bookingFees")
                                } else {
                                    vehicle.getString("bookingFees") + ".00"
                                }
                                txBookingFees.text = "₹ $booking"
                                try {
                                    taxesAndFees += booking.toDouble()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                txBookingFees.text = "₹ 0.00"
                            }

                            // Extra-hour and extra-km prices are display-only: they build the
                            // descriptive lines but are never added to taxesAndFees or the total.
                            if (Utils.contains(vehicle, "extraHourPrice")) {
                                val kms = if (vehicle.getString("extraHourPrice").contains(".")) {
                                    vehicle.getString("extraHourPrice")
                                } else {
                                    vehicle.getString("extraHourPrice") + ".00"
                                }
                                txAdditionalHour.text = "- ₹ " + kms + "" + activity!!.resources.getString(R.string.additional_hours)
                            } else {
                                txAdditionalHour.text = "- ₹ 0.00" + activity!!.resources.getString(R.string.additional_hours)
                            }
                            if (Utils.contains(vehicle, "extraKmPrice")) {
                                val perKmPrice = if (vehicle.getString("extraKmPrice").contains(".")) {
                                    vehicle.getString("extraKmPrice")
                                } else {
                                    vehicle.getString("extraKmPrice") + ".00"
                                }
                                txAdditionalKms.text = "- ₹ " + perKmPrice + "" + activity!!.resources.getString(R.string.additional_kms)
                            } else {
                                txAdditionalKms.text = "- ₹ 0.00" + activity!!.resources.getString(R.string.additional_kms)
                            }

                            // Example: price "1200", taxes "60", driverAllowance "250.5", no
                            // nightAllowance and bookingFees "20" give fare 1200.0 and
                            // taxesAndFees 330.5. Both fare labels then show "₹ 1530.50" and the
                            // taxes label shows "₹ 330.50".
                            val fareTotal = fare + taxesAndFees
                            try {
                                // String.format rounds to two decimals using the default locale.
                                // If formatting throws, the catch falls back to the Double's plain
                                // toString.
                                txEstimatedFare.text = "₹ " + String.format("%.2f", fareTotal)
                                txFarePrice.text = "₹ " + String.format("%.2f", fareTotal)
                            } catch (e: java.lang.Exception) {
                                txEstimatedFare.text = "₹ $fareTotal"
                                txFarePrice.text = "₹ $fareTotal"
                            }
                            try {
                                txTaxesAndFees.text = "₹ " + String.format("%.2f", taxesAndFees)
                            } catch (e: java.lang.Exception) {
                                txTaxesAndFees.text = "₹ $taxesAndFees"
                            }
                            if (Utils.contains(vehicle, "totalKm")) {
                                val kms = if (vehicle.getString("totalKm").contains(".")) vehicle.getString("totalKm") else vehicle.getString("totalKm") + ".00"
                            }
                            if (Utils.contains(vehicle, "kmPrice")) {
                                val perKmPrice = if (vehicle.getString("kmPrice").contains(".")) vehicle.getString("kmPrice") else vehicle.getString("kmPrice") + ".00"
                            }
                        }
                    } else if (response.errorBody() != null) {
                        try {
                            val jsonObject = JSONObject(response.errorBody()!!.string())
                            if (jsonObject.has(Keys.Companion.msg)) {
                                if (!jsonObject.isNull(Keys.Companion.msg)) {

                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
        } else {
            // Without a network, the user gets only a short no_internet toast and no request is
            // sent.
            Toast.makeText(activity!!, activity!!.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /*
     * Runs the booking screen's pickers for seat count, pickup date and pickup time, and keeps their
     * choices in fields for later requests. The person sheet writes a two-digit count into txPersons.
     * The date picker stores the chosen day in selectedDate and serverDate. The time picker checks the
     * chosen time against selectedDate, stores it in serverTime and, for a round trip, works out the
     * return time from duration. selectedDate must be set before either picker opens, because both
     * read it with a non-null assertion.
     */

    private fun selectPersonsPopup() {
        val dialog = BottomSheetDialog(activity!!)
        val sheetView =
            (context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.item_confirm_seat_popup,
                null
            )

        val txOnePerson = sheetView.findViewById<TextView>(R.id.tx_one_person)
        val txTwoPerson = sheetView.findViewById<TextView>(R.id.tx_two_person)
        val btnSelect = sheetView.findViewById<Button>(R.id.btn_select)

        txOnePerson.setOnClickListener {
            selectedPerson = 1
            txOnePerson.background = ContextCompat.getDrawable(activity!!, R.drawable.bg_yellow_border)
            txTwoPerson.background =
                ContextCompat.getDrawable(activity!!, R.drawable.bg_transparent_border)
        }
        txTwoPerson.setOnClickListener {
            selectedPerson = 2
            txTwoPerson.background = ContextCompat.getDrawable(activity!!, R.drawable.bg_yellow_border)
            txOnePerson.background =
                ContextCompat.getDrawable(activity!!, R.drawable.bg_transparent_border)
        }

        btnSelect.setOnClickListener {
            txPersons.text = "0$selectedPerson"
            dialog.dismiss()
        }

        // Shows the current count as soon as the sheet opens, before any confirmation.
        txPersons.text = "0$selectedPerson"

        // Clicking the stored choice again restores its yellow highlight, so the sheet opens
        // showing the last selection.
        if (selectedPerson == 1) {
            txOnePerson.performClick()
        } else {
            txTwoPerson.performClick()
        }

        dialog.setContentView(sheetView)
        dialog.show()

    }

    private fun openDatePicker(tvDate: TextView) {
        val cal = Calendar.getInstance()

        // serverDate is set to today as soon as the picker opens, so it holds today even if the
        // dialog is dismissed.
        serverDate = SimpleDateFormat("MM-dd-yyyy").format(cal.time)

        val date =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                cal.set(Calendar.YEAR, year)
                cal.set(Calendar.MONTH, monthOfYear)
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                // selectedDate now points to this picker's own Calendar; each call makes a fresh
                // one, so later pickers don't change it.
                selectedDate = cal
                tvDate.text = getFormattedDate(cal)
                serverDate = SimpleDateFormat("MM-dd-yyyy").format(cal.time)
            }

        val datePickerDialog = DatePickerDialog(
            context!!, date, selectedDate!![Calendar.YEAR], selectedDate!![Calendar.MONTH],
            selectedDate!![Calendar.DAY_OF_MONTH]
        )
        // Subtracting a second keeps today selectable while blocking earlier days.
        datePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000
        datePickerDialog.show()
    }

    private fun openTimePicker(tvTime: TextView) {
        val cal = Calendar.getInstance()
        // serverTime is written with the 24-hour "HH" pattern; the PM text in tvTime adds 12 only
        // to an hour below 12, so "15:30:00" shown as "03:30 PM" opens at 15:30.
        if (!TextUtils.isEmpty(serverTime) && serverTime.contains(":")) {
            try {
                val hour = Integer.parseInt(serverTime.split(":").toTypedArray()[0])
                val minute = Integer.parseInt(serverTime.split(":").toTypedArray()[1])
                cal[Calendar.HOUR_OF_DAY] =
                    if (!TextUtils.isEmpty(tvTime.text.toString()) && tvTime.text.toString()
                            .contains("PM") && hour < 12
                    ) hour + 12 else hour
                cal[Calendar.MINUTE] = minute
            } catch (e: Exception) {
                e.printStackTrace()
                // Snap the minute back to a quarter hour, then move the time forward
                val min = cal[Calendar.MINUTE]
                if (min in 1..14) {
                    cal[Calendar.MINUTE] = 0
                    cal.add(Calendar.MINUTE, 30)
                } else if (min in 16..29) {
                    cal[Calendar.MINUTE] = 15
                    cal.add(Calendar.MINUTE, 30)
                } else if (min in 31..44) {
                    cal[Calendar.MINUTE] = 30
                    cal.add(Calendar.MINUTE, 30)
                } else if (min > 45) {
                    cal[Calendar.MINUTE] = 45
                    cal.add(Calendar.MINUTE, 45)
                }
            }
        } else {
            // Snap the minute back to a quarter hour, then move the time forward
            val min = cal[Calendar.MINUTE]
            if (min in 1..14) {
                cal[Calendar.MINUTE] = 0
                cal.add(Calendar.MINUTE, 30)
            } else if (min in 16..29) {
                cal[Calendar.MINUTE] =15
                cal.add(Calendar.MINUTE, 30)
            } else if (min in 31..44) {
                cal[Calendar.MINUTE] = 30
                cal.add(Calendar.MINUTE, 30)
            } else if (min > 45) {
                cal[Calendar.MINUTE] = 45
                cal.add(Calendar.MINUTE, 45)
            }
        }
        // The final true opens the dialog in 24-hour mode, starting at the hour and minute
        // prepared above.
        TimePickerDialog(
           context,
            TimePickerDialog.OnTimeSetListener { view, hour, minute ->
                val mCalc = Calendar.getInstance()
                val now = Calendar.getInstance()
                now.add(Calendar.MINUTE, 20)
                mCalc[Calendar.HOUR_OF_DAY] = hour
                mCalc[Calendar.MINUTE] = minute

                cal[Calendar.HOUR_OF_DAY] = hour
                cal[Calendar.MINUTE] = minute

                val time = SimpleDateFormat("hh:mm a").format(cal.time)
                val txtTime = SimpleDateFormat("hh:mm a").format(cal.time)
                // For today, the chosen time must be at least 20 minutes from now
                if (selectedDate!![Calendar.YEAR] == now[Calendar.YEAR]
                    && selectedDate!![Calendar.MONTH] == now[Calendar.MONTH]
                    && selectedDate!![Calendar.DAY_OF_MONTH] == now[Calendar.DAY_OF_MONTH]
                ) {
                    if (mCalc.timeInMillis < now.timeInMillis) {
                        Toast.makeText(
                            activity,
                            "Please select time after 20 minute of current time.",
                            Toast.LENGTH_LONG
                        ).show()
                        // A rejected time also empties the outstation vehicle list and refreshes
                        // its adapter if it was created, then leaves serverTime unchanged.
                        outStationVehicleList.clear()
                        if (::outStationVehicleListAdapter.isInitialized) {
                            outStationVehicleListAdapter.notifyDataSetChanged()
                        }
                        return@OnTimeSetListener
                    } else {
                        tvTime.text = txtTime
                    }
                } else {
                    tvTime.text = txtTime
                }
                // Stored on a 24-hour clock, the form tripSchedule sends to the server.
                serverTime = SimpleDateFormat("HH:mm:ss").format(cal.time)

                // For a round trip, duration is read as seconds and truncated to whole minutes and
                // added to the picked day and time; 5400 seconds added to 10:00 gives a return at 11:30.
                if (!isOneWayTrip) {
                    val selectedTime = Calendar.getInstance()
                    selectedTime.time = cal.time
                    selectedTime.set(selectedDate[Calendar.YEAR], selectedDate[Calendar.MONTH], selectedDate[Calendar.DAY_OF_MONTH])
                    selectedTime.add(Calendar.MINUTE, TimeUnit.SECONDS.toMinutes(duration.toLong()).toInt())
                    val txt = getFormattedDate(selectedTime)
                    returnTripDate = selectedTime
                    // Like serverTime, the return time is stored on a 24-hour clock.
                    returnTripServerTime = SimpleDateFormat("HH:mm:ss").format(selectedTime.time)
                    returnTripServerDate = SimpleDateFormat("MM-dd-yyyy").format(selectedTime.time)
                    tvReturnTime.text = SimpleDateFormat("hh:mm a").format(selectedTime.time)
                    // The return date label changes only when getFormattedDate reports "Tomorrow";
                    // otherwise it keeps its earlier text.
                    if (txt.equals("Tomorrow", ignoreCase = true)) {
                        tvReturnDate.text = "Tomorrow"
                    }
                }
            }, cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE], true
        ).show()
    }

    /*
     * Handles the return leg of a trip booking in a map-based home screen, where date and time pickers
     * check the chosen return moment against a start moment built from serverDate, serverTime and
     * selectedDate. A rejected pick shows a toast, empties outStationVehicleList and refreshes its
     * adapter when one exists. An accepted pick writes a display label into tvReturnDate or
     * tvReturnTime and a server string into returnTripServerDate or returnTripServerTime. The start
     * values must be set first, because while serverDate is empty every pick is accepted.
     * getFormattedDate supplies the date labels, and getCurrentAddress fills currentAddress by reverse
     * geocoding.
     */

    /**
     * Shows a date picker for the return day, seeded from returnTripDate, and validates the pick
     * in its listener.
     */
    private fun openReturnTripDatePicker(tvDate: TextView) {
        // Each opening gets a new calendar; the listener mutates it, and on acceptance this same
        // object becomes returnTripDate.
        val cal = Calendar.getInstance()
        val siteDate = SimpleDateFormat("MM-dd-yyyy")
        // Runs before any pick, so opening the dialog sets returnTripServerDate to today even if
        // the dialog is then dismissed.
        returnTripServerDate = siteDate.format(cal.time)
        val date = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
                cal[Calendar.YEAR] = year
                cal[Calendar.MONTH] = month
                cal[Calendar.DAY_OF_MONTH] = day
                // With no start date there is nothing to compare against, so the pick is accepted
                // directly.
                if (!TextUtils.isEmpty(serverDate)) {
                    // Both calendars begin at the current moment, so any field not overwritten
                    // below, seconds included, keeps its present value.
                    val startCal = Calendar.getInstance()
                    val returnCal = Calendar.getInstance()
                    startCal[Calendar.YEAR] = selectedDate[Calendar.YEAR]
                    startCal[Calendar.MONTH] = selectedDate[Calendar.MONTH]
                    startCal[Calendar.DAY_OF_MONTH] = selectedDate[Calendar.DAY_OF_MONTH]
                    // A missing or unparsable start time leaves the start hour and minute at the
                    // current clock time.
                    if (!TextUtils.isEmpty(serverTime) && serverTime.contains(":")) {
                        try {
                            var hour = serverTime.split(":").toTypedArray()[0].toInt()
                            // A 12-hour value with a PM label is shifted by 12; for example,
                            // "07:30" with label "07:30 PM" gives 19:30, while an hour of 12 or
                            // more is kept as it is.
                            hour = if (!TextUtils.isEmpty(tvTime.text.toString()) && tvTime.text.toString()
                                    .contains("PM") && hour < 12
                            ) {
                                hour + 12
                            } else {
                                hour
                            }
                            val minute = serverTime.split(":").toTypedArray()[1].toInt()
                            startCal[Calendar.HOUR_OF_DAY] = hour
                            startCal[Calendar.MINUTE] = minute
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    returnCal[Calendar.YEAR] = year
                    returnCal[Calendar.MONTH] = month
                    returnCal[Calendar.DAY_OF_MONTH] = day

                    // Because returnTripServerTime is stored in 24-hour form, the PM shift does
                    // not add 12 twice: "19:30:00" with label "07:30 PM" keeps hour 19.
                    if (!TextUtils.isEmpty(returnTripServerTime) && returnTripServerTime.contains(":")) {
                        try {
                            var hour = returnTripServerTime.split(":").toTypedArray()[0].toInt()
                            hour =
                                if (!TextUtils.isEmpty(tvReturnTime.text.toString()) && tvReturnTime.text.toString()
                                        .contains("PM") && hour < 12
                                ) {
                                    hour + 12
                                } else {
                                    hour
                                }
                            val minute = returnTripServerTime.split(":").toTypedArray()[1].toInt()
                            returnCal[Calendar.HOUR_OF_DAY] = hour
                            returnCal[Calendar.MINUTE] = minute
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // While tvReturnDate shows no text, the picked date is accepted without
                    // comparison.
                    if (!TextUtils.isEmpty(tvReturnDate.text.toString())) {
                        // Full timestamps are compared, so a return on the start day fails when
                        // the stored return time is earlier than the start time.
                        if (returnCal.timeInMillis < startCal.timeInMillis) {
                            Toast.makeText(
                                activity!!,
                                "Return date must be greater than start date",
                                Toast.LENGTH_SHORT
                            ).show()
                            // Returning here leaves returnTripDate and tvReturnDate unchanged,
                            // while returnTripServerDate keeps the today value written when the
                            // dialog opened.
                            outStationVehicleList.clear()
                            if (::outStationVehicleListAdapter.isInitialized) {
                                outStationVehicleListAdapter.notifyDataSetChanged()
                            }
                            return
                        }
                    }
                }
                // From here on, the time check reads the return day from this calendar.
                returnTripDate = cal
                // This local name shadows the selectedDate field within the listener.
                val selectedDate = getFormattedDate(cal)
                tvReturnDate.text = selectedDate
                val siteDate = SimpleDateFormat("MM-dd-yyyy")
                returnTripServerDate = siteDate.format(cal.time)
            }
        }
        val mDatePickerDialog = DatePickerDialog(
            context!!, date, returnTripDate[Calendar.YEAR], returnTripDate[Calendar.MONTH],
            returnTripDate[Calendar.DAY_OF_MONTH]
        )
        // Setting the minimum to one second before now keeps today selectable while earlier days
        // are disabled.
        mDatePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000
        mDatePickerDialog.show()
    }

    /**
     * Shows a 24-hour time picker for the return time, seeded from returnTripServerTime or from a
     * rounded-up current time, and checks the pick against the start moment and duration.
     */
    private fun openReturnTripTimePicker(tvTime: TextView) {
        val cal = Calendar.getInstance()
        if (!TextUtils.isEmpty(returnTripServerTime) && returnTripServerTime.contains(":")) {
            try {
                var hour = returnTripServerTime.split(":").toTypedArray()[0].toInt()
                val minute = returnTripServerTime.split(":").toTypedArray()[1].toInt()
                hour =
                    if (!TextUtils.isEmpty(tvReturnTime.text.toString()) && tvReturnTime.text.toString()
                            .contains("PM") && hour < 12
                    ) {
                        hour + 12
                    } else {
                        hour
                    }
                // A successful parse seeds the dialog with the stored return time.
                cal[Calendar.HOUR_OF_DAY] = hour
                cal[Calendar.MINUTE] = minute
            } catch (e: Exception) {
                // Only reached when parsing throws before cal is set, so the rounding starts from
                // the current time.
                e.printStackTrace()
                // Snap the current minute to a quarter hour and move the default time ahead
                val m = cal[Calendar.MINUTE]
                // For example, 10:07 becomes 10:30, 10:20 becomes 10:45, 10:40 becomes 11:00 and
                // 10:50 becomes 11:30; minutes of exactly 0, 15, 30 or 45 match no branch and stay
                // as they are.
                if (1 <= m && 14 >= m) {
                    cal[Calendar.MINUTE] = 0
                    cal.add(Calendar.MINUTE, 30)
                } else if (16 <= m && 29 >= m) {
                    cal[Calendar.MINUTE] = 15
                    cal.add(Calendar.MINUTE, 30)
                } else if (31 <= m && 44 >= m) {
                    cal[Calendar.MINUTE] = 30
                    cal.add(Calendar.MINUTE, 30)
                } else if (m > 45) {
                    cal[Calendar.MINUTE] = 45
                    cal.add(Calendar.MINUTE, 45)
                }
            }
        } else {
            // Snap the current minute to a quarter hour and move the default time ahead
            val m = cal[Calendar.MINUTE]
            // Same rounding as in the parse-failure path, used when no return time is stored yet.
            if (1 <= m && 14 >= m) {
                cal[Calendar.MINUTE] = 0
                cal.add(Calendar.MINUTE, 30)
            } else if (16 <= m && 29 >= m) {
                cal[Calendar.MINUTE] = 15
                cal.add(Calendar.MINUTE, 30)
            } else if (31 <= m && 44 >= m) {
                cal[Calendar.MINUTE] = 30
                cal.add(Calendar.MINUTE, 30)
            } else if (m > 45) {
                cal[Calendar.MINUTE] = 45
                cal.add(Calendar.MINUTE, 45)
            }
        }

        val mtimePicker = TimePickerDialog(
            context,
            object : TimePickerDialog.OnTimeSetListener {
                override fun onTimeSet(view: TimePicker?, h: Int, m: Int) {
                    // currentCal is the present moment, and curCal is today at the picked hour and
                    // minute.
                    val currentCal = Calendar.getInstance()
                    val curCal = Calendar.getInstance()
                    curCal[Calendar.HOUR_OF_DAY] = h
                    curCal[Calendar.MINUTE] = m
                    // Only cal's hour and minute feed the labels written at the end.
                    cal[Calendar.HOUR_OF_DAY] = h
                    cal[Calendar.MINUTE] = m
                    val startCal = Calendar.getInstance()
                    val returnCal = Calendar.getInstance()
                    // Without a start date, the pick is accepted unchecked.
                    if (!TextUtils.isEmpty(serverDate)) {
                        startCal[Calendar.YEAR] = selectedDate[Calendar.YEAR]
                        startCal[Calendar.MONTH] = selectedDate[Calendar.MONTH]
                        startCal[Calendar.DAY_OF_MONTH] = selectedDate[Calendar.DAY_OF_MONTH]
                        if (!TextUtils.isEmpty(serverTime) && serverTime.contains(":")) {
                            try {
                                var hour = serverTime.split(":").toTypedArray()[0].toInt()
                                val minute = serverTime.split(":").toTypedArray()[1].toInt()
                                // Here tvTime is this method's parameter, so the PM test reads the
                                // TextView passed in by the caller.
                                hour = if (!TextUtils.isEmpty(tvTime.text.toString()) && tvTime.text.toString()
                                        .contains("PM") && hour < 12
                                ) {
                                    hour + 12
                                } else {
                                    hour
                                }
                                startCal[Calendar.HOUR_OF_DAY] = hour
                                startCal[Calendar.MINUTE] = minute
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        // The return day comes from returnTripDate, so a date picked earlier is
                        // what gets checked; otherwise it still holds the day the field was
                        // initialized.
                        returnCal[Calendar.YEAR] = returnTripDate[Calendar.YEAR]
                        returnCal[Calendar.MONTH] = returnTripDate[Calendar.MONTH]
                        returnCal[Calendar.DAY_OF_MONTH] = returnTripDate[Calendar.DAY_OF_MONTH]
                        returnCal[Calendar.HOUR_OF_DAY] = h
                        returnCal[Calendar.MINUTE] = m

                        // The gap in seconds must reach duration minus 60; for example, with
                        // duration 5400 a gap of 1 hour 20 minutes (4800 s) is below 5340, so the
                        // pick is rejected.
                        if (TimeUnit.MILLISECONDS.toSeconds(returnCal.timeInMillis - startCal.timeInMillis) < duration - 60) {
                            val sec = duration % 60
                            // For example, 5400 s gives 90 minutes, which splits into 1 hour and
                            // 30 minutes, producing "Return time should be after 1 hour 30
                            // minute".
                            var min = duration / 60
                            var hour = 0
                            if (min >= 60) {
                                hour = min / 60
                                min %= 60
                            }
                            // When both hour and min are 0, no branch returns, and the
                            // start-before-return check below decides.
                            if (hour > 0) {
                                if (min > 0) {
                                    Toast.makeText(
                                        activity!!, "Return time should be after " + hour
                                                + " hour " + min
                                                + " minute", Toast.LENGTH_SHORT
                                    ).show()

                                    outStationVehicleList.clear()
                                    if (::outStationVehicleListAdapter.isInitialized) {
                                        outStationVehicleListAdapter.notifyDataSetChanged()
                                    }
                                } else {
                                    Toast.makeText(
                                        activity!!, "Return time should be after " + hour
                                                + " hour", Toast.LENGTH_SHORT
                                    ).show()

                                    outStationVehicleList.clear()
                                    if (::outStationVehicleListAdapter.isInitialized) {
                                        outStationVehicleListAdapter.notifyDataSetChanged()
                                    }
                                }
                                return
                            } else if (min > 0) {
                                Toast.makeText(
                                    activity!!, "Return time should be after " + min
                                            + " minute", Toast.LENGTH_SHORT
                                ).show()

                                outStationVehicleList.clear()
                                if (::outStationVehicleListAdapter.isInitialized) {
                                    outStationVehicleListAdapter.notifyDataSetChanged()
                                }
                                return
                            }
                        }

                        // Reached when the gap passes the duration test or when duration has no
                        // whole minutes to report.
                        if (returnCal.timeInMillis < startCal.timeInMillis) {
                            Toast.makeText(
                                activity!!,
                                "Return date must be greater than start date",
                                Toast.LENGTH_SHORT
                            ).show()

                            outStationVehicleList.clear()
                            if (::outStationVehicleListAdapter.isInitialized) {
                                outStationVehicleListAdapter.notifyDataSetChanged()
                            }
                            return
                        }
                    }
                    // The hh:mm a pattern gives a 12-hour label such as "07:30 PM", and the PM
                    // checks above read that marker from the label.
                    val siteDate1 = SimpleDateFormat("hh:mm a")
                    val selectDate = siteDate1.format(cal.time)
                    val siteDate2 = SimpleDateFormat("hh:mm a")
                    val stime = siteDate2.format(cal.time)
                    // Every branch writes the same 12-hour label, whether or not the return day is
                    // today.
                    if (((returnTripDate[Calendar.YEAR] == currentCal[Calendar.YEAR]
                                && returnTripDate[Calendar.MONTH] == currentCal[Calendar.MONTH]
                                && returnTripDate[Calendar.DAY_OF_MONTH] == currentCal[Calendar.DAY_OF_MONTH]
                                ))
                    ) {
                        if (curCal.timeInMillis >= currentCal.timeInMillis) {
                            tvReturnTime.text = selectDate
                        } else {
                            tvReturnTime.text = selectDate
                        }
                    } else {
                        tvReturnTime.text = selectDate
                    }
                    // The 24-hour HH:mm:ss form is what the parsers above split on colons to get
                    // hour and minute.
                    val siteDate = SimpleDateFormat("HH:mm:ss")
                    returnTripServerTime = siteDate.format(cal.time)
                }
            },
            cal[Calendar.HOUR_OF_DAY],
            cal[Calendar.MINUTE],
            true
        )
        mtimePicker.show()
    }

    /**
     * Labels a day relative to now: 0 days ahead gives "Today", 1 day ahead gives "Tomorrow", and
     * anything else gives the short weekday, full month name and two-digit day.
     */
    fun getFormattedDate(oldCal: Calendar): String {
        val timestamp = oldCal.time
        val today = Calendar.getInstance()

        val toRet: String
        if (oldCal[Calendar.YEAR] == today[Calendar.YEAR]) {
            // A past day in the same year gives a negative difference and falls through to the
            // formatted text.
            val diff = oldCal[Calendar.DAY_OF_YEAR] - today[Calendar.DAY_OF_YEAR]
            if (diff == 0) {
                toRet = "Today"
            } else if (diff == 1) {
                toRet = "Tomorrow"
            } else {
                val sdf1 = SimpleDateFormat("EEE, MMMM dd")
                toRet = sdf1.format(timestamp)
            }
        } else { // year does not match, so was some other year
            // Across a year boundary, such as from 31 December to 1 January, the next day is
            // formatted here rather than called "Tomorrow".
            val sdf1 = SimpleDateFormat("EEE, MMMM dd")
            toRet = sdf1.format(timestamp)
        }
        return toRet
    }

    /**
     * Reverse-geocodes the coordinates in the device locale, asks for at most one result, and
     * keeps only that result's first address line; the lookup can throw IOException, which is
     * passed on to the caller.
     */
    @Throws(IOException::class)
    fun getCurrentAddress(latitude: Double, longitude: Double) {
        val geocoder: Geocoder
        val addresses: List<Address>
        geocoder = Geocoder(activity, Locale.getDefault())
        addresses = geocoder.getFromLocation(latitude, longitude, 1)
        // An empty result list makes addresses[0] throw IndexOutOfBoundsException.
        val address =
            addresses[0].getAddressLine(0)

        val city = addresses[0].locality
        val state = addresses[0].adminArea
        val country = addresses[0].countryName
        val postalCode = addresses[0].postalCode
        val knownName = addresses[0].featureName
        // This is the only state the method changes.
        this.currentAddress = address
    }

    /*
     * Shows a Google map with a route, an address for a chosen point and vehicle markers whose icons
     * are images downloaded by URL. Coordinates go into Retrofit calls to Google web services, and the
     * enqueued callbacks write their results back into this fragment's fields and views. The geocoding
     * response fills currentAddress, changedLat and changedLng and updates tvAddress. Route requests
     * hand the stop list to separate callback classes. The marker methods add a marker only once its
     * image has loaded, so mMap must be assigned before any load completes or startAnim runs.
     */

    /**
     * When online, sends the point as "lat,lng", for example "12.5,77.6", and returns at once; the
     * result arrives later in onResponse. Offline, it shows an alert and sends nothing. The try
     * block only covers building and enqueueing the call; a JSON exception thrown inside
     * onResponse happens outside it.
     */
    private fun getAddressFromLatLong(latitude: Double, longitude: Double) {
        try {
            if (NetConnectivity.isOnline(activity!!)) {
                RetrofitExtra.getGoogleApiInstance().create(RetrofitService::class.java).getPlaceDetailsFromLatLng("$latitude,$longitude", getString(R.string.google_map_key), getLatLongRandomString).enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Log.e(TAG, "onFailure")
                        t.printStackTrace()
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        Log.e(TAG, "onResponse")
                        // A null body, as with a non-2xx response, leaves every field untouched.
                        if (response.body() != null) {
                            val jsonObject = JSONObject(response.body().toString())
                            // Any status other than "OK", such as zero results, is ignored; only
                            // the first and best-ranked result is used.
                            if (jsonObject.getString("status").equals("OK", ignoreCase = true)) {
                                val resultArray = jsonObject.getJSONArray(Keys.results)
                                if (resultArray != null && resultArray.length() > 0) {
                                    val item = resultArray.getJSONObject(0)
                                    currentAddress = item.getString(Keys.formatted_address)
                                    val jsonObject1 = item.getJSONObject(Keys.geometry)
                                    val jsonObject2 = jsonObject1.getJSONObject(Keys.location)
                                    // The geocoded point can differ slightly from the requested
                                    // coordinate, so the snapped position is kept separately.
                                    changedLat = jsonObject2.getDouble(Keys.lat)
                                    changedLng = jsonObject2.getDouble(Keys.lng)
                                    if (tvAddress != null)
                                        tvAddress.text = currentAddress
                                }
                            }
                        }
                    }
                })
            } else {
                Utils.showAlert(activity!!, resources.getString(R.string.no_network), true)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the first stop as origin and the last as destination, and joins the interior stops as
     * "via:" waypoints, which the Directions service treats as pass-through points rather than
     * stops. The callback receives both this fragment and the full list.
     */
    internal fun showPolylineOnMap(placesList: List<AddStopPlace>) {
        try {
            if (NetConnectivity.isOnline(activity!!)) {
                var waypoints = ""
                var count = 0
                for (place in placesList) {
                    // count++ returns the old value, so the first stop fails the first test and
                    // the last stop fails the second. With stops A,B,C,D the result is
                    // "via:B|via:C". Two stops give "", and one stop makes origin and destination
                    // equal.
                    if (count++ != 0 && count != placesList.size)
                        waypoints = if (!TextUtils.isEmpty(waypoints)) {
                            "$waypoints|via:${place.latitude},${place.longitude}"
                        } else {
                            "via:${place.latitude},${place.longitude}"
                        }
                }
                val service = RetrofitExtra.getGoogleApiInstance().create(RetrofitService::class.java)
                // An empty list throws IndexOutOfBoundsException here; the catch below prints it
                // and no request is sent.
                originLat = placesList[0].latitude
                originLng = placesList[0].longitude
                service.getPathBetweenPlaces(
                        "" + placesList[0].latitude + "," + placesList[0].longitude,
                        "" + placesList[placesList.size - 1].latitude + "," + placesList[placesList.size - 1].longitude,
                        waypoints, getString(R.string.google_map_key), "driving", setPolyLineRandomString).enqueue(PolylineCallback(this@Home, placesList))
            } else {
                Utils.showAlert(activity!!, resources.getString(R.string.no_network), true)
            }

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds the same request as showPolylineOnMap, including the same waypoint rule, but passes
     * the result to PolylineOnMapCallback and does not update originLat and originLng.
     */
    private fun showPolylineOnMapSocket(placesList: List<AddStopPlace>) {
        try {
            if (NetConnectivity.isOnline(activity!!)) {
                var waypoints = ""
                var count = 0
                for (place in placesList) {
                    if (count++ != 0 && count != placesList.size)
                        waypoints = if (!TextUtils.isEmpty(waypoints)) {
                            "$waypoints|via:${place.latitude},${place.longitude}"
                        } else {
                            "via:${place.latitude},${place.longitude}"
                        }
                }
                RetrofitExtra.getGoogleApiInstance().create(RetrofitService::class.java).getPathBetweenPlaces(
                        "" + placesList[0].latitude + "," + placesList[0].longitude,
                        "" + placesList[placesList.size - 1].latitude + "," + placesList[placesList.size - 1].longitude,
                        waypoints, getString(R.string.google_map_key), "driving", setPolyLineRandomString).enqueue(PolylineOnMapCallback(this, placesList))
            } else {
                Utils.showAlert(requireActivity(), resources.getString(R.string.no_network), true)
            }

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Plays the route animation over animList, which must already hold the decoded path.
     */
    private fun startAnim() {
        if (mMap != null) {
            MapAnimator.getInstance().animateRoute(mMap, animList)
        } else {
            Toast.makeText(requireActivity(), "Map not ready", Toast.LENGTH_LONG).show()
        }
    }

    // Decodes a Google encoded polyline string into a list of coordinates.
    internal fun decodePoly(encoded: String): List<LatLng> {

        // Each value is stored as 5-bit chunks, each character offset by 63, with bit 0x20 set on
        // every chunk except the last. Latitude and longitude are deltas from the previous point,
        // so they build up in lat and lng.
        val pathLatLng = ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0

        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                // A string that ends partway through a value makes this index run past the end and
                // throw StringIndexOutOfBoundsException.
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            // Lowest bit set means negative: 'A' gives b=2, so dlat=1; '@' gives b=1, so the
            // result is 0.inv()=-1. "A@" therefore decodes to (0.00001, -0.00001).
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat

            shift = 0
            result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng
            // Coordinates are stored as integers times 100000, which gives five decimal places.
            val latlng = LatLng(lat.toDouble() / 1E5, lng.toDouble() / 1E5)
            pathLatLng.add(latlng)
        }
        return pathLatLng
    }

    /**
     * Inflates the custom marker layout only to get an ImageView for the loader to target. The
     * marker icon is the loaded bitmap itself, not the inflated view. If loading fails or is
     * cancelled, nothing changes and the previous marker stays.
     */
    private fun createMapMarker(imageurl: String, latitude: Double, longitude: Double) {
        var marker: View? = null
        val metrics = DisplayMetrics()
        marker = (activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_vehicle_image_custom_marker, null)
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        marker!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val imgageView = marker.findViewById<View>(R.id.iv_vehicle_image) as ImageView
		imageLoader.displayImage(imageurl, imgageView, options, object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String?, view: View?) {

            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {

            }

            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                if (mMap != null) {
                    // Remove the anterior marker
                    markerOptions = MarkerOptions()
                    markerOptions.position(LatLng(latitude, longitude))
                    System.gc()
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(loadedImage))
                    // Removes the old marker only after the new image is ready, so the map shows
                    // at most one such marker and is never left without one while loading.
                    if (mCurrLocationMarker != null)
                        mCurrLocationMarker!!.remove()
                    mCurrLocationMarker = mMap.addMarker(markerOptions)
                }
            }

            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {

            }
        })
    }

    /**
     * Works like createMapMarker but keeps every marker, storing each in hashMapMarker. The key
     * joins id and index as text: id 12 with index 3 gives "123", and so does id 1 with index 23,
     * so put replaces the entry already held for that key.
     */
    fun createDriverMarker(imageurl: String, latitude: Double, longitude: Double, id: Int, index: Int) {
        var marker: View? = null
        val metrics = DisplayMetrics()
        marker = (activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_vehicle_image_custom_marker, null)
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        marker!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val imgageView = marker.findViewById<View>(R.id.iv_vehicle_image) as ImageView
		imageLoader.displayImage(imageurl, imgageView, options, object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String?, view: View?) {

            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {

            }

            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                if (mMap != null) {
                    markerOptions = MarkerOptions()
                    markerOptions.position(LatLng(latitude, longitude))
                    System.gc()
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(loadedImage))
                    // addMarker returns the new marker, which is kept in the map so it can be
                    // found again by its key.
                    val markerG = mMap.addMarker(markerOptions)
                    hashMapMarker.put("" + id + index, markerG)
                }
            }

            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {

            }
        })
    }

    /*
     * Drives the booking screen's payment-method and ride-confirmation bottom sheets, and renders map
     * marker views into bitmaps. selectPaymentMethod opens a sheet whose list comes from the cached
     * selectPaymentMethodList or, when that is empty, from getPaymentMethodList. That call's
     * asynchronous callback rebuilds the list and attaches a fresh adapter once the sheet's
     * RecyclerView exists. The chosen method id and the wallet amount live in fields shared by both
     * paths, so a later reopen restores the selection without a network call. timePopUp shows a
     * non-cancelable confirmation sheet and records the active popup in the shared currentPopUp
     * counter.
     */

    /**
     * Lays the given view out at full display size and draws it onto an ARGB_8888 bitmap of its
     * measured size, for use as a map marker image. Index 0 keeps the time label visible and every
     * other index hides it. Returns null when context is null; a non-null context must be an
     * Activity, because the display metrics come from its window manager.
     */
    fun createDrawableFromView(index: Int, context: Context?, view: View, title: String): Bitmap? {
        val displayMetrics = DisplayMetrics()
        if (context != null) {
            (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            view.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            (view.findViewById<View>(R.id.tv_place_name) as TextView).text = title
            val txTime = view.findViewById<View>(R.id.tv_time) as TextView
            if (index != 0) {
                txTime.visibility = View.GONE
            } else {
                txTime.visibility = View.VISIBLE
            }
            // Measure and layout must both run before draw, otherwise measuredWidth and
            // measuredHeight stay 0 and createBitmap rejects a zero size.
            view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
            view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
            view.buildDrawingCache()
            val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            return bitmap
        }
        return null
    }

    /**
     * Any exception, including a null activity at the !! calls, is caught and only printed, so the
     * sheet simply does not appear.
     */
    private fun selectPaymentMethod() {
        try {
            mSelectPaymentMethodDialog = BottomSheetDialog(activity!!)
            val view = (activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.item_select_payment_method_popup, null
            )
            // Assigned before getPaymentMethodList runs, so the network callback's isInitialized
            // check passes and it can attach its adapter to this sheet's list.
            recPaymentMethodView = view.findViewById<View>(R.id.rec_payment_method_view) as RecyclerView
            val txDone = view.findViewById<View>(R.id.tx_done) as Button
            recPaymentMethodView.setHasFixedSize(true)
            recPaymentMethodView.layoutManager = LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
            if (selectPaymentMethodList.size == 0) {
                getPaymentMethodList()
            } else {
                // Restores the previous choice from the cached list: the selected entry's id and
                // name go back into selectedPaymentMethod and the label. txSelectPaymentMethod
                // must already be initialized, or the lateinit access throws and the catch below
                // skips showing the sheet.
                for (i in selectPaymentMethodList.indices) {
                    if (selectPaymentMethodList[i].isSelected) {
                        selectedPaymentMethod = selectPaymentMethodList[i].id
                        txSelectPaymentMethod.text = selectPaymentMethodList[i].paymentName
                    }
                    if (selectPaymentMethodList[i].id == 2) {
                        hahaMoneyWalletAmount = selectPaymentMethodList[i].walletAmount
                    }
                }
                paymentMethodAdapter = PaymentMethodAdapter(activity!!, selectPaymentMethodList, this@Home)
                if (::recPaymentMethodView.isInitialized) run { recPaymentMethodView.adapter = paymentMethodAdapter }
            }
            // Done only dismisses the sheet; nothing here reads the adapter's state.
            txDone.setOnClickListener { v: View? -> mSelectPaymentMethodDialog.dismiss() }

            mSelectPaymentMethodDialog.setContentView(view)
            mSelectPaymentMethodDialog.setCancelable(true)
            mSelectPaymentMethodDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fetches payment methods only when NetConnectivity reports the device online; offline,
     * nothing happens and no message appears. The request carries the value stored under "token"
     * and runs asynchronously, so the list and adapter change later, inside the callback.
     */
    private fun getPaymentMethodList() {
        try {
            if (NetConnectivity.isOnline(activity!!)) {
                val call = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java).getPaymentMethods(
                    HaHaCarsApplication.getString(
                        activity!!,
                        "token"
                    )
                )
                call.enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        // Transport failures are only printed, and the list stays as it was.
                        t.printStackTrace()
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        try {
                            // Only HTTP 200 is parsed as success; any other code reads the error
                            // body's message instead. A 200 whose status flag is false shows its
                            // message as an alert.
                            if (response.code() == 200) {
                                val res = response.body().toString()
                                Log.e("resp", res)
                                val jsonObject = JSONObject(res)
                                if (jsonObject.getBoolean("status")) {
                                    val jsonPaymentMethod = jsonObject.getJSONObject("data").getJSONArray("paymentMethod")
                                    // A new list replaces the old one, so entries are never
                                    // duplicated across repeated fetches.
                                    selectPaymentMethodList = ArrayList()
                                    for (i in 0 until jsonPaymentMethod.length()) {
                                        val jsonObject1 = jsonPaymentMethod.getJSONObject(i)
                                        val paymentMethodModel = PaymentMethodModel()
                                        paymentMethodModel.id = jsonObject1.getInt("id")
                                        paymentMethodModel.paymentName = jsonObject1.getString("name")
                                        // isNull is true for both a missing key and a JSON null,
                                        // so either case becomes 0.0.
                                        if (!jsonObject1.isNull("walletAmount")) {
                                            paymentMethodModel.walletAmount = jsonObject1.getDouble("walletAmount")
                                        } else {
                                            paymentMethodModel.walletAmount = 0.0
                                        }
                                        // While selectedPaymentMethod is still 2, the wallet
                                        // entry is marked selected and its walletAmount kept.
                                        // Otherwise an entry is selected when its id equals the
                                        // remembered choice, e.g. selectedPaymentMethod 3 marks
                                        // only the entry with id 3.
                                        if (selectedPaymentMethod == 2) {
                                            if (paymentMethodModel.id == 2) {
                                                paymentMethodModel.isSelected = true
                                                hahaMoneyWalletAmount = paymentMethodModel.walletAmount
                                            }
                                            selectedPaymentMethod = 2
                                        } else {
                                            paymentMethodModel.isSelected = jsonObject1.getInt("id") == selectedPaymentMethod
                                        }
                                        selectPaymentMethodList.add(paymentMethodModel)
                                    }
                                    // The adapter is attached only if selectPaymentMethod has
                                    // already bound the sheet's RecyclerView; otherwise the list
                                    // is just stored for the next opening.
                                    if (this@Home::recPaymentMethodView.isInitialized) {
                                        recPaymentMethodView.layoutManager =
                                            LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
                                        paymentMethodAdapter = PaymentMethodAdapter(
                                            activity!!, selectPaymentMethodList,
                                            this@Home
                                        )
                                        recPaymentMethodView.adapter = paymentMethodAdapter
                                    }
                                } else {
                                    Utils.showAlert(activity!!, jsonObject.getString(Keys.msg), true)
                                }
                            } else {
                                try {
                                    // If the error body is not JSON carrying the msg key, the
                                    // exception falls to the outer catch and is only printed.
                                    val jsonObject = JSONObject(response.errorBody()!!.string())
                                    Utils.showAlert(activity!!, jsonObject.getString(Keys.msg), true)
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Locks the drawer closed and hides the back icon through MainActivity's static views, then
     * sets currentPopUp to 3 before building and showing the sheet with the given message.
     */
    internal fun timePopUp(message: String, flag: Int) {
        MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        MainActivity.toggle.setDrawerIndicatorEnabled(true)
        MainActivity.ivBack.visibility = View.GONE
        currentPopUp = 3
        // A new sheet is built on every call and assigned here, so only the latest one is held.
        mTimePickupDialog = BottomSheetDialog(activity!!)
        val view = (activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.item_confirming_ride_popup, null
        )

        val txConfirmRide = view.findViewById<View>(R.id.tx_confirm_ride) as TextView
        val ivArrows = view.findViewById<View>(R.id.iv_arrow) as ImageView
        txConfirmRide.text = message

        // A flag of 1 hides the arrow
        if (flag == 1) {
            ivArrows.visibility = View.GONE
        } else {
            ivArrows.visibility = View.VISIBLE
        }

        // When no wait-time sheet is held yet, waitTimePopup() is called; otherwise the held sheet
        // is shown again and currentPopUp moves to 4. Nothing here dismisses the confirmation
        // sheet, so it stays open underneath.
        txConfirmRide.setOnClickListener {
            if (mWaitTimePickupDialog == null) {
                waitTimePopup()
            } else {
                currentPopUp = 4
                mWaitTimePickupDialog!!.show()
            }
        }

        mTimePickupDialog.setContentView(view)
        // Not cancelable, so back presses and touches outside leave it open.
        mTimePickupDialog.setCancelable(false)
        mTimePickupDialog.show()
    }

    /*
     * Lets a rider cancel a trip and looks up the address at the map's centre. Cancelling takes three
     * steps: a confirm bottom sheet, then a dialog to pick one reason, then a CANCEL_TRIP_BY_RIDER
     * message sent over the shared WebSocketController. The steps share the cancelRideReason field,
     * the mCancelRidePickupDialog sheet and the companion tripId and tripAccepted values, so
     * cancelRidePopup must run before the reason dialog. When the map camera stops moving, the address
     * at its centre is looked up only while isConfirmBooking is false.
     */

    // Shows a bottom sheet that can't be cancelled: "no" closes it and "yes" opens the reason
    // dialog. It assigns mCancelRidePickupDialog, which the reason dialog later dismisses.
    private fun cancelRidePopup(){
        mCancelRidePickupDialog = BottomSheetDialog(activity!!)

        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val toPickView = inflater.inflate(R.layout.item_cancel_dialog, null)
        val no = toPickView.findViewById(R.id.tv_no) as TextView
        val yes = toPickView.findViewById(R.id.tv_cancel_ride) as TextView
        mCancelRidePickupDialog.setContentView(toPickView)
        mCancelRidePickupDialog.show()
        // With this set, back presses and taps outside the sheet don't close it, so only its two
        // buttons do.
        mCancelRidePickupDialog.setCancelable(false)

        no.setOnClickListener {
            mCancelRidePickupDialog.dismiss()
        }
        yes.setOnClickListener {
            cancelRiderReasonDialog()
        }

    }
    private fun cancelRiderReasonDialog(){
        // Resets the value so a reason picked the last time the dialog was open doesn't carry
        // over.
        cancelRideReason = ""
        val alertDialog = AppCompatDialog(activity)
        val view = layoutInflater.inflate(R.layout.item_cancle_trip_reason_popup, null)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setContentView(view)
        alertDialog.setCancelable(false)
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val rvCancelTripReason : RecyclerView = view.findViewById(R.id.rv_cancel_trip_reason)
        val tvDontCancel : TextView = view.findViewById(R.id.tv_dont_cancel)
        val tvCancelRider : TextView = view.findViewById(R.id.tv_cancel_rider_popup)

        rvCancelTripReason.layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)

        // Every reason starts unselected, and its index here is the position passed to
        // onCancelReasonSelect.
        val reasonList = ArrayList<CancelReasonModel>()
        reasonList.add(CancelReasonModel(getString(R.string.wait_time_is_too_long),     false))
        reasonList.add(CancelReasonModel(getString(R.string.driver_denied_haha_money),  false))
        reasonList.add(CancelReasonModel(getString(R.string.driver_denied_duty),        false))
        reasonList.add(CancelReasonModel(getString(R.string.unable_to_contact_driver),  false))
        reasonList.add(CancelReasonModel(getString(R.string.my_reason_is_not_listed),   false))

        // Declared before the callback and assigned after it, so the callback can refresh an
        // adapter that is built later.
        var cancelTripAdapter : CancelRideReasonAdapter? = null
        val cri = object : CancelRideReasonAdapter.CancelReasonInterface{
            // Keeps exactly one reason selected. For example, picking position 2 sets item 2 true
            // and items 0, 1, 3 and 4 false, stores item 2's text and then redraws the list.
            override fun onCancelReasonSelect(position: Int) {
                reasonList[position].isSelected = true
                cancelRideReason = reasonList[position].reason
                for(x in 0 until reasonList.size){
                    if(x != position)
                        reasonList[x].isSelected = false
                }

                cancelTripAdapter?.notifyDataSetChanged()
            }

        }
        cancelTripAdapter =  CancelRideReasonAdapter(activity!!, reasonList, cri)
        rvCancelTripReason.adapter = cancelTripAdapter

        // Closes both the reason dialog and the confirm sheet under it and sends nothing.
        tvDontCancel.setOnClickListener {
            alertDialog.dismiss()
            mCancelRidePickupDialog.dismiss()
        }

        tvCancelRider.setOnClickListener {
            // Goes on only after a reason is picked; otherwise it shows a toast and the dialog
            // stays open.
            if(!TextUtils.isEmpty(cancelRideReason)){
                alertDialog.dismiss()
                getLatLongRandomString = ""
                setPolyLineRandomString = ""
                val websocket = WebSocketController.instance
                val data = JSONObject()
                // When tripAccepted is 1 and trip data is loaded, the id comes from the first trip
                // whose rider id matches LoadTables.userId. Otherwise it uses the companion
                // tripId, filled from onGoingTrip when it is still 0.
                if (dataModel.data != null && tripAccepted == 1) {
                    // the trip of the current rider
                    var myTripList =  dataModel.data.trips.filter {
                        it.rider.id!=null && it.rider.id == LoadTables.userId
                    }
                    data.put("tripId",myTripList[0].id)
                } else {
                    if(tripId==0 && onGoingTrip!=null && onGoingTrip.data!=null){
                        tripId = onGoingTrip.data.id
                    }
                    data.put("tripId", tripId)
                }
                data.put("cancellationReason",cancelRideReason)
                data.put("status", 3)

                // The envelope's "en" names the event and "data" carries tripId,
                // cancellationReason and status 3.
                val obj = JSONObject()
                obj.put("en", "CANCEL_TRIP_BY_RIDER")
                obj.put("data",data)
                Log.e("CANCEL_TRIP",obj.toString())
                websocket!!.emitMessage(obj)
                mCancelRidePickupDialog.dismiss()

                // Also closes the wait-time sheet if it is showing, then clears the reference so
                // that later checks treat it as gone.
                if(mWaitTimePickupDialog != null && mWaitTimePickupDialog!!.isShowing){
                    mWaitTimePickupDialog!!.dismiss()
                    mWaitTimePickupDialog = null
                }
            }else{
                Toast.makeText(activity!!,"Please select reason for cancel ride",Toast.LENGTH_SHORT).show()
            }
        }

        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        alertDialog.window!!.setGravity(Gravity.CENTER)
        alertDialog.window!!.decorView.left = 20
        alertDialog.window!!.decorView.right = 20
        alertDialog.window!!.decorView.top = 20
        alertDialog.window!!.decorView.bottom = 20
        alertDialog.window!!.attributes.windowAnimations = R.style.AlertDialogAnimation
        alertDialog.show()
    }
    // Builds the listener but doesn't attach it; it runs each time the map camera stops moving.
    private fun configureCameraIdle() {
        onCameraIdleListener = GoogleMap.OnCameraIdleListener {
            val latLng = mMap.cameraPosition.target
            // While isConfirmBooking is true, its default, camera moves skip the address lookup.
            if(isConfirmBooking)
            return@OnCameraIdleListener
           getAddressFromLatLong(latLng.latitude,latLng.longitude)
        }
    }

    /*
     * Shows the rider's home screen and fills its bottom vehicle list from a server request built
     * around the current origin coordinates. getVehicleList posts distance, duration and origin,
     * filters the returned vehicles by whether the city is an outstation city, and restores or picks a
     * selected vehicle type. When a coupon is applied, it also re-applies that selection and places
     * one marker per available driver. The selection, the in-flight flag, the filtered list and the
     * marker map are fields shared with the fragment's listener callbacks. dialogLoader and recView
     * are lateinit, so they must be assigned before getVehicleList runs.
     */

    // Requests the vehicles near the origin, shows them in the bottom list and places driver markers
    fun getVehicleList(distance: Int, duration: Int) {
        try {
            if (Utils.isNetworkAvailable(activity)) {
                // The loader is hidden again in both onResponse and onFailure, so it never stays
                // up after a reply or an error.
                dialogLoader.showProgressDialog()
                isVehicle = 1
                var service = RetrofitExtra.getRetroAuthInstance("").create(RetrofitService::class.java)
                var token = HaHaCarsApplication.getString(requireActivity(), "token")
                // Falls back to the locally stored user table when the saved token is empty,
                // reading the twelfth column of the first row. A cast failure there is only
                // logged, and the request then goes out with the empty token.
                if (TextUtils.isEmpty(token) && LoadTables.getData(Keys.tbl_user) != null) {
                    if (LoadTables.getData(Keys.tbl_user).size > 0) {
                        try {
                            token = (LoadTables.getData(Keys.tbl_user)[0] as Array<*>)[11] as String
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                // The body carries the caller's distance, the duration under Keys.time, and
                // originLat/originLng, which are 0.0 until they are assigned.
                var params = JsonObject()
                params.addProperty(Keys.distance, distance)
                params.addProperty(Keys.time, duration)
                params.addProperty(Keys.lat, originLat)
                params.addProperty(Keys.lng, originLng)
                var callService = service.getRiderVehicleList(token, params)
                callService.enqueue(object : Callback<VehicleListRESP> {

                    override fun onResponse(
                        call: Call<VehicleListRESP>,
                        response: Response<VehicleListRESP>
                    ) {
                        Log.e("getVehicleList", "onResponse")
                        dialogLoader.hideProgressDialog()
                        isVehicle = 0
                        // In Retrofit the body is null for unsuccessful HTTP responses, so the
                        // else branch handles server errors.
                        if (response.body() != null) {
                            ivSelectLocation.visibility = View.GONE
                            // Safe calls guard each level of the response, so a missing data
                            // object and an empty vehicle array both reach the no-vehicle alert.
                            if (response.body()?.data != null && response.body()?.data?.vehicles != null && response.body()?.data?.vehicles!!.size > 0) {
                                recView.visibility = View.VISIBLE
                                // Outstation cities list every type except 7, other cities only type 7
                                vehicleList = if (isOutStationCity) {
                                    // A null vehicleTypeID passes this filter, so untyped vehicles
                                    // appear only for outstation cities.
                                    response.body()?.data!!.vehicles
                                        .filter { it.vehicleTypeID == null || it.vehicleTypeID != 7 }
                                } else {
                                    response.body()?.data!!.vehicles
                                        .filter { it.vehicleTypeID == 7 }
                                }

                                if (vehicleList != null && vehicleList.size > 0) {
                                    // Reading llBottom before it is assigned would throw, so the
                                    // list is shown only after the view setup has run.
                                    if (this@Home::llBottom.isInitialized) {
                                        // While currentPopUp is 0, nothing is shown and the
                                        // previous adapter is left in place.
                                        if (currentPopUp != 0) {
                                            llBottom.visibility = View.VISIBLE
                                            recView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                                            // Keeps the user's earlier choice across refreshes. If
                                            // no returned vehicle has that type, every item stays
                                            // unselected.
                                            if (selectedVehicleType != 0) {
                                                for (i in vehicleList.indices) {
                                                    if (vehicleList[i].vehicleTypeID != null
                                                        && vehicleList[i].vehicleTypeID == selectedVehicleType
                                                    ) {
                                                        vehicleList[i].isSelected = true
                                                    }
                                                }
                                            } else {
                                                // With no earlier choice, the first vehicle becomes
                                                // the default, and its type and price are stored for
                                                // later use.
                                                if (vehicleList.isNotEmpty()) {
                                                    selectedVehicleType = vehicleList[0].vehicleTypeID
                                                    selectedFarePrice = vehicleList[0].price
                                                    vehicleList[0].isSelected = true
                                                }
                                            }
                                            // The adapter is rebuilt on every response, with this
                                            // fragment as its selection listener.
                                            vehicleAdapter = VehicleDisplayAdapter(activity!!, vehicleList, this@Home)
                                            recView.adapter = vehicleAdapter

                                            // Only the coupon path draws driver markers, using the
                                            // vehicle whose type matches the stored selection.
                                            if (isCouponApplied) {
                                                if (selectedVehicleType > 0) {
                                                    for (i in vehicleList.indices) {
                                                        if (vehicleList[i].vehicleTypeID != null
                                                            && vehicleList[i].vehicleTypeID == selectedVehicleType
                                                        ) {
                                                            vehicleList[i].isSelected = true
                                                            availableDriverList = vehicleList[i].driver
                                                            selectedVehicleType = vehicleList[i].vehicleTypeID
                                                            selectedFarePrice = vehicleList[i].price
                                                            mCurrLocationMarker?.remove()
                                                            if (availableDriverList.size > 0) {
                                                                // Records that a vehicle is active and remembers its
                                                                // map image, then draws one driver marker per
                                                                // driver, passing the driver's index j.
                                                                onItemClick = 1
                                                                mapMarker = vehicleList[i].vehicleMapImage
                                                                for ((j, driver) in availableDriverList.withIndex()) {
                                                                    createDriverMarker(vehicleList[i].vehicleMapImage, driver.lat, driver.long, driver.id, j)
                                                                }
                                                            } else {
                                                                // A vehicle with no drivers leaves an empty map
                                                                // image.
                                                                mapMarker = ""
                                                                mCurrLocationMarker?.remove()
                                                            }

                                                            // Every vehicle other than the matched one is
                                                            // deselected, and its drivers' marker keys, built
                                                            // from id plus index, are looked up in
                                                            // hashMapMarker.
                                                            hashMapMarker.clear()
                                                            for ((j, vehicle) in vehicleList.withIndex()) {
                                                                if (j != i) {
                                                                    vehicle.isSelected = false
                                                                    for ((index, driver) in vehicle.driver.withIndex()) {
                                                                        if (hashMapMarker.size > 0) {
                                                                            if (hashMapMarker[driver.id.toString() + index.toString()] != null) {
                                                                                var m = hashMapMarker[driver.id.toString() + index.toString()]
                                                                                m!!.remove()
                                                                                hashMapMarker.remove(driver.id.toString() + index.toString())
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // Redraws the list so the isSelected flags changed
                                                            // above become visible.
                                                            if (vehicleAdapter != null && this@Home::vehicleAdapter.isInitialized) {
                                                                vehicleAdapter.notifyDataSetChanged()
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                        }
                                    }
                                } else {
                                    // Every vehicle was filtered out for this city kind, so the
                                    // popup state and selection are reset and the outstation data
                                    // is cleared.
                                    currentPopUp = 0
                                    selectedVehicleType = 0
                                    clearOutStationData()

                                }
                            } else {
                                // An empty or missing vehicle array hides the list and tells the
                                // user that no vehicle is nearby.
                                selectedVehicleType = 0
                                recView.visibility = View.GONE
                                Utils.showAlert(activity, getString(R.string.no_vehicle_near_by_area), true)
                            }
                        } else {
                            selectedVehicleType = 0
                            if (response.errorBody() != null) {
                                // string() consumes the error body, so it is read once and kept in
                                // a local before parsing.
                                var errorBodyString = response.errorBody()?.string()

                                if (!TextUtils.isEmpty(errorBodyString)) {
                                    val `object` = JSONObject(errorBodyString)
                                    // The server's message is shown only when the error JSON has a
                                    // Keys.msg field; otherwise the failure is silent.
                                    if (`object`.has(Keys.msg)) {
                                        Utils.showAlert(activity, `object`.getString(Keys.msg), true)
                                    }
                                }
                            }
                        }

                    }

                    // A network or parsing failure only clears the flag and hides the loader; the
                    // user sees no message.
                    override fun onFailure(call: Call<VehicleListRESP>, t: Throwable) {
                        Log.e("getVehicleList", "onFailure" + t.toString())
                        isVehicle = 0
                        dialogLoader.hideProgressDialog()
                    }
                })

            } else
                Toast.makeText(activity, getString(R.string.no_network), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // This catch covers only the synchronous setup; the callbacks run later, outside this
            // try.
            e.printStackTrace()
        }
    }

    /*
     * Handles what comes back to the home screen from other screens, the permission prompt and the
     * coupon-removal request. onActivityResult routes by request code: the GPS-settings result, a
     * stop-list result that reloads the stored places and redraws the route, a payment-method refresh
     * and an applied coupon. Coupon state lives in isCouponApplied and appliedCoupon. onActivityResult
     * sets it from the coupon screen, and removeCoupon clears it after the server confirms. A location
     * refusal shows showPermissionDeniedPopup, whose confirm button leads back into showGPSDialog or
     * requestpermission, so the user can retry until location is available.
     */

    @SuppressLint("Range")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On RESULT_OK the location is fetched. If the user cancels, the popup opens in GPS mode,
        // whose confirm button reopens the GPS dialog.
        if (requestCode == Keys.REQUEST_CHECK_SETTINGS_GPS) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    getLocation()
                }
                Activity.RESULT_CANCELED -> {
                    showPermissionDeniedPopup(true)
                }
            }
        } else if (requestCode == Keys.REQUEST_ADD_STOP_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val isAddStop = data.getBooleanExtra(Keys.isApiCall, false)
                // A result without this extra counts as in-city, so the vehicle list below is
                // refetched.
                isOutStationCity = data.getBooleanExtra("isOutStationCity", false)
                if (isAddStop) {
                    // remove all lines
                    if (this::mMap.isInitialized) {
                        // Removes every marker and polyline so the redrawn route does not overlap
                        // the old one.
                        mMap.clear()
                    }

                    llAddStop.visibility = View.GONE
                    // Generic types are erased at runtime, so Gson needs this TypeToken to build
                    // AddStopPlace elements instead of plain maps.
                    val listType: Type = object : TypeToken<ArrayList<AddStopPlace>>() {}.type
                    list = Gson().fromJson(
                        HaHaCarsApplication.getString(requireActivity(), Keys.places),
                        listType
                    )
                    // The route is drawn only when the companion isLiveData flag, shared by all
                    // Home instances, is not 1.
                    if (isLiveData==1){
                    }else{
                        showPolylineOnMap(list)
                    }
                }

                // Runs even when isAddStop is false. It uses whatever distance and duration the
                // fields currently hold.
                if (!isOutStationCity) {
                    getVehicleList(distance, duration)
                }
            }

        } else if (requestCode == Keys.ADD_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                selectPaymentMethodList.clear()
                getPaymentMethodList()
            }

        } else if (requestCode == Keys.APPLY_COUPON) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (data.getStringExtra("applied_coupon") != null) {
                        // The coupon screen returns the chosen coupon as JSON, and it is decoded
                        // back into the model here.
                        appliedCoupon = Gson().fromJson(
                            data.getStringExtra("applied_coupon"),
                            ApplyCouponModel::class.java
                        )
                        if (appliedCoupon != null) {
                            isCouponApplied = true
                            requireView().findViewById<TextView>(R.id.tv_coupon_name).text =
                                appliedCoupon!!.name
                            requireView().findViewById<TextView>(R.id.tv_coupon_name)
                                .setTextColor(
                                    ContextCompat.getColor(
                                        activity!!,
                                        R.color.coupon_green
                                    )
                                )

                            var couponAmount = ""
                            // Type 1 is a fixed amount with the currency sign and two decimals, so
                            // 50 becomes "₹50.00" and 7.5 becomes "₹7.50". Type 2 is a percentage
                            // built by string concatenation, so it shows the amount's own
                            // toString. Any other type leaves the amount empty in the description.
                            if (appliedCoupon!!.type == 1) {
                                couponAmount =
                                    "\u20b9" + DecimalFormat("#0.00").format(appliedCoupon!!.amount)
                            } else if (appliedCoupon!!.type == 2) {
                                couponAmount = "" + appliedCoupon!!.amount + "%"
                            }
                            requireView().findViewById<TextView>(R.id.tv_coupon_desc).visibility =
                                View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tv_coupon_desc).text =
                                "you will get " + couponAmount + " off on complition of ride."
                            requireView().findViewById<ImageView>(R.id.iv_delete_coupon).visibility =
                                View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.iv_coupon)
                                .setImageDrawable(
                                    ContextCompat.getDrawable(
                                        activity!!,
                                        R.drawable.applied_coupon
                                    )
                                )
                        } else {
                            isCouponApplied = false
                        }
                    }
                }

            }
        }
    }

    /**
     * Only the first result is examined, since one permission is requested at a time. An empty
     * array means the prompt was interrupted and is ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && requestCode == request) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After a grant, the location is fetched first and then the GPS settings dialog is
                // offered.
                getLocation()
                showGPSDialog()
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Opens the popup in permission mode, where the confirm button asks for the
                // permission again.
                showPermissionDeniedPopup(false)
            }
        }
    }
    /**
     * Asks the server to drop appliedCoupon, sending its name with the stored token. On success it
     * returns the coupon views to their unapplied look, the reverse of the applied branch in
     * onActivityResult.
     */
    private fun removeCoupon() {
        try {
            // When offline, no request is made, the loader is not shown and only a toast appears.
            if (NetConnectivity.isOnline(requireActivity())) {
                dialogLoader.showProgressDialog()
                val service = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
                val call = service.removeCoupon(
                    HaHaCarsApplication.getString(requireActivity(), "token"),
                    JsonObject().apply {
                        addProperty(Keys.couponName, appliedCoupon!!.name)
                    })
                // enqueue runs the call in the background, and Retrofit on Android delivers the
                // callbacks on the main thread, so views can be updated directly.
                call.enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        t.printStackTrace()
                        dialogLoader.hideProgressDialog()
                    }

                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        try {
                            dialogLoader.hideProgressDialog()
                            // Any code other than 200 falls to the error branch, which reads the
                            // server message from the error body.
                            val statusCode = response.code()
                            if (statusCode == 200) {
                                val jsonObject: JSONObject
                                try {
                                    // The Gson body is turned into text and parsed again with
                                    // org.json. If that fails, the method returns quietly with the
                                    // loader already hidden.
                                    jsonObject = JSONObject(response.body().toString())
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    return
                                }
                                try {
                                    // The HTTP status can be 200 while the body's status flag is
                                    // false. In that case the coupon stays applied and the server
                                    // message is shown.
                                    if (jsonObject.getBoolean("status")) {
                                        isCouponApplied = false
                                        appliedCoupon = null
                                        requireView().findViewById<TextView>(R.id.tv_coupon_name).text = getString(
                                            R.string.apply_coupon)
                                        requireView().findViewById<ImageView>(R.id.iv_delete_coupon).visibility =
                                            View.GONE
                                        requireView().findViewById<TextView>(R.id.tv_coupon_desc).visibility =
                                            View.GONE
                                        requireView().findViewById<ImageView>(R.id.iv_coupon)
                                            .setImageDrawable(
                                                ContextCompat.getDrawable(
                                                    activity!!,
                                                    R.drawable.apply_coupon
                                                )
                                            )
                                        requireView().findViewById<TextView>(R.id.tv_coupon_name)
                                            .setTextColor(
                                                ContextCompat.getColor(
                                                    activity!!,
                                                    R.color.black
                                                )
                                            )
                                    } else {
                                        Utils.showAlert(
                                            activity,
                                            jsonObject.getString(Keys.msg),
                                            true
                                        )
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                try {
                                    dialogLoader.hideProgressDialog()
                                    // The error body is read as a string and parsed for Keys.msg.
                                    // A missing or non-JSON body lands in the catch and nothing is
                                    // shown.
                                    val jsonObject =
                                        JSONObject(response.errorBody()?.string())
                                    Utils.showAlert(
                                        activity,
                                        jsonObject.getString(Keys.msg),
                                        true
                                    )
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                })
            } else {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * flagGps picks both the wording and the confirm action: true reopens the GPS dialog, false
     * requests the location permission again. Cancel only closes the popup.
     */
    private fun showPermissionDeniedPopup(flagGps: Boolean) {
        val dialog = AppCompatDialog(requireActivity())
        val view: View = layoutInflater.inflate(R.layout.item_alert_two_buttons, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        // Not cancelable, so back or an outside tap cannot dismiss it and the user must pick one
        // of the two buttons.
        dialog.setCancelable(false)
        // A transparent window background lets the inflated layout's own shape and corners show.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tvMessage = view.findViewById<View>(R.id.tv_error_message) as TextView
        if (flagGps) {
            tvMessage.text = getString(R.string.give_gps_permission_popup)
        } else {
            tvMessage.text = getString(R.string.give_location_permission_popup)
        }
        val ivIcon = view.findViewById<View>(R.id.iv_icon) as ImageView
        ivIcon.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.error))
        val btnNo = view.findViewById<View>(R.id.btn_no) as Button
        btnNo.text = getString(R.string.cancel)
        btnNo.setOnClickListener { dialog.dismiss() }
        val btnYes = view.findViewById<View>(R.id.btn_yes) as Button
        if (flagGps) {
            btnYes.text = getString(R.string.enable_gps)
        } else {
            btnYes.text = getString(R.string.enable_location)
        }
        // The dialog is dismissed after the chosen action starts, so a new GPS dialog or
        // permission prompt replaces it.
        btnYes.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (flagGps) {
                    showGPSDialog()
                } else {
                    requestpermission()
                }
                dialog.dismiss()
            }
        })
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Full width and content height, centred by the next call.
        dialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.window!!.setGravity(Gravity.CENTER)
        dialog.window!!.decorView.setLeft(20)
        dialog.window!!.decorView.setRight(20)
        // Applies the app's alert animation when the popup opens and closes.
        dialog.window!!.attributes.windowAnimations = R.style.AlertDialogAnimation
        dialog.show()
    }

    /*
     * Restores the rider's screen from the server's record of an on-going trip. checkOnGoingTrip sends
     * a Retrofit request with the stored token. Its callback re-parses the Gson JsonObject with
     * org.json to check status and data, stores the raw response under on_going_trip_data when the
     * trip's rider is the logged-in user, and then maps that stored text into TripAvilable with Gson.
     * The status of the user's own trip picks a branch that sets panels, the keep-screen-on flag,
     * MainActivity's title and drawer, and for statuses 1 and 4 the route from a stop list cached
     * under Keys.places. Values such as onGoingTrip, currentPopUp and list are fragment members, so
     * they outlive the call.
     */

    /**
     * Asks the server for the rider's on-going trip and restores the matching
     * state of the map, the driver panel and the toolbar title.
     */
    fun checkOnGoingTrip() {
        // The outer try covers building and enqueueing the call; for example activity!! throws
        // when the fragment is detached, and that exception is printed here instead of crashing.
        try {
            // enqueue makes the request asynchronous, so checkOnGoingTrip returns at once and all
            // screen changes happen later in onResponse or onFailure; on Android Retrofit delivers
            // these callbacks on the main thread, which lets them touch views directly.
            val service = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
            service.checkOnGoingTrip(HaHaCarsApplication.getString(activity!!, "token"))
                .enqueue(object : Callback<JsonObject> {
                    // A network or conversion failure only hides the progress dialog and logs the
                    // error; the map, panels and stored trip data keep whatever state they already
                    // had.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        dialogLoader.hideProgressDialog()
                        t.printStackTrace()
                    }

                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        // Every step of the handler is inside this try, so a JSON key that is
                        // missing, a null hit by !!, or an empty trip list stops the update
                        // part-way and is only printed.
                        try {
                            // Only HTTP 200 is parsed; any other code skips every screen change
                            // below, and on that path the progress dialog is not hidden.
                            if (response.code() == 200) {
                                Log.e("onGoingResp", response.body().toString())
                                // body() is a Gson JsonObject whose toString() gives its JSON
                                // text; the same text is parsed with org.json here and is also the
                                // string stored for the Gson mapping further down.
                                val resp = response.body().toString()
                                val jsonObject = JSONObject(resp)
                                // A false status shows the server's msg through Utils.showAlert; a
                                // true status with a missing or JSON-null data field means no
                                // trip, which resets the screen in the else branch.
                                if (jsonObject.getBoolean("status")) {
                                    var data = JSONObject()
                                    // The progress dialog is hidden only after the server reports
                                    // status true; the status false path shows an alert without
                                    // hiding it here.
                                    dialogLoader.hideProgressDialog()
                                    if (!jsonObject.isNull("data")) {
                                        if (currentPopUp == 1 && currentPopUp == 2) {
                                            if (activity != null)
                                                activity!!.getWindow()
                                                    .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                            if (activity is MainActivity)
                                                (activity as MainActivity?)!!.findViewById<TextView>(R.id.icon_text)
                                                    .setText(resources.getString(R.string.book_ride))
                                        } else {
                                            // Closes the time/pickup dialog for every popup state
                                            // except 3, so a popup in state 3 stays open while the
                                            // trip state is restored.
                                            if (currentPopUp != 3) {
                                                if (this@Home::mTimePickupDialog.isInitialized)
                                                    mTimePickupDialog.dismiss()
                                            }
                                            val tripObj = jsonObject.getJSONObject("data")
                                            // The raw response is saved only when data.rider.id
                                            // equals the logged-in user's id. If it differs, the
                                            // text saved by an earlier call stays in place and is
                                            // the one parsed below.
                                            if (tripObj.getJSONObject("rider")
                                                    .getInt("id") == LoadTables.getUserId()
                                            ) {
                                                HaHaCarsApplication.setString(
                                                    activity!!,
                                                    "on_going_trip_data",
                                                    resp
                                                )
                                            }

                                            // An empty stored value means no trip has ever been
                                            // saved for this user (or it was cleared when the
                                            // server reported none), so nothing is restored.
                                            if (HaHaCarsApplication.getString(
                                                    requireActivity(),
                                                    "on_going_trip_data"
                                                ) != ""
                                            ) {
                                                // Gson maps the stored text, not necessarily this
                                                // response, into the TripAvilable model; onGoingTrip
                                                // is a fragment member, so later callbacks see the
                                                // same parsed trip.
                                                onGoingTrip = Gson().fromJson(
                                                    HaHaCarsApplication.getString(
                                                        requireActivity(),
                                                        "on_going_trip_data"
                                                    ), TripAvilable::class.java
                                                )
                                                // data.trips can list several trips, so only those
                                                // whose riderId equals the user's id are kept; with
                                                // riderIds 7, 12, 9 and user id 12 the list holds
                                                // one trip.
                                                val trips: ArrayList<TripAvilable.Trip> =
                                                    ArrayList<TripAvilable.Trip>()
                                                for (trip: TripAvilable.Trip in onGoingTrip.data!!.trips!!) {
                                                    if (trip.riderId == LoadTables.getUserId()) {
                                                        trips.add(trip)
                                                    }
                                                }
                                                // The status of the first matching trip selects the
                                                // branch below; if no trip matches, trips[0] throws
                                                // IndexOutOfBoundsException, the outer catch prints
                                                // it, and the screen keeps its earlier state.
                                                val tripStatus = trips[0].status
                                                // The emergency and call buttons are shown before
                                                // the status is checked; status 4 hides the call
                                                // button again, while statuses 0, 2 and 3 leave both
                                                // visible.
                                                ivEmergencyBtn.visibility = View.VISIBLE
                                                ivDriverCall.visibility = View.VISIBLE
                                                val isPool = onGoingTrip.data!!.isPool
                                                // Copied into a fragment member; nothing in this
                                                // method reads it afterwards.
                                                returnTrip = onGoingTrip.data!!.isReturnTrip
// 0-Not Pool 1-pool
                                                if (isPool == 1) {
                                                    txSharing.visibility = View.VISIBLE
                                                } else {
                                                    txSharing.visibility = View.GONE
                                                }
                                                // 0: searching for a driver, 1: driver on the way,
                                                // 4: trip started, 2 and 3: back to booking
                                                when (tripStatus) {
                                                    // Returns the screen to booking: the screen may turn
                                                    // off again, the title reads book_ride and any open
                                                    // time dialog closes. The stored on_going_trip_data
                                                    // is not cleared in this branch.
                                                    3, 2 -> {
                                                        if (activity != null)
                                                            activity!!.getWindow()
                                                                .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                                        if (activity is MainActivity)
                                                            (activity as MainActivity?)!!.findViewById<TextView>(
                                                                R.id.icon_text
                                                            )
                                                                .setText(resources.getString(R.string.book_ride))
                                                        if (this@Home::mTimePickupDialog.isInitialized) {
                                                            mTimePickupDialog.dismiss()
                                                        }
                                                    }

                                                    // No driver yet, so only the searching-driver popup
                                                    // is shown; map, panels and stored data are left as
                                                    // they are.
                                                    0 -> {
                                                        timePopUp(
                                                            activity!!.getResources()
                                                                .getString(R.string.searching_driver),
                                                            1
                                                        )
                                                    }

                                                    1 -> {
                                                        if (onGoingTrip != null && onGoingTrip.data != null) {
                                                            // The driver's position comes from data.driver; a
                                                            // missing driver object makes !! throw here before
                                                            // any panel is changed.
                                                            val lat =
                                                                onGoingTrip.data!!.driver!!.lat
                                                            val lng =
                                                                onGoingTrip.data!!.driver!!.lng
                                                            // Hides the bottom booking panel; it is not shown
                                                            // again in this method.
                                                            llBottom.visibility = View.GONE
                                                            // A stop list already cached under Keys.places takes
                                                            // priority; it is rebuilt from data.tripAddress only
                                                            // when the cached string is empty or null.
                                                            if (!TextUtils.isEmpty(
                                                                    HaHaCarsApplication.getString(
                                                                        activity!!,
                                                                        Keys.places
                                                                    )
                                                                )
                                                            ) {
                                                                // TypeToken keeps the full generic type
                                                                // ArrayList<AddStopPlace?>, which Gson needs to
                                                                // build AddStopPlace objects instead of plain maps,
                                                                // since the element type is erased at run time.
                                                                val listType: Type =
                                                                    object :
                                                                        TypeToken<ArrayList<AddStopPlace?>?>() {}.getType()
                                                                list = Gson().fromJson(
                                                                    HaHaCarsApplication.getString(
                                                                        requireActivity(),
                                                                        Keys.places
                                                                    ),
                                                                    listType
                                                                )
                                                            } else {
                                                                // Each tripAddress entry becomes an AddStopPlace
                                                                // with its address and its lat and lng converted to
                                                                // Double; a null lat or lng makes !! throw and ends
                                                                // the update.
                                                                list = ArrayList<AddStopPlace>()
                                                                if (onGoingTrip.data!!.tripAddress != null && onGoingTrip.data!!.tripAddress!!.size > 0) {
                                                                    for (i in 0 until onGoingTrip.data!!.tripAddress!!.size) {
                                                                        val places =
                                                                            AddStopPlace()
                                                                        places.placeName = (
                                                                            onGoingTrip.data!!.tripAddress!![i].address
                                                                        )
                                                                        places.latitude = (
                                                                            onGoingTrip.data!!.tripAddress!![i].lat!!
                                                                                .toDouble()
                                                                        )
                                                                        places.longitude = (
                                                                            onGoingTrip.data!!.tripAddress!![i].lng!!
                                                                                .toDouble()
                                                                        )
                                                                        list!!.add(places)
                                                                    }
                                                                    // Caches the rebuilt list so the next call reads it
                                                                    // from Keys.places. An empty or null tripAddress
                                                                    // caches nothing and leaves list as an empty
                                                                    // ArrayList.
                                                                    HaHaCarsApplication.setString(
                                                                        activity!!,
                                                                        Keys.places,
                                                                        Gson().toJson(list)
                                                                    )
                                                                }
                                                            }
                                                            // If the map is not ready yet, the route and the car
                                                            // marker are skipped, but the driver panel below is
                                                            // still filled in.
                                                            if (this@Home::mMap.isInitialized) {
                                                                showPolylineOnMapSocket(
                                                                    list
                                                                )
                                                                // With mapMarker set, createMapMarker gets the
                                                                // driver's lat and lng; otherwise a default car
                                                                // marker is built here and the camera jumps to it.
                                                                if (!TextUtils.isEmpty(
                                                                        mapMarker
                                                                    )
                                                                ) {
                                                                    createMapMarker(
                                                                        mapMarker,
                                                                        lat!!, lng!!
                                                                    )
                                                                } else {
                                                                    val latLng = LatLng(
                                                                        lat!!,
                                                                        lng!!
                                                                    )
                                                                    markerOptions =
                                                                        MarkerOptions()
                                                                    markerOptions!!.position(
                                                                        latLng
                                                                    )
                                                                    System.gc()
                                                                    markerOptions!!.icon(
                                                                        BitmapDescriptorFactory.fromResource(
                                                                            R.drawable.ic_car_marker
                                                                        )
                                                                    )
                                                                    // The previous car marker is removed first, so
                                                                    // repeated calls move one marker instead of stacking
                                                                    // copies.
                                                                    if (mCurrLocationMarker != null) {
                                                                        mCurrLocationMarker!!.remove()
                                                                    }
                                                                    mCurrLocationMarker =
                                                                        mMap!!.addMarker(
                                                                            markerOptions!!
                                                                        )
                                                                    // moveCamera recentres on the driver without
                                                                    // animation and keeps the current zoom.
                                                                    mMap!!.moveCamera(
                                                                        CameraUpdateFactory.newLatLng(
                                                                            latLng
                                                                        )
                                                                    )
                                                                }
                                                            }
                                                            // Marks the trip as accepted in fragment state, next
                                                            // to currentPopUp 5, which status 4 also sets.
                                                            tripAccepted = 1
                                                            isTripOnGoing
                                                            // Popup state 5 is not 3, so the next time this
                                                            // handler runs with trip data it dismisses
                                                            // mTimePickupDialog again.
                                                            currentPopUp = 5
                                                            if (activity is MainActivity) (activity as MainActivity?)!!.findViewById<TextView>(
                                                                R.id.icon_text
                                                            )
                                                                .setText(resources.getString(R.string.pick_up_arriving))
                                                            // Swaps the add-stop panel for the pickup panel that
                                                            // shows the driver's details.
                                                            llAddStop.visibility = View.GONE
                                                            llPickUp.visibility = View.VISIBLE
                                                            // Loads the driver's profile picture into ivDriver
                                                            // with the fragment's display options; a missing
                                                            // driverDocument makes !! throw before the rest of
                                                            // the panel is filled.
                                                            imageLoader.displayImage(
                                                                onGoingTrip.data!!.driver!!.driverDocument!!.profilePicture,
                                                                ivDriver, options
                                                            )
                                                            // Saves the driver's number as text for the call
                                                            // action; a null mobileNumber becomes the string
                                                            // "null".
                                                            tvDriverContactNumber =
                                                                onGoingTrip.data!!.driver!!.mobileNumber.toString()
                                                            // A null driverRating counts as 0.0, which shows an
                                                            // empty rating bar and the fixed text "0.0"; any
                                                            // other value is formatted with two decimals, so 4.5
                                                            // shows 4.50 and 4.333 shows 4.33.
                                                            driverRatings =
                                                                if (onGoingTrip.data!!.driverRating != null) onGoingTrip.data!!.driverRating!!.toDouble() else 0.0
                                                            if (driverRatings == 0.0) {
                                                                ratingBar.setStar(0.0f)
                                                                txRating.setText("0.0")
                                                            } else {
                                                                ratingBar.setStar(driverRatings!!.toFloat())
                                                                txRating.setText(
                                                                    DecimalFormat("#0.00").format(
                                                                        driverRatings
                                                                    )
                                                                )
                                                            }
                                                            // Names are joined with one space; a null first or
                                                            // last name appears as the text "null", since
                                                            // Kotlin's toString on a null reference returns
                                                            // that.
                                                            txDriverName!!.setText(
                                                                onGoingTrip!!.data!!.driver!!.firstName.toString() + " " + onGoingTrip!!.data!!.driver!!.lastName.toString()
                                                            )
                                                            // Shows make, model and plate separated by spaces; a
                                                            // missing vehicle, make or vehicleModel makes !!
                                                            // throw and stops the update.
                                                            txVehicleDetail!!.setText(
                                                                onGoingTrip!!.data!!.driver!!.vehicle!!.make!!.name.toString() + " " +
                                                                        onGoingTrip!!.data!!.driver!!.vehicle!!.vehicleModel!!.name.toString() + " " + onGoingTrip!!.data!!.driver!!.vehicle!!.vehicleNumber.toString()
                                                            )
                                                            // Shows the pickup hint, the OTP block and the note,
                                                            // which are only needed while the driver is
                                                            // arriving; status 4 hides them again.
                                                            llTxPickUp.visibility = View.VISIBLE
                                                            llOtp!!.visibility = View.VISIBLE
                                                            txNote.visibility = View.VISIBLE

                                                            // This second list keeps trips where both rider.id
                                                            // and riderId equal the user's id, so trip[0] needs
                                                            // a trip matching both fields, or it throws into the
                                                            // outer catch.
                                                            val trip: ArrayList<TripAvilable.Trip> =
                                                                ArrayList<TripAvilable.Trip>()
                                                            trip.addAll(onGoingTrip.data!!.trips!!
                                                                .filter { it.rider.id == LoadTables.getUserId() }
                                                                .filter { it.riderId == LoadTables.getUserId() })
                                                            // A null otp leaves txVerificationNo with whatever
                                                            // text it already had.
                                                            if (trip[0].otp != null) {
                                                                txVerificationNo.setText(trip[0].otp.toString())
                                                            }
                                                            // Brings MainActivity back to the drawer layout:
                                                            // hamburger indicator on, back arrow hidden, drawer
                                                            // unlocked so it can be swiped open.
                                                            MainActivity.toggle.isDrawerIndicatorEnabled =
                                                                true
                                                            MainActivity.ivBack.visibility =
                                                                View.GONE
                                                            MainActivity.drawerLayout.setDrawerLockMode(
                                                                DrawerLayout.LOCK_MODE_UNLOCKED
                                                            )
                                                        }
                                                    }

                                                    // Trip started: fills the same driver panel as
                                                    // status 1 but keeps the screen on and hides the
                                                    // pickup-only views.
                                                    4 ->
                                                        if (onGoingTrip != null && onGoingTrip.data != null) {
                                                            llAddStop.visibility = View.GONE
                                                            llPickUp.visibility = View.VISIBLE
                                                            imageLoader.displayImage(
                                                                onGoingTrip.data!!.driver!!.driverDocument!!.profilePicture,
                                                                ivDriver, options
                                                            )
                                                            // FLAG_KEEP_SCREEN_ON keeps the display awake while
                                                            // the trip runs; the status 2 and 3 branch and the
                                                            // no-trip branch clear it.
                                                            if (activity != null)
                                                                activity!!.getWindow()
                                                                    .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                                                            // Marks the trip as running in fragment state; popup
                                                            // state 5 matches status 1, so a later call also
                                                            // dismisses the time dialog.
                                                            isTripOnGoing = 1
                                                            currentPopUp = 5
                                                            if (activity is MainActivity)
                                                                (activity as MainActivity?)!!.findViewById<TextView>(
                                                                    R.id.icon_text
                                                                ).text =
                                                                    resources.getString(R.string.trip_started)
                                                            // Uses the same cache rule as status 1: a stored
                                                            // Keys.places list wins, otherwise it is rebuilt
                                                            // from tripAddress and cached only when that list is
                                                            // not empty.
                                                            if (!TextUtils.isEmpty(
                                                                    HaHaCarsApplication.getString(
                                                                        activity!!,
                                                                        Keys.places
                                                                    )
                                                                )
                                                            ) {
                                                                val listType: Type =
                                                                    object :
                                                                        TypeToken<java.util.ArrayList<AddStopPlace?>?>() {}.getType()
                                                                list = Gson().fromJson(
                                                                    HaHaCarsApplication.getString(
                                                                        requireActivity(),
                                                                        Keys.places
                                                                    ),
                                                                    listType
                                                                )
                                                            } else {
                                                                list =
                                                                    java.util.ArrayList<AddStopPlace>()
                                                                if (onGoingTrip.data!!.tripAddress != null && onGoingTrip.data!!.tripAddress!!.size > 0) {
                                                                    for (i in 0 until onGoingTrip.data!!.tripAddress!!.size) {
                                                                        val places =
                                                                            AddStopPlace()
                                                                        places.placeName = (
                                                                            onGoingTrip.data!!.tripAddress!![i].address
                                                                        )
                                                                        places.latitude = (
                                                                            onGoingTrip.data!!.tripAddress!![i].lat!!
                                                                                .toDouble()
                                                                        )
                                                                        places.longitude = (
                                                                            onGoingTrip.data!!.tripAddress!![i].lng!!
                                                                                .toDouble()
                                                                        )
                                                                        list!!.add(places)
                                                                    }
                                                                    HaHaCarsApplication.setString(
                                                                        activity!!,
                                                                        Keys.places,
                                                                        Gson().toJson(list)
                                                                    )
                                                                }
                                                            }
                                                            // This branch draws the route without testing
                                                            // ::mMap.isInitialized and adds no driver marker;
                                                            // only the polyline through list is drawn.
                                                            showPolylineOnMapSocket(
                                                                list
                                                            )
                                                            // Same drawer reset as status 1, so the user can
                                                            // reach the menu during the trip.
                                                            MainActivity.toggle.isDrawerIndicatorEnabled =
                                                                true
                                                            MainActivity.ivBack.visibility =
                                                                View.GONE
                                                            MainActivity.drawerLayout.setDrawerLockMode(
                                                                DrawerLayout.LOCK_MODE_UNLOCKED
                                                            )
                                                            tvDriverContactNumber =
                                                                onGoingTrip.data!!.driver!!.mobileNumber.toString()
                                                            // Same rating rule as status 1: null becomes 0.0 and
                                                            // shows "0.0", and other values show two decimals,
                                                            // e.g. 3.8 gives 3.80.
                                                            driverRatings =
                                                                if (onGoingTrip.data!!.driverRating != null) onGoingTrip.data!!.driverRating!!.toDouble() else 0.0
                                                            if (driverRatings == 0.0) {
                                                                ratingBar.setStar(0.0f)
                                                                txRating.setText("0.0")
                                                            } else {
                                                                ratingBar.setStar(driverRatings!!.toFloat())
                                                                txRating.setText(
                                                                    DecimalFormat("#0.00").format(
                                                                        driverRatings
                                                                    )
                                                                )
                                                            }
                                                            txDriverName!!.setText(
                                                                onGoingTrip!!.data!!.driver!!.firstName.toString() + " " + onGoingTrip!!.data!!.driver!!.lastName.toString()
                                                            )
                                                            txVehicleDetail.setText(
                                                                onGoingTrip.data!!.driver!!.vehicle!!.make!!.name.toString() + " " +
                                                                        onGoingTrip.data!!.driver!!.vehicle!!.vehicleModel!!.name.toString() + " " +
                                                                        onGoingTrip.data!!.driver!!.vehicle!!.vehicleNumber.toString()
                                                            )
                                                            // Hides the OTP, note, pickup hint and call button;
                                                            // these are the views status 1 shows while the
                                                            // driver is arriving.
                                                            llOtp!!.visibility =
                                                                View.GONE
                                                            txNote.visibility =
                                                                View.GONE
                                                            llTxPickUp.visibility =
                                                                View.GONE
                                                            ivDriverCall.visibility =
                                                                View.GONE
                                                        }
                                                }
                                            }
                                        }
                                    } else {
                                        // No trip on going: clear the stored trip and reset the screen
                                        try {
                                            // Clearing the stored trip to an empty string makes
                                            // the next restore skip the Gson mapping until a
                                            // response with trip data saves it again.
                                            HaHaCarsApplication.setString(
                                                activity!!,
                                                "on_going_trip_data",
                                                ""
                                            )
                                            // Lets the screen sleep again and sets the title back
                                            // to book_ride, as for statuses 2 and 3.
                                            if (activity != null)
                                                activity!!.getWindow()
                                                    .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                            if (activity is MainActivity)
                                                (activity as MainActivity?)!!.findViewById<TextView>(R.id.icon_text)
                                                    .setText(resources.getString(R.string.book_ride))
                                            // Hides the driver panel, the call button and the
                                            // pickup-note block, which only apply to an active
                                            // trip.
                                            llPickUp.visibility = View.GONE
                                            ivDriverCall.visibility = View.GONE
                                            llAnyPickupNote.visibility = View.GONE
                                        } catch (e1: java.lang.Exception) {
                                            try {
                                                e1.printStackTrace()
                                            } catch (e2: java.lang.Exception) {
                                                e2.printStackTrace()
                                            }
                                        }
                                    }
                                } else {
                                    // Shown only when the server answers 200 with status false;
                                    // the msg key is read with getString, which throws into the
                                    // outer catch if it is absent.
                                    Utils.showAlert(
                                        activity!!, jsonObject.getString(Keys.msg), true
                                    )
                                }
                            } else {
                                try {
                                    // The error body is read as JSON only; none of its content
                                    // reaches the screen.
                                    val jObjError = JSONObject(response.errorBody()!!.string())
                                } catch (e1: java.lang.Exception) {
                                    e1.printStackTrace()
                                }
                            }
                        } catch (e: java.lang.Exception) {
                            // Catches anything thrown while handling the response, such as
                            // JSONException, NullPointerException from !!, or
                            // IndexOutOfBoundsException, and only prints it.
                            e.printStackTrace()
                        }
                    }
                })
        } catch (ex: java.lang.Exception) {
            // Covers only failures while the request is built and enqueued; errors in the
            // asynchronous callbacks are caught inside onResponse and onFailure.
            ex.printStackTrace()
        }
    }

    /*
     * Fragment that reacts to ride cancellation and scheduled-ride status callbacks from MainActivity,
     * and to out-station vehicle picks from an adapter. Both MainActivity callbacks post a reset that
     * runs two seconds later. The reset dismisses any open bottom sheets, clears the map and the
     * stored trip strings, and switches the bottom panel, drawer indicator and back button.
     * Cancellation leaves the user choosing a vehicle for the saved route. Scheduling returns to the
     * booking start screen. Out-station selection adds the chosen category id to tripObj and sends it
     * in two forms: a Gson tree and the org.json object.
     */

    override fun onRideCancelled() {
        // Handler() with no arguments uses the calling thread's Looper. The block runs 2000 ms
        // later, and its activity!! and requireActivity() calls throw if the fragment is detached
        // by then.
        val handler = Handler()
        handler.postDelayed({
            currentPopUp = 1
            isLiveData = 0
            tripOnGoing = 0
            // Wipes both stored trip records so that no saved trip state is left after
            // cancellation.
            HaHaCarsApplication.setString(activity!!, "on_going_trip_data", "")
            HaHaCarsApplication.setString(activity!!, "trip_data", "")
            if (appliedCoupon != null) {
                removeCoupon()
            }
            if (mWaitTimePickupDialog != null) {
                mWaitTimePickupDialog!!.dismiss()
                mWaitTimePickupDialog = null
            }
            if (::mTimePickupDialog.isInitialized) {
                mTimePickupDialog.dismiss()
            }

            // Both flags are written false before pickup is read back. So the vehicle list reloads
            // with the current distance and duration whenever the stored value reads false.
            HaHaCarsApplication.setBoolean(requireActivity(), Keys.pickup, false)
            HaHaCarsApplication.setBoolean(requireActivity(), Keys.cancelRide, false)
            if (!HaHaCarsApplication.getBoolean(requireActivity(), Keys.pickup))
                getVehicleList(distance, duration)
            if (::mMap.isInitialized)
                mMap.clear()
            mPolyline = null
            llAddStop.visibility = View.GONE
            llPickUp.visibility = View.GONE
            ivEmergencyBtn.visibility = View.GONE

            // TypeToken keeps the generic ArrayList<AddStopPlace> type, so Gson can build the list
            // elements.
            val type: Type = object : TypeToken<ArrayList<AddStopPlace?>?>() {}.type
            // The saved stops are parsed once as a null check and again for the assignment. The
            // route is only redrawn when the stored value does not parse to null.
            if (Gson().fromJson<Any>(
                    HaHaCarsApplication.getString(requireActivity(), Keys.places),
                    type
                ) != null
            ) {
                list = Gson().fromJson<Any>(
                    HaHaCarsApplication.getString(requireActivity(), Keys.places),
                    type
                ) as ArrayList<AddStopPlace>
                showPolylineOnMap(list)
            }
            // Shows the bottom panel and swaps the drawer indicator for the back button, leaving
            // the user on vehicle selection.
            llBottom.visibility = View.VISIBLE
            MainActivity.toggle.isDrawerIndicatorEnabled = false
            MainActivity.ivBack.visibility = View.VISIBLE

            HaHaCarsApplication.setString(activity!!, "on_going_trip_data", "")
            HaHaCarsApplication.setString(activity!!, "trip_data", "")
            if (::mTimePickupDialog.isInitialized)
                if (mTimePickupDialog.isShowing)
                    mTimePickupDialog.dismiss()
            if (::mSelectPaymentMethodDialog.isInitialized)
                if (mSelectPaymentMethodDialog.isShowing)
                    mSelectPaymentMethodDialog.dismiss()
            if (::mCancelRidePickupDialog.isInitialized)
                if (mCancelRidePickupDialog.isShowing)
                    mCancelRidePickupDialog.dismiss()
            if (mWaitTimePickupDialog != null) {
                if (mWaitTimePickupDialog!!.isShowing) {
                    mWaitTimePickupDialog!!.dismiss()
                    mWaitTimePickupDialog = null
                }
            }
            // Clears any out-station selection, so a new booking does not reuse the cancelled one.
            clearOutStationData()
            llPickUp.visibility = View.GONE
            ivEmergencyBtn.visibility = View.GONE
        }, 2000)
    }

    override fun onScheduleRideStatus() {
        val handler = Handler()
        handler.postDelayed({
            // Each view and loader is checked with isInitialized, because this can run before the
            // fragment created them.
            if (::dialogLoader.isInitialized) {
                dialogLoader.hideProgressDialog()
            }
            if (::ivSelectLocation.isInitialized) {
                ivSelectLocation.visibility = View.GONE
            }
            // Resets the route strings and selectedVehicleType to 0, so the next booking starts
            // without a chosen vehicle.
            getLatLongRandomString = ""
            setPolyLineRandomString = ""
            selectedVehicleType = 0
            if (::mTimePickupDialog.isInitialized)
                if (mTimePickupDialog.isShowing)
                    mTimePickupDialog.dismiss()
            if (::mSelectPaymentMethodDialog.isInitialized)
                if (mSelectPaymentMethodDialog.isShowing)
                    mSelectPaymentMethodDialog.dismiss()
            if (mWaitTimePickupDialog != null) {
                if (mWaitTimePickupDialog!!.isShowing) {
                    mWaitTimePickupDialog!!.dismiss()
                    mWaitTimePickupDialog = null
                }
            }
            llPickUp.visibility = View.GONE
            llAnyPickupNote.visibility = View.GONE
            currentPopUp = 0
            clearOutStationData()
            if (::mMap.isInitialized)
                mMap.clear()
            // Zoom level 16 centres the camera closely on the last known position.
            if (mLastLocation != null) {
                // move the map camera to the last known location
                val pos = CameraUpdateFactory.newLatLngZoom(
                    LatLng(mLastLocation!!.latitude, mLastLocation!!.longitude), 16f
                )
                mMap.animateCamera(pos)
            }
            mPolyline = null
            llBottom.visibility = View.GONE
            // Brings back the drawer indicator, hides back, shows the add-stop row and unlocks the
            // drawer. This is the start-of-booking layout.
            MainActivity.toggle.isDrawerIndicatorEnabled = true
            MainActivity.ivBack.visibility = View.GONE

            llAddStop.visibility = View.VISIBLE

            MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

            // Clears the stored polyline flag, since mMap.clear() has already removed the drawn
            // route.
            HaHaCarsApplication.setBoolean(activity!!, Keys.isPolyline, false)

            if (mCurrLocationMarker != null)
                mCurrLocationMarker!!.remove()

            if (activity is MainActivity) {
                (activity as MainActivity).findViewById<TextView>(R.id.icon_text).text =
                    resources.getString(R.string.book_ride)
            }
        }, 2000)
    }

    /*--------------- out station ---------------------*/
    override fun onOutStationVehicleSelect(position: Int) {
        // Stores the id of the chosen out-station category in the shared trip object.
        tripObj.put("tripCategoryId", outStationVehicleList[position].id)

        // Converts the org.json object to a Gson JsonObject by reparsing its string form, because
        // getSelectedVehicleAPI takes the Gson type.
        val jsonparser = JsonParser()
        val gsonObject: JsonObject =
            jsonparser.parse(tripObj.toString()).asJsonObject

        getSelectedVehicleAPI(gsonObject)
        // Gets the org.json object itself together with the same category id.
        selectedScheduleRide(tripObj, outStationVehicleList[position].id)
    }

    /*
     * These members handle leaving the outstation flow,
     * checking the corporate balance and picking a payment method. backOutStationRide hides dialogs
     * and views, clears the map and then calls clearOutStationData to put the trip type and payment
     * choice back to their defaults. checkCorporateBalance runs a Retrofit request with the stored
     * token and, on success, switches the choice to id 3. Both change the same shared state:
     * selectPaymentMethodList, selectedPaymentMethod and txSelectPaymentMethod. The companion flags
     * hold screen state that is shared by every instance.
     */
    /**
     * Selects one-way or round-trip handling for the distance text and the return-date checks; it
     * defaults to one-way.
     */
    private var isOneWayTrip = true     //True => OneWayTrip     false => RoundTrip

    fun backOutStationRide() {
        // These lateinit fields may not be assigned yet if this runs before setup. Reading one
        // unassigned would throw, so each is checked first.
        if(::dialogLoader.isInitialized){
            dialogLoader.hideProgressDialog()
        }
        if(::ivSelectLocation.isInitialized){
            ivSelectLocation.visibility = View.GONE
        }
        getLatLongRandomString = ""
        setPolyLineRandomString = ""
        selectedVehicleType = 0
        if(::mTimePickupDialog.isInitialized){
            if(mTimePickupDialog.isShowing){
                mTimePickupDialog.dismiss()
            }
        }
        if(::mSelectPaymentMethodDialog.isInitialized){
            if(mSelectPaymentMethodDialog.isShowing){
                mSelectPaymentMethodDialog.dismiss()
            }
        }
        // The wait-time dialog is set to null only when it was showing. An instance that is
        // already hidden is kept.
        if (mWaitTimePickupDialog != null) {
            if (mWaitTimePickupDialog!!.isShowing) {
                mWaitTimePickupDialog!!.dismiss()
                mWaitTimePickupDialog = null
            }
        }

        // The four layouts here and below are not checked, so they must be assigned before this
        // method is called.
        llPickUp.visibility = View.GONE
        llAnyPickupNote.visibility = View.GONE
        currentPopUp = 0
        // Puts the trip back to one-way and the payment back to id 2 before the map is reset.
        clearOutStationData()
        if (::mMap.isInitialized) {
            mMap.clear()
        }
        // The camera goes back to the last known fix at zoom 16. With no fix recorded, the camera
        // stays where it is.
        if (mLastLocation != null) {
            val latitude = mLastLocation!!.latitude
            val longitude = mLastLocation!!.longitude
            val latLng = LatLng(latitude, longitude)
            val update = CameraUpdateFactory.newLatLngZoom(latLng, 16f)
            mMap.animateCamera(update)
        }
        mPolyline=null
        llBottom.visibility = View.GONE
        // Brings back the drawer toggle icon, hides the back arrow and unlocks the drawer, which
        // undoes the outstation screen state.
        MainActivity.toggle.setDrawerIndicatorEnabled(true)
        MainActivity.ivBack.visibility = View.GONE
        llAddStop.visibility = View.VISIBLE
        MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        // Stores false under Keys.isPolyline through HaHaCarsApplication. activity!! throws if the
        // fragment is no longer attached.
        HaHaCarsApplication.setBoolean(
            activity!!,
            Keys.isPolyline,
            false
        )
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker!!.remove()
        }
        // The toolbar title is only reset when the host is MainActivity.
        if(activity is MainActivity){
            val toolBar = (activity as MainActivity).findViewById<TextView>(R.id.icon_text)
            toolBar.text = resources.getString(R.string.book_ride)
        }
    }

    /////////////////////////get corporate balance
    fun checkCorporateBalance() {
        // This try catches errors only while the request is built and queued. Exceptions thrown
        // later inside the callbacks are not caught by it. When the device is offline, nothing is
        // shown and no request is made.
        try{
            if(NetConnectivity.isOnline(activity!!)){
                dialogLoader.showProgressDialog()
                val service = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)

                val call =
                    service.checkCorporateBalance(HaHaCarsApplication.getString(activity!!, "token"))
                call.enqueue(object : Callback<JsonObject?> {
                    override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                        Log.e("Home", "")
                        if (response.body() != null) {
                            // The Gson body is turned into text and parsed again as org.json, so
                            // the Utils.contains and opt* helpers can read it.
                            val mainObject = JSONObject(response.body().toString())
                            if (Utils.contains(mainObject, "status") && mainObject.optBoolean("status")) {
                                if (Utils.contains(mainObject, "data")) {
                                    val dataObject = mainObject.optJSONObject("data")
                                    // An alert with data's message appears only when the outer
                                    // status is true and data.status is false. When the outer
                                    // status is false, only the loader is hidden.
                                    if (Utils.contains(dataObject, "status") && dataObject.optBoolean(
                                            "status"
                                        )){
                                        // Example: with ids [1,2,3], only id 3 ends up selected,
                                        // its name is shown and selectedPaymentMethod becomes 3.
                                        // With no id 3, every entry is deselected, but the text
                                        // and selectedPaymentMethod stay the same.
                                        for (i in selectPaymentMethodList.indices){
                                            if(selectPaymentMethodList[i].id == 3){
                                                selectPaymentMethodList[i].isSelected = true
                                                txSelectPaymentMethod.text = selectPaymentMethodList[i].paymentName
                                                selectedPaymentMethod = selectPaymentMethodList[i].id
                                            }else{
                                                selectPaymentMethodList[i].isSelected = false
                                            }
                                        }
                                        paymentMethodAdapter.notifyDataSetChanged()

                                    } else {
                                        Utils.showAlert(activity!!, dataObject.optString(
                                            Keys.msg), true)
                                    }

                                }
                            }
                        }
                        // The loader is hidden on every response path, whether or not the balance
                        // check passed.
                        dialogLoader.hideProgressDialog()
                    }

                    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                        t.printStackTrace()
                        dialogLoader.hideProgressDialog()
                    }
                })
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    //////////////////clearOutStationData
    fun clearOutStationData() {
        // The round-trip choice always goes back to one-way, even when the list below is empty.
        isOneWayTrip = true
        try{
            if(selectPaymentMethodList.isNotEmpty()){
                for(i in selectPaymentMethodList.indices){
                    // Example: with ids [2,3], id 2 is selected, its walletAmount is copied into
                    // hahaMoneyWalletAmount, its name is shown and selectedPaymentMethod becomes
                    // 2.
                    if(selectPaymentMethodList[i].id == 2){
                        hahaMoneyWalletAmount = selectPaymentMethodList[i].walletAmount
                        txSelectPaymentMethod.text = selectPaymentMethodList[i].paymentName
                        selectedPaymentMethod = selectPaymentMethodList[i].id
                        selectPaymentMethodList[i].isSelected = true
                    }else{
                        selectPaymentMethodList[i].isSelected = false
                    }
                }
            }
        }catch (e:Exception){
            // If txSelectPaymentMethod is still unassigned, the exception is caught here. Entries
            // looped over before that point keep their new selected flags.
            e.printStackTrace()
        }
    }

    /*
     * Members the code above uses but declares nowhere else, and the way the receivers in other
     * files (DriverNotFoundReceiver, EndTripReceiver) test a lateinit sheet or the map: outside
     * Home isInitialized can't be asked, and reading an unset lateinit throws.
     */
    // Copied from the restored trip by checkOnGoingTrip.
    private var returnTrip: Int? = 0

    private fun getPermit() = permit

    private fun setMapMarker(marker: String) {
        mapMarker = marker
    }

    // Looks up the address of the pin like any other point: the reply fills currentAddress,
    // changedLat/changedLng and tvAddress.
    private fun getCustomerCurrentLocation(request: RNGetPickupAddress) =
        getAddressFromLatLong(request.pickUpLatitude, request.pickUpLongitude)

    // null until the sheet is built or the map is ready.
    val timePickupDialogIfBuilt get() = if (::mTimePickupDialog.isInitialized) mTimePickupDialog else null
    val selectPaymentMethodDialogIfBuilt get() = if (::mSelectPaymentMethodDialog.isInitialized) mSelectPaymentMethodDialog else null
    val cancelRidePickupDialogIfBuilt get() = if (::mCancelRidePickupDialog.isInitialized) mCancelRidePickupDialog else null
    val mapIfReady get() = if (::mMap.isInitialized) mMap else null

    /**
     * These vars belong to the class, not to an instance. They are shared by every Home fragment,
     * anything can reach them as Home.tripId and the like, and they keep their values across
     * fragment recreation for as long as the process lives. All of them start at 0.
     */
    companion object {
        /**
         * Popup state that controls onResume: 0 clears and unlocks the map, 1 restores booking,
         * values of 1 or below allow trip restoration, and 5 loads the driver panel from
         * trip_data.
         */
        @JvmField
        var currentPopUp = 0
        // Shared by all Home instances
        @JvmField
        var isLiveData = 0
        var isReselect = 0
        /**
         * Set to 1 when a saved trip is restored in status 4.
         */
        @JvmField
        var isTripOnGoing = 0
        /**
         * Set to 1 when a saved trip is restored in status 1.
         * The cancel handler compares this with 1 to choose where the trip id comes from.
         */
        var tripAccepted = 0
        /**
         * Holds the id of the rider's own trip, taken from the trip_data preference.
         */
        var tripId = 0

        // The setter names of isLiveData and isTripOnGoing, and the getter of currentPopUp, as
        // other classes spell them: Home.liveData = 0, Home.tripOnGoing = 0, Home.getCurrentPopUp().
        var liveData: Int
            get() = isLiveData
            set(value) { isLiveData = value }
        var tripOnGoing: Int
            get() = isTripOnGoing
            set(value) { isTripOnGoing = value }

        fun getCurrentPopUp() = currentPopUp
    }
}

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
import android.content.BroadcastReceiver
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.extra.APIManger
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.models.AddStopPlace
import com.caldedex.user.models.ApplyCouponModel
import com.caldedex.user.models.LiveData
import com.caldedex.user.models.OutStationVehicleModel
import com.caldedex.user.models.PaymentMethodModel
import com.caldedex.user.models.TripAvilable
import com.caldedex.user.models.VehicleListRESP
import com.hedgehog.ratingbar.RatingBar
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import org.json.JSONObject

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
    /**
     * Evaluates to the simple class name, "Home", for use as a log tag.
     */
    private val TAG = Home::class.java.simpleName

    lateinit var rootView: View

    /**
     * lateinit: reading mMap before it has been assigned throws
     * UninitializedPropertyAccessException, so any map work must wait until a GoogleMap instance
     * has been stored here.
     */
    lateinit var mMap: GoogleMap
    private lateinit var mapFragment: SupportMapFragment

    private var mapMarker = ""
    lateinit var encodedString: String

    private var getLatLongRandomString = ""
    private var setPolyLineRandomString = ""

    /**
     * 0.0 is a valid latitude and longitude, so a zero pair here does not by itself show that no
     * source or drop point has been set.
     */
    var sourceLat: Double = 0.0
    var sourceLng: Double = 0.0
    var dropLat: Double = 0.0
    var dropLng: Double = 0.0

    lateinit var tvTimer: TextView

    lateinit var llDriver: LinearLayout

    var distance: Int = 0
    var duration: Int = 0

    /**
     * Both location permissions together, in the form Android's runtime permission request takes
     * them.
     */
    private var permit = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    private var isPaused = false
    private var currentMarker: Marker? = null
    private var distanceKm: String = ""

    /**
     * Universal Image Loader's process-wide singleton, shared with every other caller in the app;
     * it must be initialised with a configuration before any display call, or the library throws.
     */
    private var imageLoader = ImageLoader.getInstance()
    /**
     * Shared display settings: memory and disk caching, EXIF orientation applied, exact scaling,
     * and RGB_565 decoding. RGB_565 uses 2 bytes per pixel with no alpha, so a 200×200 image takes
     * 80,000 bytes instead of 160,000 under ARGB_8888.
     */
    private var options = DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565).build()

    /**
     * Markers keyed by string. Putting an existing key replaces only the stored reference; the
     * older Marker stays drawn on the map until its own remove() is called.
     */
    private var hashMapMarker: HashMap<String, Marker> =
        HashMap<String, Marker>()

    lateinit var vehicleAdapter: VehicleDisplayAdapter
    /**
     * Typed as read-only List and started empty, so new data replaces the whole list by
     * reassignment rather than by adding items.
     */
    private var vehicleList: List<VehicleListRESP.Vehicle> = ArrayList()
    private var availableDriverList: List<VehicleListRESP.Driver> = ArrayList()
    lateinit var paymentMethodAdapter: PaymentMethodAdapter
    lateinit var recView: RecyclerView
    lateinit var recPaymentMethodView: RecyclerView
    lateinit var cvPriceInfo: CardView
    lateinit var cvPriceDetails: CardView
    lateinit var cvStop: CardView
    lateinit var txTaxesAndFees: TextView
    lateinit var txTaxes: TextView
    lateinit var txDriverAllowance: TextView
    lateinit var txDriverAllowanceMsg: TextView
    lateinit var txNightTimeAllowance: TextView
    lateinit var txNightTimeAllowanceMsg:TextView
    lateinit var txVerificationNo: TextView
    lateinit var txBookingFees: TextView
    lateinit var txEstimatedFare: TextView
    lateinit var txFarePrice: TextView
    lateinit var txBaseFarePrice: TextView
    lateinit var txDistance: TextView
    lateinit var txAdditionalHour: TextView
    lateinit var txAdditionalKms: TextView
    lateinit var ivSelectedVehicle: ImageView
    lateinit var txSelectedVehicleName: TextView
    lateinit var txPersons: TextView
    lateinit var btnCancleBooking: Button
    lateinit var llPickUp: LinearLayout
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
    lateinit var tvDate: TextView
    lateinit var tvTime: TextView
    lateinit var ratingBar: RatingBar
    lateinit var txRating: TextView
    lateinit var llBottom: LinearLayout
    lateinit var locationManager: LocationManager
    lateinit var mWaitTimePickupDialog: BottomSheetDialog
    lateinit var mSchdeuleRidePopUp: BottomSheetDialog
    lateinit var mTimePickupDialog: BottomSheetDialog
    lateinit var mSelectPaymentMethodDialog: BottomSheetDialog
    lateinit var mCancelRidePickupDialog: BottomSheetDialog
    lateinit var mScheduleSelectedVehiclePopUp: BottomSheetDialog
    lateinit var ivEmergencyBtn: ImageView
    lateinit var ivDriverCall: ImageView
    lateinit var llPaymentMethod: LinearLayout
    lateinit var txSelectPaymentMethod: TextView
    lateinit var ivDriver: ImageView
    lateinit var txDriverName: TextView
    lateinit var btnContinue: Button
    lateinit var cbInsureRide: CheckBox
    var tripObj: JSONObject = JSONObject()
    lateinit var dialogLoader: DialogLoader
    private lateinit var apiManger: APIManger
    /**
     * onGoingTrip and dataModel are two separate TripAvilable objects; a change to one is not seen
     * through the other.
     */
    private var onGoingTrip: TripAvilable = TripAvilable()
    private var animList: ArrayList<LatLng> = ArrayList()
    private var isInsuranceRide: Boolean = false
    private var onItemClick = 0
    var isConfirmBooking = true
    private lateinit var selectedDate: Calendar
    private var serverTime = ""
    private var dataModel = TripAvilable()
    private var liveDriverData = LiveData()
    private var appliedCoupon: ApplyCouponModel? = null
    private var selectPaymentMethodList = ArrayList<PaymentMethodModel>()
    private var selectedPaymentMethod = 2
    private var selectedFarePrice: Double = 0.0
    private var selectedVehicleType = 0
    var selectedPerson = 1
    /**
     * Nullable, so a null check tells whether a Polyline object is currently held.
     */
    private var mPolyline: Polyline? = null
    private var isVehicle = 0
    lateinit var onCameraIdleListener: GoogleMap.OnCameraIdleListener
    private var request = 0
    private var isCouponApplied = false

    lateinit var markerOptions: MarkerOptions

    private var list: ArrayList<AddStopPlace> = ArrayList()

    private var hahaMoneyWalletAmount: Double = 0.0

    lateinit var llVehicleListClick: LinearLayout
    lateinit var outStationVehicleListAdapter: OutStationVehicleListAdapter
    private var outStationVehicleList: ArrayList<OutStationVehicleModel> = ArrayList()

    lateinit var txShowFares: TextView

    private var serverDate = ""
    private var isOutStationCity: Boolean = true
    private var isOneWayTrip: Boolean = true
    private var isReturnTrip = 0
    lateinit var tvReturnDate: TextView
    lateinit var tvReturnTime: TextView
    private var returnTripServerTime = ""
    private var returnTripServerDate = ""
    /**
     * Each receiver gets broadcasts only while it is registered, and unregistering needs the same
     * instance. Keeping them as fields gives register and unregister calls that shared reference.
     */
    private val outStationReceiver: BroadcastReceiver
    private val tripAvialableReceiver: BroadcastReceiver
    private lateinit var returnTripDate: Calendar
    lateinit var txSharing: TextView
    lateinit var ivSelectLocation: ImageView
    private var originLat = 0.0
    private var originLng = 0.0
    private var changedLat = 0.0
    private var changedLng = 0.0


    private val driverNotFoundReceiver: BroadcastReceiver
    private val tripAddedReceiver: BroadcastReceiver
    private val endTripReceiver: BroadcastReceiver
    private val onGoingTripReceiver: BroadcastReceiver
    private var liveData: BroadcastReceiver

    lateinit var tvDriverContactNumber: String

    var cancelRideReason: String = ""
    private var currentAddress = ""
    private var dropAddress: String = ""
    /**
     * Nullable until a timer is created; cancel() on a CountDownTimer stops any further onTick and
     * onFinish calls.
     */
    private var timer:CountDownTimer ?= null
    private var mLastLocation: Location? = null
    private var mCurrLocationMarker: Marker? = null
    private var mPrevLocation: Location? = null
    private var mLocationRequest: LocationRequest? = null
    lateinit var mGoogleApiClient: GoogleApiClient
    private lateinit var locationListener: LocationListener
    private var driverRatings = 0.0
    private var userRatings = 0.0

    /**
     * These vars belong to the class, not to an instance. They are shared by every Home fragment,
     * anything can reach them as Home.tripId and the like, and they keep their values across
     * fragment recreation for as long as the process lives. All of them start at 0.
     */
    companion object {
        var currentPopUp = 0
        var isLiveData = 0
        var isReselect = 0
        var isTripOnGoing = 0
        var tripAccepted = 0
        var tripId = 0
    }

}

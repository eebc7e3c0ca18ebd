/*
 * Lets the user pick a place, either by panning a map or by typing into a search field, and
 * returns the chosen coordinates and address as this activity's result. When the map camera comes
 * to rest, its centre is sent to a reverse-geocoding web call, and the returned address fills the
 * search field and shows the done button. Typing three or more characters sends an autocomplete
 * call, whose predictions fill a list in a full-screen panel that can be dragged open or closed.
 * The fields latitude, longitude, isUpdate, count, addressStr and removeView are shared by the
 * map, text and touch callbacks and decide which calls run. onCreate has to build the camera-idle
 * listener before onMapReady installs it.
 */
package com.caldedex.user.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.branerex.extras.NetConnectivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.adapters.SearchLocationAdapter
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.PlaceModel

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchLocationActivity:AppCompatActivity(),OnMapReadyCallback,GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener{
    val TAG = "SearchLocation"
    private lateinit var mapFragment: SupportMapFragment
    lateinit var mMap : GoogleMap
    var mLastLocation: Location? = null
    var mLocationRequest: LocationRequest? = null
    var mCurrLocationMarker: Marker? = null
    lateinit var mGoogleApiClient : GoogleApiClient

    /**
     * Set to true when the panel is taken out of _root by slideDown, or by a cancelled touch. It
     * is set back to false when setRuntimeView adds a new panel. Autocomplete queries run only
     * while it is false, and a tap on the search field adds the panel again while it is true.
     */
    var removeView = false
    /**
     * Starts as the address passed in by the caller. From the second camera-idle event on, it is
     * cleared, so the starting address no longer blocks reverse geocoding.
     */
    var addressStr = ""
    /**
     * Passed through unchanged: read from the starting intent, given to the list adapter and
     * returned in the result.
     */
    var position = -1
    /**
     * Passed back unchanged in the result. The starting address fills the search field only when
     * this is 0.
     */
    var addressType = 0
    /**
     * The formatted address from the last reverse-geocoding response. It is returned to the caller
     * under the "addressStr" key.
     */
    var currentAddress = ""
    var name = ""
    var newAddress = false
    /**
     * These hold the starting coordinates at first. A value of 0.0 for both means no starting
     * point was given. Later they are overwritten by the camera target and then by the geometry of
     * the geocoding result, and they are returned by the done button.
     */
    var latitude=0.0
    var longitude=0.0
    /**
     * While this is true, onTouch drops every event except ACTION_UP. Only ACTION_UP sets it back
     * to false.
     */
    var ignore = false
    lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Set to true when the activity starts with coordinates. It blocks autocomplete queries and
     * the first reverse geocoding, and each camera-idle event sets it back to false.
     */
    var isUpdate=false
    lateinit var locationManager: LocationManager
    var locationListener: LocationListener?=null
    lateinit var onCameraIdleListener: GoogleMap.OnCameraIdleListener
    /**
     * Counts camera-idle events. From the second one on, the starting address and isUpdate are
     * discarded.
     */
    var count = 0
    lateinit var mBottomSheetBehavior:BottomSheetBehavior<LinearLayout>
    lateinit var bottomSheet: LinearLayout
    lateinit var rvLocations: RecyclerView
    /**
     * A 16-character string made in onCreate and sent with every reverse-geocoding request.
     * onPause and onDestroy clear it.
     */
    var randomString = ""
    lateinit var _root: FrameLayout
    /**
     * The draggable panel. hideKeyboard uses its window token, so setRuntimeView must have run
     * before hideKeyboard is called.
     */
    lateinit var _view: View
    /**
     * Offsets taken at ACTION_DOWN. ACTION_MOVE and ACTION_UP subtract them from the raw touch
     * position.
     */
    var _xDelta = 0
    var _yDelta = 0
    lateinit var rect: Rect
    /**
     * onTouch fills this again on each event, so the drop threshold follows the current screen
     * size.
     */
    val displayMetrics = DisplayMetrics()

    /**
     * Inflates a new copy of the panel layout on every call, so rvLocations is rebound to the new
     * list and any earlier adapter is left behind. The panel gets a full-screen size and zero
     * margins, closes when its close row is tapped, is dragged through onTouch, and is added to
     * _root. It is called from onCreate and again from a tap on the search field after the panel
     * has been removed.
     */
    private fun setRuntimeView(){
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        val view_inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rootView = view_inflater.inflate(R.layout.item_bottomsheet_search_location, null)

        _view = rootView.findViewById(R.id.ll_main_root)
        rvLocations = rootView.findViewById(R.id.rv_search_places)
        // These are LinearLayout params even though the panel goes into a FrameLayout. onTouch and
        // slideUp check for either params type.
        val params = LinearLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels)
        params.leftMargin = 0
        params.topMargin = 0
        params.bottomMargin = 0
        params.rightMargin = 0
        _view.layoutParams = params
        _view.findViewById<LinearLayout>(R.id.ll_close).setOnClickListener {
            slideDown(_view)
        }
        _view.setOnTouchListener(this@SearchLocationActivity)
        _root.addView(_view)
        removeView = false

    }

    /**
     * From Android M on, the location client is set up and the my-location layer turned on only if
     * fine location permission has already been granted. Below M the permission is granted at
     * install, so both always happen. Zoom buttons are hidden in both branches.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap=googleMap

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED
            ) {
                // A client from the application that is already connected is kept. Otherwise
                // buildGoogleApiClient replaces the field with a new client and starts connecting
                // it.
                if(this::mGoogleApiClient.isInitialized){
                    if(!mGoogleApiClient.isConnected){
                        buildGoogleApiClient()
                    }
                }else{
                    buildGoogleApiClient()
                }


                mMap.isMyLocationEnabled = true
            }
            val mUiSettings = mMap.uiSettings
            mUiSettings.isZoomControlsEnabled = false
        } else {
            if(this::mGoogleApiClient.isInitialized){
                if(!mGoogleApiClient.isConnected){
                    buildGoogleApiClient()
                }
            }else{
                buildGoogleApiClient()
            }

            mMap.isMyLocationEnabled = true
            val mUiSettings = mMap.uiSettings
            mUiSettings.isZoomControlsEnabled = false
        }

        // The camera moves to the starting point only if both coordinates are positive. For
        // example, 12.9, 77.6 moves it at zoom 16, but a zero or negative latitude or longitude
        // leaves the camera where it is.
        if (isUpdate) {
            if(latitude>0&&longitude>0){
                val update = CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        latitude, longitude
                    ), 16.0f
                )
               mMap.animateCamera(update)
            }

        }
        // The idle listener starts reverse geocoding. The move listener hides the done button
        // while the camera moves, and it only shows again once a geocoding response arrives.
        mMap.setOnCameraIdleListener(onCameraIdleListener)
        mMap.setOnCameraMoveListener(object: GoogleMap.OnCameraMoveListener {
            override fun onCameraMove() {
                findViewById<Button>(R.id.btn_done).visibility = View.GONE
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        // The live updates asked for in onCreate stop with the screen.
        locationListener?.let { LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, it) }
        System.gc()
        // Exceptions from hiding the keyboard are swallowed so the rest of teardown goes ahead.
        try {
            Utils.hideSoftKeyboard(this)
            randomString = ""
        } catch (e: Exception) {
        }
    }

    /**
     * Stores a balanced-power-accuracy request in mLocationRequest.
     */
    override fun onConnected(bundle: Bundle?) {
        mLocationRequest = LocationRequest()
        mLocationRequest!!.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY

        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED
        ) {
        }
    }

    override fun onConnectionSuspended(p0: Int) {
        TODO("not implemented")
    }

    override fun onConnectionFailed(p0: ConnectionResult) {
        TODO("not implemented")
    }

    /**
     * If the application's shared client is null, the !! below throws. The catch then skips the
     * fused client and the location-update request, but the listeners set up after the try still
     * run.
     */
    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_location)

        bottomSheet = findViewById<LinearLayout>(R.id.ll_search_location)
        // Any numeric extra that is missing reads as 0, so a caller that sends no coordinates gets
        // the "no starting point" path below.
        if (intent != null && intent.extras != null) {
            latitude = intent.extras!!.getDouble("latitude")
            longitude = intent.extras!!.getDouble("longitude")
            addressStr = intent.extras!!.getString("addressStr").toString()
            position= intent.extras!!.getInt("position")
            addressType = intent.extras!!.getInt("address_type")
            newAddress = intent.extras!!.getBoolean("add_address")
        }
        randomString = HaHaCarsApplication.getRandomString(16)
        _root= findViewById<FrameLayout>(R.id.fl_root)

        // This must come after _root is assigned, because setRuntimeView adds the panel to it.
        setRuntimeView()
        findViewById<EditText>(R.id.et_search_location).requestFocus()

        try{
            mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
            mapFragment.getMapAsync(this)

            mGoogleApiClient=HaHaCarsApplication.mGoogleApiClient!!

            fusedLocationClient= LocationServices.getFusedLocationProviderClient(this)

            // With no starting point, the camera follows the device through location updates. With
            // a starting point, isUpdate holds back the first geocoding, and the field shows the
            // passed address. The text watcher is not attached yet, so this setText sends no
            // query.
            if (latitude==0.0&&longitude==0.0){
                isUpdate=false
                // location updates are requested only with a connected client and a location permission
                run {
                    if (!this::mGoogleApiClient.isInitialized)
                        return@run
                    if (!mGoogleApiClient.isConnected)
                        return@run

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        return@run
                    }

                    // The interval values are milliseconds: updates come about every 300000 ms,
                    // and never faster than every 200000 ms. Each fix moves the camera to zoom 16
                    // at that spot, which then fires the idle listener and reverse geocoding. The
                    // listener is kept so onDestroy can remove it.
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient,
                        LocationRequest.create()
                            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                            .setInterval(300000L)
                            .setFastestInterval(200000L),
                        object: LocationListener {
                            override fun onLocationChanged(location: Location) {
                                mLastLocation = location
                                val latitude = location.latitude
                                val longitude = location.longitude

                                val update = CameraUpdateFactory.newLatLngZoom(
                                    LatLng(
                                        latitude, longitude
                                    ), 16.0f
                                )
                                mMap.animateCamera(update)
                            }
                        }.also { locationListener = it })
                }

            }else{
                isUpdate=true
                findViewById<EditText>(R.id.et_search_location).setText(addressStr)
            }
        }catch (e:Exception){
            e.printStackTrace()

        }
        // onMapReady installs onCameraIdleListener, so the listener has to be built here in
        // onCreate.
        configureCameraIdle()
        findViewById<ImageView>(R.id.iv_clear).setOnClickListener {
            findViewById<EditText>(R.id.et_search_location).setText("")
            findViewById<ImageView>(R.id.iv_clear).visibility = View.GONE
            findViewById<Button>(R.id.btn_done).visibility = View.GONE
        }
        // The coordinates returned are those last set by camera idle or geocoding, not the raw
        // starting extras. position, address_type and add_address are returned as they came in.
        findViewById<Button>(R.id.btn_done).setOnClickListener {
            val intent = Intent()
            intent.putExtra("latitude", latitude)
            intent.putExtra("longitude", longitude)
            intent.putExtra("addressStr", currentAddress)
            intent.putExtra("position", position)
            intent.putExtra("address_type", addressType)
            intent.putExtra("name", name)
            intent.putExtra("add_address", newAddress)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        // Tapping the field after the panel has been closed builds and adds a new panel, which
        // lets queries run again.
        findViewById<EditText>(R.id.et_search_location).setOnClickListener {
            findViewById<EditText>(R.id.et_search_location).isCursorVisible = true
            findViewById<EditText>(R.id.et_search_location).isFocusable = true
            if (removeView)
                setRuntimeView()
        }
        findViewById<EditText>(R.id.et_search_location).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // The clear icon follows the trimmed text. When a network is available, empty text
            // shows ll_location_map. Otherwise a query runs only if the trimmed text is longer
            // than 2 characters, the panel is attached and isUpdate is false. For example, "ab"
            // sends nothing and "abc" sends a request. Every keystroke past that point starts its
            // own request.
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, inserted: Int) {
                if (!TextUtils.isEmpty(text?.trim().toString())) {
                    findViewById<ImageView>(R.id.iv_clear).visibility=View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.iv_clear).visibility=View.GONE
                }
                if (Utils.isNetworkAvailable(this@SearchLocationActivity))
                {
                    if (TextUtils.isEmpty(text.toString().trim()))
                        findViewById<LinearLayout>(R.id.ll_location_map).visibility=View.VISIBLE
                    else {
                        if(!removeView){
                            if(text.toString().trim().length>2){
                                if(!isUpdate)
                                    getLocationFromQuery(text.toString())
                            }

                        }
                    }
                }

            }
        })
        // This prefill runs after the watcher is attached, so it can trigger a query. That happens
        // only when isUpdate is false, that is, when the activity started without coordinates. The
        // address is skipped if it is empty, if it equals the drop-location prompt string ignoring
        // case, or if addressType is not 0.
        if(!TextUtils.isEmpty(addressStr)&&!addressStr.equals(resources.getString(R.string.enter_drop_location),true)&&addressType==0)
        {
            findViewById<EditText>(R.id.et_search_location).setText(addressStr)
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }


    }
    fun hideKeyboard() {
        val inputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
            _view.windowToken, 0
        )
    }
    /**
     * Animates from the view's current y back to 0 over 200 ms, and fillAfter keeps the final
     * frame. It then resets the view to a full-screen size with zero margins, keeping whichever
     * params class it already had.
     */
    fun slideUp(view: View) {
        val animate = TranslateAnimation(
            0f,  // fromXDelta
            0f,  // toXDelta
            view.y,  // fromYDelta
            0f
        ) // toYDelta
        animate.duration = 200
        animate.fillAfter = true
        view.startAnimation(animate)
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        var params: ViewGroup.MarginLayoutParams
        if (view.layoutParams is LinearLayout.LayoutParams) {
            params =
                LinearLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels)
        } else {
            params =
                FrameLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels)
        }
        params.leftMargin = 0
        params.topMargin = 0
        params.bottomMargin = 0
        params.rightMargin = 0
        view.layoutParams = params
    }
    /**
     * Animates the panel down by its own height, but removes it from _root at once. It then marks
     * it removed, hides the keyboard and the cursor. While removed, the text watcher sends no
     * queries.
     */
    private fun slideDown(view: View) {
        val animate = TranslateAnimation(
            0f,  // fromXDelta
            0f,  // toXDelta
            0f,  // fromYDelta
            view.height.toFloat()
        ) // toYDelta
        animate.duration = 200
        animate.fillAfter = true
        view.startAnimation(animate)
        _root.removeView(view)
        removeView = true
        hideKeyboard()
        findViewById<EditText>(R.id.et_search_location).isCursorVisible = false
    }

    /**
     * The new client reports back to this activity. connect() returns at once, and onConnected
     * follows later.
     */
    protected fun buildGoogleApiClient() {
        mGoogleApiClient = GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()

        mGoogleApiClient.connect()
    }
    /**
     * Shows the same layout inside a BottomSheetDialog, with its container sized to the screen
     * metrics. Its close row dismisses the dialog.
     */
    fun showBottomSheet(){

        var dialog=BottomSheetDialog(this);
        val view_inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = view_inflater.inflate(R.layout.item_bottomsheet_search_location, null)
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val rlContainer = view.findViewById<LinearLayout>(R.id.ll_search_location)
        val llClose = view.findViewById<LinearLayout>(R.id.ll_close)
        val params = LinearLayout.LayoutParams(
            displayMetrics.widthPixels,
            displayMetrics.heightPixels
        )
        rlContainer.layoutParams=params
        llClose.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(view);
        dialog.show();
    }
    fun initViews(){
        val layout = findViewById<LinearLayout>(R.id.ll_top_bar)
        // The listener removes itself on its first call, so the sizing below runs once, after the
        // top bar has been laid out.
        layout.viewTreeObserver.addOnGlobalLayoutListener(object:ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                val displayMetrics = DisplayMetrics()
                if (Build.VERSION.SDK_INT < 16) {
                    layout.viewTreeObserver.removeGlobalOnLayoutListener(this)
                } else {
                    layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
                val topbarh = layout.measuredHeight
                val pos = IntArray(2)
                layout.getLocationOnScreen(pos)
                // The sheet's height, and its peek height, are the metrics height minus the top
                // bar's height plus the bar's on-screen y.
                val params = CoordinatorLayout.LayoutParams(
                    displayMetrics.widthPixels,
                    displayMetrics.heightPixels - (topbarh + pos[1])
                )
                params.behavior = BottomSheetBehavior<LinearLayout>()
                bottomSheet.setLayoutParams(params)
                mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
                mBottomSheetBehavior.peekHeight = displayMetrics.heightPixels-(topbarh+pos[1])
                mBottomSheetBehavior.state = -1
                mBottomSheetBehavior.skipCollapsed=true
                mBottomSheetBehavior.setBottomSheetCallback(object:BottomSheetBehavior.BottomSheetCallback(){

                    override fun onSlide(bottomSheet: View, slideOffset: Float) {

                    }

                    // The sheet view is enabled only while it is collapsed.
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        bottomSheet.isEnabled = newState == BottomSheetBehavior.STATE_COLLAPSED
                    }

                })
            }

        })

    }

    /**
     * Sends an autocomplete request for the query, biased toward the current latitude and
     * longitude. The request is queued with enqueue, so this returns at once, and Retrofit
     * delivers the callback on the main thread. When offline, it shows an alert instead.
     */
    fun getLocationFromQuery(query:String){
        try{
            if (NetConnectivity.isOnline(this)) {
                val mRetrofitService= RetrofitExtra.googleApiInstance.create(
                    RetrofitService::class.java)
                // Built as "lat,lng", for example "12.97,77.59". With no starting point and no
                // camera fix yet, it is "0.0,0.0".
                val location="$latitude,$longitude"
                val placeCall:Call<JsonObject> =
                    mRetrofitService.getAutocompletePlaces(query,
                        location, 25000,"establishment|geocode","country:IN",
                        getString(R.string.google_map_key))
                placeCall.enqueue(object: Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Log.e(TAG, "onFailure")
                        t.printStackTrace()
                    }

                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        Log.e(TAG, "onResponse")
                        if (response.body() != null) {
                            val listPlaces: MutableList<PlaceModel> = ArrayList<PlaceModel>()
                            val jsonObject = JSONObject(response.body().toString())
                            // The status is compared ignoring case. Any other status leaves the
                            // list and views unchanged.
                            if(jsonObject.getString("status").equals("OK",true)){
                                val resultsObj = jsonObject.getJSONArray(Keys.predictions)
                                if(resultsObj!=null&&resultsObj.length()>0){
                                    // Every prediction becomes a PlaceModel, and each field is set
                                    // only if its key is present. A missing structured_formatting
                                    // leaves placeName unset but keeps the item. Any other
                                    // exception drops just that one prediction.
                                    for(i in 0..resultsObj.length()-1){
                                        val placeObj =resultsObj.getJSONObject(i)
                                        val placeModel=PlaceModel()
                                        try {

                                            if(Utils.contains(placeObj,"id")){
                                                placeModel.id=placeObj.getString("id")
                                            }
                                            if(Utils.contains(placeObj,Keys.description)){
                                                placeModel.placeDetail=placeObj.getString(Keys.description)
                                            }
                                            if(Utils.contains(placeObj,Keys.place_id)){
                                                placeModel.placeId=placeObj.getString(Keys.place_id)
                                            }
                                            try {
                                                val formatObj=placeObj.getJSONObject(Keys.structured_formatting)
                                                placeModel.placeName=formatObj.getString(Keys.main_text)
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }


                                            listPlaces.add(placeModel)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }

                                    }

                                    // Each response replaces the adapter with a new one, so the
                                    // list always shows the most recent response to arrive.
                                    val adapterPlaces =
                                        SearchLocationAdapter(this@SearchLocationActivity,listPlaces,position)
                                    rvLocations.layoutManager = LinearLayoutManager(this@SearchLocationActivity,LinearLayoutManager.VERTICAL,false)

                                    rvLocations.adapter = adapterPlaces
                                    findViewById<LinearLayout>(R.id.ll_location_map).visibility=View.VISIBLE
                                }else{
                                    // An empty predictions array still shows ll_location_map, but
                                    // the old list is left as it was.
                                    findViewById<LinearLayout>(R.id.ll_location_map).visibility=View.VISIBLE
                                }

                            }
                        }
                    }

                })
            }else
                Utils.showAlert(
                    this@SearchLocationActivity,
                    resources.getString(R.string.no_network),
                    true
                )
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * When a child activity started with Keys.SEARCH_LOCATION returns OK, its data is passed on as
     * this activity's result and the activity finishes.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK && requestCode == Keys.SEARCH_LOCATION) {
            setResult(RESULT_OK, data)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    /**
     * Sends a reverse-geocoding request for the point, along with randomString. The request is
     * queued and returns at once, and the alert shows when offline.
     */
    fun getAddressFromLatLong(latitude:Double,longitude:Double){
        try{
            if (NetConnectivity.isOnline(this)) {
                val mRetrofitService=
                    RetrofitExtra.googleApiInstance.create(
                        RetrofitService::class.java)
                val locationStr: String=latitude.toString()+","+ longitude.toString()
                val placeCall:Call<JsonObject> =
                    mRetrofitService.getPlaceDetailsFromLatLng(locationStr,
                        getString(R.string.google_map_key),randomString)
                placeCall.enqueue(object: Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Log.e(TAG, "onFailure")
                    }

                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        Log.e(TAG, "onResponse")
                        if (response.body() != null) {
                            // The done button shows for any response with a body, before the
                            // status is checked.
                            findViewById<Button>(R.id.btn_done).visibility = View.VISIBLE
                            val jsonObject = JSONObject(response.body().toString())
                            if(jsonObject.getString("status").equals("OK",true)){
                                val resultsObj = jsonObject.getJSONArray(Keys.results)
                                if(resultsObj!=null&&resultsObj.length()>0){
                                    // Only the first result is used. Its geometry replaces the
                                    // camera coordinates, so the returned point can differ
                                    // slightly from the map centre. The this@ qualifier is needed
                                    // because the parameters hide the fields.
                                    val placeObj = resultsObj.getJSONObject(0)
                                    currentAddress = placeObj.getString(Keys.formatted_address)
                                    this@SearchLocationActivity.latitude=placeObj.getJSONObject(
                                        Keys.geometry).getJSONObject(Keys.location).getDouble(Keys.lat)
                                    this@SearchLocationActivity.longitude=placeObj.getJSONObject(
                                        Keys.geometry).getJSONObject(Keys.location).getDouble(Keys.lng)

                                    // setText fires the text watcher. By now isUpdate is false, so
                                    // a long address sends an autocomplete query whenever the
                                    // panel is attached.
                                    findViewById<EditText>(R.id.et_search_location).setText(currentAddress)

                                }
                            }
                        }
                    }

                })
            }else
                Utils.showAlert(
                    this@SearchLocationActivity,
                    resources.getString(R.string.no_network),
                    true
                )
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
    /**
     * Traces of the idle listener. When the activity starts with coordinates, the first idle,
     * after the camera animation, has isUpdate true and skips geocoding, then sets isUpdate to
     * false. The second idle sets count to 2, clears addressStr and geocodes. When the activity
     * starts without coordinates, the first idle geocodes unless addressStr is the drop-location
     * prompt.
     */
    private fun configureCameraIdle() {
        onCameraIdleListener = GoogleMap.OnCameraIdleListener {
            count += 1
            if (count > 1) {
                addressStr = ""
                isUpdate=false
            }
            val latLng = mMap.cameraPosition.target
            if(!isUpdate&&!addressStr.equals(resources.getString(R.string.enter_drop_location),true)){
                latitude = latLng.latitude
                longitude  = latLng.longitude
                getAddressFromLatLong(latLng.latitude,latLng.longitude)
            }
            isUpdate = false
        }
    }

    override fun onPause() {
        super.onPause()
        randomString=""
    }

    /**
     * Drags the panel vertically by changing its top margin, and consumes every event it receives
     * by returning true.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if (ignore && event!!.action != MotionEvent.ACTION_UP) {
            return false
        }
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val X = event!!.rawX.toInt()
        val Y = event.rawY.toInt()
        var topMargin = 0
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                val lParams: ViewGroup.MarginLayoutParams =
                    if (view!!.layoutParams is LinearLayout.LayoutParams)
                        view.layoutParams as LinearLayout.LayoutParams
                    else
                        view.layoutParams as FrameLayout.LayoutParams
                _xDelta = X - lParams.leftMargin
                // _yDelta is measured from the top bar's height, not from the current margin. For
                // example, a touch down at rawY 400 with a 120-pixel bar gives 280.
                _yDelta = Y - findViewById<LinearLayout>(R.id.ll_top_bar).height
            }
            MotionEvent.ACTION_UP -> {
                ignore = false
                val lParams: ViewGroup.MarginLayoutParams =
                    if (view!!.layoutParams is LinearLayout.LayoutParams)
                        view.layoutParams as LinearLayout.LayoutParams
                    else
                        view.layoutParams as FrameLayout.LayoutParams
                lParams.leftMargin = 0
                // Continuing that example, lifting the finger at rawY 900 gives a top margin of
                // 620. Margins of 0 or less are not applied, so the panel cannot rise past its
                // top.
                lParams.topMargin = Y - _yDelta
                lParams.rightMargin = 0
                lParams.bottomMargin = 0
                topMargin = lParams.topMargin
                if (topMargin > 0) {
                    view.layoutParams = lParams
                    // dropped in the lower half of the screen closes the sheet, otherwise it opens fully
                    if (displayMetrics.heightPixels / 2 - findViewById<LinearLayout>(R.id.ll_top_bar).height < lParams.topMargin) {
                        slideDown(view)
                    } else {
                        slideUp(view)
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val lParams: ViewGroup.MarginLayoutParams =
                    if (view!!.layoutParams is LinearLayout.LayoutParams)
                        view.layoutParams as LinearLayout.LayoutParams
                    else
                        view.layoutParams as FrameLayout.LayoutParams
                lParams.leftMargin = 0
                lParams.topMargin = Y - _yDelta
                lParams.rightMargin = 0
                lParams.bottomMargin = 0
                topMargin = lParams.topMargin
                if (topMargin > 0) {
                    view.layoutParams = lParams
                }
            }
            // Marks the panel as removed, which stops queries, and hides the keyboard. The panel
            // itself stays in _root.
            MotionEvent.ACTION_CANCEL -> {
                removeView = true
                hideKeyboard()
                findViewById<EditText>(R.id.et_search_location).isCursorVisible = false
            }
        }
        // The root is redrawn only when a positive margin was applied.
        if (topMargin > 0) {
            _root.invalidate()
        }
        return true
    }
}

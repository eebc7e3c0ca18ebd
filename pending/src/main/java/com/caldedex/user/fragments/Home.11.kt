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
package com.caldedex.user.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.places.AutocompleteFilter
import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.activities.AddStopActivity
import com.caldedex.user.activities.ApplyCouponActivity
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.AddStopPlace
import com.caldedex.user.models.RNGetPickupAddress
import com.caldedex.user.models.TripAvilable
import com.hedgehog.ratingbar.RatingBar
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import java.lang.reflect.Type
import java.text.DecimalFormat
import java.util.ArrayList

/**
 * Serves as the callback target for the map, location updates, the Google API client connection,
 * the vehicle and payment adapters, network responses and MainActivity's cancel and schedule
 * hooks, so those components all report back into this one fragment's state.
 */
class Home : Fragment(), OnMapReadyCallback, LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, VehicleDisplayAdapter.ItemSelection,
        PaymentMethodAdapter.OnPaymentSelectionListener, OnResponseListener, MainActivity.onCancleRide,
        MainActivity.onScheduleRide, OutStationVehicleListAdapter.OutStationVehicleSelect {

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
                requireView().findViewById<ImageView>(R.id.iv_micro).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen._35sdp).toInt(), resources.getDimension(R.dimen._35sdp).toInt()) as ViewGroup.LayoutParams?
                requireView().findViewById<ImageView>(R.id.iv_car).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen._35sdp).toInt(), resources.getDimension(R.dimen._35sdp).toInt()) as ViewGroup.LayoutParams?
                requireView().findViewById<ImageView>(R.id.iv_bike).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen._40sdp).toInt(), resources.getDimension(R.dimen._40sdp).toInt()) as ViewGroup.LayoutParams?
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
                requireView().findViewById<ImageView>(R.id.iv_micro).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen._35sdp).toInt(), resources.getDimension(R.dimen._35sdp).toInt()) as ViewGroup.LayoutParams?
                requireView().findViewById<ImageView>(R.id.iv_bike).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen._35sdp).toInt(), resources.getDimension(R.dimen._35sdp).toInt()) as ViewGroup.LayoutParams?
                requireView().findViewById<ImageView>(R.id.iv_car).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen._40sdp).toInt(), resources.getDimension(R.dimen._40sdp).toInt()) as ViewGroup.LayoutParams?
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
                requireView().findViewById<ImageView>(R.id.iv_car).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen._35sdp).toInt(), resources.getDimension(R.dimen._35sdp).toInt()) as ViewGroup.LayoutParams?
                requireView().findViewById<ImageView>(R.id.iv_bike).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen._35sdp).toInt(), resources.getDimension(R.dimen._35sdp).toInt()) as ViewGroup.LayoutParams?
                requireView().findViewById<ImageView>(R.id.iv_micro).layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen._40sdp).toInt(), resources.getDimension(R.dimen._40sdp).toInt()) as ViewGroup.LayoutParams?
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
        // Confirm booking proceeds only when isVehicle() returns 0. Otherwise the tap is ignored.
        requireView().findViewById<Button>(R.id.btn_confirm_booking).setOnClickListener {
            if (isVehicle() == 0) {
                // When payment method 2 is selected, the wallet balance must be non-zero and at
                // least the selected fare before moving on. Every other method skips straight to
                // the pickup-confirmation step in the else branch below.
                if(selectedPaymentMethod == 2) {
                    if (getHahaMoneyWalletAmount() == 0.0) {
                        Toast.makeText(activity, getString(R.string.insuffiecent_balance), Toast.LENGTH_SHORT).show()
                    } else if (getSelectedFarePrice() > getHahaMoneyWalletAmount()) {
                        try {
                            val insufficientBalance =
                                (getSelectedFarePrice() - getHahaMoneyWalletAmount()).toString().split(".")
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
                        // getCustomerCurrentLocation, then opens the Places autocomplete overlay
                        // filtered to TYPE_COUNTRY.
                        val customerCurrentLocationRequest = RNGetPickupAddress()
                        customerCurrentLocationRequest.pickUpLatitude = mMap.cameraPosition.target.latitude
                        customerCurrentLocationRequest.pickUpLongitude = mMap.cameraPosition.target.longitude
                        getCustomerCurrentLocation(customerCurrentLocationRequest)
                        val autocompleteFilter = AutocompleteFilter.Builder().setTypeFilter(Place.TYPE_COUNTRY).build()
                        val intent = PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY).setFilter(autocompleteFilter)
                            .build(activity!!)
                        val width = Utils.dpToPx(0f, resources)
                        val height = Utils.dpToPx(0f, resources)
                        // The overlay intent carries a "bounds" Rect. Its edges are overwritten
                        // with values from Utils.dpToPx(0f, ...) and the Rect is put back before
                        // launch, with results returned under PLACE_AUTOCOMPLETE_REQUEST_CODE.
                        val params = intent.extras!!.getParcelable<Rect>("bounds")
                        params!!.left = 0
                        params.top = height
                        params.right = width
                        params.bottom = height
                        intent.putExtra("bounds", params)
                        startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        llAnyPickupNote.setOnClickListener { }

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
                    if (getSelectPaymentMethodList().isNotEmpty()) {
                        setHahaMoneyWalletAmount(getSelectPaymentMethodList()[1].walletAmount)
                        getTxSelectPaymentMethod().text = getSelectPaymentMethodList()[1].paymentName
                        selectedPaymentMethod = getSelectPaymentMethodList()[1].id
                    }
                } catch (e: Exception) {

                }
                // An applied coupon is dropped so a fresh booking starts without a discount.
                if (appliedCoupon != null && isCouponApplied())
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
            if (!isCouponApplied()) {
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
     * Either the application's shared client or one rebuilt by buildGoogleApiClient() in
     * onViewCreated.
     */
    lateinit var mGoogleApiClient: GoogleApiClient
    /**
     * Last known device fix. Stays null until a location arrives, and every use above checks for
     * null first.
     */
    var mLastLocation: Location? = null
    /**
     * Marker for the current location. It is removed before the map is cleared when switching
     * stages.
     */
    var mCurrLocationMarker: Marker? = null
    private var mLocationRequest: LocationRequest? = null
    private lateinit var mapFragment: SupportMapFragment
    /**
     * Set once the map is ready. The back-arrow stage-1 path checks isInitialized before clearing
     * it, because the handler can run before onMapReady.
     */
    lateinit var mMap: GoogleMap
    lateinit var dialogLoader: DialogLoader
    /**
     * Starts at 2, so the wallet balance check on confirm booking applies until another payment
     * method is chosen.
     */
    var selectedPaymentMethod = 2
    /**
     * Stops for the trip. The first entry, when present, is where the camera centres during pickup
     * confirmation.
     */
    var list = ArrayList<AddStopPlace>()

    private var imageLoader: ImageLoader = ImageLoader.getInstance()
    /**
     * Driver photos are cached in memory and on disk and decoded as RGB_565, which takes two bytes
     * per pixel instead of four, with EXIF orientation respected.
     */
    private var options: DisplayImageOptions = DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565).build()

    /**
     * Driver-panel views, assigned elsewhere before use. onViewCreated guards only ivDriver with
     * isInitialized, and touches the others directly when restoring stage 5.
     */
    lateinit var ivDriver: ImageView
    lateinit var txDriverName: TextView
    lateinit var txVehicleDetail: TextView
    lateinit var txVerificationNo: TextView
    lateinit var ratingBar: RatingBar
    lateinit var txRating: TextView
    lateinit var llPickUp: LinearLayout
    lateinit var llAddStop: LinearLayout
    lateinit var ivEmergencyBtn: ImageView
    /**
     * Holds the driver's mobile number as text, taken from the stored trip data.
     */
    lateinit var tvDriverContactNumber: String
    lateinit var  llAnyPickupNote: LinearLayout
    /**
     * Starts true and is set false once the user moves on to pickup confirmation.
     */
    var isConfirmBooking: Boolean = true
    lateinit var btnConfirmLocation: Button
    /**
     * Parsed driver rating, with 0.0 standing for a missing rating.
     */
    private var driverRatings: Double = 0.0

    private var isCouponApplied: Boolean = false

    /**
     * Reports only whether the GPS provider is enabled. Network-based location is not considered,
     * so a device with GPS off fails this check.
     */
    private fun statusCheck(): Boolean {
        val manager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Stored on the class rather than on each instance, so the booking stage and trip id survive
     * the fragment being recreated and can be read by other classes as Home.currentPopUp and
     * Home.tripId.
     */
    companion object {
        var currentPopUp = 0
        var tripId: Int = 0
    }
}

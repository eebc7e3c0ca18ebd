/*
 * Shows the rider's home screen and fills its bottom vehicle list from a server request built
 * around the current origin coordinates. getVehicleList posts distance, duration and origin,
 * filters the returned vehicles by whether the city is an outstation city, and restores or picks a
 * selected vehicle type. When a coupon is applied, it also re-applies that selection and places
 * one marker per available driver. The selection, the in-flight flag, the filtered list and the
 * marker map are fields shared with the fragment's listener callbacks. dialogLoader and recView
 * are lateinit, so they must be assigned before getVehicleList runs.
 */
package com.caldedex.user.fragments

import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.AddStopPlace
import com.caldedex.user.models.VehicleListRESP
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The fragment registers itself as the listener for map readiness, location updates, Play services
 * connection results, vehicle and payment selection in its adapters, and the activity's cancel and
 * schedule events.
 */
class Home : Fragment(), OnMapReadyCallback, LocationListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    VehicleDisplayAdapter.ItemSelection,
    PaymentMethodAdapter.OnPaymentSelectionListener,
    OnResponseListener, MainActivity.onCancleRide, MainActivity.onScheduleRide, OutStationVehicleListAdapter.OutStationVehicleSelect {

    lateinit var dialogLoader: DialogLoader
    var isCouponApplied = false
    /**
     * Set to 1 while a vehicle-list request is pending and back to 0 in both the success and the
     * failure callback.
     */
    internal var isVehicle = 0
    lateinit var llBottom: LinearLayout
    /**
     * Removed whenever the coupon path re-applies the selected vehicle type.
     */
    var mCurrLocationMarker: Marker? = null
    private var originLat = 0.0
    private var originLng = 0.0
    lateinit var recView: RecyclerView
    var selectedVehicleType = 0
    lateinit var vehicleAdapter: VehicleDisplayAdapter
    /**
     * Chooses the filter on the response: true keeps every type but 7, false keeps only type 7.
     */
    var isOutStationCity = true
    private var list: ArrayList<AddStopPlace> = ArrayList()
    /**
     * Keys join the driver id and the driver's list index as strings, so id 42 at index 3 gives
     * "423".
     */
    var hashMapMarker = HashMap<String, Marker>()
    /**
     * Holds the last filtered response; the adapter receives this same list, so changing
     * isSelected here changes what the adapter shows.
     */
    var vehicleList: List<VehicleListRESP.Vehicle> = emptyList()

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

}

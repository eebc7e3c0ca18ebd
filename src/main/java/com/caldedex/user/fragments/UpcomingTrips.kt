/*
 * Shows the signed-in rider's upcoming trips in a paged list fetched from the server, and lets the
 * rider cancel one. When the view is created, the list starts hidden behind the empty-state panel,
 * and getUpcomingTrips requests page 0 with the stored token. Each non-empty result is appended to
 * upcomingTripsList, which the adapter holds by reference, so a later page only needs
 * notifyDataSetChanged. The adapter reports a cancel tap through onCancelOutStationTrip, which
 * opens a confirmation dialog unless a trips fetch is running. On confirmation,
 * cancelOutStationTrip posts the trip id, and a reply carrying a status key clears the list and
 * reloads from page 0.
 */
package com.caldedex.user.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.adapters.UpcomingTripsAdapter
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.UpcomingTripsRESP
import com.solvinia.swadeshapp.extras.EndlessRecyclerViewScroll
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpcomingTrips : Fragment(), UpcomingTripsAdapter.UpComingTripInterface {

    /**
     * Holds the inflated layout; the three view fields below are looked up from it in onCreateView
     * and must be set before onViewCreated or any network callback touches them.
     */
    lateinit var rootView: View

    lateinit var llNoRideFound: LinearLayout
    lateinit var rvUpcomingTrips: RecyclerView
    lateinit var progressBar: ProgressBar

    /**
     * Page index sent with the trips request. It starts at 0, the scroll listener overwrites it
     * with the page it reports, and a successful cancellation resets it to 0 before the reload, as
     * does a view made again.
     */
    var pageNumber = 0

    /**
     * Created on the first non-empty response; the isInitialized check later decides between
     * building it and only notifying it.
     */
    lateinit var upcomingTripsAdapter: UpcomingTripsAdapter
    /**
     * The same list instance is handed to the adapter, so adding to or clearing it changes what
     * the adapter shows. Replacing it with a new list would leave the adapter showing the old one.
     */
    var upcomingTripsList = arrayListOf<UpcomingTripsRESP.RiderRating>()

    /**
     * Set to true when a trips fetch is enqueued and back to false in onResponse or onFailure.
     * Only the trips fetch sets it, and onCancelOutStationTrip reads it to block the cancel dialog
     * while loading.
     */
    private var isApiCall = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_upcoming_trips, container, false)

        llNoRideFound = rootView.findViewById(R.id.ll_no_ride_found)
        rvUpcomingTrips = rootView.findViewById(R.id.rv_upcoming_trips)
        progressBar = rootView.findViewById(R.id.progress_bar)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        rvUpcomingTrips.layoutManager = LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
        // A view made again (back from the back stack) starts the list over from page 0, as its
        // new scroll listener does, with the adapter kept.
        if (::upcomingTripsAdapter.isInitialized) {
            upcomingTripsList.clear()
            pageNumber = 0
            rvUpcomingTrips.adapter = upcomingTripsAdapter
        }
        // The empty-state panel shows until a response brings at least one trip.
        rvUpcomingTrips.visibility = View.GONE
        llNoRideFound.visibility = View.VISIBLE

        rvUpcomingTrips.addOnScrollListener(object :
            EndlessRecyclerViewScroll() {
            override fun onLoadMore(current_page: Int) {
                pageNumber = current_page
                getUpcomingTrips(pageNumber)
            }
        })
        // The first load uses pageNumber 0.
        getUpcomingTrips(pageNumber)
    }

    private fun getUpcomingTrips(pageNumber: Int) {
        try {
            // Without a network there is only a toast; neither the progress bar nor isApiCall is
            // touched.
            if (Utils.isNetworkAvailable(activity)) {
                isApiCall = true
                progressBar.visibility = View.VISIBLE
                val retroInterface =
                    RetrofitExtra.getRetroAuthInstance("").create(
                        RetrofitService::class.java
                    )
                // Sends the token stored under "token", the fixed second argument 1 and the
                // requested page.
                retroInterface.getUpcomingTrips(
                    HaHaCarsApplication.getString(activity!!, "token"),
                    1,
                    pageNumber
                )
                    .enqueue(object : Callback<UpcomingTripsRESP> {
                        override fun onResponse(
                            call: Call<UpcomingTripsRESP>,
                            response: Response<UpcomingTripsRESP>
                        ) {
                            // Retrofit gives a null body for an unsuccessful HTTP status, and that
                            // case falls through to the empty-state branch below.
                            val upcomingTripsDataRESP: UpcomingTripsRESP? = response.body()
                            if (upcomingTripsDataRESP != null) {
                                if (upcomingTripsDataRESP.status!!) {
                                    // Only a non-null, non-empty riderRating list changes the
                                    // display. Items are appended rather than replaced, so pages
                                    // add up: with 10 trips shown and a page of 5 arriving, the
                                    // list holds 15 and the adapter is notified.
                                    if (upcomingTripsDataRESP.data != null && upcomingTripsDataRESP.data!!.riderRating != null && upcomingTripsDataRESP.data!!.riderRating.size > 0) {

                                        rvUpcomingTrips.visibility = View.VISIBLE
                                        llNoRideFound.visibility = View.GONE

                                        upcomingTripsList.addAll(upcomingTripsDataRESP.data!!.riderRating)
                                        if (!::upcomingTripsAdapter.isInitialized) {
                                            upcomingTripsAdapter = UpcomingTripsAdapter(
                                                rvUpcomingTrips.context,
                                                upcomingTripsList,
                                                this@UpcomingTrips
                                            )
                                            rvUpcomingTrips.adapter = upcomingTripsAdapter
                                        } else {
                                            upcomingTripsAdapter.notifyDataSetChanged()
                                        }
                                    } else if (upcomingTripsList.isEmpty()) {
                                        rvUpcomingTrips.visibility = View.GONE
                                        llNoRideFound.visibility = View.VISIBLE
                                    }
                                } else if (upcomingTripsList.isEmpty()) {
                                    rvUpcomingTrips.visibility = View.GONE
                                    llNoRideFound.visibility = View.VISIBLE
                                }

                            } else if (upcomingTripsList.isEmpty()) {
                                rvUpcomingTrips.visibility = View.GONE
                                llNoRideFound.visibility = View.VISIBLE
                            }

                            // Runs after every onResponse branch, so the spinner clears and cancel
                            // taps are accepted again.
                            progressBar.visibility = View.GONE
                            isApiCall = false
                        }

                        // A transport failure leaves the list and its visibility as they were.
                        override fun onFailure(call: Call<UpcomingTripsRESP>, t: Throwable) {
                            isApiCall = false
                            progressBar.visibility = View.GONE
                            t.printStackTrace()
                        }
                    })
            } else {
                Toast.makeText(
                    activity,
                    getString(R.string.no_network),
                    Toast.LENGTH_SHORT
                ).show()
            }

        } catch (e: Exception) {
            // Catches exceptions thrown while the request is built or enqueued, not those raised
            // later in the callbacks.
            progressBar.visibility = View.GONE
            e.printStackTrace()
        }
    }

    /**
     * Builds a full-width confirmation dialog from a two-button layout. It cannot be cancelled, so
     * only No or Yes closes it.
     */
    private fun showCancelTripAlert(model: UpcomingTripsRESP.RiderRating) {
        val alertDialog = AppCompatDialog(activity)
        // Inflated with no parent because its size comes from the window layout set further down.
        val view = layoutInflater.inflate(R.layout.item_alert_two_buttons, null)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setContentView(view)
        alertDialog.setCancelable(false)
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val tvMessage = view.findViewById<TextView>(R.id.tv_error_message)
        tvMessage.text = getString(R.string.cancel_trip_msg)

        //set icon drawable
        val ivIcon = view.findViewById<ImageView>(R.id.iv_icon)
        ivIcon.setImageDrawable(
            ContextCompat.getDrawable(
                activity!!, R.drawable.success
            )
        )

        val btnNo = view.findViewById<Button>(R.id.btn_no)
        val btnYes = view.findViewById<Button>(R.id.btn_yes)
        btnNo.setOnClickListener {
            alertDialog.dismiss()
        }
        // The dialog is dismissed before the cancel request starts, so it is gone while the
        // progress bar shows.
        btnYes.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                alertDialog.dismiss()
                cancelOutStationTrip(model)
            }
        })

        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog spans the screen width, wraps its content height and sits centred, using the
        // AlertDialogAnimation window style.
        alertDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        alertDialog.window!!.setGravity(Gravity.CENTER)
        alertDialog.window!!.decorView.setLeft(20)
        alertDialog.window!!.decorView.setRight(20)
        alertDialog.window!!.attributes.windowAnimations =
            R.style.AlertDialogAnimation
        alertDialog.show()
    }

    /**
     * Posts a JSON body holding the trip's tripData.id as "tripId" with the stored token, then
     * reloads the list once the server replies.
     */
    private fun cancelOutStationTrip(model: UpcomingTripsRESP.RiderRating) {
        try {
            if (Utils.isNetworkAvailable(activity!!)) {
                progressBar.visibility = View.VISIBLE
                val retroInterface =
                    RetrofitExtra.getRetroAuthInstance("").create(
                        RetrofitService::class.java
                    )

                val params = JsonObject()
                params.addProperty("tripId", model.tripData.id)

                retroInterface.cancelOutStationTrip(
                    HaHaCarsApplication.getString(
                        requireActivity(),
                        "token"
                    ), params
                )
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(
                            call: Call<JsonObject>,
                            response: Response<JsonObject>
                        ) {
                            // The progress bar is hidden on every reply, whether or not its body
                            // is null.
                            Log.e("UpcomingTrips", "cancelOutStationTrip : onResponse")
                            progressBar.visibility = View.GONE
                            if (response.body() != null) {
                                Log.e("UpcomingTrips", "onResponse" + response.body())
                                // The Gson body is turned into text and parsed again as an
                                // org.json object so Utils.contains can check for a key.
                                val jsonResp = JSONObject("${response.body()}")
                                // A reload happens when Utils.contains reports a status key; the
                                // value of that key is not read here.
                                if (Utils.contains(jsonResp, "status")) {
                                    // The shared list is cleared, and the adapter told, before the
                                    // reload, so the new response decides the display from scratch.
                                    // An empty result now shows the empty-state panel, and a
                                    // non-empty one reuses the existing adapter through
                                    // notifyDataSetChanged.
                                    upcomingTripsList.clear()
                                    upcomingTripsAdapter.notifyDataSetChanged()
                                    pageNumber = 0
                                    getUpcomingTrips(pageNumber)
                                }
                            }

                        }

                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            progressBar.visibility = View.GONE
                            t.printStackTrace()
                            Log.e("UpcomingTrips", "cancelOutStationTrip : onFailure")
                        }
                    })
            } else {
                // Without a network, no request is sent and the trip stays listed.
                Toast.makeText(
                    activity, getString(R.string.no_network),
                    Toast.LENGTH_SHORT
                ).show()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The adapter's cancel callback. A tap is ignored while a trips fetch is in flight; otherwise
     * it opens the confirmation dialog for that model.
     */
    override fun onCancelOutStationTrip(position: Int, model: UpcomingTripsRESP.RiderRating) {
        if (!isApiCall)
            showCancelTripAlert(model)
    }


}

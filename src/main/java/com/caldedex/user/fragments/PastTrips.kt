/*
 * Loads the rider's past trips from the server one page at a time through Retrofit and shows them
 * in a vertical RecyclerView, or a no-rides panel when page 0 brings nothing. onViewCreated
 * requests the first page and then attaches an endless-scroll listener that asks for each later
 * page while its index stays below the server's page count. Every non-empty page is appended to
 * tripRatingList, the one list the adapter is built on. The adapter is therefore created on the
 * first non-empty page and only notified after that. pageNumber and totalPages are shared between
 * the scroll listener and the response callback.
 */
package com.caldedex.user.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.adapters.PastTripsAdapter
import com.caldedex.user.extra.DialogLoader
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.TripsRESP
import com.solvinia.swadeshapp.extras.EndlessRecyclerViewScroll

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PastTrips : Fragment() {
    lateinit var rootView: View
    lateinit var rvTrips: RecyclerView
    lateinit var pastTripAdapter: PastTripsAdapter
    lateinit var llNoRideFound: LinearLayout
    lateinit var pbLoadTrips: ProgressBar
    /**
     * Zero-based index of the page last asked for by the scroll listener or by a restart of the
     * view.
     */
    var pageNumber = 0
    /**
     * Page count from the latest response that had data. It stays 0 until such a response arrives,
     * so the scroll listener asks for nothing before then.
     */
    var totalPages: Int = 0
    /**
     * The same instance is handed to the adapter, so addAll followed by notifyDataSetChanged shows
     * the new rows; assigning a new list here would leave the adapter on the old one.
     */
    var tripRatingList: java.util.ArrayList<TripsRESP.RiderRating> = arrayListOf()
    lateinit var dialogLoader: DialogLoader
    private val TAG = "PastTrips"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView=inflater.inflate(R.layout.fragment_past_trips, container, false)
        llNoRideFound=rootView.findViewById(R.id.ll_no_ride_found)
        rvTrips=rootView.findViewById(R.id.rv_trips)
        pbLoadTrips=rootView.findViewById(R.id.pb_load_past_trips)
        return rootView
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dialogLoader= DialogLoader(activity)
        rvTrips.layoutManager=LinearLayoutManager(activity,LinearLayoutManager.VERTICAL,false)
        // A view made again (back from the back stack) starts the list over from page 0, as its
        // new scroll listener does, with the adapter kept.
        if (::pastTripAdapter.isInitialized) {
            tripRatingList.clear()
            pageNumber = 0
            rvTrips.adapter = pastTripAdapter
        }
        // The first page is asked for before the scroll listener exists, so scrolling cannot race
        // it for page 0.
        getPastTrips(pageNumber)

        rvTrips.addOnScrollListener(object: EndlessRecyclerViewScroll() {
            override fun onLoadMore(current_page: Int) {
                // With totalPages 3, indexes 1 and 2 are fetched and an index of 3 or more is
                // ignored.
                if (current_page<totalPages) {
                    pageNumber = current_page
                    getPastTrips(pageNumber)
                }
            }

        })

    }

    /**
     * The parameter shadows the field, so the callback's page-0 checks test the page this call
     * asked for, even if the field has moved on by the time the reply arrives.
     */
    private fun getPastTrips(pageNumber: Int) {
        try {
            // Without a network only a toast is shown: no request is made and the progress bar
            // stays hidden.
            if (Utils.isNetworkAvailable(activity)) {
                Log.e(TAG, "PageNumber : " + pageNumber)
                pbLoadTrips.visibility = View.VISIBLE
                val apiService: RetrofitService = RetrofitExtra.getRetroAuthInstance("").create(
                    RetrofitService::class.java
                )
                val call: Call<TripsRESP> =
                    apiService.getPastTrips(
                        HaHaCarsApplication.getString(activity!!, "token"),
                        pageNumber
                    )
                // The request runs asynchronously, so the outer try covers only building and
                // enqueueing the call, not the callbacks.
                call.enqueue(object : Callback<TripsRESP> {
                    // A transport failure only hides the progress bar: rows and panel keep
                    // whatever state they had.
                    override fun onFailure(call: Call<TripsRESP>, t: Throwable) {
                        pbLoadTrips.visibility = View.GONE
                        t.printStackTrace()
                    }

                    override fun onResponse(
                        call: Call<TripsRESP>,
                        response: Response<TripsRESP>
                    ) {
                        pbLoadTrips.visibility = View.GONE
                        val resp: TripsRESP? = response.body()
                        if (resp != null) {
                            if (resp.status) {
                                if (resp.data != null) {
                                    // The page count is taken from any reply with data, even one
                                    // with no rides.
                                    totalPages = resp.data.pageCount
                                    if (resp.data.riderRating != null) {
                                        if (resp.data.riderRating.isNotEmpty()) {
                                            rvTrips.visibility = View.VISIBLE
                                            llNoRideFound.visibility = View.GONE
                                            tripRatingList.addAll(resp.data.riderRating)
                                            // The first non-empty page builds the adapter on
                                            // tripRatingList; later pages reuse it and only
                                            // notify.
                                            if (::pastTripAdapter.isInitialized) {
                                                pastTripAdapter.notifyDataSetChanged()
                                            } else {
                                                pastTripAdapter =
                                                    PastTripsAdapter(
                                                        rvTrips.context,
                                                        tripRatingList
                                                    )
                                                rvTrips.adapter = pastTripAdapter
                                            }
                                        } else {
                                            // An empty later page leaves the rows already shown in
                                            // place; only an empty page 0 swaps the list for the
                                            // no-rides panel.
                                            if (pageNumber == 0) {
                                                rvTrips.visibility = View.GONE
                                                llNoRideFound.visibility = View.VISIBLE
                                            }
                                        }
                                    } else {
                                        if (pageNumber == 0) {
                                            rvTrips.visibility = View.GONE
                                            llNoRideFound.visibility = View.VISIBLE
                                        }
                                    }
                                } else {
                                    if (pageNumber == 0) {
                                        rvTrips.visibility = View.GONE
                                        llNoRideFound.visibility = View.VISIBLE
                                    }
                                }
                            } else {
                                if (pageNumber == 0) {
                                    rvTrips.visibility = View.GONE
                                    llNoRideFound.visibility = View.VISIBLE
                                }
                            }
                        } else {
                            // Retrofit gives no body for an unsuccessful status. Then the error
                            // body is parsed as JSON and its message under Keys.msg is shown as an
                            // alert.
                            if (pageNumber == 0) {
                                rvTrips.visibility = View.GONE
                                llNoRideFound.visibility = View.VISIBLE
                            }
                            try {
                                if (response.errorBody() != null) {
                                    val jObjError =
                                        JSONObject(response.errorBody()!!.string())
                                    Utils.showAlert(
                                        activity,
                                        jObjError.getString(Keys.msg),
                                        true
                                    )
                                }
                            } catch (e: java.lang.Exception) {
                                // A body that is not JSON, or one without that key, is only
                                // logged, and no alert appears.
                                e.printStackTrace()
                            }
                        }
                    }
                })
            } else {
                Toast.makeText(
                    activity,
                    getString(R.string.no_network),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: java.lang.Exception) {
            // Reached for errors raised while building or enqueueing the request, such as a null
            // activity, not for errors inside the callbacks.
            dialogLoader.hideProgressDialog()
            e.printStackTrace()
        }
    }


}

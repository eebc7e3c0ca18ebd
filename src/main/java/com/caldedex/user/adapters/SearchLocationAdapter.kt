/*
 * Lists place suggestions and, when a row is tapped, looks up that place's coordinates through the
 * Google Places details API and returns them to the calling screen. onBindViewHolder wires each
 * row's click to getPlaceDetailsFromPlaceId. That method checks connectivity and enqueues an
 * asynchronous Retrofit request. Its response callback builds a result Intent, sets RESULT_OK and
 * finishes SearchLocationActivity. The constructor's position is not a row index: it is passed
 * through unchanged as the "position" extra of the result.
 */
package com.caldedex.user.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.branerex.extras.NetConnectivity
import com.google.gson.JsonObject
import com.caldedex.user.R
import com.caldedex.user.activities.SearchLocationActivity
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.extra.Utils
import com.caldedex.user.models.PlaceModel

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchLocationAdapter(
    val context: Context,
    val placesList: List<PlaceModel>,
    val position: Int
) : RecyclerView.Adapter<SearchLocationAdapter.SearchLocationHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchLocationHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_search_location, parent, false)
        return SearchLocationHolder(view)
    }

    override fun getItemCount(): Int {
        return placesList.size
    }

    override fun onBindViewHolder(holder: SearchLocationHolder, position: Int) {
        val placeModel = placesList[position]
        holder.tvPlaceName.text = placeModel.placeName
        holder.tvPlaceDetail.text = placeModel.placeDetail
        holder.itemView.setOnClickListener {
            // The parameter position shadows the property here, so this.position is the
            // constructor value and position is the tapped row's index.
            getPlaceDetailsFromPlaceId(placeModel.placeId, context, this.position, position)
        }

    }

    class SearchLocationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvPlaceName: TextView = itemView.findViewById(R.id.tv_place_name)
        val tvPlaceDetail: TextView = itemView.findViewById(R.id.tv_place_detail)
    }


    /**
     * Precondition: context must be a SearchLocationActivity, because the success path casts it to
     * read newAddress and addressType and to set the result. pos indexes placesList for the
     * address text, while position is only forwarded. With no network, an alert is shown and no
     * request is made.
     */
    fun getPlaceDetailsFromPlaceId(
        place_id: String,
        context: Context,
        position: Int,
        pos: Int
    ) {
        // The try covers only the setup and the enqueue call; the callbacks run later, outside it.
        try {

            if (NetConnectivity.isOnline(context)) {


                val retrofitService =
                    RetrofitExtra.googleApiInstance.create(RetrofitService::class.java)
                val api_key = context.resources.getString(R.string.google_map_key)

                retrofitService.getPlaceInfoFromPlaceId(place_id, api_key, "")
                    .enqueue(object : Callback<JsonObject> {
                        // A failed request is only logged, and the screen stays open.
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            Log.e("", "onFailure")
                        }

                        override fun onResponse(
                            call: Call<JsonObject>,
                            response: Response<JsonObject>
                        ) {
                            Log.e("", "onResponse")

                            // A null body, which Retrofit gives for non-2xx responses, or a status
                            // other than "OK" leaves the activity open with no result set.
                            if (response.body() != null) {
                                // The Gson JsonObject is turned back into text and reparsed as an
                                // org.json JSONObject so it can be walked with getJSONObject.
                                val jsonObject = JSONObject(response.body().toString())
                                if (jsonObject.getString("status")
                                        .equals("OK", ignoreCase = true)
                                ) {

                                    val resultsObject = jsonObject.getJSONObject(Keys.result)

                                    // Latitude and longitude are read from the path result,
                                    // geometry, location in the response, using the key names held
                                    // in Keys.
                                    val intent = Intent()
                                    intent.putExtra(
                                        "latitude",
                                        resultsObject.getJSONObject(Keys.geometry)
                                            .getJSONObject(
                                                Keys.location
                                            ).getDouble(Keys.lat)
                                    )
                                    intent.putExtra(
                                        "longitude",
                                        resultsObject.getJSONObject(Keys.geometry)
                                            .getJSONObject(
                                                Keys.location
                                            ).getDouble(Keys.lng)
                                    )
                                    // The address text comes from the tapped row's placeDetail in
                                    // the local list, not from a field of the API response.
                                    intent.putExtra(
                                        "addressStr", placesList[pos].placeDetail
                                    )
                                    intent.putExtra("position", position)
                                    // newAddress and addressType are read back from the activity
                                    // and echoed in the result, so the caller receives them along
                                    // with the coordinates.
                                    intent.putExtra(
                                        "add_address",
                                        (context as SearchLocationActivity).newAddress
                                    )
                                    intent.putExtra(
                                        "address_type",
                                        (context as SearchLocationActivity).addressType
                                    )
                                    (context as SearchLocationActivity).setResult(
                                        Activity.RESULT_OK,
                                        intent
                                    )
                                    (context as SearchLocationActivity).finish()


                                }

                            }

                        }
                    })

            } else {

                Utils.showAlert(
                    context,
                    context.resources.getString(R.string.no_network),
                    true
                )

            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}

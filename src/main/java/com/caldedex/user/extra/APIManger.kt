/*
 * Requests the rider's ratings and passes the outcome to the listener given at construction. The
 * call runs only when NetConnectivity reports the device online, and it sends the stored "token"
 * string as its authorization header. When offline, or if building the call throws, no callback
 * fires.
 */
package com.caldedex.user.extra

import android.content.Context
import com.branerex.extras.NetConnectivity
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class APIManger(
    var context: Context, var onResponseListener: OnResponseListener
) {
    fun getRiderRatings() {
        try {
            if (NetConnectivity.isOnline(context)) {
                val apiService = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
                val call = apiService.getRiderRatings(HaHaCarsApplication.getString(context, "token"))
                call.enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onResponseListener.onFailed(t)
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        // Retrofit calls this for any HTTP reply, error statuses included; only
                        // transport failures reach onFailure.
                        onResponseListener.onSuccess(response)
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

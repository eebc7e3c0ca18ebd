/*
 * Keeps one process-wide socket.io client that connects to the server and reports its socket id
 * through a Retrofit call on each connect. It also turns incoming "res" events into local
 * broadcasts. The companion holds the single instance and the Context used for storage and
 * LocalBroadcastManager. Callers create the socket with socketConnect, then call startSocket to
 * register listeners and connect. emitMessage sends "req" events on that same socket.
 */
package com.caldedex.user.extra

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.google.gson.JsonObject
import com.caldedex.user.HaHaCarsApplication
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.URISyntaxException

class WebSocketController {
    companion object {
        var instance: WebSocketController? = null;
        lateinit var activity: Context;


        /**
         * The default argument reads the lateinit activity, so the first call must pass a context
         * or it throws UninitializedPropertyAccessException. Each call replaces the stored
         * context, so later broadcasts use the latest one passed.
         */
        fun getInstance(context: Context = activity): WebSocketController {
            if (instance == null) {
                instance = WebSocketController();
            }
            this.activity = context;
            return instance as WebSocketController
        }
    }


    /**
     * Reports only whether a socket object exists, not whether its connection is open.
     */
    fun isConnected(): Boolean {
        if (mSocket != null) {
            return true;
        } else {
            return false;
        }
    }


    var mSocket: Socket? = null;
    fun socketDisconnect() {
        if (mSocket != null) {
            mSocket!!.close();
            mSocket!!.connect();
        }
    }

    /**
     * Creates the socket object once without connecting, and later calls keep the existing one. On
     * a URISyntaxException mSocket stays null, so startSocket and emitMessage then do nothing.
     */
    fun socketConnect() {
        if (mSocket == null) {
            try {
                mSocket = IO.socket(RetrofitExtra.server("", "https://api.ridehail.example:4002"));
            } catch (e: URISyntaxException) {
                e.printStackTrace()

            }
        }
    }

    /**
     * Must run after socketConnect, since it does nothing while mSocket is null.
     */
    fun startSocket() {
        if (mSocket != null) {
            // This handler runs on every connect and reconnect, and it reads mSocket.id() fresh
            // each time, so the stored and reported socket id follow the latest connection.
            mSocket!!.on(Socket.EVENT_CONNECT, object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    var retrofit: RetrofitService =
                        RetrofitExtra.normalInstance.create(RetrofitService::class.java);
                    var token = HaHaCarsApplication.getString(activity, "token")

                    HaHaCarsApplication.setString(activity, "socketId", mSocket!!.id())

                    Log.e("socketId", mSocket!!.id())

                    // Register the new socket id with the server
                    var jsonObject = JsonObject();
                    jsonObject.addProperty("socketId", mSocket!!.id())
                    // token!! throws if getString returned null, which ends this handler before
                    // the request is sent but after the socket id was stored.
                    retrofit.socketReconnection(token!!, jsonObject).enqueue(object :
                        Callback<JsonObject> {
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            t.printStackTrace();
                        }

                        override fun onResponse(
                            call: Call<JsonObject>,
                            response: Response<JsonObject>
                        ) {
                            Log.e("resp", response.body().toString())
                            try {
                                // The body is re-parsed from its Gson string into org.json. A null
                                // body or a missing "data" field raises an exception that the
                                // catch prints.
                                var respObj = JSONObject(response.body().toString())
                                var dataObj = respObj.getJSONObject("data")
                            } catch (exp: Exception) {
                                exp.printStackTrace()
                            }
                        }

                    })

                    Log.e("Socket", "Socket Connected")

                }
            }).on("res", object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    // Assumes the first event argument is a JSONObject; any other payload type
                    // throws ClassCastException inside the listener.
                    var respObj = args[0] as JSONObject;
                    handleMessage(respObj)
                }
            }).on(Socket.EVENT_DISCONNECT, object : Emitter.Listener {
                override fun call(vararg args: Any?) {

                }

            })
            mSocket!!.connect();
        }
    }

    // Forwards each server event, keyed by "en", as a local broadcast
    fun handleMessage(jsonObject: JSONObject) {
        // getString throws JSONException when "en" is absent, and the catch prints it; codes not
        // listed in the when are ignored. Each branch sends the whole event JSON as a string
        // extra. For example, an event with "en" set to TRIP_ADDED becomes an Intent with action
        // trip_running carrying that JSON under tripId.
        try {
            var code = jsonObject.getString("en");
            Log.e("respObj", jsonObject.toString())

            if (code != null) {
                when (code) {
                    "TRIP_AVAILABLE" -> {
                        // Only this event is also persisted, under trip_data, as well as being
                        // broadcast.
                        HaHaCarsApplication.setString(
                            activity,
                            "trip_data",
                            jsonObject.toString()
                        )
                        var intent = Intent("driver_accept")
                        intent.putExtra("data", jsonObject.toString());
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                    }
                    "TRIP_ADDED" -> {
                        var intent = Intent("trip_running");
                        intent.putExtra("tripId", jsonObject.toString())
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                    }
                    "TRIP_ENDED" -> {
                        var intent = Intent("trip_cancel");
                        intent.putExtra("end_trip_data", jsonObject.toString())
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                    }
                    "DRIVER_NOT_FOUND" -> {
                        var intent = Intent("driver_not_found");
                        intent.putExtra("driver_data", jsonObject.toString())
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                    }
                    "UPDATE_DRIVER_LOCATION" -> {
                        var intent = Intent("live_driver_location");
                        intent.putExtra("live_driver_data", jsonObject.toString())
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                    }
                    "TRIP_START_BY_DRIVER" -> {
                        var intent = Intent("on_going_trip");
                        intent.putExtra("on_going_trip_data", jsonObject.toString())
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                    }
                    "RIDER_TRIP_SCHEDULE" -> {
                        var intent = Intent("schedule_ride");
                        intent.putExtra("schedule_ride_booked", jsonObject.toString())
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                    }
                    "TRIP_CANCELLED" -> {
                        var intent = Intent("trip_cancelled_by_rider");
                        // Besides the JSON under Keys.msg, this broadcast carries an int extra
                        // is_trip_cancelled set to 1.
                        intent.putExtra("is_trip_cancelled", 1)
                        intent.putExtra(Keys.msg, jsonObject.toString())
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                    }

                }
            }


        } catch (exp: JSONException) {
            exp.printStackTrace()
        }
    }

    fun emitMessage(jsonObject: JSONObject) {

        // The message is dropped without notice when no socket object exists.
        if (mSocket != null) {
            mSocket!!.emit("req", jsonObject)
        }

    }

}

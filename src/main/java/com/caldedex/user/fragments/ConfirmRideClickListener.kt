/*
 * Handles the ride confirmation click on the Home fragment. It hides the pickup panel and starts a
 * countdown sized by the number of available drivers. It then builds a trip JSON from Home's route
 * points and booking choices. Depending on the selected vehicle type, it emits a pool or normal
 * trip request over the shared web socket, or passes the trip to Home's pickup-time popup. All
 * state is read from and written back to Home fields, so those must be filled before the click.
 */
package com.caldedex.user.fragments

import android.os.CountDownTimer
import android.util.Log
import android.view.View
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.WebSocketController
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

internal class ConfirmRideClickListener(val home:Home):View.OnClickListener{
    @Override
    override fun onClick(view:View)
    {
        home.llConfirmPickup!!.setVisibility(View.GONE)
        // Fifteen seconds per available driver: 3 drivers give 45 seconds, and an empty list gives
        // 0, which skips the timer entirely.
        val waitSeconds:Long=if(home.availableDriverList!!.isNotEmpty())
    (15*home.availableDriverList!!.size).toLong()
    else
0
val countdownSeconds:Long=TimeUnit.SECONDS.toSeconds(waitSeconds)
        if(countdownSeconds>0)
        {
// Stored on Home so the running countdown stays reachable from the fragment.
home.timer=object:CountDownTimer(countdownSeconds*1000,1000)
            {
                @Override
                override fun onTick(millisUntilFinished:Long)
                {
                    // Shows minutes within the hour and seconds within the minute, so 75000 ms
                    // reads "01:15" and 45000 ms reads "00:45".
                    home.tvTimer?.text=java.lang.String.format("%02d:%02d",TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)-TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))
                }
                override fun onFinish()
                {
                    if(home.tvTimer!=null) home.tvTimer!!.text="00:00"
if(home.mWaitTimePickupDialog!=null)
{
home.mWaitTimePickupDialog!!.dismiss()
 // Clearing the field after dismissing means later null checks see no open dialog.
 home.mWaitTimePickupDialog=null
    }
                }
            }
            if(home.timer!=null)
            { home.timer!!.start() }
        }
        home.dialogLoader.showProgressDialog()
        val mWebSocketController:WebSocketController?=WebSocketController.getInstance()
        val pointArray:JSONArray=JSONArray()
        if(home.list!!.isNotEmpty())
        {
            for(i in 0 until home.list!!.size)
            {
                val pointObj:JSONObject=JSONObject()
// Index position decides the role, and the last-index test runs before the waypoint tests. A
// two-point list therefore maps to source and destination, and four points map to source,
// wayPoint1, wayPoint2 and destination.
if(i==0)//for first record -> source
{
pointObj.put("name","source")
    // A user-moved pin (both changed coordinates non-zero) overrides the first list entry, and
    // Home's source fields are updated to match what is sent.
    if(home.changedLat!=0.0&&home.changedLng!=0.0)
    {
        home.sourceLat=home.changedLat
        home.sourceLng=home.changedLng
        pointObj.put(Keys.lat,home.changedLat)
        pointObj.put(Keys.lng,home.changedLng)
        pointObj.put("address",home.currentAddress)
    }
    else
    {
        home.sourceLat=home.list!![i].latitude
        home.sourceLng=home.list!![i].longitude
pointObj.put(Keys.lat,home.list!![i].latitude)
pointObj.put(Keys.lng,home.list!![i].longitude)
pointObj.put("address",home.list!![i].placeName)
    }
    }
    else if(i==home.list!!.size-1)//for last record -> destination
    {
        // The destination is also copied onto Home's drop fields.
        home.dropAddress=home.list!![i].placeName
        home.dropLat=home.list!![i].latitude
        home.dropLng=home.list!![i].longitude
        pointObj.put("name","destination")
pointObj.put(Keys.lat,home.list!![i].latitude)
pointObj.put(Keys.lng,home.list!![i].longitude)
pointObj.put("address",home.list!![i].placeName)

    }
else if(i==1)// -> waypoint 1
{
pointObj.put("name","wayPoint1")
pointObj.put(Keys.lat,home.list!![i].latitude)
pointObj.put(Keys.lng,home.list!![i].longitude)
pointObj.put("address",home.list!![i].placeName)
}
else if(i==2)//-> waypoint 2
{
pointObj.put("name","wayPoint2")
pointObj.put(Keys.lat,home.list!![i].latitude)
pointObj.put(Keys.lng,home.list!![i].longitude)
pointObj.put("address",home.list!![i].placeName)
}
pointArray.put(pointObj)
            }
            // Built only when the point list is non-empty. With an empty list nothing is emitted,
            // yet the progress dialog and the closing block still run.
            home.tripObj=JSONObject()
            home.tripObj!!.put("point",pointArray)
            home.tripObj!!.put("price",home.selectedFarePrice)
            home.tripObj!!.put("vehicleTypeId",home.selectedVehicleType)
            home.tripObj!!.put("riderId",LoadTables.userId)
            home.tripObj!!.put("paymentMethod",home.selectedPaymentMethod)
            home.tripObj!!.put("socketId",HaHaCarsApplication.getString(home.requireActivity(),"socketId"))
            // The coupon is sent only when one is applied with a positive id, and the encoded path
            // only when it is non-empty.
            if(home.appliedCoupon!=null&&home.appliedCoupon!!.id>0) home.tripObj!!.put("couponcodeId",home.appliedCoupon!!.id)
            if(home.encodedString.isNotEmpty()) home.tripObj!!.put("pathPoints",home.encodedString)
// Types 5 and 6 send the same POOL_TRIP_REQUEST event with the passenger count. A null socket
// controller throws at the emit.
if(home.selectedVehicleType==5)
{
    home.tripObj!!.put("persons",home.selectedPerson)
    val jsonObject:JSONObject=JSONObject()
                jsonObject.put("en","POOL_TRIP_REQUEST")
                jsonObject.put("data",home.tripObj)
                Log.e("emitMsg","$jsonObject")
                mWebSocketController!!.emitMessage(jsonObject)
            }
else if(home.selectedVehicleType==6)//for pool
{
    home.tripObj!!.put("persons",home.selectedPerson)
                val jsonObject:JSONObject=JSONObject()
                jsonObject.put("en","POOL_TRIP_REQUEST")
                jsonObject.put("data",home.tripObj)
                Log.e("emitMsg","$jsonObject")
                mWebSocketController!!.emitMessage(jsonObject)
            }
            else if(home.selectedVehicleType==7) home.editPickUpTimePopup(home.tripObj!!)
            else//for other than pool
{
                val jsonObject:JSONObject=JSONObject()
                jsonObject.put("en","REQUEST_TRIP")
                jsonObject.put("data",home.tripObj)
                Log.e("emitMsg","$jsonObject")
                mWebSocketController!!.emitMessage(jsonObject)
}
        }
        // Skipped for type 7, so the confirming popup and booking flag are set only for trips
        // already emitted.
        if(home.selectedVehicleType!=7)
        {
            home.ivSelectLocation!!.visibility=View.VISIBLE
home.isConfirmBooking=true
home.timePopUp(home.activity!!.resources.getString(R.string.confirming_your_ride),0)
        }
    }
}

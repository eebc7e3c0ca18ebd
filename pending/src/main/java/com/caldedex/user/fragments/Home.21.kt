/*
 * Lets a rider cancel a trip and looks up the address at the map's centre. Cancelling takes three
 * steps: a confirm bottom sheet, then a dialog to pick one reason, then a CANCEL_TRIP_BY_RIDER
 * message sent over the shared WebSocketController. The steps share the cancelRideReason field,
 * the mCancelRidePickupDialog sheet and the companion tripId and tripAccepted values, so
 * cancelRidePopup must run before the reason dialog. When the map camera stops moving, the address
 * at its centre is looked up only while isConfirmBooking is false.
 */
package com.caldedex.user.fragments

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.caldedex.user.R
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.CancelRideReasonAdapter
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.OnResponseListener
import com.caldedex.user.extra.WebSocketController
import com.caldedex.user.models.CancelReasonModel
import org.json.JSONObject

class Home : Fragment(),OnMapReadyCallback, LocationListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, VehicleDisplayAdapter.ItemSelection,
    PaymentMethodAdapter.OnPaymentSelectionListener, OnResponseListener,MainActivity.onCancleRide
    ,MainActivity.onScheduleRide,
    OutStationVehicleListAdapter.OutStationVehicleSelect {



    // Shows a bottom sheet that can't be cancelled: "no" closes it and "yes" opens the reason
    // dialog. It assigns mCancelRidePickupDialog, which the reason dialog later dismisses.
    private fun cancelRidePopup(){
        mCancelRidePickupDialog = BottomSheetDialog(activity!!)

        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val toPickView = inflater.inflate(R.layout.item_cancel_dialog, null)
        val no = toPickView.findViewById(R.id.tv_no) as TextView
        val yes = toPickView.findViewById(R.id.tv_cancel_ride) as TextView
        mCancelRidePickupDialog.setContentView(toPickView)
        mCancelRidePickupDialog.show()
        // With this set, back presses and taps outside the sheet don't close it, so only its two
        // buttons do.
        mCancelRidePickupDialog.setCancelable(false)

        no.setOnClickListener {
            mCancelRidePickupDialog.dismiss()
        }
        yes.setOnClickListener {
            cancelRiderReasonDialog()
        }

    }

    // Holds the text of the reason that is picked. An empty value means nothing is picked and
    // blocks the cancel button.
    var cancelRideReason = ""
    private fun cancelRiderReasonDialog(){
        // Resets the value so a reason picked the last time the dialog was open doesn't carry
        // over.
        cancelRideReason = ""
        val alertDialog = AppCompatDialog(activity)
        val view = layoutInflater.inflate(R.layout.item_cancle_trip_reason_popup, null)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setContentView(view)
        alertDialog.setCancelable(false)
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val rvCancelTripReason : RecyclerView = view.findViewById(R.id.rv_cancel_trip_reason)
        val tvDontCancel : TextView = view.findViewById(R.id.tv_dont_cancel)
        val tvCancelRider : TextView = view.findViewById(R.id.tv_cancel_rider_popup)

        rvCancelTripReason.layoutManager = LinearLayoutManager(activity!! as Context, LinearLayoutManager.VERTICAL, false)

        // Every reason starts unselected, and its index here is the position passed to
        // onCancelReasonSelect.
        val reasonList = ArrayList<CancelReasonModel>()
        reasonList.add(CancelReasonModel(getString(R.string.wait_time_is_too_long),     false))
        reasonList.add(CancelReasonModel(getString(R.string.driver_denied_haha_money),  false))
        reasonList.add(CancelReasonModel(getString(R.string.driver_denied_duty),        false))
        reasonList.add(CancelReasonModel(getString(R.string.unable_to_contact_driver),  false))
        reasonList.add(CancelReasonModel(getString(R.string.my_reason_is_not_listed),   false))

        // Declared before the callback and assigned after it, so the callback can refresh an
        // adapter that is built later.
        var cancelTripAdapter : CancelRideReasonAdapter? = null
        val cri = object : CancelRideReasonAdapter.CancelReasonInterface{
            // Keeps exactly one reason selected. For example, picking position 2 sets item 2 true
            // and items 0, 1, 3 and 4 false, stores item 2's text and then redraws the list.
            override fun onCancelReasonSelect(position: Int) {
                reasonList[position].isSelected = true
                cancelRideReason = reasonList[position].reason
                for(x in 0 until reasonList.size){
                    if(x != position)
                        reasonList[x].isSelected = false
                }

                cancelTripAdapter?.notifyDataSetChanged()
            }

        }
        cancelTripAdapter =  CancelRideReasonAdapter(activity!! as Context, reasonList, cri)
        rvCancelTripReason.adapter = cancelTripAdapter



        // Closes both the reason dialog and the confirm sheet under it and sends nothing.
        tvDontCancel.setOnClickListener {
            alertDialog.dismiss()
            mCancelRidePickupDialog.dismiss()
        }


        tvCancelRider.setOnClickListener {
            // Goes on only after a reason is picked; otherwise it shows a toast and the dialog
            // stays open.
            if(!TextUtils.isEmpty(cancelRideReason)){
                alertDialog.dismiss()
                setGetLatLongRandomString("")
                setSetPolyLineRandomString("")
                val websocket = WebSocketController.instance
                val data = JSONObject()
                // When tripAccepted is 1 and trip data is loaded, the id comes from the first trip
                // whose rider id matches LoadTables.userId. Otherwise it uses the companion
                // tripId, filled from onGoingTrip when it is still 0.
                if (dataModel.data != null && tripAccepted == 1) {
                    // the trip of the current rider
                    var myTripList =  dataModel.data.trips.filter {
                        it.rider.id!=null && it.rider.id == LoadTables.userId
                    }
                    data.put("tripId",myTripList[0].id)
                } else {
                    if(tripId==0 && onGoingTrip!=null && onGoingTrip.data!=null){
                        tripId = onGoingTrip.data.id
                    }
                    data.put("tripId", tripId)
                }
                data.put("cancellationReason",cancelRideReason)
                data.put("status", 3)

                // The envelope's "en" names the event and "data" carries tripId,
                // cancellationReason and status 3.
                val obj = JSONObject()
                obj.put("en", "CANCEL_TRIP_BY_RIDER")
                obj.put("data",data)
                Log.e("CANCEL_TRIP",obj.toString())
                websocket!!.emitMessage(obj)
                mCancelRidePickupDialog.dismiss()

                // Also closes the wait-time sheet if it is showing, then clears the reference so
                // that later checks treat it as gone.
                if(mWaitTimePickupDialog != null && mWaitTimePickupDialog!!.isShowing){
                    mWaitTimePickupDialog!!.dismiss()
                    mWaitTimePickupDialog = null
                }
            }else{
                Toast.makeText(activity!!,"Please select reason for cancel ride",Toast.LENGTH_SHORT).show()
            }
        }

        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        alertDialog.window!!.setGravity(Gravity.CENTER)
        alertDialog.window!!.decorView.left = 20
        alertDialog.window!!.decorView.right = 20
        alertDialog.window!!.decorView.top = 20
        alertDialog.window!!.decorView.bottom = 20
        alertDialog.window!!.attributes.windowAnimations = R.style.AlertDialogAnimation
        alertDialog.show()
    }


    // Assigned in cancelRidePopup; reading it before then throws
    // UninitializedPropertyAccessException.
    private lateinit var mCancelRidePickupDialog: BottomSheetDialog
    // Null means no wait-time sheet is being held.
    internal var mWaitTimePickupDialog  : BottomSheetDialog?  = null

    lateinit var onCameraIdleListener   : GoogleMap.OnCameraIdleListener
    // Builds the listener but doesn't attach it; it runs each time the map camera stops moving.
    private fun configureCameraIdle() {
        onCameraIdleListener = GoogleMap.OnCameraIdleListener {
            val latLng = mMap.cameraPosition.target
            // While isConfirmBooking is true, its default, camera moves skip the address lookup.
            if(isConfirmBooking)
            return@OnCameraIdleListener
           getAddressFromLatLong(latLng.latitude,latLng.longitude)
        }
    }

    var isConfirmBooking = true
    // These live in the companion object, so every Home instance shares them and they outlive a
    // recreated fragment.
    companion object {

        var tripId = 0

        /**
         * The cancel handler compares this with 1 to choose where the trip id comes from.
         */
        var tripAccepted = 0;
    }
}

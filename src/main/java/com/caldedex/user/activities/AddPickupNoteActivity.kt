/*
 * Shows the driver and vehicle for the current trip and lets the rider cancel that trip through
 * two dialogs. At startup the trip is read from the JSON stored under "trip_data" and rendered
 * into the header. Pressing cancel opens a bottom sheet to confirm. Confirming opens a modal list
 * of reasons. Only after a reason is picked does it send a cancel message over the shared
 * WebSocketController, set the Keys.cancelRide flag and close the screen.
 */
package com.caldedex.user.activities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.adapters.CancelRideReasonAdapter
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.WebSocketController
import com.caldedex.user.models.CancelReasonModel
import com.caldedex.user.models.TripAvilable
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import de.hdodenhof.circleimageview.CircleImageView

import org.json.JSONObject

class AddPickupNoteActivity : AppCompatActivity() {
    lateinit var context: Context
    lateinit var llPickUp: LinearLayout
    lateinit var tripData: String
    var imageLoader: ImageLoader = ImageLoader.getInstance()
    /**
     * Stays 0 when no stored trip exists, and then 0 is the tripId sent in the cancel message.
     */
    var tripId: Int = 0
    /**
     * Caches driver photos in memory and on disk and decodes them as RGB_565, which uses half the
     * memory of ARGB_8888 for the avatar.
     */
    var options: DisplayImageOptions = DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build()
    var dataModel = TripAvilable()
    /**
     * Holds the text of the chosen reason; an empty string means nothing is chosen, and that empty
     * value is what blocks the final cancel button.
     */
    var cancelRideReason = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_pickup_note)
        context = this

        findViewById<TextView>(R.id.tv_add_or_change).paintFlags = Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.tv_add_or_change_2).paintFlags = Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.tv_split).paintFlags = Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.tv_share).paintFlags = Paint.UNDERLINE_TEXT_FLAG

        // The header is filled only when a non-empty trip JSON has been stored; otherwise the
        // views keep their layout defaults and dataModel stays an empty TripAvilable.
        if (HaHaCarsApplication.getString(context, "trip_data").isNotEmpty()) {
            val gson = Gson()
            dataModel = gson.fromJson(
                HaHaCarsApplication.getString(context, "trip_data"),
                TripAvilable::class.java
            )
            // Cached here because the later cancel message is built from tripId rather than from
            // dataModel.
            tripId = dataModel.data.id
            imageLoader.displayImage(
                dataModel.data.driver.driverDocument.profilePicture,
                findViewById<CircleImageView>(R.id.iv_driver),
                options
            )
            findViewById<TextView>(R.id.tx_driver_name).text =
                dataModel.data.driver.firstName + " " + dataModel.data.driver.lastName
            // Joined as make, model and plate with single spaces, for example "Toyota Corolla
            // AB123".
            findViewById<TextView>(R.id.tx_vehicle_detail).text =
                dataModel.data.driver.vehicle.make.name + " " +
                        dataModel.data.driver.vehicle.vehicleModel.name + " " +
                        dataModel.data.driver.vehicle.vehicleNumber
        }

        findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            cancelRidePopup()
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    /**
     * The first of two confirmation steps: "no" only closes this sheet, while "yes cancel" opens
     * the reason dialog and passes this sheet along so later steps can close it too.
     */
    fun cancelRidePopup() {
        val mBottomSheetDialog = BottomSheetDialog(this)
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view = inflater.inflate(R.layout.item_cancel_dialog, null)
        view.findViewById<TextView>(R.id.tv_title).text = getString(R.string.cancel_trip)
        view.findViewById<TextView>(R.id.tv_message).text = getString(R.string.we_are_almost_finish_trip)

        val tvNo = view.findViewById<TextView>(R.id.tv_no)
        val tvCancelRide = view.findViewById<TextView>(R.id.tv_cancel_ride)
        tvCancelRide.text = getString(R.string.yes_cancel)
        mBottomSheetDialog.setContentView(view)
        mBottomSheetDialog.show()

        tvNo.setOnClickListener {
            mBottomSheetDialog.dismiss()
        }
        tvCancelRide.setOnClickListener {
            // The sheet stays open beneath the reason dialog until that dialog either confirms or
            // backs out.
            cancelRiderReasonDialog(mBottomSheetDialog)
        }
    }

    private fun cancelRiderReasonDialog(mBottomSheetDialog: BottomSheetDialog) {
        // Reset on every opening so that a reason picked in an earlier, abandoned dialog cannot
        // let the rider confirm without choosing again.
        cancelRideReason = ""
        val alertDialog = AppCompatDialog(this)
        val view = layoutInflater.inflate(R.layout.item_cancle_trip_reason_popup, null)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setContentView(view)
        // Not cancelable, so the rider can leave only through the two buttons, which also close
        // the bottom sheet.
        alertDialog.setCancelable(false)
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val rvCancelTripReason = view.findViewById<RecyclerView>(R.id.rv_cancel_trip_reason)
        val tvDontCancel = view.findViewById<TextView>(R.id.tv_dont_cancel)
        val tvCancelRiderPopup = view.findViewById<TextView>(R.id.tv_cancel_rider_popup)
        rvCancelTripReason.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        val reasonList = ArrayList<CancelReasonModel>()
        reasonList.add(CancelReasonModel(getString(R.string.wait_time_is_too_long), false))
        reasonList.add(CancelReasonModel(getString(R.string.driver_denied_haha_money), false))
        reasonList.add(CancelReasonModel(getString(R.string.driver_denied_duty), false))
        reasonList.add(CancelReasonModel(getString(R.string.unable_to_contact_driver), false))
        reasonList.add(CancelReasonModel(getString(R.string.my_reason_is_not_listed), false))

        // Declared as a nullable var before it is assigned so the callback inside the constructor
        // call can refer to the adapter it belongs to.
        var cancelTripAdapter: CancelRideReasonAdapter? = null
        cancelTripAdapter = CancelRideReasonAdapter(this, reasonList, object :
            CancelRideReasonAdapter.CancelReasonInterface {
            // Keeps exactly one reason selected. For example, tapping position 2 marks entry 2 as
            // selected, stores the driver_denied_duty text, clears positions 0, 1, 3 and 4, and
            // redraws the whole list.
            override fun onCancelReasonSelect(position: Int) {
                reasonList[position].isSelected = true
                cancelRideReason = reasonList[position].reason
                for (i in 0 until reasonList.size) {
                    if (i != position)
                        reasonList[i].isSelected = false
                }
                if (cancelTripAdapter != null)
                    cancelTripAdapter!!.notifyDataSetChanged()
            }
        })
        rvCancelTripReason.adapter = cancelTripAdapter

        // Backing out closes both dialogs, so the rider returns to this screen with the trip
        // untouched.
        tvDontCancel.setOnClickListener {
            alertDialog.dismiss()
            mBottomSheetDialog.dismiss()
        }

        // The reason text is checked only to decide whether to proceed; it is never put into the
        // message that is sent.
        tvCancelRiderPopup.setOnClickListener {
            if (!TextUtils.isEmpty(cancelRideReason)) {
                alertDialog.dismiss()
                val instance = WebSocketController.getInstance()
                val tripObject = JSONObject()
                // The payload is {"en":"CANCEL_TRIP_BY_RIDER","data":{"tripId":id,"status":3}},
                // sent through the single WebSocketController instance.
                tripObject.put("tripId", tripId)
                tripObject.put("status", 3)
                val messageObject = JSONObject()
                messageObject.put("en", "CANCEL_TRIP_BY_RIDER")
                messageObject.put("data", tripObject)
                instance!!.emitMessage(messageObject)
                // The cancellation is recorded in app storage under Keys.cancelRide before the
                // screen finishes, so other screens can read it later.
                HaHaCarsApplication.setBoolean(this, Keys.cancelRide, true)
                mBottomSheetDialog.dismiss()
                finish()
            } else {
                Toast.makeText(this, "Please select reason for cancel ride", Toast.LENGTH_SHORT)
                    .show()
            }
        }

        // The window is sized and placed only after the content and listeners are set, and just
        // before show(), which makes the dialog fill the screen width and center vertically with
        // its animation style.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        alertDialog.window!!.setGravity(Gravity.CENTER)
        alertDialog.window!!.decorView.setLeft(20)
        alertDialog.window!!.decorView.setRight(20)
        alertDialog.window!!.decorView.setTop(20)
        alertDialog.window!!.decorView.setBottom(20)
        alertDialog.window!!.attributes.windowAnimations = R.style.AlertDialogAnimation
        alertDialog.show()
    }

}

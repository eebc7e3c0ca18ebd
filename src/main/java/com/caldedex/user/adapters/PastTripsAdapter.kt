/*
 * Binds past trip records into RecyclerView rows showing status, vehicle, driver photo, pickup and
 * drop addresses, fare and start time, and opens TripDetails when a row is tapped. The constructor
 * prepares one image loader and one set of display options that every bind reuses for the driver
 * photo. onCreateViewHolder inflates a row and its holder caches the views. onBindViewHolder then
 * fills them from pastTripsList[position], and its driver check can override the status it has
 * just set. getNewDate formats the start time by reading the stored timestamp as UTC and printing
 * it in the device's time zone.
 */
package com.caldedex.user.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.caldedex.user.R
import com.caldedex.user.activities.TripDetails
import com.caldedex.user.models.TripsRESP
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class PastTripsAdapter(
    val context: Context,
    val pastTripsList: List<TripsRESP.RiderRating>
) :
    RecyclerView.Adapter<PastTripsAdapter.PastTripViewHolder>() {

    /**
     * Shared Universal Image Loader singleton; it has to be initialised with a configuration
     * before displayImage runs in onBindViewHolder.
     */
    var imageLoader: ImageLoader? = null
    var options: DisplayImageOptions? = null

    init {
        imageLoader = ImageLoader.getInstance()
        // Driver photos are cached in memory and on disk, scaled to the exact view size, rotated
        // by their EXIF data and decoded as RGB_565, which takes two bytes per pixel instead of
        // four.
        options = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build()
    }

    /**
     * Looks up the row's views once per holder, so rebinding a recycled row does not repeat
     * findViewById.
     */
    class PastTripViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvStatus = view.findViewById<TextView>(R.id.tv_status)
        val tvCarName = view.findViewById<TextView>(R.id.tv_car_name)
        val tvCash = view.findViewById<TextView>(R.id.tv_cash)
        val ivDriver = view.findViewById<ImageView>(R.id.iv_driver)
        val txSource = view.findViewById<TextView>(R.id.tx_source)
        val txDestination = view.findViewById<TextView>(R.id.tx_destination)
        val txStartDateTime = view.findViewById<TextView>(R.id.tv_date_time)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PastTripViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the layout params are resolved.
        return PastTripViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_past_trips_new,
                parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        return pastTripsList.size
    }

    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    override fun onBindViewHolder(holder: PastTripViewHolder, position: Int) {

        val tripData = pastTripsList[position]

        // Codes 1 and 4 show Ongoing, 2, 3 and 6 show Cancelled, 5 shows Completed and 0 shows
        // Undefined; any other code leaves the text and color this holder had from its previous
        // row.
        when (tripData.tripData.status) {
            0 -> {
                holder.tvStatus.text = "Undefined"
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.light_grey))
            }
            1 -> {
                holder.tvStatus.text = "Ongoing"
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.orange_color))
            }
            2 -> {
                holder.tvStatus.text = "Cancelled"
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.dark_red))
            }
            3 -> {
                holder.tvStatus.text = "Cancelled"
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.dark_red))
            }
            4 -> {
                holder.tvStatus.text = "Ongoing"
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.orange_color))
            }
            5 -> {
                holder.tvStatus.text = "Completed"
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.light_green))
            }
            6 -> {
                holder.tvStatus.text = "Cancelled"
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.dark_red))
            }
        }
        // Runs after the status mapping, so a missing driver replaces whatever status was set
        // above.
        if (tripData.driver != null) {
            holder.tvCarName.text =
                tripData.driver.vehicle.make.name + " " + tripData.driver.vehicle.vehicleModel.name
            imageLoader!!.displayImage(
                tripData.driver.driverDocument.profilePicture,
                holder.ivDriver,
                options
            )
        } else {
            // A trip without an assigned driver is shown as cancelled
            holder.tvStatus.text = "Cancelled"
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.dark_red))
            // Cleared and reset to the placeholder so a recycled holder does not keep the previous
            // trip's car and photo.
            holder.tvCarName.text = ""
            holder.ivDriver.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.default_user
                )
            )
        }

        // Address type 1 fills the source and type 2 the destination; other types are skipped, and
        // a later entry of the same type overwrites an earlier one.
        for (i in 0 until tripData.tripData.tripAddress.size) {

            if (tripData.tripData.tripAddress[i].addressType == 1) {
                holder.txSource.text = tripData.tripData.tripAddress[i].address
            } else if (tripData.tripData.tripAddress[i].addressType == 2) {
                holder.txDestination.text = tripData.tripData.tripAddress[i].address
            }
        }
        holder.tvCash.text =
            if (tripData.tripData.tripFare != null
            ) {
                // A fare appears only when it exists and totalPrice is above zero, so 123.5
                // becomes ₹123.50 followed by "by" and the payment method's name; otherwise the
                // field is emptied.
                if (tripData.tripData.tripFare != null && tripData.tripData.tripFare!!.totalPrice > 0) {
                    "\u20B9" + DecimalFormat("#0.00").format(tripData.tripData.tripFare!!.totalPrice) + " by " + tripData.tripData.paymentMethod!!.name
                } else {
                    ""
                }
            } else {
                ""
            }

        val originalFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

        // Parsing createdAt here makes a missing or malformed timestamp throw before any text is
        // set, so the catch leaves the date view unchanged; the shown text comes from getNewDate.
        try {
            val startTime = originalFormat.parse(tripData.tripData.createdAt!!)
            val outputFormat = SimpleDateFormat("EEE, MMM dd yyyy, hh:mm aaa")
            val goal = outputFormat.format(startTime)

            holder.txStartDateTime.text = getNewDate(tripData.tripData.createdAt!!)

        } catch (e: Exception) {
            e.printStackTrace()
        }


        // The whole record goes to TripDetails as a JSON string under the trip_data key.
        holder.itemView.setOnClickListener {
            val intent = Intent(context, TripDetails::class.java)
            intent.putExtra("trip_data", Gson().toJson(tripData))
            context.startActivity(intent)
        }

    }

    // Converts a UTC timestamp to a readable date in the device's time zone
    @SuppressLint("SimpleDateFormat")
    fun getNewDate(time: String): String {
        var inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        // The input pattern reads Z as a literal character, so UTC is set explicitly; output uses
        // the device zone, so 14:30 UTC shows as 08:00 PM on a device at UTC+5:30.
        inputFormat.timeZone = TimeZone.getTimeZone("UTC")
        var outputFormat = SimpleDateFormat("EEE, MMM dd yyyy, hh:mm aaa")
        outputFormat.timeZone = TimeZone.getDefault()

        try {
            var inputDate: Date? = inputFormat.parse(time);
            var outputText = outputFormat.format(inputDate);
            return outputText
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // Reached only when parsing fails, giving an empty string.
        return ""
    }
}

/*
 * Shows each upcoming trip as a card with the driver's name, the vehicle, the trip's creation time
 * and a short timeline of the first and last addresses. The cancel-trip button passes the bound
 * position and item to the host through UpComingTripInterface. The cancel-ride and edit-pickup
 * buttons open bottom sheets that only dismiss themselves or write picked values into their own
 * text views. Server timestamps are read as UTC and shown in the device's time zone.
 */
package com.caldedex.user.adapters

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.caldedex.user.R
import com.caldedex.user.models.TimeLineModel
import com.caldedex.user.models.UpcomingTripsRESP
import com.caldedex.user.util.OrderStatus
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

/**
 * The list is read on every bind and every click, so any change to it must be followed by the
 * matching notify call before the next bind.
 */
class UpcomingTripsAdapter(val context: Context, private val upcomingTripList: ArrayList<UpcomingTripsRESP.RiderRating>,private val upComingTripInterface: UpComingTripInterface) :
    RecyclerView.Adapter<UpcomingTripsAdapter.UpcomingTripsViewHolder>() {

    /**
     * Looks up each child view once per inflated item so that binds for recycled rows reuse the
     * same references.
     */
    class UpcomingTripsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvDay: TextView = view.findViewById(R.id.tv_day)
        var txDateTime: TextView = view.findViewById(R.id.tv_date_time)
        var txCarName: TextView = view.findViewById(R.id.tv_car_name)
        var btnCancelRide : Button = view.findViewById(R.id.btn_cancel_ride)
        var btnEditPickupTime : Button = view.findViewById(R.id.btn_edit_pickup_time)
        var rvTimeline : RecyclerView = view.findViewById(R.id.rv_timeline)
        var btnCancelTrip : Button = view.findViewById(R.id.btn_cancel_trip)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UpcomingTripsViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_upcoming_trips, parent, false)
        return UpcomingTripsViewHolder(view)
    }

    override fun getItemCount(): Int = upcomingTripList.size

    override fun onBindViewHolder(holder: UpcomingTripsViewHolder, position: Int) {
        val modelUpcoming = upcomingTripList[position]
        val driver = modelUpcoming.driver

        // With no driver, the day field shows the not-found text and the car name is hidden.
        if (driver == null) {
            holder.tvDay.text = context.resources.getString(R.string.driver_not_found)
            holder.txCarName.visibility = View.GONE
        } else {
            // Visibility is set back here because a recycled holder may still be hidden from an
            // earlier null-driver bind.
            holder.txCarName.visibility = View.VISIBLE
            holder.tvDay.text = upcomingTripList[position].driver!!.firstName + " " + upcomingTripList[position].driver!!.lastName
            holder.txCarName.text = driver.vehicle.make.name+ " " +driver.vehicle.vehicleModel.name
        }

        val tripDataModel = modelUpcoming.tripData
        if (tripDataModel != null) {
            // getNewDate returns an empty string when createdAt is null or cannot be parsed.
            holder.txDateTime.text = getNewDate(tripDataModel.createdAt)
        }
        holder.btnCancelRide.setOnClickListener {
            cancelRidePopup()
        }
        // The position captured at bind time is sent together with its item. The size check skips
        // the callback when the list is empty.
        holder.btnCancelTrip.setOnClickListener {
            if (upcomingTripList.size>0){
                upComingTripInterface.onCancelOutStationTrip(position,upcomingTripList[position])
            }

        }
        holder.btnEditPickupTime.setOnClickListener {
            editPickUpTimePopup()
        }

        val arrayList = ArrayList<TimeLineModel>()

        // Only the first and last addresses become timeline entries. With four addresses, index 0
        // is ACTIVE and index 3 is INACTIVE. With one address, only the ACTIVE entry is added,
        // because the i == 0 branch is checked first.
        if (upcomingTripList[position].tripData != null && upcomingTripList[position].tripData!!.tripAddress != null && upcomingTripList[position].tripData!!.tripAddress.size > 0) {


            for (i in 0 until upcomingTripList[position].tripData!!.tripAddress.size) {
                if (i == 0 || i == upcomingTripList[position].tripData!!.tripAddress.size - 1) {
                    val timeLineModel = TimeLineModel()
                    timeLineModel.title = upcomingTripList[position].tripData!!.tripAddress[i].address
                    timeLineModel.message = ""

                    if (i == 0) {
                        timeLineModel.status = OrderStatus.ACTIVE
                        timeLineModel.tvTime = ""


                    } else {
                        timeLineModel.status = OrderStatus.INACTIVE
                        timeLineModel.tvTime = ""
                    }
                    arrayList.add(timeLineModel)
                }
            }

        }
        // A new layout manager and adapter are set on every bind, which replaces whatever the
        // recycled row showed before.
        holder.rvTimeline.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        holder.rvTimeline.adapter = UpcomingTimelineTrip(arrayList)

    }

    /**
     * Both options only close the sheet. Neither one notifies the host or changes the list.
     */
    private fun cancelRidePopup() {

        val dialog = BottomSheetDialog(context)
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v: View = inflater.inflate(R.layout.item_cancel_dialog, null)
        val tvNo= v.findViewById<TextView>(R.id.tv_no)
        val tvCancelRide= v.findViewById<TextView>(R.id.tv_cancel_ride)
        dialog.setContentView(v)
        dialog.show()
        tvNo.setOnClickListener {
            dialog.dismiss()
        }

        tvCancelRide.setOnClickListener {
            dialog.dismiss()
        }
    }
    /**
     * Only the date and time fields get picker listeners. The return date and return time views
     * are looked up but get no listener, and Continue only closes the sheet.
     */
    private fun editPickUpTimePopup() {

        val dialog = BottomSheetDialog(context)
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v: View = inflater.inflate(R.layout.item_schedule_ride_popup_date_time, null)
        val tvDate= v.findViewById<TextView>(R.id.tv_date)
        val tvTime= v.findViewById<TextView>(R.id.tv_time)
        val tvReturnDate= v.findViewById<TextView>(R.id.tv_return_date)
        val tvReturnTime= v.findViewById<TextView>(R.id.tv_return_time)
        val btnContinue= v.findViewById<Button>(R.id.btn_continue)
        val tvTitle= v.findViewById<TextView>(R.id.tv_title)
        tvTitle.text = context.resources.getString(R.string.edit_pick_up_time)
        val ivCar= v.findViewById<ImageView>(R.id.iv_car_popup)
        ivCar.visibility = View.GONE
        dialog.setContentView(v)
        dialog.show()
        tvDate.setOnClickListener {
            openDatePicker(tvDate)
        }
        tvTime.setOnClickListener {
            openTimePicker(tvTime)
        }
        btnContinue.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**----------------------------- DatePicker ---------------------------------------------- */
    private fun openDatePicker(tvDate: TextView) {
        // The picker opens on today's date. The chosen day is formatted with the default locale's
        // month and weekday names.
        val myCalendar = Calendar.getInstance()

        val datePickerOnDataSetListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            myCalendar[Calendar.YEAR] = year
            myCalendar[Calendar.MONTH] = monthOfYear
            myCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
            val mSimpleDateFormat = SimpleDateFormat("EEE, MMMM dd")
            tvDate.text = mSimpleDateFormat.format(myCalendar.time)
        }
        DatePickerDialog(context, datePickerOnDataSetListener, myCalendar[Calendar.YEAR], myCalendar[Calendar.MONTH], myCalendar[Calendar.DAY_OF_MONTH]).show()
    }

    /**----------------------------- Time Picker ---------------------------------------------- */
    private fun openTimePicker(tvTime: TextView) {
        val myCalendar = Calendar.getInstance()

        // The text shows a ten-minute window that starts at the picked time. For example, picking
        // 23:55 shows "11:55 PM - 12:05 AM", because Calendar.add carries into the next hour and
        // day.
        val timeSetListener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
            myCalendar[Calendar.HOUR_OF_DAY] = hour
            myCalendar[Calendar.MINUTE] = minute
            val mSimpleDateFormat = SimpleDateFormat("hh:mm a")
            val startTime = mSimpleDateFormat.format(myCalendar.time)
            // This runs after startTime is formatted, so the same calendar serves both ends of the
            // window.
            myCalendar.add(Calendar.MINUTE, 10)
            // convert time to string
            val endTime = mSimpleDateFormat.format(myCalendar.time)
            tvTime.text = "$startTime - $endTime"
        }
        // The last argument makes the dialog a 24-hour picker, while the result is shown in the
        // 12-hour pattern above.
        TimePickerDialog(context, timeSetListener, myCalendar[Calendar.HOUR_OF_DAY], myCalendar[Calendar.MINUTE], true).show()
    }

    /**
     * Implemented by the host that owns the list, which decides what cancelling a trip does.
     */
    interface UpComingTripInterface{
        fun onCancelOutStationTrip(position: Int, model: UpcomingTripsRESP.RiderRating)
    }
    /**
     * The server pattern matches Z as a literal letter, so UTC has to be set explicitly or the
     * time would be read in local time. For example, a createdAt of 18:30 UTC is shown as 12:00 AM
     * of the next day on a device set to UTC+5:30.
     */
    private fun getNewDate(oldDate: String?): String {
        if (oldDate == null) return ""

        val outputFormat: SimpleDateFormat
        val serverFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        serverFormat.timeZone = TimeZone.getTimeZone("UTC")

        var date = ""
        try {
            // If parsing fails, the exception is printed and the empty initial value is returned.
            var dateObj = serverFormat.parse(oldDate)
            outputFormat = SimpleDateFormat("EEE, MMM dd yyyy, hh:mm aaa")
            outputFormat.timeZone = TimeZone.getDefault()
            date = outputFormat.format(dateObj)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return date
    }

}

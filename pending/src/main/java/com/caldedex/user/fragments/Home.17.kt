/*
 * Runs the booking screen's pickers for seat count, pickup date and pickup time, and keeps their
 * choices in fields for later requests. The person sheet writes a two-digit count into txPersons.
 * The date picker stores the chosen day in selectedDate and serverDate. The time picker checks the
 * chosen time against selectedDate, stores it in serverTime and, for a round trip, works out the
 * return time from duration. selectedDate must be set before either picker opens, because both
 * read it with a non-null assertion.
 */
package com.caldedex.user.fragments

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.caldedex.user.R
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.extra.OnResponseListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * The fragment holds the picker state shared by the dialogs below; none of the listed callback
 * interfaces is implemented in the code shown here.
 */
class Home : Fragment(), OnMapReadyCallback, LocationListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, VehicleDisplayAdapter.ItemSelection,
    PaymentMethodAdapter.OnPaymentSelectionListener,
    OnResponseListener, MainActivity.onCancleRide, MainActivity.onScheduleRide,
    OutStationVehicleListAdapter.OutStationVehicleSelect {

    /**
     * Seat count chosen in the popup, only ever 1 or 2, and kept between openings of the sheet.
     */
    private var selectedPerson = 1
    /**
     * Pickup day; both pickers read it with !! and the time check compares its year, month and day
     * with today.
     */
    private var selectedDate: Calendar? = null
    /**
     * Return moment, set as the pickup time plus duration whenever a round-trip time is picked.
     */
    private var returnTripDate: Calendar? = null

    /**
     * Shows the seat count with a leading zero, such as "01" or "02".
     */
    lateinit var txPersons: TextView

    private fun selectPersonsPopup() {
        val dialog = BottomSheetDialog(activity!!)
        val sheetView =
            (context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.item_confirm_seat_popup,
                null
            )

        val txOnePerson = sheetView.findViewById<TextView>(R.id.tx_one_person)
        val txTwoPerson = sheetView.findViewById<TextView>(R.id.tx_two_person)
        val btnSelect = sheetView.findViewById<Button>(R.id.btn_select)

        txOnePerson.setOnClickListener {
            selectedPerson = 1
            txOnePerson.background = ContextCompat.getDrawable(activity!!, R.drawable.bg_yellow_border)
            txTwoPerson.background =
                ContextCompat.getDrawable(activity!!, R.drawable.bg_transparent_border)
        }
        txTwoPerson.setOnClickListener {
            selectedPerson = 2
            txTwoPerson.background = ContextCompat.getDrawable(activity!!, R.drawable.bg_yellow_border)
            txOnePerson.background =
                ContextCompat.getDrawable(activity!!, R.drawable.bg_transparent_border)
        }

        btnSelect.setOnClickListener {
            txPersons.text = "0$selectedPerson"
            dialog.dismiss()
        }

        // Shows the current count as soon as the sheet opens, before any confirmation.
        txPersons.text = "0$selectedPerson"

        // Clicking the stored choice again restores its yellow highlight, so the sheet opens
        // showing the last selection.
        if (selectedPerson == 1) {
            txOnePerson.performClick()
        } else {
            txTwoPerson.performClick()
        }

        dialog.setContentView(sheetView)
        dialog.show()

    }


    private fun openDatePicker(tvDate: TextView) {
        val cal = Calendar.getInstance()

        // serverDate is set to today as soon as the picker opens, so it holds today even if the
        // dialog is dismissed.
        serverDate = SimpleDateFormat("MM-dd-yyyy").format(cal.time)

        val date =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                cal.set(Calendar.YEAR, year)
                cal.set(Calendar.MONTH, monthOfYear)
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                // selectedDate now points to this picker's own Calendar; each call makes a fresh
                // one, so later pickers don't change it.
                selectedDate = cal
                tvDate.text = getFormattedDate(cal)
                serverDate = SimpleDateFormat("MM-dd-yyyy").format(cal.time)
            }

        val datePickerDialog = DatePickerDialog(
            context!!, date, selectedDate!![Calendar.YEAR], selectedDate!![Calendar.MONTH],
            selectedDate!![Calendar.DAY_OF_MONTH]
        )
        // Subtracting a second keeps today selectable while blocking earlier days.
        datePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000
        datePickerDialog.show()
    }

    private fun openTimePicker(tvTime: TextView) {
        val cal = Calendar.getInstance()
        // serverTime is written with a 12-hour "hh" pattern and no AM/PM marker, so the PM text in
        // tvTime is used to restore the 24-hour hour; "03:30:00" shown as "03:30 PM" opens at
        // 15:30.
        if (!TextUtils.isEmpty(serverTime) && serverTime.contains(":")) {
            try {
                val hour = Integer.parseInt(serverTime.split(":").toTypedArray()[0])
                val minute = Integer.parseInt(serverTime.split(":").toTypedArray()[1])
                cal[Calendar.HOUR_OF_DAY] =
                    if (!TextUtils.isEmpty(tvTime.text.toString()) && tvTime.text.toString()
                            .contains("PM") && hour < 12
                    ) hour + 12 else hour
                cal[Calendar.MINUTE] = minute
            } catch (e: Exception) {
                e.printStackTrace()
                // Snap the minute back to a quarter hour, then move the time forward
                val min = cal[Calendar.MINUTE]
                if (min in 1..14) {
                    cal[Calendar.MINUTE] = 0
                    cal.add(Calendar.MINUTE, 30)
                } else if (min in 16..29) {
                    cal[Calendar.MINUTE] = 15
                    cal.add(Calendar.MINUTE, 30)
                } else if (min in 31..44) {
                    cal[Calendar.MINUTE] = 30
                    cal.add(Calendar.MINUTE, 30)
                } else if (min > 45) {
                    cal[Calendar.MINUTE] = 45
                    cal.add(Calendar.MINUTE, 45)
                }
            }
        } else {
            // Snap the minute back to a quarter hour, then move the time forward
            val min = cal[Calendar.MINUTE]
            if (min in 1..14) {
                cal[Calendar.MINUTE] = 0
                cal.add(Calendar.MINUTE, 30)
            } else if (min in 16..29) {
                cal[Calendar.MINUTE] =15
                cal.add(Calendar.MINUTE, 30)
            } else if (min in 31..44) {
                cal[Calendar.MINUTE] = 30
                cal.add(Calendar.MINUTE, 30)
            } else if (min > 45) {
                cal[Calendar.MINUTE] = 45
                cal.add(Calendar.MINUTE, 45)
            }
        }
        // The final true opens the dialog in 24-hour mode, starting at the hour and minute
        // prepared above.
        TimePickerDialog(
           context,
            TimePickerDialog.OnTimeSetListener { view, hour, minute ->
                val mCalc = Calendar.getInstance()
                val now = Calendar.getInstance()
                now.add(Calendar.MINUTE, 20)
                mCalc[Calendar.HOUR_OF_DAY] = hour
                mCalc[Calendar.MINUTE] = minute

                cal[Calendar.HOUR_OF_DAY] = hour
                cal[Calendar.MINUTE] = minute

                val time = SimpleDateFormat("hh:mm a").format(cal.time)
                val txtTime = SimpleDateFormat("hh:mm a").format(cal.time)
                // For today, the chosen time must be at least 20 minutes from now
                if (selectedDate!![Calendar.YEAR] == now[Calendar.YEAR]
                    && selectedDate!![Calendar.MONTH] == now[Calendar.MONTH]
                    && selectedDate!![Calendar.DAY_OF_MONTH] == now[Calendar.DAY_OF_MONTH]
                ) {
                    if (mCalc.timeInMillis < now.timeInMillis) {
                        Toast.makeText(
                            activity,
                            "Please select time after 20 minute of current time.",
                            Toast.LENGTH_LONG
                        ).show()
                        // A rejected time also empties the outstation vehicle list and refreshes
                        // its adapter if it was created, then leaves serverTime unchanged.
                        outStationVehicleList.clear()
                        if (::outStationVehicleListAdapter.isInitialized) {
                            outStationVehicleListAdapter.notifyDataSetChanged()
                        }
                        return@OnTimeSetListener
                    } else {
                        tvTime.text = txtTime
                    }
                } else {
                    tvTime.text = txtTime
                }
                // Stored as a 12-hour value with no marker; openTimePicker relies on tvTime to
                // tell AM from PM.
                serverTime = SimpleDateFormat("hh:mm:ss").format(cal.time)

                // For a round trip, duration is read as seconds and truncated to whole minutes;
                // 5400 seconds added to 10:00 gives a return at 11:30.
                if (!isOneWayTrip) {
                    val selectedTime = Calendar.getInstance()
                    selectedTime.time = cal.time
                    selectedTime.add(Calendar.MINUTE, TimeUnit.SECONDS.toMinutes(duration.toLong()).toInt())
                    val txt = getFormattedDate(selectedTime)
                    returnTripDate = selectedTime
                    // Unlike serverTime, the return time is stored on a 24-hour clock.
                    returnTripServerTime = SimpleDateFormat("HH:mm:ss").format(selectedTime.time)
                    tvReturnTime.text = SimpleDateFormat("hh:mm a").format(selectedTime.time)
                    // The return date label changes only when getFormattedDate reports "Tomorrow";
                    // otherwise it keeps its earlier text.
                    if (txt.equals("Tomorrow", ignoreCase = true)) {
                        tvReturnDate.text = "Tomorrow"
                    }
                }
            }, cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE], true
        ).show()
    }

    /**
     * When true, picking a time does not touch returnTripDate or the return labels.
     */
    var isOneWayTrip = true

    /**
     * Pickup date in MM-dd-yyyy form, set when the date picker opens and again when a date is
     * chosen.
     */
    private var serverDate = ""
    /**
     * Empty until a valid time is picked; an empty or unparsable value makes the time picker open
     * at the rounded current time.
     */
    private var serverTime = ""
    private var returnTripServerTime = ""
    /**
     * Trip length in seconds, used only to derive the return time.
     */
    var duration = 0
    /**
     * May be uninitialized when a time is rejected, which is why the time listener checks
     * isInitialized before notifying it.
     */
    lateinit var outStationVehicleListAdapter: OutStationVehicleListAdapter
  
}

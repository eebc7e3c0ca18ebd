/*
 * Handles the return leg of a trip booking in a map-based home screen, where date and time pickers
 * check the chosen return moment against a start moment built from serverDate, serverTime and
 * selectedDate. A rejected pick shows a toast, empties outStationVehicleList and refreshes its
 * adapter when one exists. An accepted pick writes a display label into tvReturnDate or
 * tvReturnTime and a server string into returnTripServerDate or returnTripServerTime. The start
 * values must be set first, because while serverDate is empty every pick is accepted.
 * getFormattedDate supplies the date labels, and getCurrentAddress fills currentAddress by reverse
 * geocoding.
 */
package com.caldedex.user.fragments

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.location.Address
import android.location.Geocoder
import android.text.TextUtils
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.adapters.OutStationVehicleListAdapter
import com.caldedex.user.adapters.PaymentMethodAdapter
import com.caldedex.user.adapters.VehicleDisplayAdapter
import com.caldedex.user.extra.OnResponseListener
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Fragment that serves as the target for map, location, connection, adapter and activity callbacks
 * at once; the shown members hold the start and return trip state that the pickers compare.
 */
class Home : Fragment(),
    OnMapReadyCallback,
    LocationListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    VehicleDisplayAdapter.ItemSelection,
    PaymentMethodAdapter.OnPaymentSelectionListener,
    OnResponseListener,
    MainActivity.onCancleRide,
    MainActivity.onScheduleRide,
    OutStationVehicleListAdapter.OutStationVehicleSelect{

    /**
     * Start time as a colon-separated string whose first two fields are read as hour and minute;
     * when it is empty, the start-time part of every check is skipped.
     */
    private var serverTime = ""
    /**
     * Start date string; while it is empty, neither picker compares the return against the start.
     */
    private var serverDate = ""

    /**
     * Holds HH:mm:ss once a time is picked, so its hour is already on a 24-hour basis.
     */
    private var returnTripServerTime = ""
    /**
     * Return date in MM-dd-yyyy form.
     */
    private var returnTripServerDate = ""

    /**
     * Only its year, month and day are copied into the start calendar by the checks.
     */
    private var selectedDate = Calendar.getInstance()
    /**
     * Seeds the date picker and supplies the day for the time check; an accepted date pick
     * replaces it with the picked calendar object.
     */
    private var returnTripDate = Calendar.getInstance()
    /**
     * Minimum gap in seconds between start and return used by the time check; below 60 its hour
     * and minute parts are both zero, so no duration toast shows.
     */
    private var duration = 0
    /**
     * Always guarded by isInitialized before a refresh, since a rejected pick can happen before it
     * is assigned.
     */
    lateinit var outStationVehicleListAdapter: OutStationVehicleListAdapter
    lateinit var tvReturnDate: TextView
    lateinit var tvReturnTime: TextView
    /**
     * Assigned only by getCurrentAddress; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentAddress: String

    /**
     * Shows a date picker for the return day, seeded from returnTripDate, and validates the pick
     * in its listener.
     */
    private fun openReturnTripDatePicker(tvDate: TextView) {
        // Each opening gets a new calendar; the listener mutates it, and on acceptance this same
        // object becomes returnTripDate.
        val cal = Calendar.getInstance()
        val siteDate = SimpleDateFormat("MM-dd-yyyy")
        // Runs before any pick, so opening the dialog sets returnTripServerDate to today even if
        // the dialog is then dismissed.
        returnTripServerDate = siteDate.format(cal.time)
        val date = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
                cal[Calendar.YEAR] = year
                cal[Calendar.MONTH] = month
                cal[Calendar.DAY_OF_MONTH] = day
                // With no start date there is nothing to compare against, so the pick is accepted
                // directly.
                if (!TextUtils.isEmpty(serverDate)) {
                    // Both calendars begin at the current moment, so any field not overwritten
                    // below, seconds included, keeps its present value.
                    val startCal = Calendar.getInstance()
                    val returnCal = Calendar.getInstance()
                    startCal[Calendar.YEAR] = selectedDate[Calendar.YEAR]
                    startCal[Calendar.MONTH] = selectedDate[Calendar.MONTH]
                    startCal[Calendar.DAY_OF_MONTH] = selectedDate[Calendar.DAY_OF_MONTH]
                    // A missing or unparsable start time leaves the start hour and minute at the
                    // current clock time.
                    if (!TextUtils.isEmpty(serverTime) && serverTime.contains(":")) {
                        try {
                            var hour = serverTime.split(":").toTypedArray()[0].toInt()
                            // A 12-hour value with a PM label is shifted by 12; for example,
                            // "07:30" with label "07:30 PM" gives 19:30, while an hour of 12 or
                            // more is kept as it is.
                            hour = if (!TextUtils.isEmpty(tvTime.text.toString()) && tvTime.text.toString()
                                    .contains("PM") && hour < 12
                            ) {
                                hour + 12
                            } else {
                                hour
                            }
                            val minute = serverTime.split(":").toTypedArray()[1].toInt()
                            startCal[Calendar.HOUR_OF_DAY] = hour
                            startCal[Calendar.MINUTE] = minute
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    returnCal[Calendar.YEAR] = year
                    returnCal[Calendar.MONTH] = month
                    returnCal[Calendar.DAY_OF_MONTH] = day

                    // Because returnTripServerTime is stored in 24-hour form, the PM shift does
                    // not add 12 twice: "19:30:00" with label "07:30 PM" keeps hour 19.
                    if (!TextUtils.isEmpty(returnTripServerTime) && returnTripServerTime.contains(":")) {
                        try {
                            var hour = returnTripServerTime.split(":").toTypedArray()[0].toInt()
                            hour =
                                if (!TextUtils.isEmpty(tvReturnTime.text.toString()) && tvReturnTime.text.toString()
                                        .contains("PM") && hour < 12
                                ) {
                                    hour + 12
                                } else {
                                    hour
                                }
                            val minute = returnTripServerTime.split(":").toTypedArray()[1].toInt()
                            returnCal[Calendar.HOUR_OF_DAY] = hour
                            returnCal[Calendar.MINUTE] = minute
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // While tvReturnDate shows no text, the picked date is accepted without
                    // comparison.
                    if (!TextUtils.isEmpty(tvReturnDate.text.toString())) {
                        // Full timestamps are compared, so a return on the start day fails when
                        // the stored return time is earlier than the start time.
                        if (returnCal.timeInMillis < startCal.timeInMillis) {
                            Toast.makeText(
                                activity!!,
                                "Return date must be greater than start date",
                                Toast.LENGTH_SHORT
                            ).show()
                            // Returning here leaves returnTripDate and tvReturnDate unchanged,
                            // while returnTripServerDate keeps the today value written when the
                            // dialog opened.
                            outStationVehicleList.clear()
                            if (::outStationVehicleListAdapter.isInitialized) {
                                outStationVehicleListAdapter.notifyDataSetChanged()
                            }
                            return
                        }
                    }
                }
                // From here on, the time check reads the return day from this calendar.
                returnTripDate = cal
                // This local name shadows the selectedDate field within the listener.
                val selectedDate = getFormattedDate(cal)
                tvReturnDate.text = selectedDate
                val siteDate = SimpleDateFormat("MM-dd-yyyy")
                returnTripServerDate = siteDate.format(cal.time)
            }
        }
        val mDatePickerDialog = DatePickerDialog(
            context!!, date, returnTripDate[Calendar.YEAR], returnTripDate[Calendar.MONTH],
            returnTripDate[Calendar.DAY_OF_MONTH]
        )
        // Setting the minimum to one second before now keeps today selectable while earlier days
        // are disabled.
        mDatePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000
        mDatePickerDialog.show()
    }

    /**
     * Shows a 24-hour time picker for the return time, seeded from returnTripServerTime or from a
     * rounded-up current time, and checks the pick against the start moment and duration.
     */
    private fun openReturnTripTimePicker(tvTime: TextView) {
        val cal = Calendar.getInstance()
        if (!TextUtils.isEmpty(returnTripServerTime) && returnTripServerTime.contains(":")) {
            try {
                var hour = returnTripServerTime.split(":").toTypedArray()[0].toInt()
                val minute = returnTripServerTime.split(":").toTypedArray()[1].toInt()
                hour =
                    if (!TextUtils.isEmpty(tvReturnTime.text.toString()) && tvReturnTime.text.toString()
                            .contains("PM") && hour < 12
                    ) {
                        hour + 12
                    } else {
                        hour
                    }
                // A successful parse seeds the dialog with the stored return time.
                cal[Calendar.HOUR_OF_DAY] = hour
                cal[Calendar.MINUTE] = minute
            } catch (e: Exception) {
                // Only reached when parsing throws before cal is set, so the rounding starts from
                // the current time.
                e.printStackTrace()
                // Snap the current minute to a quarter hour and move the default time ahead
                val m = cal[Calendar.MINUTE]
                // For example, 10:07 becomes 10:30, 10:20 becomes 10:45, 10:40 becomes 11:00 and
                // 10:50 becomes 11:30; minutes of exactly 0, 15, 30 or 45 match no branch and stay
                // as they are.
                if (1 <= m && 14 >= m) {
                    cal[Calendar.MINUTE] = 0
                    cal.add(Calendar.MINUTE, 30)
                } else if (16 <= m && 29 >= m) {
                    cal[Calendar.MINUTE] = 15
                    cal.add(Calendar.MINUTE, 30)
                } else if (31 <= m && 44 >= m) {
                    cal[Calendar.MINUTE] = 30
                    cal.add(Calendar.MINUTE, 30)
                } else if (m > 45) {
                    cal[Calendar.MINUTE] = 45
                    cal.add(Calendar.MINUTE, 45)
                }
            }
        } else {
            // Snap the current minute to a quarter hour and move the default time ahead
            val m = cal[Calendar.MINUTE]
            // Same rounding as in the parse-failure path, used when no return time is stored yet.
            if (1 <= m && 14 >= m) {
                cal[Calendar.MINUTE] = 0
                cal.add(Calendar.MINUTE, 30)
            } else if (16 <= m && 29 >= m) {
                cal[Calendar.MINUTE] = 15
                cal.add(Calendar.MINUTE, 30)
            } else if (31 <= m && 44 >= m) {
                cal[Calendar.MINUTE] = 30
                cal.add(Calendar.MINUTE, 30)
            } else if (m > 45) {
                cal[Calendar.MINUTE] = 45
                cal.add(Calendar.MINUTE, 45)
            }
        }

        val mtimePicker = TimePickerDialog(
            context,
            object : TimePickerDialog.OnTimeSetListener {
                override fun onTimeSet(p1: TimePicker?, h: Int, m: Int) {
                    // currentCal is the present moment, and curCal is today at the picked hour and
                    // minute.
                    val currentCal = Calendar.getInstance()
                    val curCal = Calendar.getInstance()
                    curCal[Calendar.HOUR_OF_DAY] = h
                    curCal[Calendar.MINUTE] = m
                    // Only cal's hour and minute feed the labels written at the end.
                    cal[Calendar.HOUR_OF_DAY] = h
                    cal[Calendar.MINUTE] = m
                    val startCal = Calendar.getInstance()
                    val returnCal = Calendar.getInstance()
                    // Without a start date, the pick is accepted unchecked.
                    if (!TextUtils.isEmpty(serverDate)) {
                        startCal[Calendar.YEAR] = selectedDate[Calendar.YEAR]
                        startCal[Calendar.MONTH] = selectedDate[Calendar.MONTH]
                        startCal[Calendar.DAY_OF_MONTH] = selectedDate[Calendar.DAY_OF_MONTH]
                        if (!TextUtils.isEmpty(serverTime) && serverTime.contains(":")) {
                            try {
                                var hour = serverTime.split(":").toTypedArray()[0].toInt()
                                val minute = serverTime.split(":").toTypedArray()[1].toInt()
                                // Here tvTime is this method's parameter, so the PM test reads the
                                // TextView passed in by the caller.
                                hour = if (!TextUtils.isEmpty(tvTime.text.toString()) && tvTime.text.toString()
                                        .contains("PM") && hour < 12
                                ) {
                                    hour + 12
                                } else {
                                    hour
                                }
                                startCal[Calendar.HOUR_OF_DAY] = hour
                                startCal[Calendar.MINUTE] = minute
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        // The return day comes from returnTripDate, so a date picked earlier is
                        // what gets checked; otherwise it still holds the day the field was
                        // initialized.
                        returnCal[Calendar.YEAR] = returnTripDate[Calendar.YEAR]
                        returnCal[Calendar.MONTH] = returnTripDate[Calendar.MONTH]
                        returnCal[Calendar.DAY_OF_MONTH] = returnTripDate[Calendar.DAY_OF_MONTH]
                        returnCal[Calendar.HOUR_OF_DAY] = h
                        returnCal[Calendar.MINUTE] = m

                        // The gap in seconds must reach duration minus 60; for example, with
                        // duration 5400 a gap of 1 hour 20 minutes (4800 s) is below 5340, so the
                        // pick is rejected.
                        if (TimeUnit.MILLISECONDS.toSeconds(returnCal.timeInMillis - startCal.timeInMillis) < duration - 60) {
                            val sec = duration % 60
                            // For example, 5400 s gives 90 minutes, which splits into 1 hour and
                            // 30 minutes, producing "Return time should be after 1 hour 30
                            // minute".
                            var min = duration / 60
                            var hour = 0
                            if (min >= 60) {
                                hour = min / 60
                                min %= 60
                            }
                            // When both hour and min are 0, no branch returns, and the
                            // start-before-return check below decides.
                            if (hour > 0) {
                                if (min > 0) {
                                    Toast.makeText(
                                        activity!!, "Return time should be after " + hour
                                                + " hour " + min
                                                + " minute", Toast.LENGTH_SHORT
                                    ).show()

                                    outStationVehicleList.clear()
                                    if (::outStationVehicleListAdapter.isInitialized) {
                                        outStationVehicleListAdapter.notifyDataSetChanged()
                                    }
                                } else {
                                    Toast.makeText(
                                        activity!!, "Return time should be after " + hour
                                                + " hour", Toast.LENGTH_SHORT
                                    ).show()

                                    outStationVehicleList.clear()
                                    if (::outStationVehicleListAdapter.isInitialized) {
                                        outStationVehicleListAdapter.notifyDataSetChanged()
                                    }
                                }
                                return
                            } else if (min > 0) {
                                Toast.makeText(
                                    activity!!, "Return time should be after " + min
                                            + " minute", Toast.LENGTH_SHORT
                                ).show()

                                outStationVehicleList.clear()
                                if (::outStationVehicleListAdapter.isInitialized) {
                                    outStationVehicleListAdapter.notifyDataSetChanged()
                                }
                                return
                            }
                        }


                        // Reached when the gap passes the duration test or when duration has no
                        // whole minutes to report.
                        if (returnCal.timeInMillis < startCal.timeInMillis) {
                            Toast.makeText(
                                activity!!,
                                "Return date must be greater than start date",
                                Toast.LENGTH_SHORT
                            ).show()

                            outStationVehicleList.clear()
                            if (::outStationVehicleListAdapter.isInitialized) {
                                outStationVehicleListAdapter.notifyDataSetChanged()
                            }
                            return
                        }
                    }
                    // The hh:mm a pattern gives a 12-hour label such as "07:30 PM", and the PM
                    // checks above read that marker from the label.
                    val siteDate1 = SimpleDateFormat("hh:mm a")
                    val selectDate = siteDate1.format(cal.time)
                    val siteDate2 = SimpleDateFormat("hh:mm a")
                    val stime = siteDate2.format(cal.time)
                    // Every branch writes the same 12-hour label, whether or not the return day is
                    // today.
                    if (((returnTripDate[Calendar.YEAR] == currentCal[Calendar.YEAR]
                                && returnTripDate[Calendar.MONTH] == currentCal[Calendar.MONTH]
                                && returnTripDate[Calendar.DAY_OF_MONTH] == currentCal[Calendar.DAY_OF_MONTH]
                                ))
                    ) {
                        if (curCal.timeInMillis >= currentCal.timeInMillis) {
                            tvReturnTime.text = selectDate
                        } else {
                            tvReturnTime.text = selectDate
                        }
                    } else {
                        tvReturnTime.text = selectDate
                    }
                    // The 24-hour HH:mm:ss form is what the parsers above split on colons to get
                    // hour and minute.
                    val siteDate = SimpleDateFormat("HH:mm:ss")
                    returnTripServerTime = siteDate.format(cal.time)
                }
            },
            cal[Calendar.HOUR_OF_DAY],
            cal[Calendar.MINUTE],
            true
        )
        mtimePicker.show()
    }

    /**
     * Labels a day relative to now: 0 days ahead gives "Today", 1 day ahead gives "Tomorrow", and
     * anything else gives the short weekday, full month name and two-digit day.
     */
    fun getFormattedDate(oldCal: Calendar): String {
        val timestamp = oldCal.time
        val today = Calendar.getInstance()

        val toRet: String
        if (oldCal[Calendar.YEAR] == today[Calendar.YEAR]) {
            // A past day in the same year gives a negative difference and falls through to the
            // formatted text.
            val diff = oldCal[Calendar.DAY_OF_YEAR] - today[Calendar.DAY_OF_YEAR]
            if (diff == 0) {
                toRet = "Today"
            } else if (diff == 1) {
                toRet = "Tomorrow"
            } else {
                val sdf1 = SimpleDateFormat("EEE, MMMM dd")
                toRet = sdf1.format(timestamp)
            }
        } else { // year does not match, so was some other year
            // Across a year boundary, such as from 31 December to 1 January, the next day is
            // formatted here rather than called "Tomorrow".
            val sdf1 = SimpleDateFormat("EEE, MMMM dd")
            toRet = sdf1.format(timestamp)
        }
        return toRet
    }

    /**
     * Reverse-geocodes the coordinates in the device locale, asks for at most one result, and
     * keeps only that result's first address line; the lookup can throw IOException, which is
     * passed on to the caller.
     */
    @Throws(IOException::class)
    fun getCurrentAddress(latitude: Double, longitude: Double) {
        val geocoder: Geocoder
        val addresses: List<Address>
        geocoder = Geocoder(activity, Locale.getDefault())
        addresses = geocoder.getFromLocation(latitude, longitude, 1)
        // An empty result list makes addresses[0] throw IndexOutOfBoundsException.
        val address =
            addresses[0].getAddressLine(0)

        val city = addresses[0].locality
        val state = addresses[0].adminArea
        val country = addresses[0].countryName
        val postalCode = addresses[0].postalCode
        val knownName = addresses[0].featureName
        // This is the only state the method changes.
        this.currentAddress = address
    }

}

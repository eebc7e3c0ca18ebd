/*
 * Converts epoch timestamps and date strings into display text for the UI. Every timestamp method
 * treats values below 1,000,000,000,000 as seconds and scales them to milliseconds first.
 * getTimeAgo measures the gap to the current clock and picks a phrase by size, using the shared
 * millisecond constants. Most methods return "xx" when formatting fails.
 */
package com.branerex.extras

import android.content.Context
import android.text.format.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TimeAgo {
    /* Formats a timestamp (seconds or millis) as MM/dd/yyyy; returns "xx" on failure. */
    fun getDate(timeStamp: Long): String {

        try {
            var millis = timeStamp
            // For example, 1,700,000,000 is read as seconds and becomes 1,700,000,000,000 ms.
            if (timeStamp < 1000000000000L) {
                millis *= 1000
            }
            // The pattern has no locale argument, so it uses the device's default locale and time
            // zone.
            val sdf = SimpleDateFormat("MM/dd/yyyy")
            val netDate = Date(millis)
            return sdf.format(netDate)
        } catch (e: Exception) {
            return "xx"
        }

    }


    /* Relative time text: just now, minutes, hours, days, then a full date. */
    companion object {

        private const val SECOND_MILLIS = 1000
        private const val MINUTE_MILLIS = 60 * SECOND_MILLIS
        private const val HOUR_MILLIS = 60 * MINUTE_MILLIS
        private const val DAY_MILLIS = 24 * HOUR_MILLIS


        fun getTimeAgo(time: Long, ctx: Context): CharSequence {
            var time = time
            if (time < 1000000000000L) {
                // if timestamp given in seconds, convert to millis
                time *= 1000
            }

            val now = System.currentTimeMillis()
            // Future or non-positive times would give a negative or meaningless gap, so they get a
            // plain date instead.
            if (time > now || time <= 0) {
                val calendar = Calendar.getInstance(Locale.ENGLISH)
                calendar.timeInMillis = time
                return DateFormat.format("MMM dd yyyy", calendar).toString()
            }
            // Buckets use integer division, which truncates. For example, 125 minutes is 7,500,000
            // ms. That is past 90 minutes but under 24 hours, and 7,500,000 / 3,600,000 = 2, so
            // the result is "2 h ago".
            val diff = now - time
            if (diff < MINUTE_MILLIS) {
                return "just now"
            } else if (diff < 2 * MINUTE_MILLIS) {
                return "a minute ago"
            } else if (diff < 50 * MINUTE_MILLIS) {
                // Gaps of 50 to 89 minutes fall through to "an hour ago" rather than a minute
                // count.
                return (diff / MINUTE_MILLIS).toString() + " minutes ago"
            } else if (diff < 90 * MINUTE_MILLIS) {
                return "an hour ago"
            } else if (diff < 24 * HOUR_MILLIS) {
                return (diff / HOUR_MILLIS).toString() + " h ago"
            } else if (diff < 168 * HOUR_MILLIS) {
                // This covers 24 hours up to 7 days. For example, 100 hours gives 100 / 24 = 4, so
                // "4 d ago".
                return (diff / DAY_MILLIS).toString() + " d ago"
            } else if (diff < 365L * DAY_MILLIS) {

                var datestr = "xx"

                try {
                    val calendar = Calendar.getInstance(Locale.ENGLISH)
                    calendar.timeInMillis = time
                    datestr = DateFormat.format("MMM dd yyyy", calendar).toString()

                } catch (e: Exception) {

                }

                return datestr


            } else {
                var datestr = "xx"

                try {
                    val calendar = Calendar.getInstance(Locale.ENGLISH)
                    calendar.timeInMillis = time
                    datestr = DateFormat.format("MMM dd yyyy 'at' hh:mm a", calendar).toString()


                } catch (e: Exception) {

                }

                return datestr
            }
        }


        /* Formats a timestamp (seconds or millis) as a clock time, e.g. 11:30 AM; "xx" on failure. */
        fun getTimedisp(time: Long): CharSequence {

            try {
                var time = time


                if (time < 1000000000000L) {
                    // if timestamp given in seconds, convert to millis
                    time *= 1000
                }

                val calendar = Calendar.getInstance(Locale.ENGLISH)
                calendar.timeInMillis = time
                // "hh" is a 12-hour clock and "aa" adds the AM/PM marker.
                return DateFormat.format("hh:mm aa", calendar).toString()
            } catch (e: Exception) {
                return "xx"
            }

        }

        /**
         * Reads "yyyy-MM-dd" text and writes it as "dd MMM yyyy"; "xx" when it does not parse.
         */
        fun convertDt(dt: String): String {
            // SimpleDateFormat is lenient by default, so an out-of-range month like 13 rolls into
            // the next year instead of failing.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd")
            val outputFormat = SimpleDateFormat("dd MMM yyyy")
            var mDate: Date? = null
            try {
                mDate = inputFormat.parse(dt)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            // mDate stays null only when parse threw, which gives "xx".
            return if (mDate == null) "xx" else outputFormat.format(mDate)
        }


    }


}

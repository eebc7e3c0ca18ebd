/*
 * Supplies the two trip-list tabs to a ViewPager: position 0 is PastTrips and position 1 is
 * UpcomingTrips.
 */
package com.caldedex.user.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.caldedex.user.fragments.PastTrips
import com.caldedex.user.fragments.UpcomingTrips

class TripsPagerAdapter (private val myContext: Context, fm: FragmentManager,
                         internal var totalTabs: Int
) :
    FragmentPagerAdapter(fm) {

    // this is for fragment tabs
    override fun getItem(position: Int): Fragment {
        // Any position above 1, reachable when totalTabs exceeds 2, also yields a new PastTrips.
        when (position) {
            0 -> {
                return PastTrips()
            }
            1 -> {
                return UpcomingTrips()
            }
            else -> return PastTrips()
        }
    }

    // this counts total number of tabs
    override fun getCount(): Int {
        // The page count comes from the constructor value, not from the number of fragment types.
        return totalTabs
    }
    }

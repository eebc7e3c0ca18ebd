/*
 * Shows a two-page ViewPager of trip lists under two tab-like headers, each with an indicator view
 * that marks the active page. Swiping and tapping a header lead to the same state: a swipe sets
 * the indicators in onPageSelected, while a tap sets them directly and then moves the pager. The
 * page fragments are built through the child fragment manager. onResume writes the trip title into
 * the host activity's header text.
 */
package com.caldedex.user.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.caldedex.user.R
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.extra.DialogLoader

class Trips : Fragment() {
    lateinit var rootView: View
    lateinit var dialogLoader: DialogLoader
    private lateinit var viewPager: ViewPager
    private lateinit var pageradapter: MyPagerAdapter
    private lateinit var relToday: RelativeLayout
    private lateinit var relWeekly: RelativeLayout
    private lateinit var todayView: View
    private lateinit var weeklyView: View


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_trips, container, false)
        dialogLoader = DialogLoader(activity)
        relToday = rootView.findViewById(R.id.rel_today)
        relWeekly = rootView.findViewById(R.id.rel_weekly)
        todayView = rootView.findViewById(R.id.today_view)
        weeklyView = rootView.findViewById(R.id.weekly_view)
        viewPager = rootView.findViewById(R.id.viewpager)
        // childFragmentManager makes the page fragments children of this fragment, so they follow
        // its lifecycle rather than the activity's.
        pageradapter = MyPagerAdapter(childFragmentManager)
        viewPager.adapter = pageradapter
        viewPager.currentItem = 0
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                Log.e("pagerPos", "" + position)
            }

            override fun onPageSelected(position: Int) {
                // getCount returns 2, so only positions 0 and 1 can occur; any other value would
                // leave both indicators as they were.
                if (position == 0) {
                    todayView.visibility = View.VISIBLE
                    weeklyView.visibility = View.GONE
                } else if (position == 1) {
                    todayView.visibility = View.GONE
                    weeklyView.visibility = View.VISIBLE
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        relToday.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                todayView.visibility = View.VISIBLE
                weeklyView.visibility = View.GONE
                // Changing currentItem to a different page also fires onPageSelected, which sets
                // the same visibility a second time with no further effect.
                viewPager.currentItem = 0
            }
        })

        relWeekly.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                todayView.visibility = View.GONE
                weeklyView.visibility = View.VISIBLE
                viewPager.currentItem = 1
            }
        })

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // The type check guards the cast, so under any other host activity the header text is left
        // unchanged.
        if (activity is MainActivity) {
            (activity as MainActivity).findViewById<TextView>(R.id.icon_text).text =
                resources.getString(R.string.trip)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }

    private inner class MyPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return 2
        }

        /**
         * Position 0 shows PastTrips and position 1 shows UpcomingTrips; the final else also
         * returns PastTrips, though getCount never yields a position above 1.
         */
        override fun getItem(pos: Int): Fragment {
            return if(pos == 0){
                PastTrips()
            }else if(pos == 1){
                UpcomingTrips()
            }else{
                PastTrips()
            }
        }
    }

}

/*
 * Reads the stored trip JSON, drops trips whose rider is the current user, and lists each
 * remaining rider's full name in a vertical RecyclerView. If nothing is left, an empty-state text
 * is shown instead. Everything runs once in onCreate: view setup, table loading, parsing, and then
 * the visibility switch, which relies on carPoolList having been filled first.
 */
package com.caldedex.user.activities

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import com.caldedex.user.adapters.CarPoolListAdapter
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.models.CarPoolModel
import com.caldedex.user.models.TripAvilable
import kotlinx.android.synthetic.main.activity_car_pool_list.*

class CarPoolList : AppCompatActivity() {
    lateinit var context: Context
    lateinit var carPoolListAdapter: CarPoolListAdapter
    var dataModel: TripAvilable = TripAvilable()
    // Holds the rows built from tripsList. Row i and trip i always refer to the same trip, because
    // each row is added at position i.
    var carPoolList: ArrayList<CarPoolModel> = ArrayList()
    var tripsList: List<TripAvilable.Trip> = ArrayList()
    lateinit var lt: LoadTables
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_car_pool_list)
        this.context = this
        iv_back.setOnClickListener { finish() }
        lt = LoadTables(context)
        lt.loadAllTables(context)

        rec_car_pool.setHasFixedSize(true)
        val lm = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rec_car_pool.layoutManager = lm

        carPoolList = ArrayList()
        // The stored "trip_data" string is parsed only when it is non-empty. Otherwise carPoolList
        // stays empty and the else branch below shows tx_empty.
        if (HaHaCarsApplication.getString(context,"trip_data").isNotEmpty()) {
            dataModel = Gson().fromJson(HaHaCarsApplication.getString(context,"trip_data"), TripAvilable::class.java)
            // Only trips offered by riders other than the current user
            tripsList = dataModel.data.trips.filter { it.rider.id != LoadTables.userId }
            for (i in tripsList.indices) {
                val view = tripsList[i].rider.firstName + " " + tripsList[i].rider.lastName
                // The row id is the trip's position in the filtered list, so the third remaining
                // trip gets id 2 and the label "first last". The other three fields stay as empty
                // strings.
                carPoolList.add(i, CarPoolModel(i, view, "", "", ""))
            }
        }
        if (carPoolList.size > 0) {
            rec_car_pool.visibility = View.VISIBLE
            tx_empty.visibility = View.GONE
            carPoolListAdapter = CarPoolListAdapter(context, carPoolList)
            rec_car_pool.adapter = carPoolListAdapter
        } else {
            rec_car_pool.visibility = View.GONE
            tx_empty.visibility = View.VISIBLE
        }
    }
}

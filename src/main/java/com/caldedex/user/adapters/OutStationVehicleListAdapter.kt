/*
 * Lists the out-station vehicle types with image, name and price: the fare for a one-way trip, the
 * price per km for a round trip when the server sent one. A tap reports the row to
 * OutStationVehicleSelect.
 */
package com.caldedex.user.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.caldedex.user.R
import com.caldedex.user.models.OutStationVehicleModel
import com.nostra13.universalimageloader.core.ImageLoader

class OutStationVehicleListAdapter(
    val context: FragmentActivity,
    private val vehicleList: ArrayList<OutStationVehicleModel>,
    private val outStationVehicleSelect: OutStationVehicleSelect
) : RecyclerView.Adapter<OutStationVehicleListAdapter.OutStationVehicleHolder>() {

    /**
     * Callers set it both as a property and through setOneWayTrip, so the property's own setter
     * takes another JVM name.
     */
    @set:JvmName("assignOneWayTrip")
    var isOneWayTrip = true

    private val imageLoader: ImageLoader = ImageLoader.getInstance()

    fun setOneWayTrip(oneWayTrip: Boolean) {
        isOneWayTrip = oneWayTrip
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OutStationVehicleHolder {
        return OutStationVehicleHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_out_station_vehicle, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return vehicleList.size
    }

    override fun onBindViewHolder(holder: OutStationVehicleHolder, position: Int) {
        val vehicle = vehicleList[position]
        holder.tvVehicleName.text = vehicle.vehicleName
        imageLoader.displayImage(vehicle.vehicleImage, holder.ivVehicle)
        holder.tvPrice.text = if (isOneWayTrip || vehicle.kmPrice.isEmpty()) {
            context.resources.getString(R.string.rs) + " " + vehicle.vehicleFarePrice
        } else {
            context.resources.getString(R.string.rs) + " " + vehicle.kmPrice + "/km"
        }
        holder.itemView.setOnClickListener {
            outStationVehicleSelect.onOutStationVehicleSelect(position)
        }
    }

    interface OutStationVehicleSelect {
        fun onOutStationVehicleSelect(position: Int)
    }

    class OutStationVehicleHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivVehicle: ImageView = itemView.findViewById(R.id.iv_vehicle)
        val tvVehicleName: TextView = itemView.findViewById(R.id.tv_vehicle_name)
        val tvPrice: TextView = itemView.findViewById(R.id.tv_price)
    }
}

/*
 * Binds a row of vehicle types, each with an image, name, time and price, and sends image taps to
 * an ItemSelection callback. The adapter reads selection only from each Vehicle's isSelected flag
 * and never changes it itself. To move the highlight, the caller must update those flags and
 * notify the adapter. Images load through the shared Universal Image Loader instance with the
 * options built here.
 */
package com.caldedex.user.adapters

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.caldedex.user.R
import com.caldedex.user.models.VehicleListRESP
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

class VehicleDisplayAdapter (val context: Context, private val vehicleList: List<VehicleListRESP.Vehicle>, private val itemClickInterface: VehicleDisplayAdapter.ItemSelection) : RecyclerView.Adapter<VehicleDisplayAdapter.VehicleHolder>() {

    private var imageLoader: ImageLoader = ImageLoader.getInstance()
    /**
     * Images are cached in memory and on disk and decoded as RGB_565, which uses 2 bytes per pixel
     * instead of 4 for ARGB_8888.
     */
    var options: DisplayImageOptions = DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VehicleHolder {
        val mLayoutInflater = LayoutInflater.from(parent.context)
        return VehicleHolder(mLayoutInflater.inflate(R.layout.item_vehicle_display, parent, false))
    }

    override fun getItemCount(): Int {
        return vehicleList.size
    }

    override fun onBindViewHolder(holder: VehicleHolder, position: Int) {
        val vehicle = vehicleList[position]

        // A selected vehicle shows its selected image and primary-colour label with white text;
        // otherwise it shows the normal image and a white label with black text.
        if (vehicle.isSelected) {
            imageLoader.displayImage(vehicle.vehicleSelectImage,holder.ivVehicle,options)
            holder.tvPool.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
            holder.tvPool.setTextColor(ContextCompat.getColor(context, R.color.white))
        } else {
            imageLoader.displayImage(vehicle.vehicleImage,holder.ivVehicle,options)
            holder.tvPool.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
            holder.tvPool.setTextColor(ContextCompat.getColor(context, R.color.black))

        }


        // position is captured when the row is bound, so the callback gets the index from that
        // bind.
        holder.ivVehicle.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                itemClickInterface.onItemClick(position)
            }

        }
        )
        holder.tvPool.text = vehicle.vehicleTypeName
        holder.tvMins.text = vehicle.time
        // The digits after the first dot decide the padding: for example 45.5 has one digit, so
        // "0" is appended and it shows as 45.50, while 45.25 is shown unchanged.
        if (vehicle.price.toString().split(".").get(1).length>1){
            holder.tvPrice.text = context.resources.getString(R.string.rs)+" "+vehicle.price
        } else {
            holder.tvPrice.text = context.resources.getString(R.string.rs)+" "+vehicle.price+"0"

        }
        // Hiding the left connector on the first item and the right one on the last leaves
        // connectors only between neighbouring items.
        if(position == 0){
            holder.viewLeft.visibility = View.INVISIBLE
        } else {
            holder.viewLeft.visibility = View.VISIBLE
        }
        if(position == vehicleList.size-1){
            holder.viewRight.visibility = View.INVISIBLE
        } else {
            holder.viewRight.visibility = View.VISIBLE
        }

    }
    /**
     * Implemented by the caller, it receives the adapter position of the tapped vehicle image.
     */
    interface ItemSelection {
        fun onItemClick(position: Int)
    }

    class VehicleHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val viewLeft: View = itemView.findViewById(R.id.view_left)
        val viewRight: View = itemView.findViewById(R.id.view_right)
        val ivVehicle: ImageView = itemView.findViewById(R.id.iv_vehicle)
        val tvPool: TextView = itemView.findViewById(R.id.tv_pool)
        val tvMins: TextView = itemView.findViewById(R.id.tv_mins)
        val tvPrice: TextView = itemView.findViewById(R.id.tv_price)
    }
}

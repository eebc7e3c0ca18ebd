/*
 * Lists by name the other riders who share the pooled trip.
 */
package com.caldedex.user.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldedex.user.R
import com.caldedex.user.models.CarPoolModel

/**
 * One row per carPoolList entry, in list order.
 */
class CarPoolListAdapter(val context: Context, private val carPoolList: ArrayList<CarPoolModel>) :
    RecyclerView.Adapter<CarPoolListAdapter.CarPoolHolder>() {

    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarPoolHolder {
        return CarPoolHolder(LayoutInflater.from(context).inflate(R.layout.item_car_pool_list, parent, false))
    }

    override fun getItemCount(): Int {
        return carPoolList.size
    }

    /**
     * position indexes carPoolList directly; only userName is shown.
     */
    override fun onBindViewHolder(holder: CarPoolHolder, position: Int) {
        holder.tvUserName.text = carPoolList[position].userName
    }

    /**
     * The name view is found once per holder and reused on each rebind.
     */
    class CarPoolHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvUserName: TextView = itemView.findViewById(R.id.tv_user_name)
    }
}

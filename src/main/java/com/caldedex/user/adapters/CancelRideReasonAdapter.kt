/*
 * Lists cancel-trip reasons, coloring the selected one with colorPrimaryDark and the rest black,
 * and reports taps by position through CancelReasonInterface. The adapter only reads isSelected;
 * changing the selection and refreshing the list is left to the listener.
 */
package com.caldedex.user.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.caldedex.user.R
import com.caldedex.user.models.CancelReasonModel

/**
 * [RecyclerView.Adapter] to manage cancel trip reason list
 */
class CancelRideReasonAdapter : RecyclerView.Adapter<CancelRideReasonAdapter.CancelReasonHolder> {
    private val context: Context
    private val reasonList: ArrayList<CancelReasonModel>
    private val cancelReasonInterface: CancelReasonInterface

    interface CancelReasonInterface {
        fun onCancelReasonSelect(position: Int)
    }

    constructor(
        context: Context,
        reasonList: ArrayList<CancelReasonModel>,
        cancelReasonInterface: CancelReasonInterface
    ) {
        this.context = context
        this.reasonList = reasonList
        this.cancelReasonInterface = cancelReasonInterface
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CancelReasonHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_cancel_trip, viewGroup, false)
        return CancelReasonHolder(view)
    }

    override fun onBindViewHolder(holder: CancelReasonHolder, position: Int) {
        val cancelReasonModel: CancelReasonModel = reasonList.get(position)
        holder.tvReason.text = cancelReasonModel.reason
        // Both colors are set in every bind because recycled holders keep the color of the row
        // they showed before.
        if (cancelReasonModel.isSelected) holder.tvReason.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.colorPrimaryDark
            )
        ) else holder.tvReason.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.black
            )
        )
        // Only the position is passed, so the listener must map it back to the list it supplied.
        holder.itemView.setOnClickListener { cancelReasonInterface.onCancelReasonSelect(position) }
        // The last row hides its view child with GONE, and every other row restores it; with three
        // reasons, only position 2 hides it.
        if (position == reasonList.size - 1) {
            holder.view.visibility = View.GONE
        } else {
            holder.view.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return reasonList.size
    }

    class CancelReasonHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var tvReason: TextView = itemView.findViewById(R.id.tv_cancel_reason)
        var view: View = itemView.findViewById(R.id.view)

    }
}

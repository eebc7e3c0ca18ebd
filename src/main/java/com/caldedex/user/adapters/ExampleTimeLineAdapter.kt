/*
 * Shows the trip's pickup and drop on a timeline, each with its title and time. The drop (INACTIVE)
 * gets the red dot, any other row the map pin.
 */
package com.caldedex.user.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.vipulasri.timelineview.TimelineView
import com.caldedex.user.R
import com.caldedex.user.models.TimeLineModel
import com.caldedex.user.util.OrderStatus

class ExampleTimeLineAdapter(private val mFeedList: ArrayList<TimeLineModel>) :
    RecyclerView.Adapter<ExampleTimeLineAdapter.TimeLineViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        // The first and last rows draw different line ends, so the view type follows the position.
        return TimelineView.getTimeLineViewType(position, itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineViewHolder {
        return TimeLineViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_example_timeline, parent, false), viewType
        )
    }

    override fun onBindViewHolder(holder: TimeLineViewHolder, position: Int) {
        val timeLineModel = mFeedList[position]
        holder.timeline.marker = holder.itemView.context.resources.getDrawable(
            if (timeLineModel.status == OrderStatus.INACTIVE) R.drawable.red_dot else R.drawable.maps_pin
        )
        holder.title.text = timeLineModel.title
        holder.time.text = timeLineModel.tvTime
    }

    override fun getItemCount(): Int {
        return mFeedList.size
    }

    class TimeLineViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
        val timeline: TimelineView = itemView.findViewById(R.id.timeline)
        val title: TextView = itemView.findViewById(R.id.tv_title)
        val time: TextView = itemView.findViewById(R.id.tv_time)

        init {
            timeline.initLine(viewType)
        }
    }
}

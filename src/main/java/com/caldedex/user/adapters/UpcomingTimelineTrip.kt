/*
 * Shows a list of TimeLineModel entries as a vertical timeline of place names. Each row's marker
 * is picked from the entry's OrderStatus. getItemViewType asks TimelineView to classify each
 * position, and that type reaches the holder through onCreateViewHolder so the line segments join
 * correctly. The drawable helpers load vector resources, can tint them with SRC_IN, or render them
 * into a bitmap at their intrinsic size.
 */
package com.caldedex.user.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.github.vipulasri.timelineview.TimelineView
import com.caldedex.user.R
import com.caldedex.user.dbhelper.dbhelper
import com.caldedex.user.models.TimeLineModel
import com.caldedex.user.util.OrderStatus

class UpcomingTimelineTrip(private val mFeedList: List<TimeLineModel>) : androidx.recyclerview.widget.RecyclerView.Adapter<UpcomingTimelineTrip.TimeLineViewHolder>() {


    /**
     * TimelineView derives the type from position and itemCount, so the first, last and only rows
     * get different types and draw their connecting lines differently.
     */
    override fun getItemViewType(position: Int): Int {
        return TimelineView.getTimeLineViewType(position, itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineViewHolder {
        val mLayoutInflater = LayoutInflater.from(parent.context)
        return TimeLineViewHolder(mLayoutInflater.inflate(R.layout.item_upcoming_timeline, parent, false), viewType)
    }

    /**
     * dbhelper.context must be set before binding, or the !! throws.
     */
    override fun onBindViewHolder(holder: TimeLineViewHolder, position: Int) {
        val timeLineModel = mFeedList[position]
        // INACTIVE gets red_dot; ACTIVE and every other status get maps_pin.
        if (timeLineModel.status == OrderStatus.INACTIVE) {
            holder.timeline.marker = dbhelper.context!!.getResources().getDrawable(R.drawable.red_dot)
        } else if (timeLineModel.status == OrderStatus.ACTIVE) {
            holder.timeline.marker = dbhelper.context!!.getResources().getDrawable(R.drawable.maps_pin)
        } else {
            holder.timeline.marker = dbhelper.context!!.getResources().getDrawable(R.drawable.maps_pin)
        }
        holder.title.text = timeLineModel.title
        // Wait time and clock text are hidden on every row, so only the place name shows.
        holder.waitTime.visibility = View.GONE
        holder.tvtime.visibility = View.GONE

    }

    private fun setMarker(holder: TimeLineViewHolder, drawableResId: Int, colorFilter: Int) {

        holder.timeline?.marker = getDrawable(holder.itemView.context, drawableResId, ContextCompat.getColor(holder.itemView.context, colorFilter))
    }

    override fun getItemCount(): Int {
        return mFeedList.size
    }

    /**
     * viewType comes from getItemViewType, so initLine sets the line shape once per holder, and
     * RecyclerView reuses the holder only for rows of the same type.
     */
    inner class TimeLineViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tv_place_name)
        val waitTime: TextView = itemView.findViewById(R.id.tv_wait_time)
        val timeline: TimelineView = itemView.findViewById(R.id.timeline)
        val tvtime: TextView = itemView.findViewById(R.id.tv_time)

        init {
            timeline.initLine(viewType)
        }


    }

    fun getDrawable(context: Context, @DrawableRes drawableResId: Int): Drawable? {
        return VectorDrawableCompat.create(context.resources, drawableResId, context.theme)
    }

    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colour with colorFilter; the !!
     * throws if VectorDrawableCompat.create returns null for the resource.
     */
    fun getDrawable(context: Context, @DrawableRes drawableResId: Int, colorFilter: Int): Drawable {
        val drawable = getDrawable(context, drawableResId)
        drawable!!.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN)
        return drawable
    }

    /**
     * The bitmap matches the drawable's intrinsic size, for example a 24x24 vector gives a 24x24
     * ARGB_8888 bitmap, and setBounds stretches the drawing across the whole canvas.
     */
    fun getBitmap(context: Context, drawableId: Int): Bitmap {
        val drawable = getDrawable(context, drawableId)
        val bitmap = Bitmap.createBitmap(drawable!!.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }
}

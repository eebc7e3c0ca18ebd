/*
 * Binds a list of AddStopPlace items to timeline rows, showing at most four. Each row shows the
 * place name, greys out the drop-location placeholder, and offers a clear icon for removable
 * stops, whose taps go back by position through OnItemClickInterface. Tapping a name starts
 * SearchLocationActivity for a result on the hosting Activity, so the result returns to that
 * Activity rather than to the adapter.
 */
package com.caldedex.user.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.github.vipulasri.timelineview.TimelineView
import com.caldedex.user.R
import com.caldedex.user.activities.SearchLocationActivity
import com.caldedex.user.extra.Keys
import com.caldedex.user.models.AddStopPlace

/**
 * Timeline recycler view adapter to manage [AddStopPlace] add stop places
 */
class AddStopTimeLineAdapter : RecyclerView.Adapter<AddStopTimeLineAdapter.AddStopTimeLineViewHolder> {

    private var context: Context
    /**
     * Holds the caller's list itself, so rows follow its contents once the caller notifies the
     * adapter of changes.
     */
    private val mPlacesList: List<AddStopPlace>
    private val onItemClickListener: OnItemClickInterface


    constructor(
        context: Context,
        mPlacesList: List<AddStopPlace>,
        onItemClickListener: OnItemClickInterface
    ) {
        this.context = context
        this.mPlacesList = mPlacesList
        this.onItemClickListener = onItemClickListener
    }

    /**
     * Implemented by the host to drop the stop at the given position; the adapter never changes
     * the list itself.
     */
    interface OnItemClickInterface {
        fun itemRemove(position: Int)
    }

    /**
     * Method returns number of items, at most four.
     */
    override fun getItemCount(): Int {
        // Example: six places give four rows, and the places at indices 4 and 5 are never bound.
        return if (mPlacesList.size > 4) {
            4
        } else mPlacesList.size
    }

    /**
     * Method returns the timeline view type of the item.
     */
    override fun getItemViewType(position: Int): Int {
        // Uses the capped count, so with six places the fourth row is treated as the last row of
        // the timeline.
        return TimelineView.getTimeLineViewType(position, itemCount)
    }

    /**
     * Method to inflate  item layout
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddStopTimeLineViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_add_stop_timeline, parent, false)

        // The view type goes to the holder so the timeline line shape is set once, in init, when
        // the holder is created.
        return AddStopTimeLineViewHolder(view, viewType)
    }

    /**
     * Method to Bind items view, the marker is set to the red dot.
     */
    override fun onBindViewHolder(holder: AddStopTimeLineViewHolder, position: Int) {
        val addStopPlace: AddStopPlace = mPlacesList[position]
        holder.timeline.marker = context.resources.getDrawable(R.drawable.red_dot)
        holder.title.text = addStopPlace.placeName
        // The placeholder is found by comparing the name with the enter_drop_location string,
        // ignoring case; rows are recycled, so both colors are set explicitly.
        if (addStopPlace.placeName.equals(
                context.resources.getString(R.string.enter_drop_location),
                ignoreCase = true
            )
        ) {
            holder.title.setTextColor(context.resources.getColor(R.color.dark_grey))
        } else {
            holder.title.setTextColor(context.resources.getColor(R.color.black))
        }

        // Row 0 and the placeholder never show the clear icon; INVISIBLE, unlike GONE, keeps the
        // icon's space in the layout.
        if (position != 0 && !addStopPlace.placeName.equals(
                context.resources.getString(R.string.enter_drop_location),
                ignoreCase = true
            )
        ) {
            holder.ivClear.visibility = View.VISIBLE
        } else {
            holder.ivClear.visibility = View.INVISIBLE
        }
        holder.ivClear.setOnClickListener {
            // The host receives the position captured when the row was bound.
            onItemClickListener.itemRemove(position)
        }
        holder.title.setOnClickListener {
            // context must be an Activity, since the launch below casts it; any other Context
            // throws ClassCastException on tap.
            val intent = Intent(context, SearchLocationActivity::class.java)
            intent.putExtra("latitude", addStopPlace.latitude)
            intent.putExtra("longitude", addStopPlace.longitude)
            intent.putExtra("addressStr", addStopPlace.placeName)
            if (addStopPlace.placeName.equals(
                    context.resources.getString(R.string.enter_drop_location),
                    ignoreCase = true
                )
            ) {
                // -1 is sent for the placeholder row instead of its index; tapping a stop at
                // position 2 sends 2.
                intent.putExtra("position", -1)
            } else {
                intent.putExtra("position", position)
            }

            (context as Activity).startActivityForResult(intent, Keys.SELECT_LOCATION)
        }

    }

    /**
     * Method to set image to red dot
     */
    private fun setMarker(holder: AddStopTimeLineViewHolder, drawableResId: Int) {
        holder.timeline.marker = getDrawable(holder.itemView.context, drawableResId)
    }

    /**
     * Method returns the drawable dot.
     */
    fun getDrawable(context: Context, drawableResId: Int): Drawable? {
        return VectorDrawableCompat.create(
            context.resources, R.drawable.red_dot, context.theme
        )
    }

    /**
     * Inner class ViewHolder extends RecyclerView.ViewHolder.
     */
    inner class AddStopTimeLineViewHolder(itemView: View, viewType: Int) :
        RecyclerView.ViewHolder(itemView) {

        val title: TextView = itemView.findViewById(R.id.tv_place_name)
        val timeline: TimelineView = itemView.findViewById(R.id.timeline)
        val ivClear: ImageView = itemView.findViewById(R.id.iv_close)

        init {
            timeline.initLine(viewType)
        }
    }
}

/*
 * Scroll listener that asks its subclass for the next page once a downward scroll leaves the last
 * item fully visible. It also fades an optional bottom bar out on scroll-down and back in on
 * scroll-up. State carries across calls: after a request, loading stays true until the layout
 * manager's item count grows past previousTotal, which blocks repeat requests at the same end. The
 * layout manager must be a LinearLayoutManager, or the casts throw ClassCastException.
 */
package com.solvinia.swadeshapp.extras

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class EndlessRecyclerViewScroll : RecyclerView.OnScrollListener {
    private var mBottomBar: View? = null

    private var previousTotal = 0
    /**
     * Starts true, so the first downward scroll only records the current item count as
     * previousTotal.
     */
    private var loading = true
    private var visibleThreshold = 0
    private var firstVisibleItem = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount = 0
    private var current_page = 0

    constructor()

    constructor(bottomBar: View) {
        this.mBottomBar = bottomBar
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)

    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        if (dy > 0) //check for scroll down
        {
            visibleItemCount = recyclerView.childCount
            totalItemCount = recyclerView.layoutManager!!.itemCount
            visibleThreshold = 1
            firstVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val lastInScreen = (recyclerView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false
                    previousTotal = totalItemCount
                }
            }
            // With 20 items and previousTotal 20, seeing item 19 fully requests page 1; no further
            // request is made until the count exceeds 20.
            if (!loading && lastInScreen == totalItemCount - 1) {
                // End has been reached
                loading = true
                current_page += 1
                recyclerView.scrollToPosition(lastInScreen)
                onLoadMore(current_page)
            }
            // Runs on each downward scroll event and restarts the 200 ms fade; when the fade ends,
            // the listener sets the bar to GONE.
            mBottomBar?.animate()?.alpha(0f)?.setDuration(200)?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    mBottomBar!!.visibility = View.GONE
                }
            })

        } else if (dy < 0) {
            if (mBottomBar != null) {
                // Resets alpha only when the bar is hidden, so further scroll-up events carry on
                // the fade-in instead of starting it over.
                if (mBottomBar!!.visibility != View.VISIBLE) mBottomBar!!.setAlpha(0f)
                mBottomBar!!.visibility = View.VISIBLE
                mBottomBar!!.animate().alpha(1f).setDuration(200).setListener(null)
            }
        }
    }

    abstract fun onLoadMore(current_page: Int)
}

/*
 * Click listener whose handler does nothing, so attached clicks are ignored.
 */
package com.caldedex.user.fragments

import android.view.View

internal object NoOpClickListener:View.OnClickListener
{
    override fun onClick(view:View?)
    {
    }
}

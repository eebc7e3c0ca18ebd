/*
 * Click listener with an empty handler, leaving clicks on its view ignored.
 */
package com.caldedex.user.fragments

import android.view.View

internal object NoOpClickListenerTwo:View.OnClickListener
{
    override fun onClick(v:View?)
    {
    }
}

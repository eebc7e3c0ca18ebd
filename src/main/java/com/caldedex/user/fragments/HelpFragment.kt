/*
 * The drawer's help section: its layout holds the help text. onResume writes the help title into the
 * host activity's header text.
 */
package com.caldedex.user.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.caldedex.user.R
import com.caldedex.user.activities.MainActivity

class HelpFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_help, container, false)
    }

    override fun onResume() {
        super.onResume()
        if (activity is MainActivity) {
            (activity as MainActivity).findViewById<TextView>(R.id.icon_text).text =
                resources.getString(R.string.help)
        }
    }
}

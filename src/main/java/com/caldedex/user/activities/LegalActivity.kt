/*
 * Shows the legal screen from its layout. Its only behaviour is the back icon, which finishes the
 * activity and returns to the previous screen.
 */
package com.caldedex.user.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.caldedex.user.R
import kotlinx.android.synthetic.main.activity_legal.*

class LegalActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal)
        initClickListeners()
    }

    fun initClickListeners(){
        iv_back.setOnClickListener {
            finish()
        }
    }
}

/*
 * Entry screen offering a choice between logging in and registering. It opens Login or Register on
 * top of itself without finishing, so pressing back returns here.
 */
package com.caldedex.user.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.caldedex.user.HaHaCarsApplication
import com.caldedex.user.R
import kotlinx.android.synthetic.main.activity_login_or_sign_up.*

class LoginOrSignUp : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_or_sign_up)
        // Called once per creation of this screen, before either button can be pressed.
        HaHaCarsApplication.getAppDetails(this)


        btn_login.setOnClickListener {
            val intent = Intent(this, Login::class.java)

            startActivity(intent)
        }
        btn_register.setOnClickListener {
            val intent = Intent(this, Register::class.java)
            startActivity(intent)
        }

    }
}

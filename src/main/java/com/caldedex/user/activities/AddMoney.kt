/*
 * Wallet top-up. The billing service's payment page can't be had here, so the top-up goes to a plain
 * stand-in that answers unpaid: nothing is added to the wallet, the rider is told the payment was not
 * completed, and the caller gets RESULT_CANCELED and keeps its balance. A "url" extra means the amount
 * was chosen on the calling screen, so the top-up starts at once.
 */
package com.caldedex.user.activities

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.caldedex.user.R

class AddMoney : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_money)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        val etAmount = findViewById<EditText>(R.id.et_amount)
        findViewById<Button>(R.id.btn_add_money).setOnClickListener {
            if (etAmount.text.toString().trim().isEmpty()) {
                etAmount.error = "Please enter an amount"
            } else {
                topUp()
            }
        }
        if (intent.getStringExtra("url") != null) {
            topUp()
        }
    }

    /**
     * Stands in for the billing service's payment page, which never completes a payment here.
     */
    private fun topUp() {
        Toast.makeText(this, "Payment not completed. Nothing was added to your wallet.", Toast.LENGTH_LONG).show()
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}

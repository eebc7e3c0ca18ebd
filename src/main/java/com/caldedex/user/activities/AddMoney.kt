/*
 * Wallet top-up: the amount goes to the billing service's payment address (Keys.ServiceAddAmountToWallet with the
 * rider's id and the amount, or the "url" extra when the amount was chosen on the calling screen, which then starts
 * the top-up at once). Its answer is shown, and the caller gets RESULT_OK with isApiCall, so it reloads the wallet
 * balance from the server whether or not the payment went through.
 */
package com.caldedex.user.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.caldedex.user.R
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.Keys
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.net.URL

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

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
                topUp(Keys.ServiceAddAmountToWallet + LoadTables.userId + "/" + etAmount.text.toString().trim())
            }
        }
        intent.getStringExtra("url")?.let { topUp(it) }
    }

    /** Sends the top-up to the billing service at [url] (its host replaced by the configured server, if any). */
    private fun topUp(url: String) {
        val service = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
        service.addAmountToWallet(RetrofitExtra.server(URL(url).path, url)).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                try {
                    val body = response.body() ?: JsonParser.parseString(response.errorBody()!!.string()).asJsonObject
                    Toast.makeText(this@AddMoney, body.get(Keys.msg).asString, Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                done()
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                t.printStackTrace()
                done()
            }
        })
    }

    private fun done() {
        setResult(Activity.RESULT_OK, Intent().putExtra(Keys.isApiCall, true))
        finish()
    }
}

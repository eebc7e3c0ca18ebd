/*
 * Checks the Payment section of the main screen. Opened through the drawer, it lists three methods
 * and a balance, and its add-money link starts AddMoney for a result. The test runs AddMoney
 * itself, sees it refuse an empty amount and finish unpaid, then changes the balance on the server
 * through a second rider's referral. Finally it returns AddMoney's result to MainActivity and
 * waits for the refreshed figure.
 */
package com.caldedex.user

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.caldedex.user.activities.AddMoney
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.caldedex.user.fragments.Payment
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Payment: the rider's payment methods and wallet balance, and a wallet top-up through AddMoney. */
class MainPaymentTest : AppTest() {
    fun MainActivity.openPayment(): Payment {
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_payment, 0)
        supportFragmentManager.executePendingTransactions()
        return supportFragmentManager.findFragmentById(R.id.main_fragment) as Payment
    }

    @Test
    fun paymentShowsMethodsAndBalanceAndAnUnpaidTopUpLeavesTheBalanceAsTheServerHasIt() {
        val rider = newRider()
        val main = signIn(rider)
        val payment = main.openPayment()
        waitFor("the payment methods") { payment.recPaymentMethodView.adapter?.itemCount == 3 }
        // itemCount alone does not mean the rows are laid out; waiting on childCount lets
        // getChildAt reach all three.
        waitFor("the rows") { payment.recPaymentMethodView.childCount == 3 }
        assertEquals(listOf("Cash", "Wallet", "Corporate"), (0 until 3).map {
            payment.recPaymentMethodView.getChildAt(it).findViewById<TextView>(R.id.tx_payment_method_name).text.toString()
        })
        // The balance shows the rupee sign followed by two decimals.
        assertEquals("₹0.00", payment.txTotalBalance.text.toString())

        payment.txAddMoney.performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(AddMoney::class.java.name, request.intent.component!!.className)
        val addMoney = Robolectric.buildActivity(AddMoney::class.java, request.intent).setup().get()
        val amount = addMoney.findViewById<EditText>(R.id.et_amount)
        addMoney.findViewById<Button>(R.id.btn_add_money).performClick()
        assertEquals("Please enter an amount", amount.error)
        amount.setText("100")
        addMoney.findViewById<Button>(R.id.btn_add_money).performClick()
        // With an amount entered, AddMoney finishes after billing answers, and its toast says the
        // payment did not go through.
        waitFor("the billing answer") { addMoney.isFinishing }
        assertEquals("Payment not completed: the stand-in billing takes no payments", ShadowToast.getTextOfLatestToast())

        // Meanwhile a friend applies this rider's referral code, which puts Rs 50 in the wallet on the server.
        val friend = newRider()
        val service = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
        // The friend logs in with a mobile number and password through the same Retrofit service
        // to get a token of their own.
        val token = service.login(JsonObject().apply { addProperty("user", friend.mobile); addProperty("password", friend.password) })
                .execute().body()!!.getAsJsonObject("data").get("token").asString
        // The code follows the RIDE plus 1000 plus rider id rule, so it is this rider's code.
        service.addReferralCode(token, JsonObject().apply { addProperty("referralCode", "RIDE${1000 + rider.id}") }).execute()

        // Handing back AddMoney's own result code and intent leads Payment to refresh. The balance
        // must then show the server's 50.00 even though the top-up failed.
        shadowOf(main).receiveResult(request.intent, shadowOf(addMoney).resultCode, shadowOf(addMoney).resultIntent)
        waitFor("the refreshed balance") { payment.txTotalBalance.text.toString() == "₹50.00" }

        // The Wallet row, at index 1, has its own add-money link, which starts AddMoney too.
        payment.recPaymentMethodView.getChildAt(1).findViewById<TextView>(R.id.tx_add_money).performClick()
        assertEquals(AddMoney::class.java.name, nextStarted().component!!.className)
    }
}

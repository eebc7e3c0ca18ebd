package com.caldedex.user

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldedex.user.activities.AddMoney
import com.caldedex.user.activities.ApplyCouponActivity
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.extra.RetrofitExtra
import com.caldedex.user.extra.RetrofitService
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class BookingPaymentTest : AppTest() {
    /**
     * A destination as a name paired with (latitude to longitude), the shape routeTo takes.
     */
    private val harbourArch = "Harbour Arch Mall" to (18.9220 to 72.8347)

    @Test
    fun theRiderPaysByWalletWithinItsBalanceOrByTheCorporateAccount() {
        // Two referrals at 50 each give the ₹100.00 balance shown in the wallet row.
        val main = atPlace(18.9440, 72.8235, rider = riderWithWallet(referrals = 2))
        routeTo(main, harbourArch)
        val rows = paymentSheet(main)
        // The wallet row also carries an "Add money" link, so that text is dropped before
        // comparing.
        assertEquals(listOf("Cash", "Wallet (Balance:₹100.00)", "Corporate"), texts(rows).filter { it != "Add money" })
        tap(rows, 1)
        assertEquals("Wallet", label(main))
        main.findViewById<Button>(R.id.btn_confirm_booking).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ll_confirming_pickup).visibility)

        // Back from the confirming stage returns to the booking sheet. The Corporate label appears
        // only after the balance check has replied.
        main.findViewById<View>(R.id.iv_back).performClick()
        tap(paymentSheet(main), 2)
        waitFor("the corporate balance check") { label(main) == "Corporate" }
    }

    @Test
    fun aWalletShortOfTheFareOrAUsedUpCorporateAccountStopsTheBooking() {
        // One referral leaves 50 in the wallet. The corporate refusal waited for below shows that
        // the server reports EMP1002's account as used up.
        val rider = riderWithWallet(referrals = 1, employeeCode = "EMP1002")
        val main = atPlace(18.9440, 72.8235, rider = rider)
        routeTo(main, "Bandstand Sunset Cafe" to (19.0469 to 72.8196))
        tap(paymentSheet(main), 1)
        main.findViewById<Button>(R.id.btn_confirm_booking).performClick()
        val fare = main.home().selectedFarePrice
        // The shortfall is the fare minus the 50 in the wallet, to two decimals; a fare of 72.5
        // would ask for ₹22.50 more.
        assertEquals("Insufficient balance in your wallet. Please add ₹${String.format("%.2f", fare - 50)} more to continue with this ride.",
            ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, main.findViewById<View>(R.id.ll_confirming_pickup).visibility)

        tap(paymentSheet(main), 2)
        waitFor("the corporate refusal") { alerts().contains("Your corporate balance is used up") }
        // After the refusal the earlier choice stays selected.
        assertEquals("Wallet", label(main))
    }

    @Test
    fun theWalletBalanceStaysItsOwnWhenTheMethodsAreFetchedAgainAfterAddingMoney() {
        val main = atPlace(18.9440, 72.8235, rider = riderWithWallet(referrals = 2))
        routeTo(main, harbourArch)
        val rows = paymentSheet(main)
        rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.tx_add_money).performClick()
        // The done button of the dialog that opens from Add money starts AddMoney.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.tx_done).performClick()
        val addMoney = nextStarted()
        assertEquals(AddMoney::class.java.name, addMoney.component!!.className)
        // Robolectric does not run the started screen, so its OK result is handed back by hand,
        // which makes Home fetch the methods again.
        shadowOf(main).receiveResult(addMoney, Activity.RESULT_OK, Intent())
        // Three rows again means the list was refilled; the balance must still read 100 and
        // booking must still pass.
        waitFor("the methods fetched again") { main.home().selectPaymentMethodList.size == 3 }
        assertEquals(100.0, main.home().getHahaMoneyWalletAmount(), 0.0)
        main.findViewById<Button>(R.id.btn_confirm_booking).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ll_confirming_pickup).visibility)
    }

    @Test
    fun aCouponIsAppliedFromItsScreenAndRemoved() {
        val main = atPlace(18.9440, 72.8235)
        routeTo(main, harbourArch)
        main.findViewById<TextView>(R.id.tv_coupon_name).performClick()
        val open = nextStarted()
        assertEquals(ApplyCouponActivity::class.java.name, open.component!!.className)
        // The coupon screen is opened for vehicle type 1 and lists that type's two coupons.
        assertEquals(1, open.getIntExtra("vehicleTypeId", 0))
        val coupons = Robolectric.buildActivity(ApplyCouponActivity::class.java, open).setup().get()
        waitFor("the bike coupons") { (coupons.findViewById<RecyclerView>(R.id.rv_coupons).adapter?.itemCount ?: 0) == 2 }
        coupons.findViewById<Button>(R.id.btn_apply_coupon).performClick()
        // An empty code is refused on the screen without a server reply to wait for.
        assertTrue(alerts().contains(coupons.getString(R.string.please_enter_coupon_code)))
        coupons.findViewById<TextView>(R.id.et_promo_code).text = "MONSOON30"
        coupons.findViewById<Button>(R.id.btn_apply_coupon).performClick()
        waitFor("the expired coupon refused") { alerts().contains("This coupon has expired") }
        coupons.findViewById<TextView>(R.id.et_promo_code).text = "BIKE10"
        coupons.findViewById<Button>(R.id.btn_apply_coupon).performClick()
        // Applying a code finishes the screen; its result is then passed to MainActivity by hand.
        waitFor("the coupon applied") { coupons.isFinishing }
        shadowOf(main).receiveResult(open, shadowOf(coupons).resultCode, shadowOf(coupons).resultIntent)
        assertEquals("BIKE10", main.findViewById<TextView>(R.id.tv_coupon_name).text.toString())
        assertEquals("you will get ₹10.00 off on complition of ride.", main.findViewById<TextView>(R.id.tv_coupon_desc).text.toString())

        main.findViewById<View>(R.id.iv_delete_coupon).performClick()
        // Removal waits for the server, after which the name returns to the apply_coupon text and
        // the delete icon is hidden.
        waitFor("the coupon removed") { main.findViewById<TextView>(R.id.tv_coupon_name).text == main.getString(R.string.apply_coupon) }
        assertEquals(View.GONE, main.findViewById<View>(R.id.iv_delete_coupon).visibility)
    }

    /** A rider whose wallet holds 50 a referral, with [employeeCode] linked. */
    private fun riderWithWallet(referrals: Int, employeeCode: String = "EMP1001"): Rider {
        // Builds the rider over REST rather than through screens. token logs a rider in and
        // returns the reply's data object, which holds token and riderData.
        val service = RetrofitExtra.getNormalInstance().create(RetrofitService::class.java)
        fun token(r: Rider) = service.login(JsonObject().apply { addProperty("user", r.mobile); addProperty("password", r.password) })
            .execute().body()!!.getAsJsonObject("data")
        val rider = newRider()
        val me = token(rider)
        service.updateEmployeeCode(me.get("token").asString, JsonObject().apply { addProperty("employeeCode", employeeCode) }).execute()
        repeat(referrals) {
            // Each referral is a new rider who enters this rider's referral code with their own
            // token.
            val friend = token(newRider()).get("token").asString
            service.addReferralCode(friend, JsonObject().apply { addProperty("referralCode", me.getAsJsonObject("riderData").get("referralCode").asString) }).execute()
        }
        return rider
    }

    private fun label(main: MainActivity) = main.findViewById<TextView>(R.id.tx_payment_method).text.toString()

    /** The texts of the dialogs showing now. */
    private fun alerts(): List<String> = ShadowDialog.getShownDialogs().filter(Dialog::isShowing).flatMap { texts(it.window!!.decorView) }
}

/** Opens the payment method sheet and returns its list once filled. */
fun AppTest.paymentSheet(main: MainActivity): RecyclerView {
    main.findViewById<View>(R.id.ll_payment_method).performClick()
    // The sheet is the latest dialog shown; its list fills only when the methods arrive.
    val rows = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rec_payment_method_view)
    waitFor("the payment methods") { (rows.adapter?.itemCount ?: 0) > 0 }
    // A fixed layout creates the row views; without it findViewHolderForAdapterPosition returns
    // null.
    rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
    return rows
}

fun tap(rows: RecyclerView, position: Int) {
    rows.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    // Runs the work the click posts to the main looper before the caller checks its effect.
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

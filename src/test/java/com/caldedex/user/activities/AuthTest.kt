package com.caldedex.user.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.caldedex.user.AppTest
import com.caldedex.user.R
import com.caldedex.user.dbhelper.LoadTables
import com.caldedex.user.extra.Keys
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** What the sign-in and account tests share: typing, clicking, the message popup and the screen opened next. */
abstract class AuthTest : AppTest() {
    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /** Types over the field's text as a user does, which also takes down that field's own error. */
    fun Activity.retype(id: Int, text: String) = findViewById<EditText>(id).text.let { it.replace(0, it.length, text) }
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.error(id: Int) = findViewById<EditText>(id).error?.toString()
    fun Activity.string(id: Int) = getString(id)

    /** The message of the popup shown last (Utils.showAlert and the screens' own success popups), or null. */
    fun popup(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(R.id.tv_error_message)?.text?.toString()

    fun waitForPopup(text: String) = waitFor("popup '$text'") { popup() == text }

    fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent).setup().get()

    /** The stored user row (tbl_user), or null. */
    fun userRow(): Array<String>? = LoadTables.getData(Keys.tbl_user).firstOrNull()

    /** Enters [code] in VerifyOtp's code field and submits it. */
    fun VerifyOtp.submit(code: String) {
        findViewById<EditText>(R.id.otp_view).setText(code)
        click(R.id.btn_submit)
    }

    /** A 4-digit code other than [otp]. */
    fun wrong(otp: String) = if (otp == "1000") "1001" else "1000"
}

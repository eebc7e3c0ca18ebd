/*
 * Launches the app under Robolectric in native graphics mode, so the laid-out entry screen can be
 * drawn into a real bitmap and saved as a PNG. It then checks that the entry screen's two buttons
 * start the login and register screens. A second test has the test server report a newer version
 * and follows the prompt's positive button to the store. A finally block puts the server's version
 * back, so tests that run later do not get the prompt.
 */
package com.caldedex.user

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.caldedex.user.extra.Keys
import com.caldedex.user.activities.Login
import com.caldedex.user.activities.LoginOrSignUp
import com.caldedex.user.activities.Register
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream

/**
 * The start: launches the app as Android would (the Application, then the launcher activity), prints what the entry
 * screen shows and writes a picture of it to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest : AppTest() {
    @Test
    fun startShowsTheEntryScreenWhoseButtonsOpenLoginAndRegister() {
        // The Application class is created before any activity, so this check needs no setup of
        // its own.
        assertTrue(RuntimeEnvironment.getApplication() is HaHaCarsApplication)
        val activity = Robolectric.buildActivity(LoginOrSignUp::class.java).setup().get()
        val root = activity.window.decorView
        println("Screen: " + texts(activity).joinToString(" | "))
        // The bitmap takes its size from the decor view after setup() has laid it out; without
        // native graphics mode, draw would not produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // mkdirs lets the FileOutputStream open when target does not exist yet; PNG is lossless,
        // so the quality of 100 has no effect.
        File("target").mkdirs()
        FileOutputStream(File("target/start-screen.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Each click is matched with the next started intent in turn, so the login intent is read
        // before Register is clicked.
        activity.findViewById<Button>(R.id.btn_login).performClick()
        assertEquals(Login::class.java.name, nextStarted().component!!.className)
        activity.findViewById<Button>(R.id.btn_register).performClick()
        assertEquals(Register::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun aNewerVersionThatMustBeInstalledSendsTheRiderToTheStore() {
        // The true flag goes with the newer version here, and the finally block resets it to false
        // with the old version.
        server.setAppVersion("1.1", true)
        try {
            val activity = Robolectric.buildActivity(LoginOrSignUp::class.java).setup().get()
            // The prompt appears only after the server answers, so the loop polls; the safe cast
            // yields null until an AlertDialog is showing.
            waitFor("the update prompt") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor("the screen to close") { activity.isFinishing }
            assertEquals(Uri.parse(Keys.PLAY_STORE_URL), nextStarted().data)
        } finally {
            server.setAppVersion("1.0", false)
        }
    }
}

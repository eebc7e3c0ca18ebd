/*
 * Checks the free-rides section. openFreeRides reaches FreeRides through the drawer menu, and
 * install registers a resolvable activity for an intent in Robolectric's package manager, so a
 * share target exists. One test waits for the referral code, copies it, and shares it by mail,
 * WhatsApp and Facebook, first with no handler and then with each one installed. The other taps
 * share with no wait for the code and expects nothing to be started.
 */
package com.caldedex.user

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.TextView
import com.caldedex.user.activities.MainActivity
import com.caldedex.user.fragments.FreeRides
import com.google.android.material.navigation.NavigationView
import de.hdodenhof.circleimageview.CircleImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Free rides: the referral code from the server, copied or shared where an app handles it. */
class MainFreeRidesTest : AppTest() {
    fun MainActivity.openFreeRides(): FreeRides {
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_free_rides, 0)
        supportFragmentManager.executePendingTransactions()
        return supportFragmentManager.findFragmentById(R.id.main_fragment) as FreeRides
    }

    /** Installs an app of [pkg] that handles [intent]. */
    fun install(pkg: String, intent: Intent) {
        val pm = RuntimeEnvironment.getApplication().packageManager
        // The ResolveInfo names the package through its activityInfo, so the app finds a handler
        // in that package for the intent.
        shadowOf(pm).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Share" }
        })
    }

    @Test
    fun referralCodeIsCopiedAndSharedByMailWhatsAppAndFacebook() {
        val rider = newRider()
        val main = signIn(rider)
        val free = main.openFreeRides()
        // The code is RIDE followed by 1000 plus the rider id, so rider 7 gets RIDE1007.
        val code = "RIDE${1000 + rider.id}"
        waitFor("the referral code") { free.txReferalCode.text.toString() == code }

        free.txReferalCode.performClick()
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Referral Code Copied!", ShadowToast.getTextOfLatestToast())

        // No mail, WhatsApp or Facebook app yet: nothing opens.
        while (nextStarted() != null) Unit
        // The loop above drains launches from earlier steps. With checkActivities on, starting an
        // intent that nothing resolves throws instead of being recorded, so the null asserted
        // below shows each share tap coped with a missing app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        for (share in listOf(free.ivGmail, free.ivWhatsApp, free.ivFaceBook)) share.performClick()
        assertNull(nextStarted())

        install("com.example.mail", Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")))
        free.ivGmail.performClick()
        val mail = nextStarted()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // Only the part of the mail text that holds the code is checked.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("referral code $code and"))

        install("com.whatsapp", Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.whatsapp"))
        free.ivWhatsApp.performClick()
        assertEquals("com.whatsapp", nextStarted().`package`)

        // Facebook is registered for a plain text/plain send and for one aimed at its package, so
        // the app's lookup matches either way.
        install("com.facebook.katana", Intent(Intent.ACTION_SEND).setType("text/plain"))
        install("com.facebook.katana", Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.facebook.katana"))
        free.ivFaceBook.performClick()
        // The Facebook share goes through startActivityForResult, so it is read from the
        // for-result queue.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals("com.facebook.katana", request.intent.`package`)
        assertTrue(request.intent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/invite/$code"))
        // Answering the request with RESULT_OK must raise the success toast.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertEquals("Your invitation code is shared on facebook successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sharingBeforeTheCodeArrivesOpensNothing() {
        val main = signIn()
        install("com.example.mail", Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")))
        install("com.facebook.katana", Intent(Intent.ACTION_SEND).setType("text/plain"))
        val free = main.openFreeRides()
        // Both launch queues are drained; the for-result queue is polled only once the plain queue
        // is empty.
        while (nextStarted() != null || shadowOf(main).nextStartedActivityForResult != null) Unit
        // No wait for the code precedes these taps, and neither queue may receive a launch from
        // them.
        free.ivGmail.performClick()
        free.ivFaceBook.performClick()
        assertNull(nextStarted())
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }
}

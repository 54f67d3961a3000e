/*
 * Shows LoanOfferErrorSheet inside an ActivityAllTransactions and checks its content, how it
 * closes and what it reports to analytics. The show helper builds the sheet with a fixed message
 * and icon, adds it through the host's fragment manager and idles the main looper so its binding
 * and dialog exist. Analytics is turned off before each test and back on after it through the
 * global AppConfig flag, so only the test that turns it on sees events. Each of three ways of
 * closing is tried without auto-dismiss and then with it; only with it does the host go to the
 * payment status page and finish.
 */
package com.pelrorio.superapp.bottomsheet.transaction

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pelrorio.superapp.R
import com.pelrorio.superapp.activities.all_transactions.ActivityAllTransactions
import com.pelrorio.superapp.modules.home.MainActivity
import com.pelrorio.superapp.utils.AppConfig
import com.pelrorio.superapp.utils.AppPreferences
import com.pelrorio.superapp.withMockAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyString
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoanOfferErrorSheetTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(ActivityAllTransactions::class.java).setup().get()
    /**
     * A framework drawable, so the icon check needs no app resource.
     */
    private val icon = android.R.drawable.ic_dialog_alert

    @Before
    fun analyticsOff() { AppConfig.analyticsEnabled = false }

    @After
    fun analyticsOn() { AppConfig.analyticsEnabled = true }

    private fun show(autoDismiss: Boolean, host: ActivityAllTransactions = activity): LoanOfferErrorSheet {
        val sheet = LoanOfferErrorSheet("Your loan offer was declined", icon, autoDismiss, "9876543210", "2", false)
        sheet.show(host.supportFragmentManager, "loan")
        // show() commits its fragment transaction asynchronously; idling runs that commit so the
        // binding and dialog are ready.
        shadowOf(Looper.getMainLooper()).idle()
        return sheet
    }

    @Test
    fun showsMessageAndIconExpanded() {
        val sheet = show(false)
        assertEquals("Your loan offer was declined", sheet.binding.tvErrorText.text.toString())
        // createdFromResId tells which resource the shown drawable was loaded from.
        assertEquals(icon, shadowOf(sheet.binding.ivErrorIcon.drawable).createdFromResId)
        val bottomSheet = sheet.dialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(bottomSheet).state)
    }

    @Test
    fun closeDoneAndBackDismissAndWithAutoDismissOpenThePaymentStatus() {
        // Close button, done button, and a back key sent to the dialog.
        val ways = listOf<(LoanOfferErrorSheet) -> Unit>(
            { it.binding.btnClose.performClick() },
            { it.binding.btnDone.performClick() },
            { it.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) })
        for (way in ways) {
            val sheet = show(false)
            way(sheet)
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(sheet.isAdded)
            assertNull(shadowOf(activity).nextStartedActivity)
            // Without auto-dismiss only the sheet goes: nothing is started and the host keeps
            // running.
            assertFalse(activity.isFinishing)
        }
        for (way in ways) {
            // A fresh host for each way, because a host that is finishing, or has intents left in
            // its queue, would spoil the next pass.
            val host = Robolectric.buildActivity(ActivityAllTransactions::class.java).setup().get()
            val sheet = show(true, host)
            way(sheet)
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(sheet.isAdded)
            val started = shadowOf(host).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            assertEquals("PaymentStatus", started.getStringExtra("page"))
            // Only the two clear flags are masked out, so extra flags on the intent cannot change
            // the result; the check passes only when both are set.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                started.flags and (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            assertTrue(host.isFinishing)
        }
    }

    @Test
    fun anOptedOutUserIsNotIdentifiedToAnalytics() {
        AppPreferences().putString(activity, "mobile", "9876543210")
        AppPreferences().putString(activity, "sensitiveInfo", "no")
        // Turned on after @Before turned it off; @After restores it whatever happens.
        AppConfig.analyticsEnabled = true
        withMockAnalytics { analytics ->
            show(false)
            // The event is still logged for an opted-out user; only the user id is withheld.
            verify(analytics).logEvent(eq("XSell_insta_loan_declined"), any())
            verify(analytics, never()).setUserId(anyString())
        }
    }
}

/*
 * Robolectric tests of the send-OTP and verify-OTP bottom sheets, hosted in a plain
 * FragmentActivity, against an in-process backend whose lastOtp supplies the code it issued. They
 * cover sending online and offline, the resend lock and wrong codes, sheets restored after
 * recreation, a sheet dismissed during a pending call, and analytics for an opted-out login.
 */
package com.pelrorio.superapp.pin.verification

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import backend.BackendServer
import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.superapp.R
import com.pelrorio.superapp.awaitFragment
import com.pelrorio.superapp.idleUntil
import com.pelrorio.superapp.latestDialogMessage
import com.pelrorio.superapp.startBackend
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OtpSheetsTest {
    private lateinit var server: BackendServer
    /**
     * The controller is created with the test instance so recreate() can be called on it; activity
     * must be reassigned after each recreate because the old instance is destroyed.
     */
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java)
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        server = startBackend()
        activity = controller.setup().get()
    }

    @After
    fun tearDown() = server.stop()

    private fun openSendSheet(): Button {
        // Shows the sheet for a fixed number under the RegisterMobile flow and returns its send
        // button, not yet clicked.
        SendOtpBottomSheet("9123456780", "RegisterMobile").show(activity.supportFragmentManager, "send")
        return activity.awaitFragment<SendOtpBottomSheet>().requireView().findViewById(R.id.sendOtpButton)
    }

    @Test
    fun sendSheetOfAnotherFlowSendsAnOtpAndOpensTheVerifySheet() {
        openSendSheet().performClick()
        activity.awaitFragment<VerifyOtpBottomSheet>()
        assertTrue(server.lastOtp("9123456780") != null)
    }

    @Test
    fun sendSheetOfflineShowsItsMessageAndSendsNothing() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)
        // With no active network, the sheet is expected to show a toast instead of sending.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        openSendSheet().performClick()
        // Drains the main looper so that posted work, the toast included, has run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast())
        assertNull(server.lastOtp("9123456780"))
    }

    @Test
    fun otpErrorsAndTheResendLock() {
        openSendSheet().performClick()
        val sheet = activity.awaitFragment<VerifyOtpBottomSheet>()
        val resend = sheet.requireView().findViewById<TextView>(R.id.txt_resend)
        val verify = sheet.requireView().findViewById<Button>(R.id.btn_verify_otp)
        val otp = sheet.requireView().findViewById<EditText>(R.id.et_verify_otp)
        // Resend starts locked: it is still disabled after 29 seconds of simulated time and
        // enabled by 31, so the lock ends between the two.
        assertFalse(resend.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertFalse(resend.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(resend.isEnabled)

        verify.performClick()
        assertEquals(activity.getString(R.string.please_enter_valid_otp1), latestDialogMessage())

        // The server's code is a random six-digit number, so this picks whichever of two fixed
        // codes cannot match it; if the server sent 000000, then 111111 is typed.
        val wrong = if (server.lastOtp("9123456780") == "000000") "111111" else "000000"
        otp.setText(wrong)
        repeat(2) { attempt ->
            verify.performClick()
            // getOtpAttempts counts wrong tries on the sheet, and waiting for attempt + 1 (1, then
            // 2) ensures each answer has arrived before its dialog is read.
            idleUntil { sheet.getOtpAttempts() == attempt + 1 }
            assertEquals(activity.getString(R.string.wrong_otp), latestDialogMessage())
        }
        // The third wrong code is expected to close the sheet instead of showing another message.
        verify.performClick()
        idleUntil { !sheet.isAdded }
    }

    @Test
    fun sheetsRecreatedWithTheirActivityKeepTheirLogin() {
        openSendSheet()
        // recreate destroys the activity and restores its fragments, so the sheet found next is a
        // restored one that must still know its number.
        activity = controller.recreate().get()
        val send = activity.awaitFragment<SendOtpBottomSheet>().requireView()
        assertEquals("9123456780", send.findViewById<TextView>(R.id.sendOtpMobileTv).text.toString())
        send.findViewById<Button>(R.id.sendOtpButton).performClick()
        activity.awaitFragment<VerifyOtpBottomSheet>()

        activity = controller.recreate().get()
        val verify = activity.awaitFragment<VerifyOtpBottomSheet>().requireView()
        verify.findViewById<EditText>(R.id.et_verify_otp).setText(server.lastOtp("9123456780"))
        verify.findViewById<Button>(R.id.btn_verify_otp).performClick()
        activity.awaitFragment<SetPasswordBottomSheet>()
    }

    @Test
    fun verifySheetClosedWhileItsKeyIsFetchedSendsNoOtp() {
        val sheet = VerifyOtpBottomSheet("9123456780", "MobileNumber", null, false, false)
        sheet.showNow(activity.supportFragmentManager, "verify")
        // Clears the status so the wait below is met only once a later call sets it to S101.
        ApiConfig.statusCode = ""
        sheet.requireView().findViewById<TextView>(R.id.txt_resend).performClick()
        sheet.dismiss()
        // Removes the sheet at once, before the call started by the resend click can finish.
        activity.supportFragmentManager.executePendingTransactions()
        idleUntil { ApiConfig.statusCode == "S101" }
        // A few short sleeps and drains give late callbacks time to run, so that a send issued
        // after the dismissal would show up in lastOtp.
        repeat(3) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertNull(server.lastOtp("9123456780"))
    }

    @Test
    fun anOptedOutLoginIsNotTheAnalyticsUserId() {
        AppPreferences().putString(activity, "sensitiveInfo", "no")
        val sheet = VerifyOtpBottomSheet("9123456780", "MobileNumber", null, false, false)
        sheet.showNow(activity.supportFragmentManager, "verify")
        // Verify is clicked with no OTP typed, and the verify_otp event is still expected;
        // setUserId must never be called while sensitiveInfo is "no".
        withMockAnalytics { analytics ->
            sheet.requireView().findViewById<Button>(R.id.btn_verify_otp).performClick()
            verify(analytics).logEvent(eq("verify_otp"), any())
            verify(analytics, never()).setUserId(anyString())
        }
    }
}

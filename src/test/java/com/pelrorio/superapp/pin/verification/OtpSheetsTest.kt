package com.pelrorio.superapp.pin.verification

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import backend.BackendServer
import com.pelrorio.superapp.R
import com.pelrorio.superapp.awaitFragment
import com.pelrorio.superapp.idleUntil
import com.pelrorio.superapp.latestDialogMessage
import com.pelrorio.superapp.startBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OtpSheetsTest {
    private lateinit var server: BackendServer
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        server = startBackend()
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    private fun openSendSheet(): Button {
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
        shadowOf(connectivity).setActiveNetworkInfo(null)
        openSendSheet().performClick()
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
        assertFalse(resend.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertFalse(resend.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(resend.isEnabled)

        verify.performClick()
        assertEquals(activity.getString(R.string.please_enter_valid_otp1), latestDialogMessage())

        val wrong = if (server.lastOtp("9123456780") == "000000") "111111" else "000000"
        otp.setText(wrong)
        repeat(2) { attempt ->
            verify.performClick()
            idleUntil { sheet.getOtpAttempts() == attempt + 1 }
            assertEquals(activity.getString(R.string.wrong_otp), latestDialogMessage())
        }
        verify.performClick()
        idleUntil { !sheet.isAdded }
    }
}

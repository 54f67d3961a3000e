/*
 * Robolectric tests that drive LoginActivity against a backend server started in-process before
 * each test and stopped after it. They read results from started intents and AppPreferences. The
 * first test checks the opening screen before and after a login is stored on the server, and the
 * second walks through the number, send-OTP and verify-OTP steps.
 */
package com.pelrorio.superapp.modules.register_login.activity

import android.widget.Button
import android.widget.EditText
import backend.BackendServer
import com.pelrorio.superapp.R
import com.pelrorio.superapp.activities.enterpin.EnterPinActivity
import com.pelrorio.superapp.awaitFragment
import com.pelrorio.superapp.idleUntil
import com.pelrorio.superapp.pin.verification.SendOtpBottomSheet
import com.pelrorio.superapp.pin.verification.VerifyOtpBottomSheet
import com.pelrorio.superapp.startBackend
import com.pelrorio.superapp.storeLogin
import com.pelrorio.superapp.utils.AppPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = startBackend()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun startShowsTheLoginFormAndSendsAReturningUserToThePinScreen() {
        val first = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertNotNull(first.findViewById<EditText>(R.id.editMobile))
        // nextStartedActivity consumes the intent, so null here means the first start launched no
        // other screen.
        assertNull(shadowOf(first).nextStartedActivity)

        // Once a login is stored on the server, a fresh LoginActivity is expected to skip the form
        // and start EnterPinActivity.
        server.storeLogin("9876543210")
        val returning = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(EnterPinActivity::class.java.name, shadowOf(returning).nextStartedActivity.component!!.className)
    }

    @Test
    fun knownUserOnANewDeviceLogsInWithTheOtpThatTheServerSent() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.editMobile).setText("9876543210")
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        activity.awaitFragment<SendOtpBottomSheet>().requireView().findViewById<Button>(R.id.sendOtpButton).performClick()

        val verify = activity.awaitFragment<VerifyOtpBottomSheet>().requireView()
        // lastOtp is read after the send click, so it gives the code from the latest send for this
        // number.
        verify.findViewById<EditText>(R.id.et_verify_otp).setText(server.lastOtp("9876543210"))
        verify.findViewById<Button>(R.id.btn_verify_otp).performClick()

        // peek leaves the intent in place, so the wait does not use up the intent that the next
        // line asserts on.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(EnterPinActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("9876543210", AppPreferences().getString(activity, "mobile"))
        // The logged-in flag is kept as the string "true", not as a boolean.
        assertEquals("true", AppPreferences().getString(activity, "IS_LOGGED_IN"))
    }
}

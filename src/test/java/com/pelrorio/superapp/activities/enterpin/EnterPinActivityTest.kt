/*
 * Drives EnterPinActivity against a local backend that is started before each test and stopped
 * after it, with a shadow that makes every biometric prompt succeed. The open helper stores a
 * login for a mobile number on the server, builds the screen and waits for ApiConfig.sessionId, so
 * each test begins after start-up has talked to the backend. roleAfterLogin chains open, submit
 * and the wait for MainActivity, then reads the stored ROLE. Several tests edit server.state
 * between calls to shape what the backend answers next.
 */
package com.pelrorio.superapp.activities.enterpin

import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.widget.TextView
import backend.BackendServer
import com.google.gson.JsonObject
import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.basemodule.filter.model.user.TerminalRoleModel
import com.pelrorio.basemodule.filter.model.user.UserAccessModel
import com.pelrorio.superapp.R
import com.pelrorio.superapp.auth.login.viewmodel.SendOtpViewModel
import com.pelrorio.superapp.await
import com.pelrorio.superapp.awaitFragment
import com.pelrorio.superapp.base.BaseActivity
import com.pelrorio.superapp.fragments.user_access.EditUserActivity
import com.pelrorio.superapp.idleUntil
import com.pelrorio.superapp.latestDialogMessage
import com.pelrorio.superapp.modules.home.MainActivity
import com.pelrorio.superapp.modules.register_login.activity.LoginActivity
import com.pelrorio.superapp.pin.verification.VerifyOtpBottomSheet
import com.pelrorio.superapp.startBackend
import com.pelrorio.superapp.storeLogin
import com.pelrorio.superapp.utils.AppPreferences
import com.pelrorio.superapp.utils.Constants
import com.pelrorio.superapp.withMockAnalytics
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.util.concurrent.Executor

/** The user's fingerprint, as a device would read it: always accepted. */
@Implements(BiometricPrompt::class)
class AcceptingBiometricPrompt {
    /**
     * Shows nothing and calls onAuthenticationSucceeded at once on the calling thread, without
     * using the executor or the cancel signal; the result object is built through
     * ReflectionHelpers.callConstructor with a null CryptoObject.
     */
    @Implementation
    protected fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult::class.java,
            ClassParameter.from(BiometricPrompt.CryptoObject::class.java, null), ClassParameter.from(Int::class.java, 2)))
    }
}

/**
 * The shadow is set for the whole class, so any test that reaches a biometric prompt gets an
 * immediate success.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AcceptingBiometricPrompt::class])
class EnterPinActivityTest {
    private lateinit var server: BackendServer
    /**
     * Tests read values through the application context that the activity wrote, so this store is
     * expected to be shared across contexts.
     */
    private val preferences = AppPreferences()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = startBackend()
    }

    @After
    fun tearDown() = server.stop()

    /** The PIN screen of a stored login, once the backend has validated it. */
    private fun open(mobile: String): EnterPinActivity {
        // The login must be on the server before the activity is built, because the wait below
        // depends on what the activity does as it starts.
        server.storeLogin(mobile)
        val activity = Robolectric.buildActivity(EnterPinActivity::class.java).setup().get()
        // ApiConfig.sessionId is global state; it becoming non-null is taken as the sign that the
        // start-up exchange finished.
        idleUntil { ApiConfig.sessionId != null }
        return activity
    }

    /**
     * Takes the same path a user does: the PIN goes into the field, then the login button is
     * pressed.
     */
    private fun EnterPinActivity.submit(pin: String) {
        binding.mpinEdit.setText(pin)
        binding.loginBtn.performClick()
    }

    private fun roleAfterLogin(mobile: String, pin: String): String? {
        val activity = open(mobile)
        activity.submit(pin)
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it
        // with nextStartedActivity.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Read only after navigation has been seen, so the login's write has already happened.
        return preferences.getString(activity, "ROLE")
    }

    @Test
    fun pinLoginStoresTheRoleAndOpensTheMainScreen() {
        assertEquals("owner", roleAfterLogin("9876543210", "1234"))
    }

    @Test
    fun aSecondLoginWithFewerTerminalsStoresTheRemainingOne() {
        roleAfterLogin("9123456780", "4321")
        assertEquals("", preferences.getString(app, "tID"))
        // Edits the backend's live state, so the next login is answered with only T1003 left and
        // that terminal is stored as tID.
        val roles = server.state.getAsJsonObject("users").getAsJsonObject("9123456780").getAsJsonObject("roles")
        roles.remove("T1001")
        roles.remove("T1002")
        roleAfterLogin("9123456780", "4321")
        assertEquals("T1003", preferences.getString(app, "tID"))
    }

    @Test
    fun afterAPinLoginTheShareTextNamesTheMerchant() {
        roleAfterLogin("9876543210", "1234")
        // Built by hand, the way the user list passes a user to EditUserActivity.
        val model = UserAccessModel().apply {
            mobile = "9123456780"
            tidList = listOf(TerminalRoleModel().apply { tid = "T1003"; roleName = "cashier"; roleStatus = "Active" })
        }
        val activity = Robolectric.buildActivity(EditUserActivity::class.java,
            Intent(app, EditUserActivity::class.java).putExtra(Constants.EXTRA_USER_MODEL, model)).setup().get()
        // The share text sits inside the chooser's wrapped EXTRA_INTENT and must begin with the
        // merchant name that the earlier PIN login stored.
        activity.binding.includeToolbar.imageShare.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("Sunrise Stores has given you access"))
    }

    @Test
    fun wrongOrShortPinShowsItsMessage() {
        val activity = open("9876543210")
        // A wrong four-digit PIN needs the backend's answer, so its message is waited for.
        activity.submit("1111")
        idleUntil { latestDialogMessage() == activity.getString(R.string.wrong_mpin) }
        // A two-digit PIN is checked at once with no wait, which shows it is rejected before any
        // call.
        activity.submit("12")
        assertEquals(activity.getString(R.string.enter_your_mpin), latestDialogMessage())
    }

    @Test
    fun roleFollowsTheTerminalsRoles() {
        // Each case pairs the roles on the user's terminals with the role the login should store:
        // owner outranks manager2, manager1 and manager2 each outrank cashier, and equal roles
        // give that role. manager1 and manager2 are never compared.
        val cases = listOf(
            listOf("manager1") to "manager1",
            listOf("manager2") to "manager2",
            listOf("cashier", "manager1") to "manager1",
            listOf("manager2", "owner") to "owner",
            listOf("cashier", "manager2") to "manager2",
            listOf("cashier", "cashier") to "cashier",
            listOf("manager2", "manager2") to "manager2")
        for ((terminalRoles, expected) in cases) {
            val roles = JsonObject()
            // Terminals are named by position (T1001, T1002, ...), and add replaces the whole
            // roles object, so no terminal from an earlier case survives.
            terminalRoles.forEachIndexed { i, role ->
                roles.add("T100${i + 1}", JsonObject().apply {
                    addProperty("roleName", role)
                    addProperty("roleStatus", "Active")
                })
            }
            server.state.getAsJsonObject("users").getAsJsonObject("9123456780").add("roles", roles)
            // The role list is the failure message, so a failing case names itself.
            assertEquals(terminalRoles.toString(), expected, roleAfterLogin("9123456780", "4321"))
        }
    }

    @Test
    fun forgotPinOpensTheOtpSheet() {
        val activity = open("9876543210")
        activity.binding.txtForgotPin.performClick()
        activity.awaitFragment<VerifyOtpBottomSheet>()
    }

    @Test
    fun enablingFingerprintTurnsTheFlagOnOnceThePinIsVerified() {
        val activity = open("9876543210")
        // Ticking the toggle relabels the login button to the verify text before any PIN is sent;
        // the flag is then expected to become the string "true" once a correct PIN is sent.
        activity.binding.fingerPrintToggle.isChecked = true
        assertEquals(activity.getString(R.string.verify), activity.binding.loginBtn.text)
        activity.submit("1234")
        idleUntil { preferences.getString(activity, "IS_FINGERPRINT_ENABLED") == "true" }
    }

    @Test
    fun dueUpdateShowsItsDialogAndNotNowHidesItForTheDay() {
        // A latest version of 9.9 is set on the server so that the update dialog appears at
        // start-up.
        server.state.getAsJsonObject("appUpdate").addProperty("latestVersion", "9.9")
        open("9876543210")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.your_update_is_here),
            dialog.findViewById<TextView>(R.id.updateTv1).text.toString())
        // After "not now" (tv_cancel), a second open shows no new dialog, so the latest dialog is
        // still the same instance.
        dialog.findViewById<TextView>(R.id.tv_cancel).performClick()
        open("9876543210")
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun aForcedUpdateIsAskedForAgainAfterItsOk() {
        server.state.getAsJsonObject("appUpdate").addProperty("latestVersion", "9.9")
        // With updateType set to force, tv_Ok does not hold back the prompt: the next open builds
        // a new dialog with the required-update text.
        server.state.getAsJsonObject("appUpdate").addProperty("updateType", "force")
        open("9876543210")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.update_required), dialog.findViewById<TextView>(R.id.updateTv1).text.toString())
        dialog.findViewById<TextView>(R.id.tv_Ok).performClick()
        open("9876543210")
        assertNotSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals(app.getString(R.string.update_required),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.updateTv1).text.toString())
    }

    @Test
    fun anOptedOutLoginIsNotTheAnalyticsUserId() {
        val activity = open("9876543210")
        // With sensitiveInfo set to "no", switching account must still log its tap event but must
        // never set a user id.
        preferences.putString(activity, "sensitiveInfo", "no")
        withMockAnalytics { analytics ->
            activity.binding.btnSwitchAcc.performClick()
            verify(analytics).logEvent(eq("tap_switch_account"), any())
            verify(analytics, never()).setUserId(anyString())
        }
    }

    @Test
    fun updateDownloadSavesThePackageThatTheBackendNames() {
        val activity = open("9876543210")
        // The URL comes from the backend's answer for version 2.0.2 and goes to downloadApk after
        // the progress view is shown. The next started activity is the sign that the file is
        // written, and update.apk in the cache dir must then match the server's stub byte for
        // byte.
        val answer = SendOtpViewModel().fetchApkUrl(activity, "2.0.2").await()
        BaseActivity.showDownloadProgress(activity)
        activity.downloadApk(JSONObject(answer).getString("apkUrl"))
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertArrayEquals(File("stubs/server/app.apk").readBytes(), File(activity.cacheDir, "update.apk").readBytes())
    }

    @Test
    fun switchAccountKeepsOnlyTheLanguageAndReturnsToLogin() {
        val activity = open("9876543210")
        // Set just before switching, so the test shows this one value survives while mobile is
        // cleared.
        preferences.putString(activity, "language", "hi")
        activity.binding.btnSwitchAcc.performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_Ok).performClick()
        assertEquals("", preferences.getString(activity, "mobile"))
        assertEquals("hi", preferences.getString(activity, "language"))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun eyeTogglesThePinMask() {
        val activity = open("9876543210")
        activity.binding.imgEye.performClick()
        // mMask is read from the PIN view by reflection: the first tap empties it, and the second
        // is expected to bring a mask back.
        assertEquals("", ReflectionHelpers.getField<String>(activity.binding.mpinEdit, "mMask"))
        activity.binding.imgEye.performClick()
        assertNotSame("", ReflectionHelpers.getField<String>(activity.binding.mpinEdit, "mMask"))
    }
}

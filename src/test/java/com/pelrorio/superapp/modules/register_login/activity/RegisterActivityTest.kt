/*
 * Robolectric tests of RegisterActivity against an in-process backend. They cover input checks
 * shown as dialogs, the OTP and MPIN flow for a new number, the public key fetched at start and
 * after a permission prompt, and recovery from a failed submit. ApiConfig.publicKey is shared
 * state: setUp waits for it to be filled, and tests that need a fresh fetch clear it first.
 */
package com.pelrorio.superapp.modules.register_login.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import backend.BackendServer
import com.karumi.dexter.DexterActivity
import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.superapp.R
import com.pelrorio.superapp.activities.enterpin.EnterPinActivity
import com.pelrorio.superapp.awaitFragment
import com.pelrorio.superapp.idleUntil
import com.pelrorio.superapp.latestDialogMessage
import com.pelrorio.superapp.pin.verification.SetPasswordBottomSheet
import com.pelrorio.superapp.pin.verification.VerifyOtpBottomSheet
import com.pelrorio.superapp.startBackend
import com.pelrorio.superapp.utils.AppPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    private lateinit var server: BackendServer
    private lateinit var activity: RegisterActivity

    /**
     * These are granted in setUp so the activity starts without a prompt;
     * permissionsGrantedAtThePromptFetchTheKey denies the same three to force the prompt.
     */
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Before
    fun setUp() {
        server = startBackend()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // Waits for the activity's start-up key fetch, so each test begins with a key in
        // ApiConfig.
        idleUntil { ApiConfig.publicKey != null }
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Fills in the number and the terms box, then submits; callers read the outcome afterwards
     * from dialogs, sheets or started intents.
     */
    private fun register(mobile: String, acceptTerms: Boolean) {
        activity.findViewById<EditText>(R.id.editTextNumber).setText(mobile)
        activity.findViewById<CheckBox>(R.id.checkboxTerms).isChecked = acceptTerms
        activity.findViewById<Button>(R.id.registerBtn).performClick()
    }

    @Test
    fun invalidInputShowsItsMessage() {
        register("", true)
        assertEquals(activity.getString(R.string.enter_mobile_here), latestDialogMessage())
        // A ten-digit number starting with 5 fails the number check, while 9000000001 below passes
        // it and fails only on the unticked terms.
        register("5876543210", true)
        assertEquals(activity.getString(R.string.enter_valid_mobile), latestDialogMessage())
        register("9000000001", false)
        assertEquals(activity.getString(R.string.accept_terms), latestDialogMessage())
    }

    @Test
    fun newNumberSetsItsMpinAfterTheOtpAndOpensThePinScreen() {
        register("9000000001", true)
        val verify = activity.awaitFragment<VerifyOtpBottomSheet>().requireView()
        verify.findViewById<EditText>(R.id.et_verify_otp).setText(server.lastOtp("9000000001"))
        verify.findViewById<Button>(R.id.btn_verify_otp).performClick()

        // Registration opens the verify sheet directly, with no send sheet, and a verified new
        // number then gets the set-MPIN sheet.
        val setPin = activity.awaitFragment<SetPasswordBottomSheet>().requireView()
        setPin.findViewById<EditText>(R.id.et_new_mpin).setText("2468")
        setPin.findViewById<Button>(R.id.btn_set_mpin).performClick()

        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(EnterPinActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("9000000001", AppPreferences().getString(activity, "mobile"))
        // Reads the server's in-memory user record directly, confirming the MPIN reached the
        // backend and not only local storage.
        assertEquals("2468", server.state.getAsJsonObject("users").getAsJsonObject("9000000001").get("mpin").asString)
    }

    @Test
    fun theKeyFetchedAtTheStartShowsNoMessage() {
        // Drains the main looper so that any dialog from the start-up fetch would already be
        // showing.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(latestDialogMessage())
    }

    @Test
    fun permissionsGrantedAtThePromptFetchTheKey() {
        // Clears the key that setUp fetched, so the wait at the end is met only by a key set
        // during this test.
        ApiConfig.publicKey = null
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*permissions)
        val first = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // Dexter asks for permissions through its own DexterActivity, which is built here from the
        // intent the register screen started.
        val prompt = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(first).nextStartedActivity).setup().get()
        val request = shadowOf(prompt).lastRequestedPermission
        // The shadow application answers later permission checks, so it is switched to granted to
        // agree with the result delivered next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idleUntil { ApiConfig.publicKey != null }
    }

    @Test
    fun aFailedSubmitLeavesRegisterOpenForAnotherTry() {
        ApiConfig.publicKey = null
        // With the key cleared and the server stopped, the submit cannot complete; the wait
        // expects the button to be enabled again afterwards.
        server.stop()
        register("9000000001", true)
        idleUntil { activity.findViewById<Button>(R.id.registerBtn).isEnabled }
    }
}

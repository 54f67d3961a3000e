/*
 * Collects screen helpers for alerts and toasts, the keyboard, JSON and network checks,
 * biometrics, masking, the device id and the return to login. Most are companion functions marked
 * @JvmStatic for Java callers; only authenticateWithBiometric needs an instance. Each group of
 * same-purpose variants forwards to one implementation, so the variants behave alike.
 * showSessionExpired chains several helpers: it clears the session in ApiConfig and
 * AppPreferences, shows a toast, then calls navigateToLogin.
 */
package com.pelrorio.superapp.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.CancellationSignal
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.location.LocationManagerCompat
import androidx.fragment.app.FragmentActivity
import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.superapp.R
import com.pelrorio.superapp.modules.register_login.activity.LoginActivity
import org.json.JSONException
import org.json.JSONObject

class AppUtils {

    /** Asks for the user's fingerprint (or other biometric) and reports the outcome. */
    fun authenticateWithBiometric(activity: FragmentActivity, callback: ConfirmationCallback) {
        // mainExecutor delivers the cancel button's and the prompt's callbacks on the main thread,
        // so the callback may touch views.
        val executor = activity.mainExecutor
        // The cancel button reports onFailure, just as an error does.
        BiometricPrompt.Builder(activity)
            .setTitle(activity.getString(R.string.app_name))
            .setNegativeButton(activity.getString(android.R.string.cancel), executor) { _, _ ->
                callback.onFailure()
            }
            .build()
            .authenticate(CancellationSignal(), executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        callback.onSuccess()
                    }

                    // Errors, including cancellation, report onFailure. A single unrecognised
                    // attempt calls onAuthenticationFailed, which is not overridden, so the prompt
                    // stays open and nothing is reported.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        callback.onFailure()
                    }
                })
    }

    companion object {
        /**
         * These are the values that getBiometricStatus returns.
         */
        const val BIOMETRIC_AVAILABLE = 1
        const val BIOMETRIC_UNAVAILABLE = 2
        const val BIOMETRIC_NOT_ENROLLED = 3

        @JvmStatic
        fun showAlert(context: Context?, title: String, message: String?) {
            // A null context shows nothing.
            if (context == null) return
            // The OK button has no listener of its own; pressing it only closes the dialog.
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        /**
         * showDialog, showAlertDialog and the three-argument showMessage all forward to showAlert,
         * because Activity and FragmentActivity are Contexts.
         */
        @JvmStatic
        fun showDialog(activity: Activity?, title: String, message: String?) =
            showAlert(activity, title, message)

        @JvmStatic
        fun showAlertDialog(activity: FragmentActivity?, title: String, message: String?) =
            showAlert(activity, title, message)

        @JvmStatic
        fun showMessage(activity: Activity, title: String, message: String) =
            showAlert(activity, title, message)

        /**
         * Unlike the three-argument form, this one shows a toast; a null message appears as
         * "null".
         */
        @JvmStatic
        fun showMessage(context: Context?, message: String?) = showToast(context, message.toString())

        @JvmStatic
        fun showToast(context: Context?, message: String) {
            if (context == null) return
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun hideKeyboard(view: View?) {
            if (view == null) return
            // Uses the view's window token to hide the keyboard; flags 0 hides it however it was
            // shown.
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        /** True when the text is a JSON object. */
        @JvmStatic
        fun isJson(text: String?): Boolean {
            if (text == null) return false
            // Only a JSON object counts: "[1,2]", "" and plain text all throw JSONException and
            // give false.
            return try {
                JSONObject(text)
                true
            } catch (e: JSONException) {
                false
            }
        }

        /**
         * isValidJson, isValidResponse and isValidJsonResponse are the same check under other
         * names.
         */
        @JvmStatic
        fun isValidJson(text: String?): Boolean = isJson(text)

        @JvmStatic
        fun isValidResponse(text: String?): Boolean = isJson(text)

        @JvmStatic
        fun isValidJsonResponse(text: String?): Boolean = isJson(text)

        @JvmStatic
        fun isNetworkAvailable(context: Context?): Boolean {
            // True only when an active network reports itself connected; a null context or a
            // missing service gives false.
            val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            return manager?.activeNetworkInfo?.isConnected == true
        }

        @JvmStatic
        fun isNetworkConnected(context: Context): Boolean = isNetworkAvailable(context)

        @JvmStatic
        fun isLocationEnabled(context: Context): Boolean =
            LocationManagerCompat.isLocationEnabled(
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            )

        /** BIOMETRIC_AVAILABLE, BIOMETRIC_UNAVAILABLE or BIOMETRIC_NOT_ENROLLED. */
        @JvmStatic
        fun getBiometricStatus(context: Context): Int {
            // If getSystemService returns null, the when below sees null and falls to
            // BIOMETRIC_UNAVAILABLE.
            val manager = context.getSystemService(BiometricManager::class.java)
            // BIOMETRIC_WEAK accepts weak biometrics as well as strong ones. Any answer besides
            // success or none enrolled, such as missing hardware, counts as unavailable.
            return when (manager?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
                BiometricManager.BIOMETRIC_SUCCESS -> BIOMETRIC_AVAILABLE
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> BIOMETRIC_NOT_ENROLLED
                else -> BIOMETRIC_UNAVAILABLE
            }
        }

        /** Shows only the last four digits, for example "XXXXXX3210". */
        @JvmStatic
        fun maskMobile(mobile: String?): String {
            if (mobile == null) return ""
            // For example, "9876543210" has 10 characters and gives 6 Xs plus "3210". A number of
            // four or fewer characters comes back unchanged, because maxOf keeps the count at 0.
            return "X".repeat(maxOf(0, mobile.length - 4)) + mobile.takeLast(4)
        }

        /** Opens the login screen, as the only screen of the task, with the login id filled in. */
        @JvmStatic
        fun navigateToLogin(activity: Activity?, loginId: String?, loginType: String?) {
            if (activity == null) return
            // NEW_TASK with CLEAR_TASK empties the task first, so Back cannot return to earlier
            // screens.
            activity.startActivity(Intent(activity, LoginActivity::class.java)
                .putExtra(LoginActivity.EXTRA_LOGIN_ID, loginId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            activity.finish()
        }

        /** Tells the user that the session has ended, ends it, and returns to the login screen. */
        @JvmStatic
        fun showSessionExpired(activity: Activity?) {
            if (activity == null) return
            // Ends the session both in memory and in storage; the stored value becomes "" rather
            // than being removed.
            ApiConfig.sessionId = null
            AppPreferences().putString(activity, "sessionId", "")
            showToast(activity, activity.getString(R.string.session_expired))
            // Passes no login id, so the login field opens empty.
            navigateToLogin(activity, null, null)
        }

        /** The id that the backend knows this device by. */
        @JvmStatic
        fun getDeviceId(context: Context?): String =
            context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) } ?: ""

        /** Disables the view for a second, so a quick second tap is not taken. */
        @JvmStatic
        fun preventDoubleClick(view: View?) {
            if (view == null) return
            // For example, a second tap 300 ms later lands on a disabled view and is ignored; the
            // posted runnable turns the view back on after 1000 ms.
            view.isEnabled = false
            view.postDelayed({ view.isEnabled = true }, 1000)
        }
    }
}

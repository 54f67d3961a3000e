package com.pelrorio.superapp

import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import backend.BackendServer
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.provider.FirebaseInitProvider
import com.google.gson.JsonArray
import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.superapp.utils.AppPreferences
import com.pelrorio.superapp.utils.AppUtils
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Idles the main looper until the condition holds, for up to about 5 s. */
fun idleUntil(condition: () -> Boolean) {
    // 500 rounds of idle, check and a 10 ms sleep give about 5 s; a condition already true returns
    // without sleeping.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** The first value that the LiveData emits. */
fun <T> LiveData<T>.await(): T {
    val values = ArrayList<T>()
    val observer = Observer<T> { values.add(it) }
    observeForever(observer)
    // Only the first value counts; later ones emitted during the same idles are dropped.
    idleUntil { values.isNotEmpty() }
    removeObserver(observer)
    return values[0]
}

/**
 * Starts the backend stand-in on a free port and points the app at it, with no key or session.
 * It also creates the manifest's Firebase init provider, as the platform does when the app starts.
 */
fun startBackend(): BackendServer {
    // The provider initializes the default FirebaseApp; running it again where one already exists
    // would initialize it twice.
    if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.pelrorio.superapp.firebaseinitprovider")
    }
    val server = BackendServer.start()
    ApiConfig.baseUrl = server.url()
    // ApiConfig keeps its values between tests, so the key and session are cleared each time.
    ApiConfig.publicKey = null
    ApiConfig.sessionId = null
    return server
}

/** The first fragment of type T that the activity shows, once it is there. */
inline fun <reified T : Fragment> FragmentActivity.awaitFragment(): T {
    idleUntil { supportFragmentManager.fragments.any { it is T } }
    return supportFragmentManager.fragments.first { it is T } as T
}

/** The message of the dialog shown last. */
fun latestDialogMessage(): String? =
    ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/** Stores a finished mobile login on a device that the backend already knows, as after an OTP. */
fun BackendServer.storeLogin(mobile: String) {
    val context = RuntimeEnvironment.getApplication()
    // The backend must already know the mobile; for an unknown one getAsJsonObject answers null
    // and this throws.
    state.getAsJsonObject("users").getAsJsonObject(mobile)
        .add("devices", JsonArray().apply { add(AppUtils.getDeviceId(context)) })
    val preferences = AppPreferences()
    preferences.putString(context, "mobile", mobile)
    preferences.putString(context, "LOGIN_TYPE", "MobileNumber")
    preferences.putString(context, "IS_LOGGED_IN", "true")
}

/** Runs the block while FirebaseAnalytics.getInstance answers a mock, which the block gets. */
fun withMockAnalytics(block: (FirebaseAnalytics) -> Unit) {
    val analytics = mock(FirebaseAnalytics::class.java)
    // The static mock lasts only inside use; once it closes, getInstance answers the real instance
    // again.
    mockStatic(FirebaseAnalytics::class.java).use {
        it.`when`<FirebaseAnalytics> { FirebaseAnalytics.getInstance(any()) }.thenReturn(analytics)
        block(analytics)
    }
}

package com.pelrorio.superapp

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import backend.BackendServer
import com.pelrorio.apicaller.config.ApiConfig
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until the condition holds, for up to about 5 s. */
fun idleUntil(condition: () -> Boolean) {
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
    idleUntil { values.isNotEmpty() }
    removeObserver(observer)
    return values[0]
}

/** Starts the backend stand-in on a free port and points the app at it, with no key or session. */
fun startBackend(): BackendServer {
    val server = BackendServer.start()
    ApiConfig.baseUrl = server.url()
    ApiConfig.publicKey = null
    ApiConfig.sessionId = null
    return server
}

/*
 * Checks how ApiClient reports two backend refusals against the local backend that startBackend
 * starts: an unknown session id, and a public key that the server has rotated away from.
 */
package com.pelrorio.apicaller

import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.superapp.await
import com.pelrorio.superapp.base.PublicKeyViewModel
import com.pelrorio.superapp.startBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {

    @Test
    fun staleKeyAndUnknownSessionAreReported() {
        val server = startBackend()
        val context = RuntimeEnvironment.getApplication()
        val keys = PublicKeyViewModel().apply { initialize(context) }
        // The key must be fetched before posting, because startBackend leaves ApiConfig with no
        // public key.
        keys.fetchKey(context).await()

        ApiConfig.sessionId = "unknown"
        assertEquals("SessionExpired", ApiClient.post("checkStatus", JSONObject()).await())

        // After the rotation the key fetched above is stale, so the client answers E105 and clears
        // it from ApiConfig.
        server.rotateKey()
        assertEquals("E105", ApiClient.post("checkStatus", JSONObject()).await())
        assertNull(ApiConfig.publicKey)
        server.stop()
    }
}

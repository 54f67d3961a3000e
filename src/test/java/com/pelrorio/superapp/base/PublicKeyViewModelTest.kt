/*
 * Checks both outcomes of PublicKeyViewModel against a local backend. While the backend runs,
 * fetchKey gives ApiConfig.keyFetchedResponse and leaves a public key in ApiConfig; once it is
 * stopped, fetchPublicKey gives "Connection error". initialize runs first with the application
 * context.
 */
package com.pelrorio.superapp.base

import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.superapp.await
import com.pelrorio.superapp.startBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PublicKeyViewModelTest {

    @Test
    fun fetchesTheKeyOrReportsTheConnectionError() {
        val server = startBackend()
        val context = RuntimeEnvironment.getApplication()
        val model = PublicKeyViewModel()
        model.initialize(context)

        assertEquals(ApiConfig.keyFetchedResponse, model.fetchKey(context).await())
        assertNotNull(ApiConfig.publicKey)

        // The same model is reused, so the only change between the two calls is that the server is
        // gone.
        server.stop()
        assertEquals("Connection error", model.fetchPublicKey(context).await())
    }
}

package com.pelrorio.apicaller.config

/**
 * Settings and state shared by every call to the backend.
 */
object ApiConfig {

    /** Where the backend answers. Runs and tests point it at this machine. */
    @JvmStatic
    var baseUrl: String = System.getProperty("api.baseUrl", "http://localhost:8080/")

    /** The backend's current public key, sent with each request; null until fetched. */
    @JvmStatic
    var publicKey: String? = null

    /** Same as publicKey. */
    @JvmStatic
    val token: String?
        get() = publicKey

    /**
     * Sent as the sessionId header whenever it is not null.
     */
    @JvmStatic
    var sessionId: String? = null

    /** The status code of the last answer. */
    @JvmStatic
    var statusCode: String = "0"

    /** What a successful key fetch emits. */
    const val keyFetchedResponse = "KeyFetched"
    /**
     * All of these hold the same value as keyFetchedResponse, so comparing with any of them is one
     * check.
     */
    const val publicKeyTag = keyFetchedResponse
    const val publicKeyResponse = keyFetchedResponse
    const val publicKeyStatus = keyFetchedResponse
    const val successResponse = keyFetchedResponse
}

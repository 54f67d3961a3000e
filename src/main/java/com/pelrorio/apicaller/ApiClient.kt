package com.pelrorio.apicaller

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.pelrorio.apicaller.config.ApiConfig
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Posts requests to the backend as JSON, each on a background thread, and hands the answer on
 * through a LiveData: the server's JSON, "E105" when the server no longer knows the public key,
 * "SessionExpired" when it no longer knows the session, or CONNECTION_ERROR when it cannot be
 * reached.
 */
object ApiClient {
    const val KEY_EXPIRED = "E105"
    const val SESSION_EXPIRED = "SessionExpired"
    const val CONNECTION_ERROR = "E102"

    @JvmStatic
    var retryCount: String = "0"

    /**
     * A cached pool starts a thread when none is idle, so a slow call does not hold up the others.
     */
    private val executor = Executors.newCachedThreadPool()

    @JvmStatic
    fun post(path: String, body: JSONObject): LiveData<String> {
        val answer = MutableLiveData<String>()
        // postValue because the value is set on a pool thread; observers receive it on the main
        // thread.
        executor.execute { answer.postValue(call(path, body)) }
        return answer
    }

    private fun call(path: String, body: JSONObject): String {
        return try {
            val connection = URL(ApiConfig.baseUrl + path).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Each header is sent only once its value is known.
            ApiConfig.publicKey?.let { connection.setRequestProperty("publicKey", it) }
            ApiConfig.sessionId?.let { connection.setRequestProperty("sessionId", it) }
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Checked before reading the body because inputStream throws for error codes; any
            // other error code ends as CONNECTION_ERROR.
            if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return SESSION_EXPIRED
            }
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            ApiLogger.log("ApiClient", "$path: $text")
            // An answer that is not a JSON object throws here and also ends as CONNECTION_ERROR.
            ApiConfig.statusCode = JSONObject(text).optString("statusCode")
            if (ApiConfig.statusCode == KEY_EXPIRED) {
                // Later requests go without the publicKey header until a new key is stored.
                ApiConfig.publicKey = null
                KEY_EXPIRED
            } else text
        } catch (e: Exception) {
            ApiLogger.log("ApiClient", "$path: $e")
            CONNECTION_ERROR
        }
    }
}

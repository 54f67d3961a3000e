/*
 * Checks the network, posts an empty body to publicKey through ApiClient and turns the answer into
 * a status string, storing the key on success; setContext, attachContext and fetchPublicKey only
 * forward to initialize and fetchKey.
 */
package com.pelrorio.superapp.base

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.pelrorio.apicaller.ApiClient
import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.superapp.utils.AppUtils
import org.json.JSONObject

/**
 * Fetches the backend's public key into ApiConfig.publicKey. The LiveData it returns emits
 * ApiConfig.keyFetchedResponse once the key is there, or CONNECTION_ERROR or FAILED.
 */
class PublicKeyViewModel : ViewModel() {
    private var context: Context? = null

    fun initialize(context: Context?) {
        this.context = context?.applicationContext
    }

    fun setContext(context: Context?) = initialize(context)

    fun attachContext(context: Context?) = initialize(context)

    fun fetchKey(context: Context): LiveData<String> {
        // Uses the stored application context when initialize ran, else the argument; offline, it
        // returns a LiveData already holding CONNECTION_ERROR without calling the server.
        if (!AppUtils.isNetworkAvailable(this.context ?: context)) {
            return MutableLiveData(CONNECTION_ERROR)
        }
        // Transformations.map runs this only while the result is observed, so the key is stored
        // only once something observes it.
        return Transformations.map(ApiClient.post("publicKey", JSONObject())) { answer ->
            when {
                answer == ApiClient.CONNECTION_ERROR -> CONNECTION_ERROR
                AppUtils.isJson(answer) && JSONObject(answer).has("publicKey") -> {
                    ApiConfig.publicKey = JSONObject(answer).getString("publicKey")
                    ApiConfig.keyFetchedResponse
                }
                else -> FAILED
            }
        }
    }

    fun fetchPublicKey(context: Context): LiveData<String> = fetchKey(context)

    companion object {
        const val CONNECTION_ERROR = "Connection error"
        const val FAILED = "Something went wrong"
    }
}

package com.pelrorio.superapp.auth.login.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.pelrorio.apicaller.ApiClient
import com.pelrorio.superapp.utils.AppUtils
import org.json.JSONObject

/**
 * Sets the session user's MPIN or, with enableFingerprint, checks it and turns fingerprint login
 * on. Emits "true" on success, "E105", "SessionExpired", or the server's code.
 */
class SetPasswordViewModel : ViewModel() {
    private var context: Context? = null

    fun initialize(context: Context?) {
        this.context = context?.applicationContext
    }

    fun setPassword(context: Context?, authMode: String, pin: String, enableFingerprint: Boolean): LiveData<String> {
        // enableFingerprint goes as a JSON boolean, not as a string.
        val body = JSONObject().put("authMode", authMode).put("mpin", pin).put("enableFingerprint", enableFingerprint)
        return Transformations.map(ApiClient.post("setMpin", body)) { answer ->
            when {
                // Answers that AppUtils.isJson rejects pass through unchanged; ApiClient's own
                // codes are not JSON.
                !AppUtils.isJson(answer) -> answer
                // Example: {"statusCode":"S101"} gives "true", while {"statusCode":"E200"} gives
                // "E200".
                JSONObject(answer).optString("statusCode") == "S101" -> "true"
                else -> JSONObject(answer).optString("statusCode")
            }
        }
    }
}

package com.pelrorio.superapp.auth.otp.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.pelrorio.apicaller.ApiClient
import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.superapp.utils.AppUtils
import org.json.JSONObject

/**
 * Resends and verifies a login's OTP; a verified OTP opens the session that it answers with. A
 * failed call is handed on as its code.
 */
class VerifyOtpViewModel : ViewModel() {
    /**
     * Only the application context is kept, so this view model, which outlives its screen, never
     * holds an Activity.
     */
    private var context: Context? = null

    fun setContext(context: Context?) {
        this.context = context?.applicationContext
    }

    fun sendOtp(context: Context, loginId: String?): LiveData<String> =
        Transformations.map(ApiClient.post("resendOtp", JSONObject().put("loginId", loginId))) {
            // L101 and L102 come back as the whole answer; any other JSON answer shrinks to its
            // statusCode, and a non-JSON answer, such as a connection error, passes as it is.
            codeUnless(it, "L101", "L102")
        }

    fun verifyOtp(context: Context, loginId: String?, otp: String): LiveData<String> {
        // The device id goes with every verify request.
        val body = JSONObject().put("loginId", loginId).put("otp", otp).put("deviceId", AppUtils.getDeviceId(context))
        return Transformations.map(ApiClient.post("verifyOtp", body)) { answer ->
            if (AppUtils.isJson(answer) && JSONObject(answer).optString("statusCode") == "S101") {
                // The session id is stored inside the map, so it is set before any observer sees
                // the S101 answer.
                ApiConfig.sessionId = JSONObject(answer).optString("sessionId")
            }
            codeUnless(answer, "S101")
        }
    }

    /** The answer itself when it is not JSON or its code is one of [passed], else its code. */
    private fun codeUnless(answer: String, vararg passed: String): String =
        if (!AppUtils.isJson(answer) || JSONObject(answer).optString("statusCode") in passed) answer
        else JSONObject(answer).optString("statusCode")
}

package com.pelrorio.superapp.activities.enterpin

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import com.pelrorio.apicaller.ApiClient
import org.json.JSONObject

/** The backend calls of the PIN screen. */
class EnterPinRepository private constructor() {

    fun authenticate(context: Context?, userId: String?, access: String?, imei: String?,
                     appVersion: String?, loginType: String?): LiveData<String?> =
        post("authenticate", JSONObject().put("loginId", userId).put("access", access)
            .put("deviceId", imei).put("version", appVersion).put("loginType", loginType))

    fun verifyPin(context: Context?, mPin: String?): LiveData<String?> =
        post("verifyPin", JSONObject().put("mpin", mPin))

    /** The PIN (or, with authMode "Touch", fingerprint) login of the session's user. */
    fun changePin(context: Context?, loginId: String?, authMode: String?, pin: String?,
                  fcmToken: String?, imei: String?): LiveData<String?> =
        post("pinLogin", JSONObject().put("loginId", loginId).put("authMode", authMode)
            .put("mpin", pin).put("fcmToken", fcmToken).put("imei", imei))

    /**
     * Posts an empty JSON object as the body.
     */
    fun checkStatus(context: Context?): LiveData<String?> = post("checkStatus", JSONObject())

    /** Sends the login an OTP so that it can set a new MPIN. */
    fun forgotPin(context: Context?, loginId: String?): LiveData<String> =
        ApiClient.post("forgotPin", JSONObject().put("loginId", loginId))

    /**
     * The map only widens the type to String? and leaves each value unchanged.
     */
    private fun post(path: String, body: JSONObject): LiveData<String?> =
        Transformations.map(ApiClient.post(path, body)) { it }

    companion object {
        /**
         * Returns a new repository on each call; the repository keeps no state.
         */
        @JvmStatic
        fun create(context: Context?) = EnterPinRepository()
    }
}

/*
 * Each method posts one JSON body through ApiClient and returns its LiveData. That LiveData later
 * receives the server's JSON or one of ApiClient's error codes.
 */
package com.pelrorio.superapp.auth.login.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.pelrorio.apicaller.ApiClient
import com.pelrorio.superapp.utils.AppUtils
import org.json.JSONObject

/** Validates a login on this device, sends it an OTP, and asks for the latest app package. */
class SendOtpViewModel : ViewModel() {
    private var context: Context? = null

    /**
     * Keeps only the application context. validateUser falls back on it for the device id when it
     * is called with a null context.
     */
    fun initialize(context: Context?) {
        this.context = context?.applicationContext
    }

    fun validateUser(context: Context?, loginId: String?, version: String?): LiveData<String> =
        ApiClient.post("validateUser", JSONObject().put("loginId", loginId).put("version", version)
            .put("deviceId", AppUtils.getDeviceId(context ?: this.context)))

    fun sendOtp(context: Context?, loginId: String?): LiveData<String> =
        ApiClient.post("sendOtp", JSONObject().put("loginId", loginId))

    fun fetchApkUrl(context: Context?, version: String): LiveData<String> =
        ApiClient.post("apkUrl", JSONObject().put("version", version))
}

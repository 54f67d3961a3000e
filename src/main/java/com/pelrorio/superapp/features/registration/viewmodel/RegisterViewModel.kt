/*
 * Holds the state for registering a mobile number and sends the request. initialize must run
 * before errorMessage is read, because only initialize sets that lateinit field. registerUser
 * posts loginId and version as JSON to the "register" endpoint and returns the LiveData that
 * ApiClient.post gives.
 */
package com.pelrorio.superapp.features.registration.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelrorio.apicaller.ApiClient
import com.pelrorio.superapp.modules.register_login.model.RegisterModel
import org.json.JSONObject

/** Registers a mobile number with the backend, which answers with an OTP sent or the login. */
class RegisterViewModel : ViewModel() {
    private var context: Context? = null
    var registerModelLiveData: MutableLiveData<RegisterModel>? = null
    lateinit var errorMessage: MutableLiveData<String>

    fun initialize(context: Context) {
        // Keeps the application context rather than the caller's, so the view model does not hold
        // on to an activity.
        this.context = context.applicationContext
        registerModelLiveData = MutableLiveData()
        errorMessage = MutableLiveData()
    }

    fun registerUser(context: Context, mobile: String, versionCode: String): LiveData<String> =
        ApiClient.post("register", JSONObject().put("loginId", mobile).put("version", versionCode))
}

/*
 * Holds the enter-PIN screen state and wraps EnterPinRepository calls. Each call passes the
 * repository's LiveData through a mapper, so the screen observes one string per response.
 * initRepository must run before authenticate, verifyPin, changePin, checkStatus or
 * requestForgotPin, since each dereferences repository with !!. onSubmit reads pin, sets
 * errorResId and publishes an EnterPinModel through enterPinModel. enterPinModel must have been
 * read at least once before onSubmit runs, so that its backing data exists.
 */
package com.pelrorio.superapp.activities.enterpin

import android.content.Context
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.pelrorio.superapp.R
import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.superapp.utils.AppLogger
import com.pelrorio.superapp.utils.AppUtils

class EnterPinViewModel : ViewModel() {

    private var repository: EnterPinRepository? = null
    /**
     * Holds a string resource id while the entered pin is invalid, and null once it is valid.
     */
    val errorResId = MutableLiveData<Int?>()

    // created lazily on first access of enterPinModel
    private var enterPinModelData: MutableLiveData<EnterPinModel>? = null

    /**
     * The getter creates the backing MutableLiveData on first read, and every later read returns
     * that same instance.
     */
    val enterPinModel: LiveData<EnterPinModel>
        get() {
            if (enterPinModelData == null) {
                enterPinModelData = MutableLiveData()
            }
            return enterPinModelData!!
        }

    var pin = MutableLiveData<String>()

    fun authenticate(
        context: Context?,
        userId: String?,
        access: String?,
        imei: String?,
        appVersion: String?,
        loginType: String?
    ): LiveData<String?> {
        AppLogger.log("AUTH_CALL", "View model")
        val input = repository!!.authenticate(
            context,
            userId,
            access,
            imei,
            appVersion,
            loginType
        )
        // SessionResultMapper passes any non-null string through unchanged and turns null into
        // "0000".
        return Transformations.map(input, SessionResultMapper)
    }

    private val status = MutableLiveData<Any>()

    private val success = MutableLiveData<Any>()

    fun verifyPin(context: Context?, mPin: String?): LiveData<String?> {
        // Resets the shared ApiConfig.statusCode to "0" before the request starts.
        ApiConfig.statusCode = "0"
        val input = repository!!.verifyPin(context, mPin)
        // The mapped result is "SessionExpired" or "E105" unchanged, the raw JSON on L102, a
        // looked-up error message for other codes, or "0000".
        return Transformations.map(input, ResponseErrorMapper(context))
    }

    fun changePin(
        context: Context?,
        loginId: String?,
        authMode: String?,
        pin: String?,
        fcmToken: String?,
        imei: String?
    ): LiveData<String> {
        val input = repository!!.changePin(context, loginId, authMode, pin, fcmToken, imei)
        return  Transformations.map(input, ValidationResultMapper) as LiveData<String>
    }

    fun checkStatus(context: Context?): LiveData<String> {
        val input = repository!!.checkStatus(context)
        return Transformations.map(input, StatusCodeMapper) as LiveData<String>
    }

    /**
     * The repository's LiveData is returned as is, with no mapper applied.
     */
    fun requestForgotPin(context: Context?, loginId: String?): LiveData<String> =
        repository!!.forgotPin(context, loginId)

    fun initRepository(context: Context?) {
        repository = EnterPinRepository.create(context)
    }

    fun onSubmit(v: View) {
        AppUtils.hideKeyboard(v)
        val enterPinModel = EnterPinModel(pin.value)
        if (!enterPinModel.isValid) {
            errorResId.value = R.string.enter_your_mpin
        } else {
            errorResId.value = null
        }
        // The model is published even when invalid, so observers receive it either way and can
        // read errorResId to tell the two cases apart.
        this.enterPinModelData!!.value = enterPinModel
    }
}

package com.pelrorio.superapp.pin.verification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.gson.GsonBuilder
import com.hdfc.smarthub.R
import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.superapp.ViewIds
import com.pelrorio.superapp.activities.enterpin.EnterPinActivity
import com.pelrorio.superapp.base.BaseActivity
import com.pelrorio.superapp.base.DataResponse
import com.pelrorio.superapp.base.ErrorMessages
import com.pelrorio.superapp.base.PublicKeyViewModel
import com.pelrorio.superapp.pin.verification.viewmodel.SendOtpViewModel
import com.pelrorio.superapp.modules.register_login.model.UserPoJo
import com.pelrorio.superapp.utils.AppLogger
import com.pelrorio.superapp.utils.AppUtils

class SendOtpBottomSheet(val mobileNumber: String?, val flowType: String?) : com.google.android.material.bottomsheet.b() {
    private lateinit var sendOTPViewModel: SendOtpViewModel
    private lateinit var publicKeyViewModel: PublicKeyViewModel
    private val tag = SendOtpBottomSheet::class.java.simpleName
    private lateinit var mContext: Context

    override fun Y1() = R.style.CustomBottomSheetDialogTheme

    override fun D0(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.b_t_m_send_otp_fragment, container, false)
    }

    override fun Y0(view: View, savedInstanceState: Bundle?) {
        super.Y0(view, savedInstanceState)

        mContext = F()!!
        val sendOtpMobileTv = view.findViewById<TextView>(ViewIds.sendOtpMobileTv)
        sendOtpMobileTv.text = mobileNumber
        //onclick for close icon
        view.findViewById<ImageView>(ViewIds.closeIcon).setOnClickListener { U1() }

        view.findViewById<Button>(ViewIds.sendOtpButton).setOnClickListener {
            // Connectivity is checked on every tap. When offline, a message is shown and no
            // request is made.
            if (AppUtils.isNetworkAvailable(F()))
                requestOtp()
            else
                AppUtils.showMessage(F(), "No Internet connection")

        }

        view.findViewById<LinearLayout>(ViewIds.backgroundLayout).setOnClickListener {
            U1()
        }
    }

    override fun z0(savedInstanceState: Bundle?) {
        super.z0(savedInstanceState)
        b2(false)
        sendOTPViewModel = ViewModelProvider(w()!!).get(SendOtpViewModel::class.java)
        sendOTPViewModel.initialize(F())
        publicKeyViewModel = ViewModelProvider(w()!!).get(PublicKeyViewModel::class.java)
        publicKeyViewModel.attachContext(F())
    }

    override fun G0() {
        super.G0()
    }

    private fun requestOtp() {
        // Only the exact flow "login|MobileNumber" validates the user with version "1.0". Every
        // other flow, including a null one, sends the OTP using the stored public key.
        if (flowType == "login|MobileNumber") {
            sendOtpWithSession(mobileNumber, "1.0")
        } else {
            sendOtpWithKey(mobileNumber, BaseActivity.getPublicKey(mContext))
        }
    }

    private fun sendOtpWithSession(mobileNumber: String?, version: String?) {
        // Without a token, the public key is fetched first and this method runs again only when
        // the fetch reports ApiConfig.successResponse. Any other result ends the attempt with no
        // message.
        if (ApiConfig.token == null) {
            //now get new public key and then call this function again
            if (w() != null) {
                publicKeyViewModel.fetchPublicKey(w()!!).g(w()!!, { s: String ->
                    if (s == ApiConfig.successResponse) {
                        //call this again
                        sendOtpWithSession(mobileNumber, version)
                    }
                })
            }
        } else {
            //make the request
            w()?.let {
                sendOTPViewModel.validateUser(w(), mobileNumber, version).g(w()!!, {
                    AppLogger.log(tag, it.toString())
                    // A reply is JSON, the code "E105", or another error code whose text comes
                    // from ErrorMessages. Each "E105" reply sends the same request once more. A
                    // null reply is ignored.
                    if (it != null) {
                        if (AppUtils.isJson(it)) {//its a jsonobject
                            val validateUserPojo = GsonBuilder().create().fromJson(it, UserPoJo::class.java)
                            //back to previous screen
                            U1()

                            // The sheet is already closed at this point, so a status code other
                            // than these four leaves nothing on screen.
                            when (validateUserPojo.statusCode) {
                                "S101" -> {
                                    //navigate to enter pin screen
                                    val intent = Intent(F(), EnterPinActivity::class.java)
                                    // The whole parsed UserPoJo goes to the next screen under the
                                    // key "VALIDATE_USER_POJO".
                                    intent.putExtra("VALIDATE_USER_POJO", validateUserPojo)
                                    N1(intent)
                                }
                                "S102" -> {
                                    // This branch is reached only when flowType is
                                    // "login|MobileNumber", so the piece after "|" passed to the
                                    // dialog is "MobileNumber".
                                    val parts = flowType?.split("|")?.toTypedArray()
                                    MobileNumberDialogFragment(mobileNumber = parts!![1]).f2(
                                        w()!!.w0(), tag
                                    )
                                }
                                "L102", "L120" -> {
                                    //continue with the otp flow
                                    ApiConfig.sessionId = validateUserPojo.sessionId
                                    // The session id is stored in ApiConfig before the verify
                                    // sheet opens, and the parsed user is handed to that sheet.
                                    VerifyOtpBottomSheet(mobileNumber, flowType, validateUserPojo, false, false).f2(w()!!.w0(), tag)
                                }
                            }
                        } else if (it == "E105") {
                            //call this function again
                            sendOtpWithSession(mobileNumber, version)
                        } else {
                            AppUtils.showAlertDialog(w(), "", ErrorMessages.getMessage(mContext, it));
                        }
                    }
                })
            }
        }
    }

    private fun sendOtpWithKey(mobileNumber: String?, publicKey: String?) {
        if (ApiConfig.token == null) {
            //now get new public key and then call this function again
            if (w() != null) {
                publicKeyViewModel.fetchPublicKey(w()!!).g(w()!!, { s: String ->
                    if (s == ApiConfig.successResponse) {
                        //call this again
                        sendOtpWithKey(mobileNumber, publicKey)
                    }
                })
            }
        } else {
            sendOTPViewModel.sendOtp(F(), mobileNumber).g(f0(), { str: String? ->
                AppLogger.log(tag, str )
                if (str != null) {
                    if (AppUtils.isJson(str)) {
                        //its a valid json
                        val validateUserPojo = GsonBuilder().create().fromJson(str, DataResponse::class.java)
                        // Only "S101" moves on. For any other status code this sheet stays open
                        // and nothing is shown.
                        if (validateUserPojo.statusCode == "S101") {
                           //open the otp verification sheet
                            U1()
                            // This path parses a DataResponse rather than a UserPoJo, so the
                            // verify sheet gets null for the user.
                            VerifyOtpBottomSheet(mobileNumber, flowType, null, false, false).f2(w()!!.w0(), tag)
                        }
                    } else if (str == "E105") {
                        sendOtpWithKey(mobileNumber, publicKey)
                    } else {
                        AppUtils.showAlertDialog(w(), "", ErrorMessages.getMessage(mContext, str));
                    }
                }
            })

        }
    }
}

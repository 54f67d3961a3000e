/*
 * A bottom sheet that shows a mobile number and, when its send button is tapped with a network
 * available, asks the server for an OTP by one of two routes chosen by flowType. Each route first
 * checks ApiConfig.token; if it is null, it fetches a public key through PublicKeyViewModel and
 * calls itself again on success. Replies arrive as strings through LiveData. JSON replies are
 * parsed and their status code picks the next screen, "E105" repeats the request, and any other
 * string is shown as an error alert. Both view models are obtained and given a context in
 * onCreate, before onViewCreated wires the buttons that start a request.
 */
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
import com.pelrorio.superapp.R
import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.superapp.activities.enterpin.EnterPinActivity
import com.pelrorio.superapp.base.BaseActivity
import com.pelrorio.superapp.base.DataResponse
import com.pelrorio.superapp.base.ErrorMessages
import com.pelrorio.superapp.base.PublicKeyViewModel
import com.pelrorio.superapp.auth.login.viewmodel.SendOtpViewModel
import com.pelrorio.superapp.modules.register_login.model.UserPoJo
import com.pelrorio.superapp.utils.AppLogger
import com.pelrorio.superapp.utils.AppUtils

/**
 * The defaults give the no-argument constructor that recreating the sheet needs; its saved state
 * then restores the values.
 */
class SendOtpBottomSheet(var mobileNumber: String? = null, var flowType: String? = null) : com.google.android.material.bottomsheet.BottomSheetDialogFragment() {
    /**
     * Taken from the host activity's ViewModelProvider, not the fragment's, in onCreate.
     */
    private lateinit var sendOTPViewModel: SendOtpViewModel
    private lateinit var publicKeyViewModel: PublicKeyViewModel
    /**
     * Used both as the log tag and as the fragment tag for every sheet or dialog this sheet opens.
     */
    private val tag = SendOtpBottomSheet::class.java.simpleName
    /**
     * Set in onViewCreated and later read by requestOtp and the error alerts, so no request may
     * start before the view exists.
     */
    private lateinit var mContext: Context

    override fun getTheme() = R.style.CustomBottomSheetDialogTheme

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.b_t_m_send_otp_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws if the fragment is not attached to a context.
        mContext = context!!
        val sendOtpMobileTv = view.findViewById<TextView>(R.id.sendOtpMobileTv)
        sendOtpMobileTv.text = mobileNumber
        //onclick for close icon
        view.findViewById<ImageView>(R.id.closeIcon).setOnClickListener { dismiss() }

        view.findViewById<Button>(R.id.sendOtpButton).setOnClickListener {
            // Without a network no request is made and only a message is shown.
            if (AppUtils.isNetworkAvailable(context))
                requestOtp()
            else
                AppUtils.showMessage(context, "No Internet connection")

        }

        view.findViewById<LinearLayout>(R.id.backgroundLayout).setOnClickListener {
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bundle is null on first creation, so the constructor values stand; after recreation
        // the values saved in onSaveInstanceState replace them.
        savedInstanceState?.let {
            mobileNumber = it.getString("mobileNumber")
            flowType = it.getString("flowType")
        }
        // Back presses and outside touches no longer close the dialog, so the sheet closes only
        // through the close icon, the background layout, or a handled reply.
        isCancelable = false
        sendOTPViewModel = ViewModelProvider(activity!!).get(SendOtpViewModel::class.java)
        sendOTPViewModel.initialize(context)
        publicKeyViewModel = ViewModelProvider(activity!!).get(PublicKeyViewModel::class.java)
        publicKeyViewModel.attachContext(context)
    }

    /**
     * These keys must match the ones read back in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("mobileNumber", mobileNumber)
        outState.putString("flowType", flowType)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun requestOtp() {
        // Exact string match: only "login|MobileNumber" takes the session route, with the fixed
        // version "1.0"; any other value, including null, takes the key route with the stored
        // public key.
        if (flowType == "login|MobileNumber") {
            sendOtpWithSession(mobileNumber, "1.0")
        } else {
            sendOtpWithKey(mobileNumber, BaseActivity.getPublicKey(mContext))
        }
    }

    private fun sendOtpWithSession(mobileNumber: String?, version: String?) {
        // A missing token is obtained first; if the fetch answers anything other than
        // ApiConfig.successResponse, nothing further happens and the sheet stays open.
        if (ApiConfig.token == null) {
            //now get new public key and then call this function again
            if (activity != null) {
                publicKeyViewModel.fetchPublicKey(activity!!).observe(viewLifecycleOwner, { s: String ->
                    if (s == ApiConfig.successResponse) {
                        //call this again
                        sendOtpWithSession(mobileNumber, version)
                    }
                })
            }
        } else {
            //make the request
            activity?.let {
                // Observing with viewLifecycleOwner ties the callback to this sheet's view, so
                // replies arriving after the view is destroyed are not delivered.
                sendOTPViewModel.validateUser(activity, mobileNumber, version).observe(viewLifecycleOwner, {
                    AppLogger.log(tag, it.toString())
                    if (it != null) {
                        if (AppUtils.isJson(it)) {//its a jsonobject
                            // The sheet is dismissed before navigating, so a status code not
                            // listed below just closes it.
                            val validateUserPojo = GsonBuilder().create().fromJson(it, UserPoJo::class.java)
                            //back to previous screen
                            dismiss()

                            when (validateUserPojo.statusCode) {
                                "S101" -> {
                                    //navigate to enter pin screen
                                    val intent = Intent(context, EnterPinActivity::class.java)
                                    intent.putExtra("VALIDATE_USER_POJO", validateUserPojo)
                                    startActivity(intent)
                                }
                                "S102" -> {
                                    // This branch is reached only with flowType
                                    // "login|MobileNumber", which splits into ["login",
                                    // "MobileNumber"], so index 1 is "MobileNumber".
                                    val parts = flowType?.split("|")?.toTypedArray()
                                    MobileNumberDialogFragment(mobileNumber = parts!![1]).show(
                                        activity!!.supportFragmentManager, tag
                                    )
                                }
                                "L102", "L120" -> {
                                    //continue with the otp flow
                                    ApiConfig.sessionId = validateUserPojo.sessionId
                                    // The session id is stored globally before the verify sheet
                                    // opens with the parsed user object.
                                    VerifyOtpBottomSheet(mobileNumber, flowType, validateUserPojo, false, false).show(activity!!.supportFragmentManager, tag)
                                }
                            }
                        } else if (it == "E105") {
                            //call this function again
                            sendOtpWithSession(mobileNumber, version)
                        } else {
                            // A non-JSON reply other than "E105" is treated as an error code and
                            // mapped to text by ErrorMessages.
                            AppUtils.showAlertDialog(activity, "", ErrorMessages.getMessage(mContext, it));
                        }
                    }
                })
            }
        }
    }

    private fun sendOtpWithKey(mobileNumber: String?, publicKey: String?) {
        if (ApiConfig.token == null) {
            //now get new public key and then call this function again
            if (activity != null) {
                publicKeyViewModel.fetchPublicKey(activity!!).observe(viewLifecycleOwner, { s: String ->
                    if (s == ApiConfig.successResponse) {
                        //call this again
                        sendOtpWithKey(mobileNumber, publicKey)
                    }
                })
            }
        } else {
            // This route sends only the context and the mobile number.
            sendOTPViewModel.sendOtp(context, mobileNumber).observe(viewLifecycleOwner, { str: String? ->
                AppLogger.log(tag, str )
                if (str != null) {
                    if (AppUtils.isJson(str)) {
                        //its a valid json
                        val response = GsonBuilder().create().fromJson(str, DataResponse::class.java)
                        // Only "S101" acts; any other code leaves the sheet open with no message.
                        if (response.statusCode == "S101") {
                           //open the otp verification sheet
                            dismiss()
                            // The user object is null because this route has no validate-user
                            // reply to pass on.
                            VerifyOtpBottomSheet(mobileNumber, flowType, null, false, false).show(activity!!.supportFragmentManager, tag)
                        }
                    } else if (str == "E105") {
                        // "E105" repeats the same request with the same arguments.
                        sendOtpWithKey(mobileNumber, publicKey)
                    } else {
                        AppUtils.showAlertDialog(activity, "", ErrorMessages.getMessage(mContext, str));
                    }
                }
            })

        }
    }
}

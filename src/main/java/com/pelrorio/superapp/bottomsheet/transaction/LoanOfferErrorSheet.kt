/*
 * Non-cancelable bottom sheet that shows an icon and a message and opens fully expanded. When its
 * view is created, it logs an analytics event for the offer outcome. Close, Done and back all
 * dismiss it, and when autoDismiss is set they also restart MainActivity on a cleared task. Its
 * constructor values survive recreation because onSaveInstanceState writes them and onCreate reads
 * them back.
 */
package com.pelrorio.superapp.bottomsheet.transaction

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelrorio.superapp.R
import com.pelrorio.superapp.databinding.LoanOfferErrorSheetBinding
import com.pelrorio.superapp.modules.home.MainActivity
import com.pelrorio.superapp.utils.AppConfig
import com.pelrorio.superapp.utils.AppPreferences
import com.pelrorio.superapp.utils.AppUtils

/**
 * Shows message and iconRes. autoDismiss decides whether closing also reopens MainActivity.
 * selectedOffer and isApproved choose the analytics event. The defaults give the no-argument
 * constructor that recreating the sheet needs; its saved state then restores the values.
 */
class LoanOfferErrorSheet(
    private var message: String = "",
    private var iconRes: Int = 0,
    private var autoDismiss: Boolean = false,
    private var phoneNo: String = "",
    private var selectedOffer: String = "",
    private var isApproved: Boolean = false
) : BottomSheetDialogFragment() {
    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: LoanOfferErrorSheetBinding


    /**
     * Each selectedOffer value "1" to "4" selects a pair of event names, and isApproved picks one
     * from the pair. Example: "2" with isApproved false gives XSell_insta_loan_declined.
     */
    private fun trackOfferEvent() {
        // Does nothing at all when analytics are turned off in AppConfig.
        if (AppConfig.analyticsEnabled) {
            var event_name: String? = ""
            if (selectedOffer.equals("1")) {
                event_name =
                    if (isApproved) "XSell_jumbo_loan_approved" else "XSell_jumbo_loan_declined"
            }
            if (selectedOffer.equals("2")) {
                event_name =
                    if (isApproved) "XSell_insta_loan_approved" else "XSell_insta_loan_declined"
            }
            if (selectedOffer.equals("3")) {
                event_name =
                    if (isApproved) "XSell_limit_enhancement_approved" else "XSell_limit_enhancement_declined"
            }
            if (selectedOffer.equals("4")) {
                event_name =
                    if (isApproved) "XSell_credit_card_approved" else "XSell_credit_card_declined"
            }
            val preference = AppPreferences()
            val loginType = preference.getPreference(
                activity,
                "LOGIN_TYPE"
            )
            var sensitiveInfo = preference.getPreference(
                activity,
                "sensitiveInfo"
            )

            // A missing or empty preference counts as "yes", so identifying fields are sent unless
            // another value was stored.
            if (TextUtils.isEmpty(sensitiveInfo)) {
                sensitiveInfo = "yes"
            }
            // When LOGIN_TYPE is "TerminalId" the id comes from the tID preference; any other
            // login type uses mobile.
            val id: String?
            id = when (loginType) {
                "TerminalId" -> {
                    preference.getPreference(activity, "tID")
                }
                else -> {
                    preference.getPreference(activity, "mobile")
                }
            }
            val merchantName = preference.getPreference(activity, "merchantname")
            val mFirebaseAnalytics = AppConfig.getFirebaseAnalytics(activity)
            val params = Bundle()
            // The user id and the identifying fields are sent only when sensitiveInfo is "yes", in
            // any case.
            if (!TextUtils.isEmpty(sensitiveInfo) && sensitiveInfo.equals("yes", ignoreCase = true)) {
                mFirebaseAnalytics.setUserId(id)
                params.putString("login_id", id)
                params.putString("merchant_name", merchantName)
                params.putString("phoneNo", phoneNo)


            }
            // login_type and screen are added whatever sensitiveInfo holds.
            params.putString("login_type", loginType)
            params.putString("screen","XSellApplicationStatusSheet")

            // event_name starts as a non-null string and is only ever reassigned to literals, so
            // the !! cannot throw.
            mFirebaseAnalytics.logEvent(
                event_name!!, params
            )
        }
    }
    private fun openMainAndFinish(){
        // Does nothing when activity returns null.
        if (activity!=null){
            val intent = Intent(activity, MainActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TASK needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("page", "PaymentStatus")
            startActivity(intent)
            // The hosting activity is finished explicitly after MainActivity starts.
            activity!!.finish()
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        bundle: Bundle?
    ): View {

        // attachToRoot is false because the dialog attaches the returned root view itself.
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_loan_offer_declined_error_sheet,
            group,
            false
        )
        return binding.root
    }

    override fun onViewCreated(
        view: View,
        bundle: Bundle?
    ) {
        super.onViewCreated(view, bundle)
        // Close and Done behave the same: hide the keyboard, call dismiss(), and reopen MainActivity
        // only when auto-dismiss is on.
        binding.btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AppUtils.hideKeyboard(v);dismiss()
                if (isAutoDismiss){
                    openMainAndFinish()
                }
            }

        })
        binding.btnDone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AppUtils.hideKeyboard(v);dismiss()
                if (isAutoDismiss){
                   openMainAndFinish()
                }
            }

        })
        // These values come from the constructor, or from the bundle restored in onCreate after
        // recreation.
        binding.ivErrorIcon.setImageResource(iconRes)
        binding.tvErrorText.setText(message)
        // The sheet is not cancelable, so back is handled here. Only ACTION_DOWN dismisses, so one
        // press acts once. true is returned for both down and up of back to consume them, and
        // false for every other key.
        if (dialog != null) {
            dialog!!.setOnKeyListener(object : DialogInterface.OnKeyListener {
                override fun onKey(
                    dialog: DialogInterface?,
                    keyCode: Int,
                    event: KeyEvent?
                ): Boolean {
                    var returnValue = true
                    when (keyCode) {
                        KeyEvent.KEYCODE_BACK -> {
                            // event is assumed non-null; a null would throw.
                            if (event!!.action == KeyEvent.ACTION_DOWN) {
                                dismiss()

                                if (isAutoDismiss){
                                    openMainAndFinish()
                                }

                            }
                        }
                        else -> returnValue = false
                    }
                    return returnValue
                }
            })
        }
        // Runs on every onViewCreated, so a recreated sheet logs the event again.
        trackOfferEvent()
    }


    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val dialog = super.onCreateDialog(bundle)
        // Without this listener the sheet would open at its default state instead of expanded.
        dialog.setOnShowListener(ExpandSheetOnShowListener)
        return dialog
    }

    /**
     * bundle is non-null only on recreation; its values then replace the constructor defaults,
     * using the same keys onSaveInstanceState writes.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        if (bundle != null) {
            message = bundle.getString("message", "")
            iconRes = bundle.getInt("iconRes")
            autoDismiss = bundle.getBoolean("autoDismiss")
            phoneNo = bundle.getString("phoneNo", "")
            selectedOffer = bundle.getString("selectedOffer", "")
            isApproved = bundle.getBoolean("isApproved")
        }
        // The style is set here in onCreate, which runs before onCreateDialog builds the dialog
        // that uses it.
        setStyle(
            STYLE_NORMAL,
            R.style.CustomBottomSheetDialogTheme
        )
        // Back and touches outside the sheet no longer cancel it; only the buttons and the key
        // listener close it.
        isCancelable = false
    }

    /**
     * The keys written here must match those read in onCreate, or restored values fall back to
     * defaults.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("message", message)
        outState.putInt("iconRes", iconRes)
        outState.putBoolean("autoDismiss", autoDismiss)
        outState.putString("phoneNo", phoneNo)
        outState.putString("selectedOffer", selectedOffer)
        outState.putBoolean("isApproved", isApproved)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Read-only view of autoDismiss, used by the button and key handlers.
     */
    val isAutoDismiss: Boolean
        get() = autoDismiss

}

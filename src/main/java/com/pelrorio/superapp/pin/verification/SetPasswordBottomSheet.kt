/*
 * onCreate restores the constructor values from saved state, and onViewCreated wires the set
 * button to setPin, which sends the PIN through SetPasswordViewModel. A "true" status leads to
 * openPinScreen, which writes the login to AppPreferences and closes this sheet and its activity.
 * It then starts EnterPinActivity in a fresh task. Status E105 fetches a public key and retries.
 * The four constructor fields are the state that onSaveInstanceState and onCreate carry across
 * recreation.
 */
package com.pelrorio.superapp.pin.verification

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.superapp.R
import com.pelrorio.superapp.activities.enterpin.EnterPinActivity
import com.pelrorio.superapp.activities.enterpin.EnterPinModel
import com.pelrorio.superapp.auth.login.viewmodel.SetPasswordViewModel
import com.pelrorio.superapp.base.ErrorMessages
import com.pelrorio.superapp.base.PublicKeyViewModel
import com.pelrorio.superapp.dialogs.LayoutBottomSheet
import com.pelrorio.superapp.modules.register_login.model.UserPoJo
import com.pelrorio.superapp.utils.AppPreferences
import com.pelrorio.superapp.utils.AppUtils

/**
 * Sets the MPIN of a user who has none, after the OTP is verified, then stores the login as the
 * OTP sheet does and opens the PIN screen. The defaults give the no-argument constructor that
 * recreating the sheet needs; its saved state then restores the values.
 */
class SetPasswordBottomSheet(
    private var loginId: String? = null,
    private var loginType: String? = null,
    private var user: UserPoJo? = null,
    private var fromRegistration: Boolean = false
) : LayoutBottomSheet(R.layout.b_t_m_set_password_fragment) {

    /**
     * Set in onViewCreated. setPin relies on it, and setPin runs only from the button wired there.
     */
    private lateinit var setPasswordViewModel: SetPasswordViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on recreation; on first creation savedInstanceState is null, so the
        // constructor values stand.
        savedInstanceState?.let {
            loginId = it.getString("loginId")
            loginType = it.getString("loginType")
            // The cast is nullable because getSerializable returns null when no user was saved.
            user = it.getSerializable("user") as UserPoJo?
            fromRegistration = it.getBoolean("fromRegistration")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("loginId", loginId)
        outState.putString("loginType", loginType)
        outState.putSerializable("user", user)
        // These keys must match the ones onCreate reads back.
        outState.putBoolean("fromRegistration", fromRegistration)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the same model instance survives a configuration change.
        setPasswordViewModel = ViewModelProvider(this)[SetPasswordViewModel::class.java]
        setPasswordViewModel.initialize(context)
        val pinInput = view.findViewById<EditText>(R.id.et_new_mpin)
        view.findViewById<Button>(R.id.btn_set_mpin).setOnClickListener {
            // EnterPinModel decides what counts as a valid PIN; invalid input only shows the
            // enter_your_mpin dialog and sends nothing.
            if (EnterPinModel(pinInput.text.toString()).isValid) {
                setPin(pinInput.text.toString())
            } else {
                AppUtils.showDialog(activity, "", getString(R.string.enter_your_mpin))
            }
        }
    }

    private fun setPin(pin: String) {
        // Each call observes a new LiveData from setPassword. On E105 it fetches a public key and
        // calls setPin again with the same PIN once the fetch answers
        // ApiConfig.keyFetchedResponse; any other fetch answer stops there. Other statuses show
        // the text ErrorMessages gives for them.
        setPasswordViewModel.setPassword(requireContext(), "mPin", pin, false).observe(viewLifecycleOwner) { status ->
            when (status) {
                "true" -> openPinScreen()
                "E105" -> ViewModelProvider(this)[PublicKeyViewModel::class.java].fetchPublicKey(requireContext())
                    .observe(viewLifecycleOwner) { if (it == ApiConfig.keyFetchedResponse) setPin(pin) }
                else -> AppUtils.showDialog(activity, "", ErrorMessages.getMessage(requireContext(), status))
            }
        }
    }

    private fun openPinScreen() {
        val context = requireContext()
        val preferences = AppPreferences()
        // The id goes under tID for a TerminalId login and under mobile otherwise; these are the
        // keys LoginActivity reads.
        preferences.save(context, if (loginType == "TerminalId") "tID" else "mobile", loginId)
        preferences.save(context, "LOGIN_TYPE", loginType)
        // Together with a stored id, this flag makes the next LoginActivity launch skip straight
        // to the PIN screen.
        preferences.save(context, "IS_LOGGED_IN", "true")
        preferences.save(context, "sessionId", ApiConfig.sessionId)
        // With no user, the saved flag is the text "null"; otherwise it is "true" or "false".
        preferences.save(context, "IS_FINGERPRINT_ENABLED", user?.isIsTouchIdSet.toString())
        preferences.save(context, "IS_FACE_ENABLED", user?.isIsFaceIdSet.toString())
        dismiss()
        // These flags start EnterPinActivity as the only activity of a new task, clearing the
        // screens behind it.
        startActivity(Intent(context, EnterPinActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        requireActivity().finish()
    }
}

package com.pelrorio.superapp.pin.verification

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelrorio.superapp.R

/**
 * Tells the user that the login (of the kind named by mobileNumber) is not registered. The default
 * gives the no-argument constructor that recreating the dialog needs.
 */
class MobileNumberDialogFragment(val mobileNumber: String = "") : DialogFragment() {

    /**
     * The message is fixed. OK only closes the dialog, and nothing is reported back.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.login_not_registered)
            .setPositiveButton(android.R.string.ok) { _, _ -> dismiss() }
            .create()
}

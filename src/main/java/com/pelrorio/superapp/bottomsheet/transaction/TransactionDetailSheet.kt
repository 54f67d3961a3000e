/*
 * Builds its text once in onCreateView from the arguments. It keeps expand across recreation by
 * saving it in onSaveInstanceState and reading it back in onCreate, which runs before
 * onCreateDialog decides whether to add the show listener.
 */
package com.pelrorio.superapp.bottomsheet.transaction

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelrorio.superapp.R

/**
 * Shows the transaction fields handed to it as arguments (keys as TransactionAdapter puts them),
 * one "label: value" line each, leaving out empty ones. With expand the sheet opens expanded. The
 * default gives the no-argument constructor that recreating the sheet needs; its saved state then
 * restores expand.
 */
class TransactionDetailSheet(private var expand: Boolean = false) : BottomSheetDialogFragment() {

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        if (bundle != null) expand = bundle.getBoolean("expand")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("expand", expand)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_transaction_detail, container, false)
        // Throws IllegalStateException when the sheet was shown without arguments.
        val args = requireArguments()
        // Lines follow FIELDS order, not argument order, and keys match only as spelled there.
        // With Amount "100", Transactionid "" and utr "U7", the text is the txn_amount label with
        // ": 100", a newline, then the txn_utr label with ": U7".
        view.findViewById<TextView>(R.id.tvTransactionDetails).text = FIELDS
            .filter { !args.getString(it.first).isNullOrEmpty() }
            .joinToString("\n") { getString(it.second) + ": " + args.getString(it.first) }
        return view
    }

    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val dialog = super.onCreateDialog(bundle)
        // Without expand no listener is set, and the sheet opens as BottomSheetDialogFragment does
        // by default.
        if (expand) dialog.setOnShowListener(ExpandSheetOnShowListener)
        return dialog
    }

    private companion object {
        /**
         * Each pair is an argument key and the string resource used as its label.
         */
        val FIELDS = listOf(
            "Amount" to R.string.txn_amount,
            "Transactionid" to R.string.txn_id,
            "TransctionState" to R.string.txn_status,
            "TransactionDateTime" to R.string.txn_date_time,
            "PaymentMode" to R.string.txn_payment_mode,
            "Description" to R.string.txn_description,
            "RefundState" to R.string.txn_refund_state,
            "PayerVPA" to R.string.txn_payer,
            "Reason" to R.string.txn_reason,
            "Customer_Mobile" to R.string.txn_customer_mobile,
            "Card_Type" to R.string.txn_card_type,
            "utr" to R.string.txn_utr,
            "paymentApp" to R.string.txn_payment_app,
            "otherAppPayMode" to R.string.txn_qr_payment_mode
        )
    }
}

package com.pelrorio.superapp.fragments.transaction

/** One transaction as the transaction list shows it: the row's data-binding variable. */
data class TransactionParamsItem(
    val amount: String = "",
    val txnid: String = "",
    val status: String = "",
    val dateTime: String = "",
    val paymentMode: String = "",
    val description: String = "",
    val refundState: String = "",
    val cardNumber: String = "",
    val cardHolderName: String = "",
    val cardNetwork: String = "",
    val payerVpa: String = "",
    val txnmessage: String = "",
    val customerMobile: String = "",
    val utr: String = "",
    val paymentApp: String = "",
    val qrPaymentMode: String = ""
)

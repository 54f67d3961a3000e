package com.pelrorio.superapp

/** The ids of the views that the screens look up by id. */
object ViewIds {
    val labelTv = R.id.labelTv
    val resendLayout = R.id.resendLayout
    val sendOtpMobileTv = R.id.sendOtpMobileTv
    val closeIcon = R.id.closeIcon
    val sendOtpButton = R.id.sendOtpButton
    val backgroundLayout = R.id.backgroundLayout
    val editLocationAddress = R.id.editLocationAddress
}

/*
 * Looks a code up in a fixed table of string resources and reads the text through the given
 * context.
 */
package com.pelrorio.superapp.base

import android.content.Context
import com.pelrorio.superapp.R
import com.pelrorio.apicaller.ApiClient

/**
 * The text shown for a server or app error code.
 */
object ErrorMessages {
    private val messages = mapOf(
        "A112" to R.string.device_not_verified,
        "E101" to R.string.something_went_wrong,
        "L103" to R.string.wrong_otp,
        "L104" to R.string.otp_expired,
        "L105" to R.string.wrong_mpin,
        ApiClient.CONNECTION_ERROR to R.string.connection_error,
        ApiClient.SESSION_EXPIRED to R.string.session_expired
    )

    /**
     * A null or unlisted code, such as "X999", falls back to something_went_wrong.
     */
    @JvmStatic
    fun getMessage(context: Context, code: String?): String =
        context.getString(messages[code] ?: R.string.something_went_wrong)
}

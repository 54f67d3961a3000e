package com.pelrorio.superapp.activities.enterpin

import androidx.arch.core.util.Function
import com.pelrorio.superapp.utils.AppLogger

/**
 * check if session is expired or not
 *
 *
 * if expired, return Session Expired
 * else return response
 */
internal object SessionResultMapper : Function<String?, String?> {

    /**
     * Null maps to "0000". Every non-null input, including "SessionExpired" and "E105", is
     * returned unchanged.
     */
    override fun apply(input: String?): String? {
        AppLogger.log("REQUEST_URL", "input:$input")
        return input?.let {
            if (input == "SessionExpired") {
                input
            } else if (input == "E105") {
                input
            } else input
        } ?: "0000"
    }
}

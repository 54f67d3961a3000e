/*
 * Thin wrappers over android.util.Log: log, debug and logDebug write at debug level, logInfo at
 * info level and logError at error level.
 */
package com.pelrorio.superapp.utils

import android.util.Log

object AppLogger {
    @JvmStatic
    fun log(tag: String, message: String?) {
        // A null message is logged as the text "null".
        Log.d(tag, message.toString())
    }

    @JvmStatic
    fun debug(tag: String, message: String?) = log(tag, message)

    @JvmStatic
    fun logDebug(tag: String, message: String?) = log(tag, message)

    @JvmStatic
    fun logInfo(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun logError(tag: String, message: String) {
        Log.e(tag, message)
    }
}

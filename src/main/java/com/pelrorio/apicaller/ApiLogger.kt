/*
 * Logs at debug level; a null message is logged as "null".
 */
package com.pelrorio.apicaller

import android.util.Log

object ApiLogger {
    @JvmStatic
    fun log(tag: String, message: String?) {
        Log.d(tag, message.toString())
    }
}

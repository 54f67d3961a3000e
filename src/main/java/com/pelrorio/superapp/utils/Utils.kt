/*
 * Holds a double-click guard that forwards to AppUtils, and an HMAC-SHA1 helper that returns hex.
 */
package com.pelrorio.superapp.utils

import android.view.View
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Utils {
    @JvmStatic
    fun preventDoubleClick(view: View?) = AppUtils.preventDoubleClick(view)

    /** The keyed SHA-1 (HMAC-SHA1) of data, as lower-case hex. */
    @JvmStatic
    fun sha1(data: String, key: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA1"))
        // Each of the 20 MAC bytes becomes two hex digits, 40 in all; a negative byte such as -1
        // prints as ff.
        return mac.doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

/*
 * Used by checkStatus to reduce a raw response to one string. "SessionExpired" and "E105" pass
 * through unchanged, and null or non-JSON input gives "0000".
 */
package com.pelrorio.superapp.activities.enterpin

import androidx.arch.core.util.Function
import com.google.gson.GsonBuilder
import com.pelrorio.superapp.base.DataResponse
import com.pelrorio.superapp.utils.AppUtils

/**
 * map raw response string to its status code,
 * or to the raw response itself on S101
 */
internal object StatusCodeMapper :
    Function<String?, String?> {
    override fun apply(input: String?): String? {
        if (input != null) {
            if (input == "SessionExpired") {
                return input
            } else if (input == "E105") {
                return "E105"
            }
            if (AppUtils.isValidJson(input)) {
                val response =
                    GsonBuilder().create().fromJson(input, DataResponse::class.java)
                // Example: JSON whose status code is L102 returns just "L102", while S101 returns
                // the whole JSON string.
                return if (response.getStatusCode() == "S101") {
                    input
                } else response.getStatusCode()
            }
        }
        return "0000"
    }
}

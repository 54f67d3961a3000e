package com.pelrorio.superapp.activities.enterpin

import androidx.arch.core.util.Function
import com.google.gson.GsonBuilder
import com.pelrorio.superapp.base.DataResponse
import com.pelrorio.superapp.utils.AppUtils

/**
 * Mapping raw response to the final response of ChangePin
 *
 *
 * if (S101) then return "true" else return the status code
 */
internal object ValidationResultMapper : Function<String?, String?> {

    /**
     * Null or non-JSON input maps to "0000". "SessionExpired" and "E105" pass through unchanged.
     */
    override fun apply(input: String?): String? {
        input?.let {
            if (input == "SessionExpired") {
                return input
            }
            else if (input == "E105") {
                return input
            }
            if (AppUtils.isValidJson(input)) {
                val response = GsonBuilder().create().fromJson(input, DataResponse::class.java)
                // Success is flattened to the string "true". Any other code is returned as is, for
                // example "E101".
                return if (response.getStatusCode() == "S101") {
                    "true"

                } else {

                    response.statusCode

                }

            }
        }
        return "0000"
    }
}

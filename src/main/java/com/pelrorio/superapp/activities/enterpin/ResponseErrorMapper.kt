/*
 * Maps a raw response for verifyPin's observers. "SessionExpired" and "E105" pass through
 * unchanged. JSON whose status code is L102 returns the raw JSON, and any other JSON becomes the
 * message ErrorMessages gives for its code. Null or non-JSON input becomes "0000".
 */
package com.pelrorio.superapp.activities.enterpin

import android.content.Context
import androidx.arch.core.util.Function
import com.google.gson.GsonBuilder
import com.pelrorio.superapp.base.DataResponse
import com.pelrorio.superapp.base.ErrorMessages
import com.pelrorio.superapp.utils.AppUtils

//check if response is error or not
internal class ResponseErrorMapper(private val context: Context?) : Function<String?, String?> {

    override fun apply(input: String?): String? {
        if (input != null) {
            if (input == "SessionExpired") {
                return input
            } else if (input == "E105") {
                return input
            }
            if (AppUtils.isValidJson(input)) {
                val response = GsonBuilder().create().fromJson(input, DataResponse::class.java)
                return if (response.getStatusCode() == "L102") {
                    input

                } else {

                    // context must be non-null on this path, or the !! throws.
                    ErrorMessages.getMessage(
                        context!!,
                        response.statusCode
                    )

                }

            }
        }
        return "0000"
    }
}

/*
 * Pins down how four mappers turn a raw backend answer into a string. The three JSON mappers give
 * "0000" for null or unparsable text, while SessionResultMapper gives "0000" only for null and
 * returns any other non-JSON text unchanged. All four pass "SessionExpired" and "E105" straight
 * through. On parsed answers they differ: StatusCodeMapper returns the whole answer for S101 and
 * the bare code otherwise, ValidationResultMapper gives "true" for S101, and ResponseErrorMapper
 * returns the answer for L102, a localized message for A112 and a generic message for any other
 * code.
 */
package com.pelrorio.superapp.activities.enterpin

import com.pelrorio.superapp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResponseMappersTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The only mapper here that takes a context, which it uses to resolve its messages; the other
     * three are used as objects.
     */
    private val errorMapper = ResponseErrorMapper(context)
    private val jsonMappers = listOf(errorMapper, StatusCodeMapper, ValidationResultMapper)

    @Test
    fun nullAndNonJsonGiveTheFallbackCode() {
        for (mapper in jsonMappers) {
            assertEquals("0000", mapper.apply(null))
            assertEquals("0000", mapper.apply("not json"))
        }
        assertEquals("0000", SessionResultMapper.apply(null))
        assertEquals("not json", SessionResultMapper.apply("not json"))
    }

    @Test
    fun expiredSessionAndKeyPassThrough() {
        for (mapper in jsonMappers + SessionResultMapper) {
            assertEquals("SessionExpired", mapper.apply("SessionExpired"))
            assertEquals("E105", mapper.apply("E105"))
        }
    }

    @Test
    fun successAndErrorCodesMapPerMapper() {
        val success = """{"statusCode":"S101","sessionId":"s1"}"""
        val otpNeeded = """{"statusCode":"L102"}"""
        assertEquals(success, StatusCodeMapper.apply(success))
        assertEquals("L102", StatusCodeMapper.apply(otpNeeded))
        assertEquals("true", ValidationResultMapper.apply(success))
        assertEquals("L102", ValidationResultMapper.apply(otpNeeded))
        assertEquals(otpNeeded, errorMapper.apply(otpNeeded))
        assertEquals(context.getString(R.string.device_not_verified), errorMapper.apply("""{"statusCode":"A112"}"""))
        assertEquals(context.getString(R.string.something_went_wrong), errorMapper.apply("""{"statusCode":"X999"}"""))
    }
}

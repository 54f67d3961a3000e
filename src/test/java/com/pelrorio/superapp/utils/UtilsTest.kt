/*
 * Pins Utils.sha1, given a message and a key, to one fixed 40-digit lowercase hex result.
 */
package com.pelrorio.superapp.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class UtilsTest {

    @Test
    fun sha1IsTheKeyedHmacAsHex() {
        assertEquals(
            "de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9",
            Utils.sha1("The quick brown fox jumps over the lazy dog", "key")
        )
    }
}

package com.pelrorio.paylater.style

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeStyleTest {

    @Test
    fun primaryColorDefaultsToDarkGreyUntilSet() {
        val unset = ThemeStyle()
        assertEquals(Color.parseColor("#263238"), unset.primaryColor)
        assertEquals(Color.parseColor("#263238"), unset.primaryColor)

        val set = ThemeStyle()
        set.setPrimaryColor(Color.RED)
        assertEquals(Color.RED, set.primaryColor)
    }
}

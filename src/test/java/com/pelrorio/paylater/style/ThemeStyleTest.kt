/*
 * Checks ThemeStyle's default primary colour, and that a style holding typefaces survives a round
 * trip through Java serialization.
 */
package com.pelrorio.paylater.style

import android.graphics.Color
import android.graphics.Typeface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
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
        // The colour is read a second time to show that the first read leaves the default in
        // place.
        assertEquals(Color.parseColor("#263238"), unset.primaryColor)

        val set = ThemeStyle()
        set.setPrimaryColor(Color.RED)
        assertEquals(Color.RED, set.primaryColor)
    }

    @Test
    fun aStyleWithTypefacesSerializes() {
        val style = ThemeStyle()
        style.setTitleTypeface(Typeface.DEFAULT_BOLD)
        style.setBodyTypeface(Typeface.SERIF)
        style.setFontSize(14)
        // Writing through an object stream fails on any field that cannot be serialized, so
        // setting both typefaces first makes the round trip cover that case; the font size is the
        // field checked on the copy.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(style) }.toByteArray()
        val copy = ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as ThemeStyle
        assertEquals(14, copy.fontSize)
    }
}

/*
 * Drives AddOutletActivity under Robolectric. Submitting opens StoreQrCodeGenerate with the
 * trimmed outlet name, and a blank address is refused with a dialog. The submit button's text,
 * colour and background follow whether the address field has text. A round trip through
 * LocationMapActivity fills the fields only when the map answers with its own result code. The
 * field initializers build a new activity for each test, since JUnit makes a new instance per
 * test.
 */
package com.pelrorio.superapp.activities.add_outlet

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelrorio.superapp.R
import com.pelrorio.superapp.utils.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AddOutletActivityTest {

    private val activity = Robolectric.buildActivity(AddOutletActivity::class.java).setup().get()
    private val b = activity.binding

    @Test
    fun submitOpensTheQrScreenWithTheTrimmedName() {
        b.editLocationName.setText("  Corner Shop ")
        b.editLocationAddress.setText("12, Main St")
        b.btnSubmit.performClick()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(StoreQrCodeGenerate::class.java.name, next.component!!.className)
        assertEquals("Corner Shop", next.getStringExtra("location_name"))
        val qr = Robolectric.buildActivity(StoreQrCodeGenerate::class.java, next).setup().get()
        // The first child of StoreQrCodeGenerate's content view is taken as the TextView that
        // shows the name.
        val shown = qr.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        assertEquals("Corner Shop", shown.text.toString())
    }

    @Test
    fun aBlankAddressIsRefusedAndTheButtonFollowsTheField() {
        // Both the empty and the whitespace-only address count as blank: each click must start no
        // activity and must show the address prompt.
        for (address in listOf("", "   ")) {
            b.editLocationAddress.setText(address)
            b.btnSubmit.performClick()
            assertNull(shadowOf(activity).nextStartedActivity)
            val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!
            assertEquals(activity.getString(R.string.please_locate_store_address), message.text.toString())
        }

        b.editLocationAddress.setText("12, Main St")
        // Typing an address is enough to switch the button to generate_static_qr with white text
        // on the active background. Clearing the field turns it back to submit, white50 text and
        // the inactive background, with no click needed.
        assertLook(R.string.generate_static_qr, R.color.white, R.drawable.button_active)
        b.editLocationAddress.setText("")
        assertLook(R.string.submit, R.color.white50, R.drawable.button_inactive)
    }

    private fun assertLook(text: Int, textColor: Int, background: Int) {
        assertEquals(activity.getString(text), b.btnSubmit.text.toString())
        assertEquals(activity.getColor(textColor), b.btnSubmit.currentTextColor)
        // createdFromResId tells which drawable resource the shadow built the background from.
        assertEquals(background, shadowOf(b.btnSubmit.background).createdFromResId)
    }

    @Test
    fun theMapRoundTrip() {
        // The name is set before layout1 is tapped, so the map screen can be checked to receive
        // it.
        allowLocation()
        b.editLocationName.setText("Corner Shop")
        b.layout1.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LocationMapActivity::class.java.name, started.intent.component!!.className)
        assertEquals(AppConstants.LOCATION_REQUEST_CODE, started.requestCode)

        // The map screen, launched with those values, answers with the address the user completed.
        val map = Robolectric.buildActivity(LocationMapActivity::class.java, started.intent).setup().get()
        assertEquals("Corner Shop", map.binding.textLocationName.text.toString())
        map.binding.textLocationAddress.setText("Main St")
        map.binding.editShopName.setText("12")
        map.binding.btnSubmit.performClick()

        // A cancelled result, even one that carries the map's data, must leave layout1 shown and
        // the address empty.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, shadowOf(map).resultIntent)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(b.layout1.visibility, b.layout2.visibility))
        assertEquals("", b.editLocationAddress.text.toString())

        // With the map's own result code the screen switches to layout2 and fills the address
        // joined from shop and street, here 12, Main St.
        shadowOf(activity).receiveResult(started.intent, shadowOf(map).resultCode, shadowOf(map).resultIntent)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(b.layout1.visibility, b.layout2.visibility))
        assertEquals("Corner Shop", b.editLocationName.text.toString())
        assertEquals("12, Main St", b.editLocationAddress.text.toString())
    }
}

/*
 * Shows a plain Dialog over a Robolectric activity and checks that one click on the listener
 * dismisses it. The clicked view is a new View unrelated to the dialog, so the dismissal can only
 * come from the dialog given to the constructor.
 */
package com.pelrorio.superapp.activities.enterpin

import android.app.Activity
import android.app.Dialog
import android.view.View
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DismissDialogClickListenerTest {

    @Test
    fun clickDismissesTheDialog() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = Dialog(activity)
        dialog.show()
        assertTrue(dialog.isShowing)

        DismissDialogClickListener(dialog).onClick(View(activity))

        assertFalse(dialog.isShowing)
    }
}

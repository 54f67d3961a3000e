/*
 * Checks that ExpandSheetOnShowListener, set as a BottomSheetDialog's show listener, leaves the
 * sheet expanded once the dialog is shown.
 */
package com.pelrorio.superapp.bottomsheet.transaction

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pelrorio.superapp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpandSheetOnShowListenerTest {

    @Test
    fun shownSheetIsExpanded() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Applied before the dialog is built, so the Material dialog inflates against the app's
        // theme.
        activity.setTheme(R.style.AppTheme)
        val dialog = BottomSheetDialog(activity, R.style.CustomBottomSheetDialogTheme)
        dialog.setContentView(TextView(activity).apply { text = "sheet" })
        dialog.setOnShowListener(ExpandSheetOnShowListener)

        dialog.show()
        // State changes may be posted rather than applied at once; idling the main looper lets
        // them finish before the check.
        shadowOf(Looper.getMainLooper()).idle()

        // design_bottom_sheet is the Material library's id for the sheet container, and
        // BottomSheetBehavior.from reads the behavior attached to it.
        val sheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).state)
    }
}

package com.pelrorio.superapp.bottomsheet.transaction

import android.content.DialogInterface
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pelrorio.superapp.R

/**
 * Forces a shown BottomSheetDialog to its fully expanded state. The dialog must be a
 * BottomSheetDialog: the cast throws for any other type, and the !! throws for null.
 */
internal class ExpandSheetRunnable(private val dialog: DialogInterface?) : Runnable {
    override fun run() {
        val bottomSheetDialog = dialog as BottomSheetDialog?
        val bottomSheet =
            bottomSheetDialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        // If the Material container view with id design_bottom_sheet is not found, nothing
        // changes.
        if (bottomSheet != null) {
            val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet)

            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }
}
